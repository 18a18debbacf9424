/*
 * Shows one saved harmonic measurement for review. The list actions are hidden, and Finish returns
 * a finish result to the caller. Opening an entry passes the measurement and the device entry to
 * the detail screen. Edits made from the viewer are written straight into the stored measurement
 * file.
 */
package com.syverel.dpm.func.harmonic;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 高調波保存データ確認画面
 */
public class HarmonicDataConfirmActivity extends HarmonicViewerActivity {
	/**
	 * Device entry from EXTRA_DEVICE, with its optionText parsed into optionMap in
	 * initMeasurementData; it stays null when the intent carries none.
	 */
	protected KeyValueEntry deviceEntry = null;// デバイス情報

	/// 画面処理

	@Override
	protected void initActionLayout() {
		// 本画面では非表示とする
		findViewById(R.id.ViewLinearLayout).setVisibility(View.GONE);
		findViewById(R.id.DeleteLinearLayout).setVisibility(View.GONE);

		// FINISHボタン処理
		Button finishButton = (Button) findViewById(R.id.FinishButton);
		finishButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onClickFinishButton();
			}
		});
	}

	protected void onClickFinishButton() {
		Intent intent = getIntent();
		// The caller's own intent is sent back with EXTRA_RESULT = finish, so its extras return
		// with the result.
		intent.putExtra("EXTRA_RESULT", "finish");
		setResult(RESULT_OK, intent);

		finish();
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}

	@Override
	protected void openSaveDataDetail(String referrer, KeyValueEntry kve) {
		Intent intent = new Intent(getApplicationContext(), HarmonicSaveDataDetailActivity.class);
		intent.putExtra("EXTRA_REFERRER", referrer);
		intent.putExtra("EXTRA_MEASUREMENT", measurementData);
		intent.putExtra("EXTRA_ENTRY", kve);
		intent.putExtra("EXTRA_DEVICE", deviceEntry);// デバイス情報
		// Launched through the launcher registered for REQUEST_DATA_VIEWER, so the result comes
		// back to that launcher's callback.
		activityResultLauncherMap.get(AppUtil.REQUEST_DATA_VIEWER).launch(intent);
	}

	@Override
	public void updateHarmonicData(int index, String key, String val) {
		if (index < 0) {
			return;
		}
		try {
			// Reads the measurement file, changes one key of results[index] and writes the whole
			// map back. An index past the end throws and, like other errors, is reported by the
			// save-failed toast.
			String text = new String(FenvaDorUtil.getFileByteArray(AppUtil.getDataContentFile(getApplicationContext(), measurementData)), "UTF-8");
	        JSONObject json = new JSONObject(text);
	        Map<String, Object> map = AppUtil.json2map(json);
			if (map != null) {
				List<Map<String, Object>> list1 = (List<Map<String, Object>>) map.get("results");
				Map<String, Object> result = list1.get(index);
				result.put(key, val);

				if (!AppUtil.setDataList(getApplicationContext(), measurementData, map)) {
					FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.common_data_save_failed));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.common_data_save_failed));
		}
	}

	@Override
	protected boolean initMeasurementData() {
		// The base result is ignored and this screen always reports success; a device entry whose
		// optionText cannot be parsed is kept without the extra options.
		super.initMeasurementData();

		Intent intent = getIntent();
		if (intent != null) {
			deviceEntry = intent.getParcelableExtra("EXTRA_DEVICE");
			if (deviceEntry != null) {
				try {
					Map<String, Object> map2 = AppUtil.text2map(deviceEntry.optionText);
					deviceEntry.optionMap.putAll(map2);
				} catch (Exception e) {
					// nothing to do.
				}

			}
		}
		return true;
	}
}
