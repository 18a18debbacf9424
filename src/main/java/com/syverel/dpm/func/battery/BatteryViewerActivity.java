/*
 * Shows one saved battery measurement as switchable tabs (data, chart, threshold and profile),
 * each hosted as a fragment in a single content view. initView loads the measurement's entries
 * into dataList, which all three list adapters share, so selection flags and comments set here
 * appear in every tab once notifyDataSetChanged runs. getBarData turns the same entries into a
 * colored bar chart, scaled to the unit range that most entries use. Dialog results come back
 * through taskCompleted, which switches tabs, applies parameter choices and writes edited comments
 * to the database or the stored JSON. The save button screenshots the current tab, records it as a
 * new measurement and opens the data list.
 */
package com.syverel.dpm.func.battery;

import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.FenvaDorImageUtil;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.adapter.KeyValueEntryArrayAdapter;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.DataListActivity;
import com.syverel.dpm.DataViewerActivity;
import com.syverel.dpm.R;
import com.syverel.dpm.dao.DeviceManager;
import com.syverel.dpm.db.AppDBConnection;
import com.syverel.dpm.fragment.EditTextDialogFragment;
import com.syverel.dpm.fragment.SelectorDialogFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
* データを表示するアクティビティークラス。
*/
public class BatteryViewerActivity extends DataViewerActivity{
	/**
	 * Created lazily in isFormerModel; it stays null if construction throws, because that
	 * exception is swallowed there.
	 */
	protected DeviceManager deviceManager;

	/**
	 * Log gate: values above 2 enable the detailed logs and values above 1 the save and update
	 * logs, so at 3 both are on.
	 */
	private int debug = 3;

	/** データのリスト */
	protected List<KeyValueEntry> dataList = new ArrayList<KeyValueEntry>();
	/**
	 * Created in initView over the shared dataList; notifyDataSetChanged and the parameter setters
	 * need initView to have run first.
	 */
	protected BatteryDataListAdapter valueListAdapter = null;
	protected BatteryThresholdListAdapter thresholdListAdapter = null;
	protected BatteryProfileListAdapter profileListAdapter = null;
	/**
	 * Only held here so that fragments can store and read it back through the getter and setter
	 * pair.
	 */
	protected ViewPortHandler chartViewPortHandler = null;
	/**
	 * The highlight last passed to setValueIndex, kept so a fragment can read it back with
	 * getHighlight.
	 */
	protected Highlight chartHighlight = null;

	/**
	 * Entry from the most recent list-item selection; taskCompleted uses it when the battery
	 * comment dialog returns.
	 */
	protected KeyValueEntry lastSelectedEntry = null;

	/**
	 * Current parameter per tab; the data, threshold and profile setters also push the key to
	 * their adapter, while the chart one is only stored and is also overwritten by getBarData.
	 */
	protected KeyValueEntry valueParameterEntry = null;
	protected KeyValueEntry chartParameterEntry = null;
	protected KeyValueEntry thresholdParameterEntry = null;
	protected KeyValueEntry profileParameterEntry = null;

	//データコメント
	protected EditText dataCommentEditText = null;

	public void setViewPortHandler(ViewPortHandler viewPortHandler) {
		Log.v("HOGE", "setViewPortHandler("+viewPortHandler+")");
		chartViewPortHandler = viewPortHandler;
	}
	public ViewPortHandler getViewPortHandler(){
		return chartViewPortHandler;
	}

	public Highlight getHighlight(){
		return chartHighlight;
	}

	/**
	 * Marks the entry at index as selected and clears all others, so an index of -1 or one past
	 * the end leaves nothing selected; then every adapter is refreshed.
	 */
	public void setValueIndex(Highlight highlight, int index) {
		chartHighlight = highlight;
		for (int i=0; i<dataList.size(); i++) {
			KeyValueEntry entry = dataList.get(i);
			entry.isSelected = (i==index);
		}
		notifyDataSetChanged();
	}

	/**
	 * Returns the first selected position, or -1 when no entry is selected or the list is empty.
	 */
	public int getValueIndex() {
		for (int i=0; i<dataList.size(); i++) {
			KeyValueEntry entry = dataList.get(i);
			if (entry.isSelected) {
				return i;
			}
		}
		return -1;
	}

	public KeyValueEntry getKeyValueEntry(int index) {
		// Out-of-range indexes give null instead of throwing, so callers can pass -1 straight from
		// getValueIndex.
		if (index < 0) return null;
		if (index >= dataList.size()) return null;
		return dataList.get(index);
	}

	public void notifyDataSetChanged() {
		// All three adapters are refreshed because they share dataList, so a change made for one
		// tab must show in the others.
		valueListAdapter.notifyDataSetChanged();
		thresholdListAdapter.notifyDataSetChanged();
		profileListAdapter.notifyDataSetChanged();
	}

	public BatteryDataListAdapter getValueListAdapter() {
		Log.v("HOGE", "valueListAdapter=" + valueListAdapter + " : " + valueListAdapter.getCount());
		return valueListAdapter;
	}

	public BatteryThresholdListAdapter getThresholdListAdapter() {
		Log.v("HOGE", "thresholdListAdapter=" + thresholdListAdapter + " : " + thresholdListAdapter.getCount());
		return thresholdListAdapter;
	}

	public BatteryProfileListAdapter getProfileListAdapter() {
		Log.v("HOGE", "profileListAdapter=" + profileListAdapter + " : " + profileListAdapter.getCount());
		return profileListAdapter;
	}

	public List<KeyValueEntry> getDataList() {
		return dataList;
	}

	/**
	 * ActionBarのホームが選択された場合の処理用のメソッド。
	 * @param item
	 * @return 処理された場合はtrueを返す。
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int menuID = item.getItemId();
		if (menuID == android.R.id.home) {
			// Only the ActionBar home item is handled here; every other item goes to the
			// superclass.
			return onHomeClicked();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * ActionBarのホームが押された場合の処理。アクティビティーを終了する。
	 */
	protected boolean onHomeClicked() {
		finish();
		return true;
	}

	//-------------------------------------------------------------------------------------------------------
	// タブのコンテナ
	//-------------------------------------------------------------------------------------------------------

	public void setValueParameterEntry(KeyValueEntry entry) {
		valueParameterEntry = entry;
		// The entry must not be null, because its key is read right away to filter the data
		// adapter.
		valueListAdapter.setParameter(entry.key);
	}

	public KeyValueEntry getValueParameterEntry() {
		return valueParameterEntry;
	}

	public void setChartParameterEntry(KeyValueEntry entry) {
		chartParameterEntry = entry;
	}

	public KeyValueEntry getChartParameterEntry() {
		return chartParameterEntry;
	}

	public void setThresholdParameterEntry(KeyValueEntry entry) {
		thresholdParameterEntry = entry;
		thresholdListAdapter.setParameter(entry.key);
	}
	
	public KeyValueEntry getThresholdParameterEntry() {
		return thresholdParameterEntry;
	}

	public void setProfileParameterEntry(KeyValueEntry entry) {
		profileParameterEntry = entry;
		profileListAdapter.setParameter(entry.key);
	}

	public KeyValueEntry getProfileParameterEntry() {
		return profileParameterEntry;
	}

	/**
	 * バーチャートのデータを提供する。
	 * @param barChart
	 * @param valueEntry パラメータ文字列
	 * @return
	 */
	public BarData getBarData(BarChart barChart, KeyValueEntry valueEntry) {
		// Records the requested parameter as the chart's current one, the same field that
		// setChartParameterEntry writes.
		chartParameterEntry = valueEntry;
		List<IBarDataSet> barDataSetList = new ArrayList<IBarDataSet>();
		List<String> indexList = new ArrayList<String>();

		int dataListSize = dataList.size();

		// With no entries, an empty BarData that still carries the value formatter is returned, so
		// the chart shows no bars.
		if (dataListSize == 0) {
			BarData barData = new BarData(barDataSetList);
			barData.setValueFormatter(AppUtil.getChartValueFormat());
			return barData;
		}

		int normalColor;
		int warningColor = ContextCompat.getColor(this, R.color.warning_bg_color);
		int failColor = ContextCompat.getColor(this, R.color.fail_bg_color);
		// Any key other than voltage or temperature is charted as resistance; colors come from the
		// measurement's stored strings, falling back to fixed defaults or to the color resources
		// above.
		String valueKey = valueEntry.key;
		String rangeKey = "";
		if ("voltage".equals(valueKey)) {
			rangeKey = "v_range";
			normalColor = FenvaDorUtil.s2i((String) measurementData.get("color_v"), 0xFF646496);
			warningColor = FenvaDorUtil.s2i((String) measurementData.get("color_v_w"), warningColor);
			failColor = FenvaDorUtil.s2i((String) measurementData.get("color_v_f"), failColor);
		} else if ("temperature".equals(valueKey)) {
			rangeKey = "";
			normalColor = FenvaDorUtil.s2i((String) measurementData.get("color_t"), 0xFF966464);
			warningColor = FenvaDorUtil.s2i((String) measurementData.get("color_t_w"), warningColor);
			failColor = FenvaDorUtil.s2i((String) measurementData.get("color_t_f"), failColor);
		} else {
			rangeKey = "r_range";
			valueKey = "resistance";
			normalColor = FenvaDorUtil.s2i((String) measurementData.get("color_r"), 0xFF649664);
			warningColor = FenvaDorUtil.s2i((String) measurementData.get("color_r_w"), warningColor);
			failColor = FenvaDorUtil.s2i((String) measurementData.get("color_r_f"), failColor);
		}

		//mΩを判別
		Map<String, Integer> rangeMap = new HashMap<String, Integer>();
		// Counts existing entries per unit bucket, "m" when the range text contains mΩ and empty
		// otherwise; for example ranges 3mΩ, 30mΩ and 3Ω give {m=2, ""=1}. Entries whose exist
		// flag is false are skipped, and every entry must carry that Boolean flag.
		for (int i=0; i<dataListSize; i++) {
			KeyValueEntry entry = dataList.get(i);
			Boolean exist = (Boolean) entry.optionMap.get("exist");
			if (exist.booleanValue()) {
				String range = String.valueOf(entry.optionMap.get(rangeKey));
				String key = "";
				if (range.contains("mΩ")) {
					key = "m";
				}
				if (rangeMap.containsKey(key)) {
					int count = rangeMap.get(key).intValue() + 1;
					rangeMap.put(key, count);
				} else {
					rangeMap.put(key, 1);
				}
				// The bucket is tagged on each entry so later code can tell which scale that entry
				// was read in.
				entry.optionMap.put("si", key);//全体に紐づくので後で使う
			}
		}

		//-----------------------------------------------------------------------------------------------
		// Sort a map and add to list :
		//-----------------------------------------------------------------------------------------------
		List<Map.Entry<String, Integer>> rangeEntryList = new ArrayList<Map.Entry<String, Integer>>(rangeMap.entrySet());
		// No existing entries means there are no buckets, so an empty chart is returned.
		if (rangeEntryList.size() == 0) {
			BarData barData = new BarData(barDataSetList);
			barData.setValueFormatter(AppUtil.getChartValueFormat());
			return barData;
		}

		// Sorts buckets by count, largest first; when counts tie, the order follows the HashMap's
		// iteration order.
		Collections.sort(rangeEntryList, new Comparator<Map.Entry<String, Integer>>() {
			// compare
			public int compare(Map.Entry<String, Integer> o1, Map.Entry<String, Integer> o2) {
				// sort by count, descending
				return (o2.getValue()).compareTo(o1.getValue());
			}
		});

		//-----------------------------------------------------------------------------------------------
		// 最も数の多いエントリーを取得する
		//-----------------------------------------------------------------------------------------------
		String rangeMostKey = rangeEntryList.get(0).getKey();
		// The milliohm scale is used only when every existing entry is in mΩ; with {m=2, ""=1},
		// "m" wins the count but two buckets exist, so the base falls back to empty.
		if ("m".equals(rangeMostKey) && rangeEntryList.size() != 1) {
			rangeMostKey = "";//mΩは1つのときのみ適用
		}
		if (debug > 2) {
			Log.v("HOGE", "baseSi="+rangeMostKey);
		}

		// The temperature unit comes from the first existing entry and is used only to pick the
		// unit label below.
		String temp_unit = null;
		List<BarEntry> barEntryList = new ArrayList<BarEntry>();
		int[] colors = new int[dataListSize];
		// One bar per entry, including entries not marked as existing; the bar's x value is its
		// list position, so colors and indexList stay aligned with dataList.
		for (int index=0; index<dataListSize; index++) {
			KeyValueEntry entry = dataList.get(index);
			String value = (String) entry.optionMap.get(valueKey);
			String d_num = entry.optionMap.get("d_num").toString();
			if (d_num == null) d_num = "";
			if (temp_unit == null) {
				Boolean exist = (Boolean) entry.optionMap.get("exist");
				if (exist.booleanValue()) {
					temp_unit = entry.optionMap.get("temp_unit").toString();
				}
			}
			String textKey = "$ResistanceValueText";
			if ("voltage".equals(valueKey)) {
				textKey = "$VoltageValueText";
			} else if ("temperature".equals(valueKey)) {
				textKey = "$TemperatureValueText";
			}
			// Converts the stored text value to the chart scale chosen by the dominant bucket.
			float updateValue = AppUtil.getChartValue(rangeMostKey, value);
			if ("voltage".equals(valueKey)) {
				// Voltage is plotted as an absolute value, so negative readings still draw upward
				// bars.
				updateValue = Math.abs(updateValue);
			}

			Object textValue = entry.optionMap.get(textKey);
			// The display text rides on the bar as its data object, next to the numeric height.
			BarEntry barEntry = new BarEntry(index, updateValue, textValue);
			barEntryList.add(barEntry);

			String status = null;
			if ("voltage".equals(valueKey)) {
				status = (String) entry.optionMap.get("$VoltageStatus");
			} else if ("temperature".equals(valueKey)) {
				status = (String) entry.optionMap.get("$TemperatureStatus");
			} else {
				status = (String) entry.optionMap.get("$ResistanceStatus");
			}
			// Status picks the color: WARNING or FAIL get their colors, and anything else,
			// including a missing status, gets the normal color.
			if ("WARNING".equals(status)) {
				colors[index] = warningColor;
			} else if ("FAIL".equals(status)) {
				colors[index] = failColor;
			} else {
				colors[index] = normalColor;
			}
			//対応するindexの値を指定する（X軸に使う）
			indexList.add(d_num);
		}

		// Builds the legend label as parameter name, scale prefix and unit in parentheses; the
		// unit is looked up by value key and temperature unit, for example "resistance|" plus that
		// unit.
		StringBuilder builder = new StringBuilder();
		builder.append(valueEntry.value);
		builder.append("(");
		builder.append(rangeMostKey);
		builder.append(AppUtil.BATTERY_UNIT_MAP.get(valueKey + "|" + temp_unit));
		builder.append(")");
		String text = builder.toString();
		// Stored on the parameter entry so the caller can show the same label outside the chart.
		valueEntry.optionText = text;//選択中パラメータ

		BarDataSet barDataSet = new BarDataSet(barEntryList, text);
		barDataSet.setColors(colors);
		barDataSet.setDrawValues(false);

		int dataSetSize = barEntryList.size();
		// The gap ratio shrinks by 0.08 per bar from 0.93, with a floor of 0.15; 3 bars give 0.69,
		// so the width is 0.31, and 10 or more bars give 0.15, so the width is 0.85.
		float barWidthRatio = 0.93f - (dataSetSize * 0.08f);
		if (barWidthRatio < 0.15f) {
			barWidthRatio = 0.15f;
		}
		barDataSetList.add(barDataSet);

		BarData barData = new BarData(barDataSetList);
		barData.setBarWidth(1f - barWidthRatio);
		barData.setValueFormatter(AppUtil.getChartValueFormat());
		//X軸のインデックス表示文字列
		XAxis xAxis = barChart.getXAxis();
		// Granularity keeps axis labels on whole indexes, which map one-to-one to the numbers in
		// indexList.
		xAxis.setGranularityEnabled(true);
		xAxis.setValueFormatter(new IndexAxisValueFormatter(indexList));

		return barData;
	}

	@Override
	protected boolean initDataTitle() {
		// The base title setup runs first; its return value is ignored and this method always
		// reports success.
		super.initDataTitle();
		//メモリ情報の設定
		String additional = (String) measurementData.get("additional");
		if (additional == null) additional = "";
		TextView memoryText = (TextView) findViewById(R.id.MemoryNameTextView);
		memoryText.setText(getResources().getString(R.string.common_memory) + " " + additional);
		//データコメント表示・メモリのコメントであるがここ以外では使わないのでコメントとする。
		String comment = (String) measurementData.get("comment");
		if (comment == null) comment = "";
		// The comment field may be absent from the layout, so every later use is guarded by this
		// null check.
		dataCommentEditText = (EditText) findViewById(R.id.DataCommentEditText);
		if (dataCommentEditText != null) {
			dataCommentEditText.setText(comment);
			dataCommentEditText.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Opens the comment dialog under the "data_comment" uri; the edited text
					// returns through taskCompleted.
					EditTextDialogFragment.newInstance(getResources().getString(R.string.data_comment_title_text), "data_comment", dataCommentEditText.getText().toString(), null, -1, null).show(getSupportFragmentManager(), "EditTextDialogFragment");
				}
			});
		}
		return true;
	}

	@Override
	protected boolean initView() {
		// Cleared before reloading so repeated initialization does not duplicate entries; the
		// adapters are rebuilt over the same list object.
		dataList.clear();
		List<KeyValueEntry> list = AppUtil.getDataList(getApplicationContext(), measurementData);
		if (list != null) {
			dataList.addAll(list);
		}
		//Adapterの初期化
		valueListAdapter = new BatteryDataListAdapter(this, R.layout.function_battery_value_view, dataList, this, measurementData);
		thresholdListAdapter = new BatteryThresholdListAdapter(this, R.layout.function_battery_threshold_view, dataList, this, measurementData);
		profileListAdapter = new BatteryProfileListAdapter(this, R.layout.function_battery_profile_view, dataList, this, measurementData);
		//Tabの初期化
		initTabView();
		return true;
	}

	protected boolean isFormerModel() {
		// A failure to create the device manager is ignored, and the model check runs with
		// whatever deviceManager holds.
		try {
			if (deviceManager == null) {
				deviceManager = new DeviceManager(getApplicationContext());
			}
		} catch (Exception e) {
		}

		String model = (String) measurementData.get("model");
		// A missing model is treated as empty, and the value is trimmed before comparison.
		if (model == null) model = "";

		return BatteryUtil.isFormerModel(deviceManager, model.trim());
	}

	//-------------------------------------------------------------------------------------------------------
	// タブのコンテナ ★
	//-------------------------------------------------------------------------------------------------------

	//コンテナタブ
	protected List<KeyValueEntry> containerList = new ArrayList<KeyValueEntry>();

	public void initTabView() {
		try {
			boolean isFormerModel = isFormerModel();

			containerList.clear();
			// The tab list is reloaded from its named definition on each call, so it is not
			// duplicated.
			containerList.addAll(KeyValueEntryArrayAdapter.getList(this, "function_battery_container"));

			if (isFormerModel) {
				for (int i=0; i<containerList.size(); i++) {
					KeyValueEntry tabEntry = containerList.get(i);
					if ("profile".equals(tabEntry.key)) {//プロファイルタブを取り除く
						// Decrementing i keeps the loop on the element that shifted into the
						// removed slot.
						containerList.remove(i);
						i--;
					}
				}
			}

		} catch (Exception e) {
			// Errors are only printed, and setup continues with whatever containerList holds.
			e.printStackTrace();
		}

		LinearLayout mainLinearLayout = (LinearLayout) findViewById(R.id.MainLinearLayout);
		mInflater.inflate(R.layout.function_battery_container, mainLinearLayout);

		View nextTabButton = findViewById(R.id.BatteryContainerSelectButton);
		nextTabButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The selector returns its choice under the "battery_container" uri, which
				// taskCompleted hands to setTabView.
				SelectorDialogFragment.newInstance(null, "SELECTOR_MODE_ITEMS", "battery_container", containerList).show(getSupportFragmentManager(), "SelectorDialogFragment");
			}
		});

		//初期値
		KeyValueEntry entry = containerList.get(1);
		// Opens the tab at position 1 of the container list as the initial view.
		setTabView(entry);
	}

	public void setTabView(KeyValueEntry entry) {
		// Former models reject the profile tab with a toast and keep the current tab and title.
		if ("profile".equals(entry.key) && isFormerModel()) {//旧モデルではプロファイルを表示しない
			FenvaDorAndroidUtil.showToast(this, "invalid");
			return;
		}
		TextView tabTitleText = (TextView) findViewById(R.id.BatteryContainerTextView);
		tabTitleText.setText(entry.value);

		if ("data".equals(entry.key)) {
			// Each selection replaces the content with a new fragment tagged by the tab key;
			// taskCompleted later finds it by that tag.
			getSupportFragmentManager().beginTransaction().replace(R.id.BatteryContentView, new BatteryDataFragment(), entry.key).commit();
		} else if ("chart".equals(entry.key)) {
			getSupportFragmentManager().beginTransaction().replace(R.id.BatteryContentView, new BatteryChartFragment(), entry.key).commit();
		} else if ("threshold".equals(entry.key)) {
			getSupportFragmentManager().beginTransaction().replace(R.id.BatteryContentView, new BatteryThresholdFragment(), entry.key).commit();
		} else if ("profile".equals(entry.key)) {
			getSupportFragmentManager().beginTransaction().replace(R.id.BatteryContentView, new BatteryProfileFragment(), entry.key).commit();
		}
	}

	/**
	 * SAVEボタンを押した場合
	 */
	@Override
	protected void onClickSaveButton() {

		// A random folder name gives each saved screenshot its own directory and its own new
		// measurement record.
		String folderName = UUID.randomUUID().toString();

		Map<String, String> map = new HashMap<String, String>();
		// Copies the viewed measurement's metadata into the new record, with missing values stored
		// as empty strings.
		String[] keys = new String[]{
				"date",
				"title",
				"gps",
				"comment",
				"tag",
				"model",
				"serial",
				"instrument",
				"co_folders",
				"group_path",
				"remarks",
				"additional",
			};
			String value;
			for (String key : keys) {
				value = (String) measurementData.get(key);
				if (value == null) value = "";
				map.put(key, value);
			}
			//データフォルダ名を保存する
			map.put("type", "battery_img");
			map.put("data_flag", "data");
			map.put("folder", folderName);


		if (debug > 2) {
			Log.v("HOGE", "data="+map);
		}
		//表示している画面をスクリーンショット
		File saveFolderFile = new File(AppUtil.getDataSavePath(getApplicationContext(), folderName));
		// Only the tab content view is captured, as a JPEG at quality 90 named by the current time
		// in milliseconds.
		saveFolderFile.mkdirs();

		File imageFile = new File(saveFolderFile, System.currentTimeMillis()+".jpg");
		boolean done = FenvaDorImageUtil.screenShot(findViewById(R.id.BatteryContentView), imageFile.toString(), Bitmap.CompressFormat.JPEG, 90);
		if (debug > 1) {
			Log.v("HOGE", "screenShot="+done);
		}

		if (done) {
			try {
				//write data to DB
				AppDBConnection appDBConnection = AppDBConnection.createAppDBConnection(getApplicationContext());
				try {
					// An id of -1 is treated as a failed insert; on success measurementData is
					// replaced by the newly stored record.
					long measurementId = appDBConnection.insertMeasurementData(map);
					if (measurementId == -1) throw new Exception("insertMeasurementData : " + measurementId);
					measurementData = appDBConnection.getMeasurementData(String.valueOf(measurementId), true);

					if (debug > 1) {
						Log.v("HOGE", "insertMeasurementData : " + measurementId);
					}
				} finally {
					// The connection is closed in finally, so it is released even when the insert
					// fails.
					appDBConnection.close();
				}

				// Registers the image with the media database so other apps can find it.
				AppUtil.registMediaDB(getApplicationContext(), imageFile.toString(), "image/jpeg");

				FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.common_measurement_saved, getResources().getString(R.string.data_type_battery_img)));

				//呼び出し元のアクティビティーにデータを更新したことを伝える
				setResult(RESULT_OK, getIntent());
			} catch (Exception e) {
				FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.common_image_save_failed));
				e.printStackTrace();
			}
			// The list opens even if the database write failed; measurementData is then still the
			// viewed record, so its id is passed instead.
			Intent intent = new Intent(getApplicationContext(), DataListActivity.class);
			intent.putExtra("EXTRA_REFERRER", "function_battery");
			if (measurementData != null) {
				intent.putExtra("EXTRA_MEASUREMENT_ID", measurementData.getMeasurementId());
			}
			startActivity(intent);
			finish();
			return;
		}
		// Reached only when the screenshot failed; the screen stays open.
		FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.common_image_save_failed));
	}

	public void updateBatteryData(int dataIndex, String comment) {
		//データの読み込み
		String measurementId = (String) measurementData.get("measurement_id");

		// Without a stored measurement id there is no content file to update, so nothing is
		// written.
		if (FenvaDorUtil.isNullOrNone(measurementId)) {
			return;
		}

		try {
			//json objectの取得
			File jsonFile = AppUtil.getDataContentFile(getApplicationContext(), measurementData);
			byte[] data = FenvaDorUtil.getFileByteArray(jsonFile);
			// Reads the whole JSON content file as UTF-8, converts it to a map, edits the comment
			// of one data item and writes the map back.
			String json = new String(data, "UTF-8");
			JSONObject jsonObject = new JSONObject(json);

			//jsonを読み込み、更新した後に一緒に保存する。
			Map<String, Object> map = AppUtil.json2map(jsonObject);
			if (map != null) {
				List<Map<String, Object>> dataList = (List) map.get("data");
				// dataIndex is a position in the file's data array and is expected to match the
				// entry's position in dataList.
				Map<String, Object> valueMap = dataList.get(dataIndex);
				//update comment
				valueMap.put("comment", comment);

				boolean isOK = AppUtil.setDataList(getApplicationContext(), measurementData, map);

				if (isOK) {
					FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.common_data_saved));
					setResult(RESULT_OK);
				} else {
					FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.common_data_save_failed));
				}
			}
		} catch (Exception e) {
			// Any read, parse or write error ends here with a single save-failed toast.
			FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.common_data_save_failed));
		}
	}

	@Override
	public void taskCompleted(Map<String, ?> map) {
		// Routes results from the edit-text, list-item and selector dialogs by task mode, then by
		// the uri each dialog was opened with.
		String taskMode = (String) map.get("TASK_MODE");
		if (debug > 2) {
			Log.v("HOGE", "taskMode="+taskMode + "@" + getClass().getSimpleName());
		}

		if ("TASK_MODE_EDIT_TEXT_COMPLETED".equals(taskMode)) {
			String uri = (String) map.get("URI");
			String result = (String) map.get("RESULT");
			if (result == null) result = "";
			if ("data_title".equals(uri)) {
				setDataTitle(result);
			} else if ("data_comment".equals(uri)) {
				String comment = result;
				dataCommentEditText.setText(comment);
				String measurementId = (String) measurementData.get("measurement_id");
				// The in-memory record gets the comment first so the caller sees it; the database
				// is written only when the record has an id.
				measurementData.put("comment", comment);//呼び出し元に渡す変数に反映しておく。
				if (!FenvaDorUtil.isNullOrNone(measurementId)) {
					Map<String, String> dataMap = new HashMap<String, String>();
					dataMap.put("comment", comment);
					//write data to DB
					AppDBConnection appDBConnection = AppDBConnection.createAppDBConnection(getApplicationContext());
					try {
						int updatedSize = appDBConnection.updateMeasurementData(measurementId, dataMap, false);
						if (debug > 1) {
							Log.v("HOGE", "updateMeasurementData : " + updatedSize);
						}
					} catch (Exception e) {
						FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.common_data_save_failed));
						e.printStackTrace();
					}
					// Closed after the try block so the connection is released whether or not the
					// update succeeded.
					appDBConnection.close();
				}
			} else if ("battery_data_comment".equals(uri)) {
				String comment = result;
				// The comment is set on the entry, written to the JSON file at the entry's list
				// position, and then all tabs are refreshed.
				lastSelectedEntry.optionMap.put("comment", comment);
				int dataIndex = dataList.indexOf(lastSelectedEntry);//見つからない場合は-1。
				updateBatteryData(dataIndex, comment);

				notifyDataSetChanged();
			}
		} else if ("TASK_MODE_LIST_ITEM_SELECTED".equals(taskMode)) {
			String uri = (String) map.get("URI");
			KeyValueEntry valueEntry = (KeyValueEntry) map.get("RESULT");
			lastSelectedEntry = valueEntry;
			// A "note" selection opens the comment dialog for that entry, and its result returns
			// under "battery_data_comment".
			if ("note".equals(uri)) {
				String memo = (String) valueEntry.optionMap.get("comment");
				EditTextDialogFragment.newInstance(getResources().getString(R.string.data_comment_title_text), "battery_data_comment", memo, getResources().getString(R.string.no_comment_hint), -1, null).show(getSupportFragmentManager(), "EditTextDialogFragment");
			}
		} else if ("TASK_MODE_SELECTOR_ITEM_SELECTED".equals(taskMode)) {
			String uri = (String) map.get("URI");
			KeyValueEntry valueEntry = (KeyValueEntry) map.get("RESULT");
			if (debug > 2) {
				Log.v("HOGE", "uri="+uri+ " : "+valueEntry);
			}
			if ("battery_container".equals(uri)) {
				setTabView(valueEntry);
			} else {
				// Other selector uris have the form tabKey#type; for example "chart#parameter"
				// sets the chart parameter, while other types skip the setters but still notify.
				int i = uri.indexOf("#");
				if (i != -1) {
					String tabKey = uri.substring(0, i);
					String type = uri.substring(i+1);
					if ("parameter".equals(type)) {
						if ("data".equals(tabKey)) {
							setValueParameterEntry(valueEntry);
						} else if ("chart".equals(tabKey)) {
							setChartParameterEntry(valueEntry);
						} else if ("threshold".equals(tabKey)) {
							setThresholdParameterEntry(valueEntry);
						} else if ("profile".equals(tabKey)) {
							setProfileParameterEntry(valueEntry);
						}
					}
					// The fragment is found by the tab-key tag from setTabView and is null when
					// that tab is not showing.
					BatteryDataFragment dataFragment = (BatteryDataFragment) getSupportFragmentManager().findFragmentByTag(tabKey);
					if (dataFragment != null) {//nullにもなるので注意
						dataFragment.notifySearchSetChanged(valueEntry, type);
					}
					notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	protected int getContentViewResourceId() {
		// Layout that holds MainLinearLayout, into which initTabView inflates the tab container.
		return R.layout.function_battery_viewer;
	}

}
