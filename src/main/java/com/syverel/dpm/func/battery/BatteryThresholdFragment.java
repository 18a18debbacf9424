/*
 * Shows the threshold list inside the battery data screen. onCreateView inflates the layout, runs
 * initAdapter and attaches the activity's threshold list adapter. initAdapter extends the base
 * setup: it removes the last search parameter, restores the selected parameter from the activity
 * or defaults it, marks that selection, binds the result TextViews, then calls updateResult.
 */
package com.syverel.dpm.func.battery;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvador.android.util.KeyValueEntry;
import com.syverel.dpm.R;

public class BatteryThresholdFragment extends BatteryDataFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v("HOGE", "onCreateView("+container+")");

        View rootView = inflater.inflate(R.layout.function_battery_threshold, container, false);

        initAdapter(rootView);

        ListView listView = (ListView) rootView.findViewById(R.id.BatteryThresholdistView);
        listView.setAdapter(activity.getThresholdListAdapter());

        return rootView;
    }

    @Override
    protected String getFragmentType(String fragmentType) {
        // Example: "abc" becomes "threshold#abc".
        return "threshold#" + fragmentType;
    }

    @Override
    protected void initAdapter(View rootView) {
        super.initAdapter(rootView);

        // 最後のパラメータを削除
        searchParameterList.remove(searchParameterList.size()-1);

        // 測定条件
        parameterEntry = activity.getThresholdParameterEntry();
        // When the activity has no saved parameter, the first remaining entry is used and stored
        // on the activity so that later calls read it back.
        if(parameterEntry==null) {
            parameterEntry = searchParameterList.get(0);
            activity.setThresholdParameterEntry(parameterEntry);
        }
        for(int i=0; i<searchParameterList.size(); i++) {
            KeyValueEntry kve = searchParameterList.get(i);
            // Marks only the entry equal to the chosen parameter as selected.
            kve.isSelected = (kve.equals(parameterEntry));
        }

        searchParameterValueTextView.setText(parameterEntry.value);

        batteryResultPassTextView = (TextView) rootView.findViewById(R.id.BatteryResultPassTextView);
        batteryResultWarningTextView = (TextView) rootView.findViewById(R.id.BatteryResultWarningTextView);
        batteryResultFailTextView = (TextView) rootView.findViewById(R.id.BatteryResultFailTextView);

        updateResult();
    }
}
