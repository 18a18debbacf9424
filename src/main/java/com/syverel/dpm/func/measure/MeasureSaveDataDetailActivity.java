/*
 * Shows and edits one saved measurement row. onCreate reads the row and its measurement from the
 * launch intent, re-parses the row's JSON, loads every row of the data file into saveDataList, and
 * builds the meter views and photo grid. Two paths change the row: the comment dialog's answer,
 * which arrives in taskCompleted, and a "delete" answer from the photo viewer. Both change
 * dataEntry and then call saveData, which rewrites the whole file from saveDataList and sets
 * RESULT_OK. saveDataList must therefore be loaded before any save.
 */
package com.syverel.dpm.func.measure;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;
import com.syverel.dpm.dao.ChannelValueHolder;
import com.syverel.dpm.dao.DeviceManager;
import com.syverel.dpm.dao.MeasurementData;
import com.syverel.dpm.fragment.EditTextDialogFragment;
import com.wefika.flowlayout.FlowLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows one saved row of a general measurement: the values of each meter, the comment and the
 * photos. The comment is edited here and a photo opens in the photo viewer (memo drawing, delete).
 * Each change goes through saveData, which writes the row back into the measurement's data file
 * and returns the row to the caller as EXTRA_ENTRY with RESULT_OK.
 */
public class MeasureSaveDataDetailActivity extends AppCompatActivity implements TaskCompleteListener {

	/**
	 * Values above 2 turn on the verbose logs; 3 keeps them on.
	 */
	private int debug = 3;
	/**
	 * Created with no Looper argument, so it posts to the thread that builds the activity. It is
	 * used only to delay the automatic comment click.
	 */
	private Handler handler = new Handler();

	// 呼び出し元 (viewer, confirm, camera, note|...)
	protected String referrer = null;
	/**
	 * Supplies "folder" (where photos and data live) and "general_map_image", which saveData
	 * writes back.
	 */
	protected MeasurementData measurementData = null;
	/**
	 * key is the row's index in the data file as text, optionText its JSON, and optionMap the
	 * parsed form of that JSON.
	 */
	protected KeyValueEntry dataEntry = null;
	// 保存済みの全行（保存順）
	protected List<KeyValueEntry> saveDataList = new ArrayList<KeyValueEntry>();
	// 行の写真ファイル名
	protected ArrayList<String> photoNameList = new ArrayList<String>();
	/**
	 * The adapter holds this same list object. setPhotoList therefore clears and refills it in
	 * place; assigning a new list would leave the grid showing the old one.
	 */
	protected List<KeyValueEntry> photoList = new ArrayList<KeyValueEntry>();
	protected MeasurePhotoAdapter photoAdapter = null;

	protected EditText dataCommentEditText = null;
	protected DeviceManager deviceManager = null;

	/**
	 * Registered as a field initializer, so registration happens before the activity starts, as
	 * the result API requires.
	 */
	private ActivityResultLauncher<Intent> photoViewerLauncher = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(),
			new ActivityResultCallback<ActivityResult>() {
				@Override
				public void onActivityResult(ActivityResult result) {
					onPhotoViewerResult(result.getResultCode(), result.getData());
				}
			});

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.function_measure_save_data_detail);

		Intent intent = getIntent();
		if (intent != null) {
			referrer = intent.getStringExtra("EXTRA_REFERRER");
			measurementData = intent.getParcelableExtra("EXTRA_MEASUREMENT");
			dataEntry = intent.getParcelableExtra("EXTRA_ENTRY");
		}
		// Made non-null so the later referrer.contains("note") check cannot fail.
		if (referrer == null) {
			referrer = "";
		}
		try {
			deviceManager = new DeviceManager(getApplicationContext());
		} catch (Exception e) {}

		// The row and its measurement are both needed; without them the screen closes cancelled.
		if (measurementData == null || dataEntry == null) {
			setResult(Activity.RESULT_CANCELED);
			finish();
			return;
		}
		try {
			// The row is its JSON text: what the caller kept in optionMap ($VALUE, $PhotoEntry) is
			// not part of it.
			dataEntry.optionMap.clear();
			dataEntry.optionMap.putAll(AppUtil.text2json2map(dataEntry.optionText));
		} catch (Exception e) {
			e.printStackTrace();
			setResult(Activity.RESULT_CANCELED);
			finish();
			return;
		}
		// Also fails when the row's key does not index into the file, for example if the file has
		// fewer rows than the caller expected.
		if (!initSaveDataList()) {
			setResult(Activity.RESULT_CANCELED);
			finish();
			return;
		}
		if (debug > 2) Log.v("HOGE", "dataEntry.optionMap=" + dataEntry.optionMap);

		View actionBarView = AppUtil.initActionBar(this, null).getCustomView();
		actionBarView.findViewById(R.id.ActionBarBackImageView).setVisibility(View.VISIBLE);

		// Row numbers are shown 1-based; the entry key is the row's index in the data file.
		TextView dataDateTextView = findViewById(R.id.DataDateTextView);
		String date = FenvaDorUtil.replaceIfTxt((String) dataEntry.optionMap.get("date"), null, "");
		String time = FenvaDorUtil.replaceIfTxt((String) dataEntry.optionMap.get("time"), null, "");
		// initSaveDataList has already checked the key, so it parses here. A key of "4" is shown
		// as number 5.
		dataDateTextView.setText(getString(R.string.common_data_no) + (FenvaDorUtil.s2i(dataEntry.key, 0) + 1) + "　　" + date + " " + time);

		dataCommentEditText = findViewById(R.id.DataCommentEditText);
		dataCommentEditText.setText(FenvaDorUtil.replaceIfTxt((String) dataEntry.optionMap.get("comment"), null, ""));
		dataCommentEditText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// "data_comment" is the URI taskCompleted matches to recognise this dialog's
				// answer. The dialog title is the row's number-and-date line.
				EditTextDialogFragment.newInstance(dataDateTextView.getText().toString(), "data_comment", dataCommentEditText.getText().toString(), null,
						InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, null).show(getSupportFragmentManager(), "EditTextDialogFragment");
			}
		});

		initView();

		findViewById(R.id.FinishButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		// Opened from the note icon: the comment editor opens at once.
		if (referrer.contains("note")) {
			// Posted so the click runs after onCreate has returned, 250 ms later, and not while
			// the screen is still being set up.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					dataCommentEditText.performClick();
				}
			}, 250);
		}
	}

	/**
	 * Loads every row of the measurement, so that saveData can write the file back whole. False
	 * when the file can't be read or doesn't hold this row (the entry key is the row's index).
	 */
	protected boolean initSaveDataList() {
		List<KeyValueEntry> list = AppUtil.getDataList(getApplicationContext(), measurementData);
		if (list == null) {
			return false;
		}
		saveDataList.clear();
		saveDataList.addAll(list);
		// The default of -1 makes a non-numeric key fail the range check.
		int index = FenvaDorUtil.s2i(dataEntry.key, -1);
		// Example: with 3 rows, keys "0" to "2" pass and key "3" gives false.
		return index >= 0 && index < saveDataList.size();
	}

	protected void initView() {
		LinearLayout deviceLinearLayout = findViewById(R.id.DeviceLinearLayout);
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// 計測器毎の計測値
		List results = (List) dataEntry.optionMap.get("results");
		if (results == null) {
			results = new ArrayList();
		}
		for (int i = 0; i < results.size(); i++) {
			Map resultMap = (Map) results.get(i);
			View deviceView = layoutInflater.inflate(R.layout.function_device_view, null);
			deviceView.findViewById(R.id.GroupImageView).setVisibility(View.GONE);
			initDeviceView(deviceView, resultMap);

			LinearLayout deviceDataListLinearLayout = deviceView.findViewById(R.id.DeviceDataListLinearLayout);
			List values = (List) resultMap.get("values");
			if (values != null) {
				for (int j = 0; j < values.size(); j++) {
					Map valueMap = (Map) values.get(j);
					View v = layoutInflater.inflate(R.layout.function_channel_data_view, null);
					deviceDataListLinearLayout.addView(v, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
					ChannelValueHolder channelValueHolder = ChannelValueHolder.createHolder(v, deviceManager.bg_color_1, deviceManager.bg_color_2);
					channelValueHolder.initView(valueMap, false);
				}
			}
			deviceLinearLayout.addView(deviceView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}

		// 写真
		List<String> names = (List<String>) dataEntry.optionMap.get("photo_name");
		photoNameList.clear();
		if (names != null) {
			photoNameList.addAll(names);
		}
		RecyclerView photoRecyclerView = findViewById(R.id.PhotoRecyclerView);
		photoRecyclerView.setLayoutManager(new GridLayoutManager(getApplicationContext(), 2));
		setPhotoList();
		// checkable is false, so a tap opens the viewer and no check is shown. showText is true,
		// so the 1-based numbers from setPhotoList appear as captions.
		photoAdapter = new MeasurePhotoAdapter(getApplicationContext(), photoList, false, true);
		photoAdapter.setOnItemClickListener(new MeasurePhotoAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(int position) {
				MeasureUtil.startPhotoViewerActivity(MeasureSaveDataDetailActivity.this, measurementData, photoNameList, position, photoViewerLauncher, true);
			}
		});
		photoRecyclerView.setAdapter(photoAdapter);
	}

	protected void initDeviceView(View deviceView, Map resultMap) {
		String model = (String) resultMap.get("model");

		FlowLayout deviceSegmentFlowLayout = deviceView.findViewById(R.id.DeviceSegmentFlowLayout);
		deviceManager.setDeviceSegment(deviceSegmentFlowLayout, model, (String) resultMap.get("segment"), (String) resultMap.get("bg_color"));

		TextView nameTextView = deviceView.findViewById(R.id.DeviceTitleTextView);
		nameTextView.setText((String) resultMap.get("instrument"));

		ImageView rfImageView = deviceView.findViewById(R.id.DeviceSignalStrengthImageView);
		rfImageView.setImageResource(AppUtil.getSignalStrengthResourceId((String) resultMap.get("rf_strength")));
		// A model name containing "DUMMY" replaces the signal-strength icon set just above.
		if (model != null && model.contains("DUMMY")) {
			rfImageView.setImageResource(R.drawable.dummy_device_icon);
		}
		ImageView batteryImageView = deviceView.findViewById(R.id.DeviceBatteryStrengthImageView);
		batteryImageView.setImageResource(AppUtil.getBatteryStrengthResourceId((String) resultMap.get("battery_level")));
	}

	/**
	 * Thumbnails: the key is the 1-based photo number, the value the photo's full path.
	 */
	protected void setPhotoList() {
		String savePath = AppUtil.getDataSavePath(getApplicationContext(), (String) measurementData.get("folder"));
		photoList.clear();
		for (int i = 0; i < photoNameList.size(); i++) {
			// Example: names ["a.jpg", "b.jpg"] give ("1", folder/a.jpg) and ("2", folder/b.jpg).
			photoList.add(new KeyValueEntry(String.valueOf(i + 1), savePath + "/" + photoNameList.get(i)));
		}
	}

	/**
	 * The photo viewer answers "prev"/"next" with the index to show, "delete" with the photo's
	 * name, or no referrer after a memo was saved over the photo.
	 */
	protected void onPhotoViewerResult(int resultCode, Intent data) {
		// A result with data but no referrer, such as after a memo save, falls through to
		// notifyDataSetChanged, which reloads the thumbnails.
		if (resultCode != Activity.RESULT_OK || data == null) {
			return;
		}
		String photoReferrer = data.getStringExtra("EXTRA_REFERRER");
		if ("prev".equals(photoReferrer) || "next".equals(photoReferrer)) {
			// A missing index falls back to 0. The viewer is reopened at the new index, and the
			// last argument is true only for "prev".
			int index = data.getIntExtra("EXTRA_RESULT", 0);
			MeasureUtil.startPhotoViewerActivity(this, measurementData, photoNameList, index, photoViewerLauncher, "prev".equals(photoReferrer));
		} else if ("delete".equals(photoReferrer)) {
			String photoName = data.getStringExtra("EXTRA_RESULT");
			// Removes only the first entry equal to the name. If the name is absent, the list
			// stays the same but saveData still runs.
			photoNameList.remove(photoName);
			if (!saveData(photoName, photoNameList)) {
				FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.common_data_save_failed));
			}
			// The grid is rebuilt from photoNameList whether or not the save succeeded.
			setPhotoList();
		}
		photoAdapter.notifyDataSetChanged();
	}

	/**
	 * Writes the row, with the given photo names, back among the measurement's rows and reports it
	 * to the caller. fileName is a photo taken out of the row; its file is deleted once the row is
	 * written.
	 */
	protected synchronized boolean saveData(String fileName, List<String> photoList) {
		// A null photoList keeps the row's current "photo_name" unchanged. The copy keeps later
		// edits to the caller's list out of the map until the next save.
		if (photoList != null) {
			dataEntry.optionMap.put("photo_name", new ArrayList<String>(photoList));
		}
		try {
			dataEntry.optionText = AppUtil.map2json2text(dataEntry.optionMap);

			List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
			for (int i = 0; i < saveDataList.size(); i++) {
				KeyValueEntry entry = saveDataList.get(i);
				// Only the entry whose index equals the key gets the new text; key "2" replaces
				// the third row. The entry is changed in place, so later saves in this screen keep
				// the edit.
				if (String.valueOf(i).equals(dataEntry.key)) {
					entry.optionText = dataEntry.optionText;
				}
				// Every row is re-parsed from its text, so the file is rewritten whole and not
				// patched.
				dataList.add(AppUtil.text2json2map(entry.optionText));
			}
			Map<String, Object> writeData = new HashMap<String, Object>();
			writeData.put("data", dataList);
			// The map image and GPS count are written again with the rows, since the write
			// replaces the file's whole content.
			writeData.put("map_image", measurementData.get("general_map_image"));
			writeData.put("gps_count", String.valueOf(MeasureUtil.getGpsCount(saveDataList)));
			if (!AppUtil.setDataList(getApplicationContext(), measurementData, writeData)) {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		// Reached only after a successful write, so a failed save leaves the photo file on disk.
		// getName() drops any directory part, so only a file in the measurement folder is deleted.
		if (!FenvaDorUtil.isNullOrNone(fileName)) {
			File file = new File(AppUtil.getDataSavePath(getApplicationContext(), (String) measurementData.get("folder")), new File(fileName).getName());
			file.delete();
		}
		// Reuses the launch intent, so the caller gets its own extras back with EXTRA_ENTRY
		// replaced by the updated row.
		Intent intent = getIntent();
		intent.putExtra("EXTRA_ENTRY", dataEntry);
		// Set again on each successful save; finishing later keeps the last result.
		setResult(Activity.RESULT_OK, intent);
		return true;
	}

	@Override
	public void taskCompleted(Map<String, ?> resultMap) {
		String taskMode = (String) resultMap.get("TASK_MODE");
		if (debug > 2) Log.v("HOGE", "taskMode=" + taskMode + "@" + getClass().getSimpleName());

		// Only the comment dialog's answer is handled; other task results are ignored.
		if ("TASK_MODE_EDIT_TEXT_COMPLETED".equals(taskMode) && "data_comment".equals(resultMap.get("URI"))) {
			String result = (String) resultMap.get("RESULT");
			if (result == null) {
				result = "";
			}
			// The comment is stored in the row before saving. A null answer is stored as an empty
			// comment.
			dataEntry.optionMap.put("comment", result);
			dataCommentEditText.setText(result);
			if (!saveData(null, photoNameList)) {
				FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.common_data_save_failed));
			}
		}
	}
}
