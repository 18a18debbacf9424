/*
 * Shows one saved measurement entry received by Intent and lets the user edit its comment and
 * reorder its channel values. onCreate expands the entry's JSON optionText into optionMap, and
 * initView then builds one device card whose channel rows come from the map's "values" list. The
 * comment dialog reports back through taskCompleted, and drag swaps go to saveResults. Both write
 * into dataEntry.optionMap, turn it back into optionText and put the entry on the launching Intent
 * with RESULT_OK. onCreate must fill optionMap before initView runs, since every view reads from
 * it.
 */
package com.syverel.dpm.func.drawing;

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
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;
import com.syverel.dpm.dao.ChannelValueHolder;
import com.syverel.dpm.dao.DeviceManager;
import com.syverel.dpm.dao.MeasurementData;
import com.syverel.dpm.fragment.EditTextDialogFragment;
import com.jmedeisis.draglinearlayout.DragLinearLayout;
import com.wefika.flowlayout.FlowLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DrawingSaveDataDetailActivity extends AppCompatActivity implements TaskCompleteListener {

	/**
	 * Logging level: every Log.v guarded by debug>2 runs while this is 3.
	 */
	private int debug = 3;
	private Handler handler = new Handler();

	// 呼び出し元
	protected String referrer = null;
	protected MeasurementData measurementData = null;
	/**
	 * Per-device result maps; initView clears it and adds only this entry's optionMap, so its loop
	 * runs exactly once.
	 */
	protected List results = new ArrayList();
	protected KeyValueEntry dataEntry = null;

	protected EditText dataCommentEditText = null;
	/**
	 * Comment as loaded in onCreate; taskCompleted compares each edit against it and never updates
	 * it.
	 */
	private String dataComment = "";

	protected DeviceManager deviceManager = null;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.function_drawing_save_data_detail);
		
		Intent intent = getIntent();
		if(intent != null){
			// Caller tag, later tested only by substring ("viewer", "data_value_list").
			referrer = intent.getStringExtra("EXTRA_REFERRER");
			measurementData = (MeasurementData) intent.getParcelableExtra("EXTRA_MEASUREMENT");
			dataEntry = intent.getParcelableExtra("EXTRA_ENTRY");
		}
		if (debug>2) Log.v("HOGE", "measurementData="+ measurementData);
		if (debug>2) Log.v("HOGE", "dataEntry="+ dataEntry);
		// Normalised to "" so the later contains() checks need no null test.
		if (referrer==null) {
			referrer = "";
		}

		// 計測器一覧
		try {
			// A failure here is swallowed and deviceManager stays null.
			deviceManager = new DeviceManager(getApplicationContext());
		} catch (Exception e) {}
		
		// Both extras are required; without them the screen returns RESULT_CANCELED and closes
		// before any view is bound.
		if (measurementData == null || dataEntry==null) {
			setResult(Activity.RESULT_CANCELED);
			finish();
			return;
		}

		// 保存データのオプション情報を展開
		try {
			// The keys read below ("measuretime", "comment", "values") exist only after this
			// merge; a parse error cancels the screen the same way as missing extras.
			dataEntry.optionMap.putAll(AppUtil.text2json2map(dataEntry.optionText));
		} catch (Exception e) {
			e.printStackTrace();
			setResult(Activity.RESULT_CANCELED);
			finish();
			return;
		}
		if (debug>2) Log.v("HOGE", "dataEntry.optionMap="+ dataEntry.optionMap);
		
		TextView dataDateTextView = findViewById(R.id.DataDateTextView);
		String measuretime = (String) dataEntry.optionMap.get("measuretime");
		if (measuretime==null) measuretime = "";
		dataDateTextView.setText(dataEntry.key + "　　" + measuretime);

		dataCommentEditText = findViewById(R.id.DataCommentEditText);
		dataComment = (String) dataEntry.optionMap.get("comment");
		if (dataComment == null) {
			dataComment = "";
		}
		dataCommentEditText.setText(dataComment);
		dataCommentEditText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Tapping opens a text dialog titled with the data-number label plus the key; the
				// "data_comment" URI is what taskCompleted matches to recognise the returned text.
				EditTextDialogFragment dialog = EditTextDialogFragment.newInstance(getResources().getString(R.string.common_data_no) + dataEntry.key, "data_comment", dataCommentEditText.getText().toString(), null, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, null);
				dialog.show(getSupportFragmentManager(), "EditTextDialogFragment");
			}
		});
		
		// タイトルバーとカスタムタイトルの設定 固定解除
		View actionBarView = AppUtil.initActionBar(DrawingSaveDataDetailActivity.this, null).getCustomView();
		actionBarView.findViewById(R.id.ActionBarBackImageView).setVisibility(View.VISIBLE);
		
		initView();

		// 完了ボタン
		findViewById(R.id.FinishButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onFinishButtonClicked();
			}
		});

		// 再表示
		if (referrer.contains("viewer")) {
			// 表示ボタンの隠蔽
			View viewLinearLayout = findViewById(R.id.ViewLinearLayout);
			// When opened from a viewer, the block holding the view button is hidden.
			viewLinearLayout.setVisibility(View.GONE);
		}

		// タップ
		if (referrer.contains("data_value_list")) {
			// 少々待ってからコメント入力を開く
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Posted on the handler 250 ms later rather than run inside onCreate, so the
					// comment dialog opens by itself only after the screen has been created.
					dataCommentEditText.performClick();
				}
			}, 250);
		}

		return;
	}
	
	/**
	 * getIntent returns the same Intent each time, so the result also carries any EXTRA_ENTRY and
	 * flags put there earlier by saveResults or taskCompleted.
	 */
	protected void onFinishButtonClicked(){
		Intent intent = getIntent();
		intent.putExtra("EXTRA_RESULT", "finish");
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	public void initView(){
		
		// 表示系初期化
		ScrollView functionScrollView = findViewById(R.id.FunctionScrollView);
		DragLinearLayout deviceDragLinearLayout = findViewById(R.id.DeviceDragLinearLayout);
		// The outer list of device cards never drags; only the channel rows inside a card can be
		// reordered, and not when opened from a viewer.
		deviceDragLinearLayout.setDragEnabled(false);
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		Log.v("HOGE", "dataEntry.optionText="+dataEntry.optionText);
		results.clear();
		results.add(dataEntry.optionMap);

		// 計測値一覧の取得（計測器毎）
		if (results!=null) {
			for (int resultsIndex=0; resultsIndex<results.size() ; resultsIndex++) {
				
				final Map resultMap = (Map) results.get(resultsIndex);
				Log.v("HOGE", "result="+ resultMap);

				// デバイス共通のレイアウト
				View deviceView = layoutInflater.inflate(R.layout.function_device_view, null);
				final DragLinearLayout deviceDataListLinearLayout = deviceView.findViewById(R.id.DeviceDataListLinearLayout);
				if (referrer.contains("viewer")) {
					deviceDataListLinearLayout.setDragEnabled(false); // 再表示はドラッグしない
				}
				
				// デバイスビューの初期化
				this.initDeviceView(deviceView, resultMap);

				// 計測値一覧の取得（チャネル毎）
				final List values = (List) resultMap.get("values");
				if (values!=null) {

					// Swapping the same positions in values keeps the list order equal to the row
					// order, e.g. rows 0 and 1 swapped also swaps values.get(0) and values.get(1),
					// and the new order is saved at once.
					deviceDataListLinearLayout.setOnViewSwapListener(new DragLinearLayout.OnViewSwapListener() {
						@Override
						public void onSwap(View firstView, int firstPosition, View secondView, int secondPosition) {
							Collections.swap(values, firstPosition, secondPosition);
							saveResults(resultMap, values);
						}
					});

					for (int valuesIndex=0; valuesIndex<values.size(); valuesIndex++) {
						Map valueMap = (Map) values.get(valuesIndex);
						View v = layoutInflater.inflate(R.layout.function_channel_data_view, null);
						deviceDataListLinearLayout.addView(v, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
						// Each row's holder gets the device manager's two background colours and
						// is kept as the row's tag.
						ChannelValueHolder channelValueHolder = ChannelValueHolder.createHolder(v, deviceManager.bg_color_1,  deviceManager.bg_color_2);
						v.setTag(channelValueHolder);
						
						// bg_color
						valueMap.put("bg_color", resultMap.get("bg_color"));
						
						// 表示系初期化
						channelValueHolder.initView(valueMap, false);
						// The whole row is its own drag handle.
						deviceDataListLinearLayout.setViewDraggable(v, v);
					}
				}
				
				deviceDragLinearLayout.addView(deviceView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				deviceDragLinearLayout.setViewDraggable(deviceView, deviceView);
			}
		}
		// Gives the drag layout the scroll view that contains it.
		deviceDragLinearLayout.setContainerScrollView(functionScrollView);
		deviceDragLinearLayout.setTag("MENU LIST");

	}

	/**
	 * Stores the reordered list in optionMap, reserialises optionText and marks the result with
	 * EXTRA_INDEX "changed" and EXTRA_CHANNEL "swaped". If serialising throws, only a toast is
	 * shown and any earlier result stays as it was.
	 */
	public synchronized void saveResults(Map resultMap, List values) {
		try {
			Intent intent = getIntent();
			dataEntry.optionMap.put("values", values);
			dataEntry.optionText = AppUtil.map2text(dataEntry.optionMap);
			intent.putExtra("EXTRA_ENTRY", dataEntry);
			intent.putExtra("EXTRA_INDEX", "changed");
			intent.putExtra("EXTRA_CHANNEL", "swaped");
			setResult(Activity.RESULT_OK, intent);
		} catch (Exception e) {
			e.printStackTrace();
			FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.common_data_save_failed));
		}
	}
	
	/**
	 * Fills the card header from the map keys model, segment, bg_color, instrument, rf_strength
	 * and battery_level.
	 */
	protected void initDeviceView(View deviceView, Map resultMap) {
		String model = (String) resultMap.get("model");

		// アイコン
		View groupImageView = deviceView.findViewById(R.id.GroupImageView);
		groupImageView.setVisibility(View.GONE);

		FlowLayout deviceSegmentFlowLayout = deviceView.findViewById(R.id.DeviceSegmentFlowLayout);
		deviceManager.setDeviceSegment(deviceSegmentFlowLayout, model, (String) resultMap.get("segment"), (String) resultMap.get("bg_color"));
		
		// 計測器名
		TextView nameTextView = deviceView.findViewById(R.id.DeviceTitleTextView);
		nameTextView.setText((String) resultMap.get("instrument"));

		// 通信ステータス
		ImageView rfImageView = deviceView.findViewById(R.id.DeviceSignalStrengthImageView);
		rfImageView.setImageResource(AppUtil.getSignalStrengthResourceId((String)resultMap.get("rf_strength")));
		// A model containing "DUMMY" replaces the signal icon set just above with the dummy-device
		// icon.
		if(model!=null && model.contains("DUMMY")) {
			rfImageView.setImageResource(R.drawable.dummy_device_icon);
		}
		
		// 状態ステータス
		ImageView batteryImageView = deviceView.findViewById(R.id.DeviceBatteryStrengthImageView);
		batteryImageView.setImageResource(AppUtil.getBatteryStrengthResourceId((String)resultMap.get("battery_level")));		
	}

	/**
	 * Handles only the text dialog's completion for URI "data_comment"; every other task mode or
	 * URI is ignored.
	 */
	@Override
	public void taskCompleted(Map<String, ?> resultMap){
		
		// 実行
		String taskMode = (String) resultMap.get("TASK_MODE");
		if (debug>2) Log.v("HOGE", "taskMode="+taskMode+"@"+getClass().getSimpleName());

		if("TASK_MODE_EDIT_TEXT_COMPLETED".equals(taskMode)) {
			String uri = (String) resultMap.get("URI");
			String result = (String) resultMap.get("RESULT");
			// A null result is stored as "" so the comment is cleared rather than set to null.
			if (result == null) {
				result = "";
			}
			if (debug>2) Log.v("HOGE", "result="+result);
			if("data_comment".equals(uri)) {
				try {
					Intent intent = getIntent();
					dataEntry.optionMap.put("comment", result);
					dataEntry.optionText = AppUtil.map2text(dataEntry.optionMap);
					dataCommentEditText.setText(result);
					intent.putExtra("EXTRA_ENTRY", dataEntry);
					// The flag depends only on the text loaded in onCreate: loaded "A" and entered
					// "A" adds no flag, though the entry and RESULT_OK are still set, and a flag
					// put by an earlier edit stays on the Intent.
					if (!dataComment.equals(result)) {
						intent.putExtra("EXTRA_INDEX", "changed");
					}
					setResult(Activity.RESULT_OK, intent);
				} catch (Exception e) {
					e.printStackTrace();
					FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.common_data_save_failed));
				}
			}
		}

	}
	
	
}
