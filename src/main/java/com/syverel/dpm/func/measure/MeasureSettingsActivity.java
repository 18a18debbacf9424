/*
 * Shows the measurement settings screen as a set of switches backed by one map read from
 * measure_settings.json. onCreate loads the map, sets each switch from its stored string value
 * (with a default when the key is missing), and attaches listeners that update the map and write
 * the whole map back to the same file on every toggle. Intent extras decide whether the channel
 * calculus row returns RESULT_OK to the caller and whether auto-save can be changed. The
 * map-creation rows are hidden when AppUtil reports Google Play services unavailable.
 */
package com.syverel.dpm.func.measure;

import android.content.Intent;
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

public class MeasureSettingsActivity extends AppCompatActivity{

	/**
	 * Fixed at 3, so every debug>2 check passes and each setMap result is logged.
	 */
	private int debug = 3;
	/**
	 * Loaded once in onCreate and shared by all four listeners. Each toggle rewrites the full map,
	 * so the file always holds every key currently in memory.
	 */
	Map<String, Object> settings = null;

	@Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.function_measure_settings);
        
        View decorView = AppUtil.initActionBar(this, null).getCustomView();
		decorView.findViewById(R.id.ActionBarBackImageView).setVisibility(View.VISIBLE);
		
        // Any read or parse failure is swallowed. A null result is then replaced by an empty map,
        // which makes every switch fall back to its default.
        try {
        	settings = AppUtil.file2json2map(AppUtil.getAppFilePath(getApplicationContext(), "measure_settings.json"));
        } catch (Exception e) {
        }
        if (settings==null) settings = new HashMap<String, Object>();
		
		// データ保存
		Switch dataAutoSaveSwitch = findViewById(R.id.DataAutoSaveSwitch);
		// Only the exact value "none" turns auto-save off. A missing key or any other value leaves
		// it on.
		if ("none".equals(settings.get("save"))) {
			dataAutoSaveSwitch.setChecked(false);
		} else {
			dataAutoSaveSwitch.setChecked(true);
		}
		dataAutoSaveSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				try {
					if (isChecked) {
						settings.put("save", "auto");
					} else {
						settings.put("save", "none");
					}
					// The setMap result is only logged, and exceptions are swallowed. After a
					// failed write the in-memory map keeps the new value while the file keeps the
					// old one.
					boolean b = AppUtil.setMap(AppUtil.getAppFilePath(MeasureSettingsActivity.this.getApplicationContext(), "measure_settings.json"), "measure_settings", settings);
					if (debug>2) {
						Log.v("HOGE", "AppUtil.setMap="+b);
					}
				} catch (Exception e) {
				}
			}
		});
		
		Intent intent = getIntent();
		// A missing EXTRA_CHANNEL reads as 0. In that case the calculus row is disabled and
		// greyed. Otherwise tapping the row returns RESULT_OK to the caller and closes the screen
		// with the slide-out animation.
		if (0==intent.getIntExtra("EXTRA_CHANNEL", 0)) {
			View view = findViewById(R.id.FunctionMeasureChannelCalculusLinearLayout);
			view.setEnabled(false);
			view.setBackgroundColor(0xffd0d0d0);
		} else {
			findViewById(R.id.FunctionMeasureChannelCalculusLinearLayout).setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View view) {
					Log.v("HOGE", "setResult");
					setResult(RESULT_OK);
					finish();
					overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
				}
			});
		}
		
		// コメント編集
		Switch DataCommentEditorShowUpSwitch = findViewById(R.id.DataCommentEditorShowUpSwitch);
		// Unlike the other switches, this one defaults to off. Only "show" turns it on, and
		// unchecking stores "none".
		if ("show".equals(settings.get("comment_editor"))) {
			DataCommentEditorShowUpSwitch.setChecked(true);
		} else {
			DataCommentEditorShowUpSwitch.setChecked(false);
		}
		DataCommentEditorShowUpSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				try {
					if (isChecked) {
						settings.put("comment_editor", "show");
					} else {
						settings.put("comment_editor", "none");
					}
					boolean b = AppUtil.setMap(AppUtil.getAppFilePath(MeasureSettingsActivity.this.getApplicationContext(), "measure_settings.json"), "measure_settings", settings);
					if (debug>2) {
						Log.v("HOGE", "AppUtil.setMap="+b);
					}
				} catch (Exception e) {
				}
			}
		});
		
		Switch CreateMapSwitch = findViewById(R.id.CreateMapSwitch);
		if ("no".equals(settings.get("create_map"))) {
			CreateMapSwitch.setChecked(false);
		} else {
			CreateMapSwitch.setChecked(true);
		}
		CreateMapSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				try {
					// The confirm switch is looked up at toggle time. It stays enabled only while
					// map creation is on, which mirrors the startup rule further down.
					Switch CreateMapConfirmSwitch = MeasureSettingsActivity.this.findViewById(R.id.CreateMapConfirmSwitch);
					if (isChecked) {
						settings.put("create_map", "yes");
						CreateMapConfirmSwitch.setEnabled(true);
					} else {
						settings.put("create_map", "no");
						CreateMapConfirmSwitch.setEnabled(false);
					}
					boolean b = AppUtil.setMap(AppUtil.getAppFilePath(MeasureSettingsActivity.this.getApplicationContext(), "measure_settings.json"), "measure_settings", settings);
					if (debug>2) {
						Log.v("HOGE", "AppUtil.setMap="+b);
					}
				} catch (Exception e) {
				}
			}
		});
		
		Switch CreateMapConfirmSwitch = findViewById(R.id.CreateMapConfirmSwitch);
		if ("no".equals(settings.get("create_map_confirm"))) {
			CreateMapConfirmSwitch.setChecked(false);
		} else {
			CreateMapConfirmSwitch.setChecked(true);
		}
		// Uses the same default as CreateMapSwitch, where only "no" disables it. This keeps both
		// switches consistent when the key is missing.
		if ("no".equals(settings.get("create_map"))) {
			CreateMapConfirmSwitch.setEnabled(false);
		} else {
			CreateMapConfirmSwitch.setEnabled(true);
		}
		CreateMapConfirmSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				try {
					if (isChecked) {
						settings.put("create_map_confirm", "yes");
					} else {
						settings.put("create_map_confirm", "no");
					}
					boolean b = AppUtil.setMap(AppUtil.getAppFilePath(MeasureSettingsActivity.this.getApplicationContext(), "measure_settings.json"), "measure_settings", settings);
					if (debug>2) {
						Log.v("HOGE", "AppUtil.setMap="+b);
					}
				} catch (Exception e) {
				}
			}
		});
		
		// This only hides the rows. Their switches have already been set and still carry their
		// listeners.
		if (!AppUtil.isGooglePlayServicesAvailable(this, false)) {
			findViewById(R.id.CreateMapLinearLayout).setVisibility(View.GONE);
			findViewById(R.id.CreateMapConfirmLinearLayout).setVisibility(View.GONE);
		}
		
		// Runs after the listener is attached. When EXTRA_REFERRER is true, the switch still shows
		// the stored value but cannot be changed.
		dataAutoSaveSwitch.setEnabled(!intent.getBooleanExtra("EXTRA_REFERRER", false));
	}
	
	/**
	 * Plays the same left-to-right transition as the calculus row's exit.
	 */
	@Override public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}

}
