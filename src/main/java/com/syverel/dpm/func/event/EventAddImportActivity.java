/*
 * Adds more measurements to an existing event set by reusing the bulk import flow with extra
 * limits. Only devices that support getFunction() are listed. Before import, the count already
 * saved plus the items selected must not exceed EventUtil.MAX_DATA_COUNT. After import, the
 * combined time span of the saved range and the new data must not exceed 62 days. The "size",
 * "start" and "stop" limits are read from the EXTRA_TEXT parameter string. On success the
 * measurement is returned to the caller as an OK result instead of opening a new screen.
 */
package com.syverel.dpm.func.event;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;
import com.syverel.dpm.dao.MeasurementData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EventAddImportActivity extends EventBulkImportActivity {


    /**
     * Builds the list from all stored devices instead of an intent entry.
     */
    @Override
    protected List<KeyValueEntry> getDeviceList() {
        List<KeyValueEntry> deviceList = new ArrayList<>();
        List<KeyValueEntry> tempDeviceList = AppUtil.getDevices(getApplicationContext(), false);

        // Each device is kept only if its upper-cased model supports the function this screen
        // reports through getFunction().
        for (int i = 0; i < tempDeviceList.size(); i++) {
            KeyValueEntry deviceEntry = tempDeviceList.get(i);
            String deviceModel = (String) deviceEntry.optionMap.get("model");
            if (deviceManager.isSupportFunction(deviceModel.toUpperCase(), getFunction())) {
                deviceList.add(deviceEntry);
            }
        }
        return deviceList;
    }

    @Override
    protected boolean initActionBar() {
        // Unlike the parent, the action bar here is built without a listener argument.
        View customView = AppUtil.initActionBar(this, null).getCustomView();
        View actionBarBackImageView = customView.findViewById(R.id.ActionBarBackImageView);
        actionBarBackImageView.setVisibility(View.VISIBLE);
        return true; // 戻るボタン表示
    }

    @Override
    protected void importCompleted(final MeasurementData measurementData) {
        // EXTRA_TEXT carries the saved event's parameters, "start" and "stop" in milliseconds.
        Intent intent = getIntent();
        final String extraText = intent.getStringExtra("EXTRA_TEXT");
        Log.v("HOGE", "extraText=" + extraText);
        try {
            // A missing or non-numeric "start" or "stop" throws, and the catch shows the common
            // error dialog.
            final Map<String, String> parameterMap = FenvaDorUtil.getParameter(extraText);
            long svStart = Long.parseLong(parameterMap.get("start"));
            long svStop = Long.parseLong(parameterMap.get("stop"));

            // The saved range is widened by the earliest start and latest stop found in the newly
            // imported data.
            long[] startStopTime = EventUtil.getStartStopTime(dataList);
            long start = Math.min(svStart, startStopTime[0]);
            long stop = Math.max(svStop, startStopTime[1]);

            // The limit is 62 × 24 × 60 × 60 × 1000 = 5,356,800,000 ms, which is beyond int range,
            // so the final 1000L keeps the product in long. A saved range of 0–50 days plus new
            // data ending at day 70 gives 70 days and is refused.
            long range = stop - start;

            // 期間は最大62日まで
            if(range < 0 || range > 62 * 24 * 60 * 60 * 1000L) {
                EventUtil.showInvalidMergeAlertDialog(this, "INVALID_MESSAGE_TYPE_PERIOD");
            } else {
                // 単なる取込
                Intent resultIntent = getIntent();
                resultIntent.putExtra("EXTRA_MEASUREMENT", measurementData);
                setResult(Activity.RESULT_OK, resultIntent);
                finish();
            }

        } catch (Exception e2) {
            e2.printStackTrace();
            FenvaDorAndroidUtil.showAlertDialog(this, getString(R.string.common_confirm),
                    getString(R.string.commmon_error_message));
        }
    }

    @Override
    protected void showImportConfirmDialog() {
        Intent intent = getIntent();
        // "size" in the parameter string is the number of items already in the event.
        final String extraText = intent.getStringExtra("EXTRA_TEXT");
        Log.v("HOGE", "extraText=" + extraText);

        try {
            Map<String, String> parameterMap = FenvaDorUtil.getParameter(extraText);
            // For example, with a limit of 16, 10 saved plus 7 selected gives 17 and is refused;
            // 10 plus 6 goes on to the parent's confirmation dialog.
            int size = Integer.parseInt(parameterMap.get("size"));

            Log.v("HOGE", "size=" + size
                    + ", dataList.size()=" + dataList.size()
                    + ", importList.size()=" + importList.size()
                    + " : 16");

            // 取込個数は最大16件まで
            if (size + importList.size() > EventUtil.MAX_DATA_COUNT) {
                EventUtil.showInvalidMergeAlertDialog(this, "INVALID_MESSAGE_TYPE_COUNT");
            } else {
                super.showImportConfirmDialog();
            }
        } catch (Exception e2) {
            // A missing or non-numeric "size" ends up here with the common error dialog.
            e2.printStackTrace();
            FenvaDorAndroidUtil.showAlertDialog(this, getString(R.string.common_confirm),
                    getString(R.string.commmon_error_message));
        }
    }

}
