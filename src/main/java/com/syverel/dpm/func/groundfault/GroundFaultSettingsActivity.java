/*
 * Edits three ground fault options kept as one map in groundfault_settings.json: "save" and
 * "focus" ("auto" or "none") and "confirm" ("yes" or "no"). onCreate loads the map once, sets each
 * switch from it, and only then attaches that switch's listener, so setting the initial state
 * writes nothing. Every toggle updates the one shared map and writes all of it back, so each save
 * also carries the other switches' latest values.
 */
package com.syverel.dpm.func.groundfault;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;

import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;

import java.util.HashMap;
import java.util.Map;

public class GroundFaultSettingsActivity extends AppCompatActivity {

    private int debug = 3;
    /**
     * Loaded options, shared by all three listeners; not null once onCreate's fallback has run.
     */
    Map settings = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.function_groundfault_settings);
        View backImageView = AppUtil.initActionBar(this, null).getCustomView().findViewById(R.id.ActionBarBackImageView);
        backImageView.setVisibility(View.VISIBLE);
        try {
            settings = AppUtil.file2json2map(
                AppUtil.getAppFilePath(getApplicationContext(), "groundfault_settings.json"));
        } catch (Exception e) {
        }
        // If loading left the map null, an empty map is used, so every switch shows its default.
        if (settings == null) {
            settings = new HashMap();
        }
        Switch saveSwitch = findViewById(R.id.DataAutoSaveSwitch);
        // Auto-save is on unless "save" is exactly "none", so an absent key counts as on.
        if ("none".equals(settings.get("save"))) {
            saveSwitch.setChecked(false);
        } else {
            saveSwitch.setChecked(true);
        }
        saveSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean on) {
                try {
                    if (on) {
                        settings.put("save", "auto");
                    } else {
                        settings.put("save", "none");
                    }
                    // The whole map is rewritten under the key "groundfault_settings" on each
                    // toggle; the returned flag is only logged.
                    boolean setResult = AppUtil.setMap(AppUtil.getAppFilePath(getApplicationContext()
                            , "groundfault_settings.json"), "groundfault_settings", settings);
                    if (debug > 2) Log.v("HOGE", "AppUtil.setMap=" + setResult);
                } catch (Exception e) {
                }
            }});
        Switch focusSwitch = findViewById(R.id.DataAutoFocusSwitch);
        // Same rule as save: only "none" turns auto-focus off.
        if ("none".equals(settings.get("focus"))) {
            focusSwitch.setChecked(false);
        } else {
            focusSwitch.setChecked(true);
        }
        focusSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean on) {
                try {
                    if (on) {
                        settings.put("focus", "auto");
                    } else {
                        settings.put("focus", "none");
                    }
                    boolean setResult = AppUtil.setMap(AppUtil.getAppFilePath(getApplicationContext()
                            , "groundfault_settings.json"), "groundfault_settings", settings);
                    if (debug > 2) Log.v("HOGE", "AppUtil.setMap=" + setResult);
                } catch (Exception e) {
                }
            }});
        Switch confirmSwitch = findViewById(R.id.DataNoConfirmSwitch);
        // This switch is inverted: checked means "confirm" is "no", and an absent key leaves it
        // unchecked.
        if ("no".equals(settings.get("confirm"))) {
            confirmSwitch.setChecked(true);
        } else {
            confirmSwitch.setChecked(false);
        }
        confirmSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean on) {
                try {
                    if (on) {
                        settings.put("confirm", "no");
                    } else {
                        // Turning it off stores "yes" rather than removing the key, so the file
                        // then records the choice explicitly.
                        settings.put("confirm", "yes");
                    }
                    boolean setResult = AppUtil.setMap(AppUtil.getAppFilePath(getApplicationContext()
                            , "groundfault_settings.json"), "groundfault_settings", settings);
                    if (debug > 2) Log.v("HOGE", "AppUtil.setMap=" + setResult);
                } catch (Exception e) {
                }
            }});
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }
}
