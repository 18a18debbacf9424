/*
 * Shows a loading screen and then moves on to DataListActivity, forwarding the referrer, text and
 * measurement extras from its own intent. When the EXTRA_CLOUD_UPLOAD map's upload value is "yes"
 * the move is delayed by 5000 ms on handler; otherwise it happens at once, and onDestroy drops any
 * pending delayed move.
 */
package com.syverel.dpm.cloud;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.syverel.dpm.DataListActivity;
import com.syverel.dpm.R;
import com.syverel.dpm.dao.MeasurementData;

import java.util.HashMap;

public class CloudUploaderActivity extends AppCompatActivity {

    private int debug = 3;
    private Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.loading_dialog);

        initData();
    }

    @Override
    protected void onDestroy() {
        // Removes the pending delayed navigation so it can't start DataListActivity after this
        // activity is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    protected void initData() {
        Intent intent = getIntent();
        if (intent == null) {
            openDataListActivity();
            return;
        }

        HashMap cloudUploadMap = (HashMap) intent.getSerializableExtra("EXTRA_CLOUD_UPLOAD");
        // String.valueOf turns a missing value into "null", so only an explicit "yes" delays
        // navigation.
        String uploadFlag = String.valueOf(cloudUploadMap.get("upload"));
        if (uploadFlag.equals("yes")) {
            Log.v("HOGE", "cloudUploadMap=" + cloudUploadMap);

            String measurementId = intent.getStringExtra("EXTRA_MEASUREMENT_ID");
            Log.v("HOGE", "measurementId=" + measurementId);

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    openDataListActivity();
                }
            }, 5000);
        } else {
            openDataListActivity();
        }
    }

    protected void openDataListActivity() {
        Intent intent = new Intent(getApplicationContext(), DataListActivity.class);
        Intent current = getIntent();

        intent.putExtra("EXTRA_REFERRER", current.getStringExtra("EXTRA_REFERRER"));
        intent.putExtra("EXTRA_TEXT", current.getStringExtra("EXTRA_TEXT"));

        intent.putExtra("EXTRA_MEASUREMENT_ID", current.getStringExtra("EXTRA_MEASUREMENT_ID"));
        intent.putExtra("EXTRA_MEASUREMENT", (MeasurementData) current.getParcelableExtra("EXTRA_MEASUREMENT"));
        startActivity(intent);
        // finish takes this screen off the back stack before the transition animations are
        // applied.
        finish();

        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

}
