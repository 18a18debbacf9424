/*
 * Shows the battery settings screen. onCreate places a preference fragment built from the
 * battery_settings XML resource in the activity's content area, then sets up the custom action bar
 * with its back icon visible.
 */
package com.syverel.dpm.func.battery;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;

import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;

public class BatterySettingsActivity extends AppCompatActivity {
    private int debug = 3;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Using android.R.id.content as the container means no layout file is inflated for this
        // activity.
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, new BatterySettingsFragment())
                .commit();

        View customView = AppUtil.initActionBar(this, null).getCustomView();
        customView.findViewById(R.id.ActionBarBackImageView).setVisibility(View.VISIBLE);

        if (debug > 2) {Log.v("HOGE", "end of onCreate");}
    };

    public static class BatterySettingsFragment extends PreferenceFragmentCompat {

        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.battery_settings);
        };
    };
}
