package com.syverel.dpm.func.battery;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.DataViewerActivity;
import com.syverel.dpm.MeasurementDataEditor;
import com.syverel.dpm.R;
import com.syverel.dpm.cloud.CloudUploadBatteryThresholdTask;
import com.syverel.dpm.cloud.CloudUploaderDialogFragment;
import com.syverel.dpm.cloud.CloudUtil;
import com.syverel.dpm.dao.MeasurementData;
import com.syverel.dpm.db.AppDBConnection;
import com.syverel.dpm.db.MeasurementDataManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BatteryThresholdViewerActivity extends DataViewerActivity implements MeasurementDataEditor{
	/**
	 * Log level: values above 2 enable the verbose logs and values above 1 enable the
	 * insert/update logs.
	 */
	private int debug = 3;
	protected List<KeyValueEntry> dataList = new ArrayList<KeyValueEntry>();
	protected BatteryThresholdListAdapter thresholdListAdapter = null;
	protected ListView saveDataListView = null;
	/**
	 * Holds the intent's EXTRA_TEXT, which is passed on to the edit screen; "offline" disables the
	 * action button.
	 */
	protected String extraText = null;
	/**
	 * Set after each RESULT_OK edit result and never cleared, so from then on leaving by back asks
	 * for confirmation.
	 */
	protected boolean isUpdated = false;

	@Override
	protected void initActivityResultLauncher(){
		// `taskCompleted` fetches this launcher by the same request code when a row's edit option
		// is chosen, so the key must match.
		activityResultLauncherMap.put(AppUtil.REQUEST_BATTERY_THRESHOLD_EDIT, getActivityResultLauncher(AppUtil.REQUEST_BATTERY_THRESHOLD_EDIT));   // 閾値編集
	}

	@Override
	protected boolean initActionBar(){
		AppUtil.initActionBar(this, null, this).getCustomView().findViewById(R.id.ActionBarBackImageView)
				.setVisibility(View.VISIBLE);

		return true;
	}

	protected void uploadExtraData(){
		// The dialog is shown first and the upload is posted 250 ms later. The completion listener
		// is the only place that dismisses the dialog and finishes the activity.
		final CloudUploaderDialogFragment dialogFragment = CloudUploaderDialogFragment.newInstance(false);
		dialogFragment.show(getSupportFragmentManager(), "CloudUploaderDialogFragment");
		mHandler.postDelayed(new Runnable(){
			@Override
			public void run() {
				final String groupId = FenvaDorAndroidUtil.getPreferenceValue(BatteryThresholdViewerActivity.this, "PREF_CLOUD_GROUPMEASUREMENT_ID", "");

				// アップロード完了後の処理を指定する
				TaskCompleteListener task = new TaskCompleteListener(){
					@Override
					public void taskCompleted(Map<String, ?> result) {
						// Any non-null RESULT is treated as an error text and shown as a toast.
						// Dismiss and cloud-file errors are swallowed so that `finish` is always
						// reached.
						String errMsg = (String)result.get("RESULT");
						if( errMsg != null ){
							FenvaDorAndroidUtil.showToast(getApplicationContext(), errMsg);
						}
						// ダイアログを閉じる
						try {
							dialogFragment.dismiss();
						}catch( Exception e ){}

						try {
							CloudUtil.setCloudFile(CloudUtil.getEntry(BatteryThresholdViewerActivity.this, measurementData, groupId, CloudUtil.getExtraDataFolder("battery_thresh")));
						}catch( Exception e ){}
						// 画面から抜ける
						finish();
					}
				};

				// The upload task takes a list, but only the current measurement is sent.
				List<MeasurementData> list = new ArrayList<MeasurementData>();
				list.add(measurementData);
				new CloudUploadBatteryThresholdTask(BatteryThresholdViewerActivity.this, mHandler, task, null, list, groupId, false).execute();
			}
		}, 250);
	}

	@Override
	protected void onClickActionButton() {
		// Nothing is returned or uploaded when saving fails, and the screen stays open.
		if( !saveData() ) return; //実測データの保存
		Intent intent = getIntent();
		// The caller's own intent is reused as the result, carrying the referrer tag and the
		// refreshed measurement set by `createMeasureData`.
		intent.putExtra("EXTRA_REFERRER", "threshold_export"); //呼び出し元をセット
		intent.putExtra("EXTRA_MEASUREMENT", measurementData);

		setResult(Activity.RESULT_OK, intent);

		String folder = (String)measurementData.get("folder");
		String groupId = FenvaDorAndroidUtil.getPreferenceValue(BatteryThresholdViewerActivity.this, "PREF_CLOUD_GROUPMEASUREMENT_ID", "");
		if( folder.startsWith("cloud://") && !FenvaDorUtil.isNullOrNone(groupId) ){
			uploadExtraData();
		}else{
			finish(); //閉じれば前のActivityに戻る
		}
	}

	@Override
	protected void onClickSaveButton() {
		if( !saveData() ) return; //実測データの保存
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		// Unlike the action button, this result carries no data intent.
		setResult(Activity.RESULT_OK);

		String folder = (String)measurementData.get("folder");
		String groupId = FenvaDorAndroidUtil.getPreferenceValue(BatteryThresholdViewerActivity.this, "PREF_CLOUD_GROUPMEASUREMENT_ID", "");
		if( folder.startsWith("cloud://") && !FenvaDorUtil.isNullOrNone(groupId) ){
			uploadExtraData();
		}else{
			finish(); //閉じれば前のActivityに戻る
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		if(item.getItemId() == android.R.id.home){
			finish(); //閉じれば前のActivityに戻る
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	protected void onClickBackButton() {
		// Unsaved edits need confirmation; Cancel leaves the screen open.
		if (isUpdated) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.common_confirm)
					.setMessage(R.string.function_back_confirm_dialog_message)
					.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
							finish(); //閉じれば前のActivityに戻る
						}
					})
					.setNegativeButton(R.string.common_cancel, null)
					.show();
		} else {
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			finish(); //閉じれば前のActivityに戻る
		}
	}

	@Override
	public void onBackPressed() {
		// Without edits the default back behaviour is kept; with edits it goes through the same
		// confirmation dialog as the back button.
		if (isUpdated) {
			onClickBackButton();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void taskCompleted(Map<String, ?> result) {
		// TASK_MODE selects the branch. Unknown modes are ignored.
		String taskMode = (String)result.get("TASK_MODE");
		if( debug > 2 ) Log.v("HOGE","taskMode="+taskMode+"@"+getClass().getSimpleName());
		if( "TASK_MODE_BACK_FROM_ACTION_BAR".equals(taskMode)){
			onClickBackButton();
		}else if( "TASK_MODE_LIST_ITEM_SELECTED".equals(taskMode) ){
			KeyValueEntry entry = (KeyValueEntry)result.get("RESULT");
			String optVal = (String)result.get("URI");
			Log.v("HOGE", "entry=" + entry.key + ":" + entry.value + "@" + optVal);
			// Only the "edit" option opens the editor. The row, the measurement and extraText are
			// passed along so the editor can work on that row.
			if( "edit".equals(optVal)){
				Intent intent = new Intent(this.getApplicationContext(), BatteryThresholdEditActivity.class);
				intent.putExtra("EXTRA_MEASUREMENT", measurementData);
				intent.putExtra("EXTRA_ENTRY", entry);
				intent.putExtra("EXTRA_TEXT", extraText);
				activityResultLauncherMap.get(AppUtil.REQUEST_BATTERY_THRESHOLD_EDIT).launch(intent);
			}
		}else if( "TASK_MODE_EDIT_TEXT_COMPLETED".equals(taskMode)){
			String editId = (String)result.get("URI");
			String editText = (String)result.get("RESULT");
			if( editText == null ) editText = "";
			// Only the "data_title" field is handled; a null text becomes an empty title.
			if( "data_title".equals(editId)){
				setDataTitle(editText);
			}
		}else if( "TASK_MODE_PROGRESS_COMPLETED".equals(taskMode)){
			String referer = (String)result.get("URI");
			// The completion dialog is shown only for the "threshold_export" referrer, the same
			// tag `onClickActionButton` sets.
			if( "threshold_export".equals(referer)){
				FenvaDorAndroidUtil.showAlertDialog(this, null, getResources().getString(R.string.function_battery_maintenance_threshold_export_completed_dialog_message));
			}
		}
	}

	@Override
	protected void onMyActivityResult(int requestCode, int resultCode, Intent data) {
		if( debug > 2 ) Log.v("HOGE", "onActivityResult("+requestCode+" : "+resultCode+")");
		if( requestCode == AppUtil.REQUEST_BATTERY_THRESHOLD_EDIT ){
    		if( resultCode == Activity.RESULT_OK ){
    			KeyValueEntry entry = data.getParcelableExtra("EXTRA_ENTRY");
    			Log.v("HOGE", "entry.optionText = " + entry.optionText);
				// The adapter finds the row that matches the returned entry. That row is updated
				// in place, so `dataList` and the list view stay the same object.
				int index = thresholdListAdapter.indexOf(entry);
				KeyValueEntry beforeEntry = thresholdListAdapter.getItem(index);
				if (beforeEntry != null) {
					try {
						// The warning/fail resistance and voltage-warning display texts are
						// rebuilt from the new option map and their ranges. The row then takes the
						// new option text, which `saveData` later writes, and the parsed keys are
						// merged into its option map.
						Map bf_opt = AppUtil.text2json2map(entry.optionText);
						String rrange = String.valueOf(bf_opt.get("r_range"));
						String vrange = String.valueOf(bf_opt.get("v_range"));
						AppUtil.setBatteryValueText(beforeEntry, bf_opt, rrange, "c_resistance_w", "resistance", "$ResistanceWarningValueText");
						AppUtil.setBatteryValueText(beforeEntry, bf_opt, rrange, "c_resistance_f", "resistance", "$ResistanceFailValueText");
						AppUtil.setBatteryValueText(beforeEntry, bf_opt, vrange, "c_voltage_w", "voltage", "$VoltageWarningValueText");
						beforeEntry.optionText = entry.optionText;
						beforeEntry.optionMap.putAll(AppUtil.text2json2map(entry.optionText));
					} catch (Exception ignored) {
					}
					// This runs even when parsing failed, because the exception is swallowed
					// above.
					thresholdListAdapter.notifyDataSetChanged();
				}
				isUpdated = true;
    		}
		}
	}

	@Override
	protected boolean initMeasurementData(){
		boolean res = super.initMeasurementData();
		// When the base class succeeds but gives no record, an empty record is created and the
		// type is set to "battery_thresh". That type names the saved JSON file and the cloud
		// folder.
		if( res && measurementData == null ) {
			measurementData = new MeasurementData();
			measurementData.setMeasurementDataManager(MeasurementDataManager.createMeasurementDataManager(this));
			dataType = "battery_thresh";
		}
		return res;
	}

	@Override
	protected boolean initView(){
		// Clearing first keeps repeated calls from adding a second set of 200 rows.
		dataList.clear(); //リストクリア
		Log.v("HOGE", "measurementData=" + measurementData + " : " + measurementData.get("folder"));
		List list = AppUtil.getDataList(getApplicationContext(), measurementData);
		if (list == null) list = new ArrayList<KeyValueEntry>();
		Log.v("HOGE", "list=" + list);
		int size = list.size();
		if( size == 0 ){
			// With no stored data, 200 default rows are built. The key is the plain number and the
			// value is three digits, e.g. i=6 gives key "7" and value "007".
			for( int i=0; i<200; i++ ){
				String key_en = String.valueOf(i + 1);
				// Left-pads with zeros to three characters: "7" → "007", "42" → "042", "200" →
				// "200".
				String num = FenvaDorUtil.getRepeatText("0",3- key_en.length(),false) +key_en;
				KeyValueEntry entry = new KeyValueEntry(key_en, num);
				entry.optionMap.put("d_num", i + 1);
				entry.optionMap.put("exist", false);
				entry.optionMap.put("r_range", "3m\u03a9");
				entry.optionMap.put("c_resistance_w", "+0.000E-03");
				entry.optionMap.put("c_resistance_f", "+0.000E-03");
				entry.optionMap.put("v_range", "6V");
				entry.optionMap.put("c_voltage_w", "+0.000E+00");
				entry.optionMap.put("c_voltage_method", false);
				try {
					entry.optionText = AppUtil.map2json2text(entry.optionMap);
				} catch (Exception ignored) {
				}
				dataList.add(entry);
			}
		}else{
			// After sorting, each number's search resumes just past the previous match, so in the
			// best case the stored list is walked about once. Stored entries whose key is not
			// "001" to "200" never get a row.
			Collections.sort(list); //ソート

			int start = -1;
			for( int i=0; i<200; i++ ){
				String key_en = String.valueOf(i + 1);
				String num = FenvaDorUtil.getRepeatText("0",3- key_en.length(),false) + key_en;
				int idx = start + 1;
				KeyValueEntry entry = null;
				for(; idx<size; idx++ ){
					KeyValueEntry e = (KeyValueEntry) list.get(idx);
					if( e.key.equals(num) ){
						entry = e;
						start = idx;
						break;
					}
				}
				// Numbers with no stored entry get a placeholder with exist=false and zero
				// thresholds. Here the key is the padded number, e.g. "007".
				if (entry == null) {
					entry = new KeyValueEntry(num, num);
					entry.optionMap.put("d_num", i + 1);
					entry.optionMap.put("exist", false);
					entry.optionMap.put("r_range", "3m\u03a9");
					entry.optionMap.put("c_resistance_w", "+0.000E-03");
					entry.optionMap.put("c_resistance_f", "+0.000E-03");
					entry.optionMap.put("v_range", "6V");
					entry.optionMap.put("c_voltage_w", "+0.000E+00");
					entry.optionMap.put("c_voltage_method", false);
					try {
						entry.optionText = AppUtil.map2json2text(entry.optionMap);
					} catch (Exception ignored) {
					}
				}

				dataList.add(entry);
			}
		}

		saveDataListView = (ListView)findViewById(R.id.SaveDataListView);
		thresholdListAdapter = new BatteryThresholdListAdapter(this,
				R.layout.function_battery_threshold_view, dataList, this, measurementData);
		thresholdListAdapter.setShowDataEdit(true);
		saveDataListView.setAdapter(thresholdListAdapter);

		Intent intent = getIntent();
		if (intent != null) {
			extraText = intent.getStringExtra("EXTRA_TEXT");
			Log.v("HOGE", "extraText(last)="+extraText);
			if("offline".equals(extraText)){
				findViewById(R.id.ActionButton).setEnabled(false);
			}
		}
		return true;
	}

	@Override
	public boolean saveData(){
		// Errors show a toast and give false, so callers stay on the screen.
		boolean ret = true;
		// This runs first so that the record exists and `measurementData` holds the latest row
		// before the folder is read for the file path.
		String measurementId = createMeasureData();
		if( debug > 2 ) Log.v("HOGE", "measurementId=" + measurementId);
		try{
			List items = new ArrayList();
			int size = dataList.size();
			for( int i=0; i<size; i++ ){
				// Every row is written, placeholders included, so the file always holds as many
				// threshold maps as `dataList` has rows, in row order.
				items.add(AppUtil.text2json2map(dataList.get(i).optionText));
			}
			Map saveMap = new HashMap();
			saveMap.put("thresholds", items);
			// Target file is <save path of folder>/<dataType>.json, e.g. battery_thresh.json. It
			// is written as UTF-8.
			File file = new File(AppUtil.getDataSavePath(getApplicationContext(), (String)measurementData.get("folder")), dataType+".json");
			ret = FenvaDorUtil.writeFile(file, AppUtil.map2json2text(saveMap).getBytes("UTF-8"));

			if (ret) {
				setResult(Activity.RESULT_OK);
			} else {
				FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.common_data_save_failed));
			}
		}catch(Exception e){
			FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.common_data_save_failed));
			ret = false;
			e.printStackTrace();
		}
		return ret;
	}

	@Override
	public String createMeasureData(){
		// A new record is inserted with empty model, serial and instrument arrays. An existing one only
		// gets its date refreshed.
		String measurementId = measurementData.getMeasurementId();
		Map<String, String> data = new HashMap<String, String>();
		if( FenvaDorUtil.isNullOrNone(measurementId)){
			String[] models = new String[0];
			String[] serials = new String[0];
			String[] instruments = new String[0];
    		data.putAll(AppUtil.createBatteryDataMap(dataType, dataTitleEditText.getText().toString(), models, serials, instruments));
		}else{
			data.put("date", AppUtil.getDateTime(Calendar.getInstance().getTime()));
		}
		AppDBConnection conn = null;
    	try {
			conn = AppDBConnection.createAppDBConnection(this);
			// An insert id of -1 throws. The catch logs it and the method returns "" without
			// replacing `measurementData`.
			if( FenvaDorUtil.isNullOrNone(measurementId)){
	    		measurementId = String.valueOf(conn.insertMeasurementData(data));
	    		if( "-1".equals(measurementId) ) throw new Exception("insertMeasurementData : "+measurementId);
	    		if( debug > 1 ) Log.v("HOGE", "insertMeasurementData : "+measurementId);
			}else{
	    		int count = conn.updateMeasurementData(measurementId, data, false);
	    		if( debug > 1 ) Log.v("HOGE", "udpateMeasurementData : "+count);
			}
    		Log.v("HOGE", "measurementData.date 1 = "+measurementData.getDate(true));
			// On success the record is read back from the database, so callers see the stored date
			// and fields.
			measurementData = conn.getMeasurementData(measurementId, true);
        	return measurementId;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The connection is closed on every path, including the return above.
			if( conn != null ) conn.close();
		}
    	return "";
	}

	@Override
	protected int getContentViewResourceId(){
		return R.layout.function_battery_threshold_viewer;
	}

	@Override
	public String getMeasurementDummyResult(){
		return null;
	}
}
