/*
 * Shows the statistics tab: it inflates its layout and attaches the activity's stats adapter to
 * the list. invalidateListView, called through the LoggingDataFragment base, redraws that list.
 */
package com.syverel.dpm.func.logging;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.syverel.dpm.R;

public class LoggingStatsFragment extends LoggingDataFragment {

    protected ListView loggingValueListView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v("HOGE", "onCreateView(" + container + ")");

        View view = inflater.inflate(R.layout.function_logging_stats, container, false);

        // 統計タブ
        loggingValueListView = (ListView) view.findViewById(R.id.LoggingValueListView);
        // The adapter belongs to the activity and is shared; this fragment only attaches it.
        loggingValueListView.setAdapter(activity.getStatsListAdapter());

        return view;
    }

    @Override
    protected void invalidateListView() {
        // Redraws visible rows from the adapter's current data; it requires onCreateView to have
        // set the list view first.
        loggingValueListView.invalidateViews();
    }
}
