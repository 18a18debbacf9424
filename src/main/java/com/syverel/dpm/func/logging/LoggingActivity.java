/*
 * Runs a live BLE logging session. Channel and device lists are built from the launching intent,
 * and the shared connection manager gets a driver that sends the poll command. Device callbacks
 * arrive in taskCompleted, which sends the start command after each descriptor write, widens the
 * command gap on the first data and passes every result map to addData. addData turns each reply
 * into one timestamped row per channel, keeps per-channel minimum, maximum and average, counts
 * down the remaining samples and saves the session as JSON on the first row and then every ten
 * minutes. When the count runs out or the user confirms stopping, the stop command is sent, the
 * data is saved, an optional cloud upload runs and the data list screen opens.
 */
package com.syverel.dpm.func.logging;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import androidx.preference.PreferenceManager;
import androidx.viewpager2.widget.ViewPager2;

import com.appyvet.rangebar.RangeBar;
import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.LocationUpdateManager;
import com.syverel.dpm.MeasurementDataEditor;
import com.syverel.dpm.R;
import com.syverel.dpm.ble.BluetoothLeManager;
import com.syverel.dpm.ble.GennectCrossConnectionManager;
import com.syverel.dpm.cloud.CloudUploadHokTask;
import com.syverel.dpm.cloud.CloudUploaderDialogFragment;
import com.syverel.dpm.dao.ChannelData;
import com.syverel.dpm.dao.ChannelValue;
import com.syverel.dpm.dao.DeviceManager;
import com.syverel.dpm.dao.MeasurementData;
import com.syverel.dpm.db.AppDBConnection;
import com.syverel.dpm.db.MeasurementDataManager;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * ロギングを実行する画面。
 * <p>各チャンネルの測定値を一定時間毎に保存する</p>
 *
 */
public class LoggingActivity extends LoggingViewerActivity implements MeasurementDataEditor {

	/**
	 * BLE接続を管理するマネージャー
	 */
	protected GennectCrossConnectionManager bleManager;

	/**
	 * ロギング用のコネクションドライバー
	 */
	protected LoggingConnectionDriver connectionDriver;

	/**
	 * FirebaseAnalytics
	 */
	private FirebaseAnalytics mFirebaseAnalytics;

	/**
	 * デバグモード
	 */
	private int debug = 3;
	
	/**
	 * 保存した測定値の数
	 */
	private int dataCount = 0;

	/**
	 * BLE接続するためのBluetoothデバイスのリスト
	 */
	List<KeyValueEntry> deviceList = new ArrayList<KeyValueEntry>();
	
	/**
	 * 保存した測定値の測定日時のリスト
	 */
	List<String> dataDateList = new ArrayList<String>();
		
	/**
	 * データを保存する間隔(秒)
	 */
	private int intervalTime = 5;

	/**
	 * データを取得する間隔(ミリ秒)
	 */
	protected int checkIntervalTime = 5000;

	/**
	 * 残りの測定回数
	 */
	protected int loggingCount = -1;
	
	/**
	 * 現在の測定日時
	 */
	protected Calendar loggingTime = null;
	
	/**
	 * ロギングの終了予定時間
	 */
	protected long loggingStopTimeMillis = -1;

	/**
	 * ロギングの間隔(編集)
	 */
	protected String intervalText = "";
	
	/**
	 * ロギングの時間(編集)
	 */
	protected String durationText = "";
	
	/**
	 * ロギングの開始時間の日時
	 */
	protected String startDateText = "";

	/**
	 * ロギングの完了予定時間の日時
	 */
	protected String finishDueDateText = "";

	/**
	 * ロケーションマネージャー
	 */
	protected LocationUpdateManager mLocationUpdateManager = null;
	
	/**
	 * 位置情報
	 */
	protected Location location = null;


	/**
	 * 完了したかを判定する変数
	 */
	protected boolean isfinished = false;

	/**
	 * 最後にデータを追加した時刻(ミリ秒)
	 */
	private long lastAddDataTimeMillis =-1;
	
	/**
	 * 最後に保存した時刻(ミリ秒)
	 */
	private long lastSavedTimeMillis = -1;
	
	/**
	 * ロギング開始時のダミーデータの数
	 */
	private int dummyCount = 0;

	/**
	 * データを受信したかを判定する変数
	 */
	private boolean dataReceived = false;

	/**
	 * コネクションが完了した後、ロギング開始するコマンドを送信するまでの時間(ミリ秒)
	 */
	private int intervalToLstart = 50;

	/**
	 * ロギング期間の時間(ミリ秒)
	 */
	private long durationTimeForConfig = 0;

	/**
	 * アプリケーションのUUID
	 */
	public String app_uuid = "";

	/**
	 * デバイス管理マネージャー
	 */
	protected DeviceManager deviceManager = null;

	/**
	 * クラウドアップロードの設定情報
	 *
	 * <pre>
	 * upload: クラウドアップロードの実行有無の設定 ["yes", "no"]
	 * measurementGroupId: グループID(Cloud) 
	 * folder: フォルダ(Cloud)
	 * </pre>
	 */
	private Map cloudUserUploadData = null; 
	
	/**
	 * Keeps the screen on for the whole session, then wires the BLE side. The connection manager
	 * and a LoggingConnectionDriver both receive deviceList, the driver gets the poll command and
	 * is registered with the manager, and the manager starts with the short intervalToLstart gap.
	 * A failure while creating DeviceManager is swallowed, which leaves deviceManager null for the
	 * cloud upload step.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// FirebaseAnalytics の処理
		this.mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		// スクリーンの消灯を行わないフラグを設定
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// ダミーデータの追加
		if (dummyCount > 0) {
			addDummyData(dummyCount);
		}
		
		// The manager and the driver below are given the same deviceList reference whose entries
		// the RSSI branch of taskCompleted later updates with signal strength.
		bleManager = GennectCrossConnectionManager.getInstance(getApplicationContext(), this, deviceList);
		
		connectionDriver = new LoggingConnectionDriver(bleManager);		
		connectionDriver.initBluetoothLeList(deviceList);
		
		connectionDriver.setCommand(":BLE:LMEAS?");		
		bleManager.setGennectCrossConnectionDriver(connectionDriver);
		// intervalToLstart is the command gap only until the first data arrives; taskCompleted
		// then sets it to one hundredth of the logging interval.
		bleManager.setCommandInterval(intervalToLstart);
		try {
			this.deviceManager = new DeviceManager(this.getApplicationContext());
		} catch (Exception e) {}
	}
	
	
	/**
	 * ダミーデータを追加する
	 * 
	 * @param count
	 */
	private void addDummyData(int count){

		// Builds count fake result maps, each with one entry per device, so the fake rows take the
		// normal path through parseResultChannelMap, the statistics and the chart.
		for (int ii = 0 ; ii < count; ii++) {

			final Map<String, Object> valueMap = new HashMap<String, Object>();
			
			for (int jj = 0; jj < deviceList.size(); jj++) {
				
				final KeyValueEntry p = deviceList.get(jj);

				Log.v("HOGE", "dummy : " + (String)p.optionMap.get("address") + " : " + p.optionText + ";");
				
				// The number of values requested equals the number of comma-separated channel
				// numbers in the device entry, e.g. optionText "1,3" asks for two values.
				final String dummy = AppUtil.testResult(1000, 10000, FenvaDorUtil.getStrings(p.optionText, ",").length);
				
				Log.v("HOGE", "result : " + dummy + ";");
				
				// KeyValueEntryを作成
				final KeyValueEntry q = new KeyValueEntry(":BLE:LMEAS?", ":BLE:LMEAS?");
				
				q.optionText = dummy;
				
				// The map key has to equal the management key that addData rebuilds from each
				// dataList entry, because parseResultChannelMap uses it as the prefix of every
				// channel key.
				valueMap.put(BluetoothLeManager.createManagementKey(p.optionMap), q);
			}
			
			// データを追加する
			addData(valueMap);
		}

	}
	
	
    /**
     * Location updates run only while the screen is resumed and Google Play services are
     * available. Each fix arrives in taskCompleted as LocationUpdateManager.TASK_MODE and is kept
     * in location for the gps field of the record. Without the services the manager is dropped, so
     * onPause has nothing to stop, and the last stored location stays in place.
     */
    @Override
	public void onResume() {
		super.onResume();
		
		if (AppUtil.isGooglePlayServicesAvailable(LoggingActivity.this, false)) {
			
			if (debug > 2) {
				Log.v("HOGE", "isGooglePlayServicesAvailable is true");
			}
			
			// The manager is created once and reused on later resumes.
			if (mLocationUpdateManager == null) {
				mLocationUpdateManager = new LocationUpdateManager(this, this);
			}
			
			mLocationUpdateManager.startLocationUpdates();
		} else {
			
			mLocationUpdateManager = null;
			
			if (debug > 2) {
				Log.v("HOGE", "isGooglePlayServicesAvailable is false");
			}
		}
	}
    
    
    /**
     * Stops the updates started in onResume; the null check covers the case without Play services.
     */
    @Override
    public void onPause() {
    	super.onPause();
    	
		if (mLocationUpdateManager != null) {
			mLocationUpdateManager.stopLocationUpdates();
		}
	}
    

    /**
     * Reuses the shared action bar setup and only makes its back image visible.
     */
    @Override
	protected boolean initActionBar() {

		// カスタムビューを取得
		View actionBarView = AppUtil.initActionBar(this, null, this).getCustomView();
		
		// 戻るボタンを有効にする
		actionBarView.findViewById(R.id.ActionBarBackImageView).setVisibility(View.VISIBLE);
		
		return true;
	}

	
	/**
	 * Turns the EXTRA_CHANNEL list into one dataList entry per channel, each carrying a
	 * LoggingData under "$LoggingData". It also builds one deviceList entry per run of consecutive
	 * channels that share an address. The interval and duration extras, both in seconds, set
	 * checkIntervalTime, loggingCount, durationTimeForConfig and the command gap. Returns false
	 * when there is no intent or no channel, before dataList is cleared.
	 */
	@Override
	protected boolean initDataList() {

		final Intent i = getIntent();
		
		if (i == null) return false;
		
		final List<Parcelable> channelList = i.getParcelableArrayListExtra("EXTRA_CHANNEL");
		
		if (channelList == null || channelList.size() == 0) return false;
		
		// Missing extras fall back to a 5 second interval and a duration of 86400 seconds.
		this.intervalTime =  i.getIntExtra("EXTRA_INTERVAL", 5);

		this.checkIntervalTime = this.intervalTime * 1000;

		this.intervalText = AppUtil.getTimeText(this, this.checkIntervalTime);

		final int durationTime = i.getIntExtra("EXTRA_DURATION", 86400);
		
		// 間隔と時間から測定回数を算出
		this.loggingCount = durationTime / this.intervalTime;

		// 間隔が5秒より長い場合は50ミリ秒、5秒以下の場合は間隔の1/100をコマンド送信間隔とする
		if (checkIntervalTime > 5000) {
			this.intervalToLstart = 50;
		} else {
			// e.g. a 2000 ms interval gives a 20 ms gap; both branches give 50 ms for a 5000 ms
			// interval.
			this.intervalToLstart = checkIntervalTime / 100;
		}

		// The 1000L literal makes the product long, so a long duration is not truncated to int.
		this.durationTimeForConfig = durationTime * 1000L;

		this.durationText = AppUtil.getTimeText(this, this.durationTimeForConfig);

		// クラウドアップロードの設定情報
		this.cloudUserUploadData = (HashMap)i.getSerializableExtra("EXTRA_CLOUD_UPLOAD");

		dataList.clear();
		
        final StringBuilder channelNumbers = new StringBuilder();
		
		// Channels should arrive grouped by address. A device entry is committed only where the
		// next channel's address differs, e.g. A/ch0, A/ch1, B/ch0 gives entries A "1,2" and B
		// "1", while A, B, A gives two separate A entries.
		for (int ii = 0, size = channelList.size(); ii < size; ii++) {
			final ChannelData channelData = (ChannelData) channelList.get(ii);
			
			Log.v("HOGE", "from channelData=" + channelData.get("model") + " : " + channelData.get("serial") + " : " + channelData.get("instrument"));
			
			// KeyValueEntryを作成
			final KeyValueEntry p = new KeyValueEntry(channelData.getKey(false, true), (String)channelData.get("instrument"));
			
			// オプションMapにチャンネル情報を設定
			p.optionMap.putAll(FenvaDorAndroidUtil.cv2map(channelData.getContentValues()));
			
			try {
			    // データ値のMapを作成
		        final Map<String, Object> metadata = new HashMap<String, Object>();
		        
		        // 機器名を設定
		        metadata.put("instrument", channelData.get("instrument"));
		        
		        // 色を設定
		        metadata.put("color", Integer.toHexString(AppUtil.CHART_COLOR[ii % AppUtil.CHART_COLOR.length]));

		        // 統計値のMapを作成
		        metadata.put("statistics", new HashMap<String, Map<String, String>>());
		        
		        // 測定値のListを作成
		        metadata.put("values", new ArrayList<Map<String, String>>());

		        // The same JSON text seeds the LoggingData, whose statistics and values addData
		        // fills in later.
		        p.optionText = AppUtil.map2json2text(metadata);

				// LoggingDataを作成
				final LoggingData data = new LoggingData(String.valueOf(ii), p.optionText);
				
				p.optionMap.put("$LoggingData", data);
				p.optionMap.put("address", channelData.get("address"));
				
				dataList.add(p);
				
				if (debug > 2) {
					Log.v("HOGE", "initDataList(" + p + ")");
				}

				// デバイス毎のチャンネル番号の一覧を作成
				if (channelNumbers.length() != 0) {
					channelNumbers.append(",");
				}
				
				// Channel numbers are stored one-based, so channel 0 is written as 1.
				channelNumbers.append((channelData.getChannel() + 1));

				final String address = (String)channelData.get("address");
				
				// commit is true for the last channel and wherever the next channel has another
				// address. A null address throws, and the catch below prints the exception.
				final boolean commit = (ii == size - 1 ? true: (! address.equals(((ChannelData)channelList.get(ii + 1)).get("address"))));

				if (commit) {

					KeyValueEntry p2 = new KeyValueEntry(address, (String)channelData.get("instrument"));

					p2.optionMap.put("address", address);
					p2.optionMap.put("serial", channelData.get("serial"));
					p2.optionMap.put("model", channelData.get("model"));

					p2.optionText = channelNumbers.toString();

					Log.v("HOGE", "address:" + address + " / " + channelNumbers.toString());

					deviceList.add(p2);

					// バッファを初期化する
					channelNumbers.setLength(0);
				}
			
			}  catch (Exception ex) {
				// A failure skips only the rest of this channel, and the loop goes on with the
				// next one.
				ex.printStackTrace();
			}
		}
		
		return true;
	}

	
	/**
	 * Runs the parent's view setup first and stops if it fails. The app UUID read from preferences
	 * is later passed with every analytics event, and both list adapters are switched to "last"
	 * mode.
	 */
	@Override
	protected boolean initView() {

		final boolean result = super.initView();
		
		if (!result) return result;
		
		// アプリケーションのUUIDを読み込む
		this.app_uuid = PreferenceManager.getDefaultSharedPreferences(this).getString("PREF_APP_UUID", "");

		this.valueListAdapter.setMode("last");
		
		this.statsListAdapter.setMode("last");

		return true;
	}
	
	
	/**
	 * Tab title resources indexed by page position; onConfigureTab reads one per tab, so the pager
	 * can have no more pages than this array has entries.
	 */
	private static final int[] TAB_TITLE_ARRAY = new int[] {
			R.string.function_logging_value_tab,
			R.string.function_logging_graph_tab,
			R.string.function_logging_stats_tab
	};
	

	/**
	 * Swiping is disabled, so pages change only through the tabs. Each page change calls
	 * onTabChanged, and the pager opens on position 1, the graph tab.
	 */
	@Override
	protected boolean initTabView(){

		final TabLayout tabLayout = findViewById(R.id.tab_layout);
		final ViewPager2 mViewPager = findViewById(R.id.pager);
		
		mViewPager.setUserInputEnabled(false);
		
		mViewPager.setAdapter(new LoggingViewerActivity.LoggingFragmentAdapter(this));

		final TabLayoutMediator tabLayoutMediator = new TabLayoutMediator( tabLayout, mViewPager, new TabLayoutMediator.TabConfigurationStrategy() {
			@Override
			public void onConfigureTab(TabLayout.Tab tab, int pos) {
				tab.setText(TAB_TITLE_ARRAY[pos]);
			}
		});
		
		// タブとページャを連携する
		tabLayoutMediator.attach();
		
		mViewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
			@Override
			public void onPageSelected(int position) {
				super.onPageSelected(position);
				if( position == 0 ) {
					onTabChanged( "f0" );
				} else if( position == 1 ) {
					onTabChanged( "f1" );
				} else if( position == 2 ) {
					onTabChanged( "f2" );
				}
			}
		});
		
		mViewPager.setCurrentItem(1);

		return true;
	}


	/**
	 * Refreshes the lists on every tab switch; the tag is only logged.
	 */
	public void onTabChanged( String s ) {
		if (debug > 2) {
			Log.v("HOGE", "onTabChanged(" + s + ")");
		}

		notifyDataSetChanged();
	}


	/**
	 * Adds scroll-bar behavior on top of the parent's range bar setup.
	 */
	@Override
	public void initChartRangeBar(RangeBar rangeBar) {
		super.initChartRangeBar(rangeBar);
		rangeBar.setIsScrollBar(true);
	}


	/**
	 * Clears the driver attached in onCreate and the keep-screen-on flag.
	 */
	private void destroyResources(){
		if (debug > 1) {
			Log.v("HOGE", "destroy()");
		}
		
		if (bleManager != null) {
			bleManager.setGennectCrossConnectionDriver(null);
		}
		
		// スクリーンの消灯を行わないフラグをクリア
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	@Override
	protected void onDestroy() {
		destroyResources();
		super.onDestroy();
	}

	@Override
	protected void initMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.function_logging, menu);
	}

	/**
	 * The home button and the recording item are both consumed. Home asks before stopping, and the
	 * recording item shows the interval, the start time, the planned finish and the remaining
	 * time.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean ret = false;

		final int id = item.getItemId();

		// アクションバーのホームアイコンを押した場合
		if (id == android.R.id.home) {
			showLoggingStopConfirmDialog();
			ret = true;
		} else if (id == R.id.FunctionLoggingRecordingMenuItem) {
			showLoggingStatusConfirmDialog();
			ret = true;
		} else {
			ret = super.onOptionsItemSelected(item);
		}

		return ret;
	}


	/**
	 * A new record holder is created only when the parent left measurementData null. Only then is
	 * dataType set to "logging", the type stored in the record and the name of the saved JSON
	 * file.
	 */
	@Override
	protected boolean initMeasurementData() {
		
		super.initMeasurementData();
		
		if (measurementData == null) {
			measurementData = new MeasurementData();
			measurementData.setMeasurementDataManager(MeasurementDataManager.createMeasurementDataManager(this));
			this.dataType = "logging";
		}
		
		return true;
	}

	/**
	 * Shows the editing layout instead of the viewing one; the action area only offers stopping,
	 * behind a confirmation.
	 */
	@Override
	protected boolean initButtonAction() {

		super.initButtonAction();
		
		findViewById(R.id.EditLinearLayout).setVisibility(View.VISIBLE);
		findViewById(R.id.ViewLinearLayout).setVisibility(View.GONE);
		
		findViewById(R.id.LoggingActionLinearLayout).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				showLoggingStopConfirmDialog();
			}
		});
		
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// The back key is not passed on, so the screen stays open until the stop dialog is
		// confirmed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// ロギングダイアログを表示
			showLoggingStopConfirmDialog();
			return false;
		}

		return super.onKeyDown(keyCode, event);
	}


	@Override
	public String getMeasurementDummyResult() {
		
		final StringBuilder ret = new StringBuilder();
		
		return ret.toString();
	}


	/**
	 * Inserts the measurement record on the first save only; once measurementData has an id, the
	 * method returns null at once. The record takes its date from the first row, its title from
	 * the text field, the per-entry models, serials and instrument names joined by
	 * MeasurementData.a2s, and a new random folder. Returns the new id as text, or an empty string
	 * if any step fails; the connection is closed either way.
	 */
	@Override
	public String createMeasureData() {
		
		if (!FenvaDorUtil.isNullOrNone(measurementData.getMeasurementId())) return null;
		
		// MeasurementDataのMapを作成
		final Map<String, Object> measureMetaMap = new HashMap<String, Object>();
		
		measureMetaMap.put("type", dataType);
		// dataDateList needs at least one row here; saveData calls this only when dataCount is not
		// zero.
		measureMetaMap.put("date", dataDateList.get(0));

		// 位置情報を設定
		if (location == null) {
			measureMetaMap.put("gps", "");
		} else {
			// Latitude and longitude separated by tabs, followed by two zero fields; with no fix
			// the field is an empty string.
			measureMetaMap.put("gps", location.getLatitude() + "\t" + location.getLongitude() + "\t0\t0");
		}
		
		measureMetaMap.put("title", dataTitleEditText.getText().toString());
		measureMetaMap.put("additional", "");
		measureMetaMap.put("comment", "");
		measureMetaMap.put("tag", "");

		final int size = dataList.size();

        final String[] models = new String[size];
        final String[] serials = new String[size];
        final String[] defaultInstruments = new String[size];

        for (int i = 0; i < size; i++) {
        	
        	KeyValueEntry p = dataList.get(i);
        	
        	models[i] = (String)p.optionMap.get("model");
        	serials[i] = (String)p.optionMap.get("serial");
			defaultInstruments[i] = p.value;
			
			// A null model, serial or instrument becomes an empty string, so every array position
			// stays filled.
			if (models[i] == null) models[i] = "";
			if (serials[i] == null) serials[i] = "";
			if (defaultInstruments[i] == null) defaultInstruments[i] = "";
		}

		measureMetaMap.put("model", MeasurementData.a2s(models));
		measureMetaMap.put("serial", MeasurementData.a2s(serials));
		measureMetaMap.put("instrument", MeasurementData.a2s(defaultInstruments));

		measureMetaMap.put("folder", UUID.randomUUID().toString());
		
		measureMetaMap.put("co_folders", "");
		measureMetaMap.put("group_path", "");
		measureMetaMap.put("data_flag", "data");		
		measureMetaMap.put("remarks", AppUtil.getHaaderRemarks(""));
		
		AppDBConnection con = null;
		try {
		// MeasurementDataを作成
			con = AppDBConnection.createAppDBConnection(this);
			final MeasurementDataManager mdm = con.getMeasurementDataManager();
			final long id = con.insertMeasurementData(new MeasurementData(mdm, (Map) measureMetaMap));
			// An id of -1 counts as a failed insert and goes to the catch, which makes the method
			// return an empty string.
			if (id == -1) throw new Exception("insertMeasurementData : " + id);
			
			// 保存結果をMeasurementDataに設定
			measurementData = con.getMeasurementData(String.valueOf(id), true);
			
			return String.valueOf(id);
		
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (con != null) con.close();
		}
		
		return "";
	}
	

	/**
	 * Rewrites the whole session to dataType + ".json" in the record's folder each time. It writes
	 * per-channel instruments, colors and comments, start and stop from the first and last row
	 * times, the interval in seconds, one statistics block, and one list entry per row with a
	 * value map per channel. synchronized makes calls on this activity run one at a time. Returns
	 * false when no row exists, when any step throws, or when the write reports failure.
	 */
	@Override
	public synchronized boolean saveData() {

		if (dataCount == 0) return false;
		
		// The id is only logged. The record created on the first call supplies the folder used
		// below.
		final String measurementId = createMeasureData();

		if (debug > 2) {
			Log.v("HOGE", "measurementId=" + measurementId);
		}

		try {
			
			final int size = dataList.size();

			final String[] instruments = new String[size];
			final String[] colors = new String[size];
			final String[] comments = new String[size];

			for (int ii = 0; ii < size; ii++) {
			
				final KeyValueEntry p = dataList.get(ii);

				final LoggingData data = (LoggingData)p.optionMap.get("$LoggingData");
				
				instruments[ii] = p.value;

				// This event fires for each channel that has both model and serial on every save,
				// including the periodic saves from addData.
				if ( (p.optionMap.get("model") != null) &&
					(p.optionMap.get("serial") != null) ) {
					String modelName = p.optionMap.get("model").toString();
					String serialNumber = p.optionMap.get("serial").toString();
					// ロギング開始時間とロギング完了予定時間を送信
					AppUtil.logFirebaseEventNew(mFirebaseAnalytics, "select_content", modelName, serialNumber, app_uuid, "Logging",
							"CompletedLoggingChannel",
							"[startDate#" + startDateText + "," + "finishDate#" + finishDueDateText + "]");

				}

				// アルファ値がFFの場合はRRGGBB形式に変換する
				String colorText = Integer.toHexString(data.getColor());
				
				// Integer.toHexString gives eight lower-case digits when the alpha byte is FF,
				// e.g. 0xFF3366CC gives "ff3366cc", which is stored as "3366cc"; any other alpha
				// keeps the text as it is.
				if (colorText.length() == 8 && colorText.substring(0, 2).equalsIgnoreCase("FF")) {
					colorText = colorText.substring(2);
				}

				colors[ii] = colorText;
				comments[ii] = (String)data.get("comment");

				// A channel without a comment gets an empty string so the joined array keeps its
				// positions.
				if (comments[ii] == null) comments[ii] = "";
			}

			final Map<String, Object> newData = new HashMap<String, Object>();

			newData.put("instruments", FenvaDorUtil.s2a(instruments));
			newData.put("color", FenvaDorUtil.s2a(colors));
			newData.put("comment", FenvaDorUtil.s2a(comments));

			// 開始時間
			newData.put("start", AppUtil.getDateMap(dataDateList.get(0)));
			// 終了時間
			newData.put("stop", AppUtil.getDateMap(dataDateList.get(dataDateList.size() - 1)));

			// checkIntervalTime is in milliseconds, so a 5000 ms interval is saved as 5 seconds.
			newData.put("interval", AppUtil.getIntervalMap((checkIntervalTime) / 1000));		
				
			final List<Map<String, Object>> dataStats = new ArrayList<Map<String, Object>>();
				
			final Map<String, Object> channelsStats = new HashMap<String, Object>();
				
			final List<Map<String, Map<String, String>>> channels = new ArrayList<Map<String, Map<String, String>>>();

			// 統計値の保存 $STATを取得
			for (int ii = 0; ii < size; ii++) {
				final LoggingData data = (LoggingData)dataList.get(ii).optionMap.get("$LoggingData");

				final Map<String, Map<String, String>> channelValue = new HashMap<String, Map<String, String>>();
				final Map<String, String> ave = new HashMap<String, String>();
				
				ave.put("value", data.getStatistic("ave", "value"));
				ave.put("si", data.getStatistic("ave", "si"));
				ave.put("unit", data.getStatistic("ave", "unit"));

				final Map<String, String> max = new HashMap<String, String>();					
				
				max.put("date", data.getStatistic("max", "date"));
				max.put("time", data.getStatistic("max", "time"));
				max.put("value", data.getStatistic("max", "value"));
				max.put("si", data.getStatistic("max", "si"));
				max.put("unit", data.getStatistic("max", "unit"));

				final Map<String, String> min = new HashMap<String, String>();
				
				min.put("date", data.getStatistic("min", "date"));
				min.put("time", data.getStatistic("min", "time"));
				min.put("value", data.getStatistic("min", "value"));
				min.put("si", data.getStatistic("min", "si"));
				min.put("unit", data.getStatistic("min", "unit"));

				channelValue.put("ave", ave);
				channelValue.put("max", max);
				channelValue.put("min", min);
				
				channels.add(channelValue);
			}
			
			channelsStats.put("channels", channels);

			dataStats.add(channelsStats);

			// 統計値の保存
			newData.put("statistics", dataStats);

			final List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();								

			// Value ii of every channel is read with the same index as the ii-th date. This
			// depends on addData appending exactly one value per channel for each date it adds.
			for (int ii = 0; ii < dataDateList.size(); ii++) {
				final String textDate = dataDateList.get(ii);

				// dateの詳細を保存
				final Map<String, Object> dateText = new HashMap<String, Object>(AppUtil.getDateMap(textDate));
				
				final List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();					
				
				// 測定値の保存
				for (int jj = 0; jj < size; jj++) {
					final LoggingData data = (LoggingData)dataList.get(jj).optionMap.get("$LoggingData");

					final Map<String, Object> row = new HashMap<String, Object>();
					
					row.put("exp", data.getValue(ii, "exp"));
					row.put("value", data.getValue(ii, "value"));
					row.put("si", data.getValue(ii, "si"));
					row.put("unit", data.getValue(ii, "unit"));
					
					rows.add(row);
				}
				
				dateText.put("channels", rows);
					
				list.add(dateText);
			}

			newData.put("list", list);

			// The folder comes from the record made by createMeasureData, and the JSON is written
			// as UTF-8 bytes.
			final File file = new File(AppUtil.getDataSavePath(getApplicationContext(), (String)measurementData.get("folder")), dataType + ".json");
			
			return FenvaDorUtil.writeFile(file, AppUtil.map2json2text(newData).getBytes("UTF-8"));
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return false;
	}


	/**
	 * Splits each device reply into per-channel ChannelValues keyed "<management key>@<index>". It
	 * skips the TIME entry and any value that is not a KeyValueEntry. The first parsed element is
	 * a header: its first field is the channel count, and its second is copied onto each channel
	 * as battery level. E.g. a reply under key K with count 2 yields K@0 and K@1, which addData
	 * matches to that device's first and second dataList entries.
	 */
	private Map<String, ChannelValue> parseResultChannelMap(Map valueMap) {
		
		if (debug > 2) {
			Log.v("HOGE", "ParseResultChannelMap(" + valueMap + ")");
		}

		final Map<String, ChannelValue> ret = new HashMap<String, ChannelValue>();
		
		final Set<Map.Entry> entrySet = valueMap.entrySet();
		
		for (Map.Entry entry: entrySet) {
			
			final String key = (String)entry.getKey();
			
			if ("TIME".equals(key)) continue;
			
			if (debug > 2) {
				Log.v("HOGE", "entry.getValue()=" + entry.getValue());
			}
				
			if (entry.getValue() == null) continue;
			if (!(entry.getValue() instanceof KeyValueEntry)) continue;

			final KeyValueEntry commandEntry = (KeyValueEntry) entry.getValue();

			if (debug > 2) {
				Log.v("HOGE", "commandEntry=" + commandEntry.key + " : " + commandEntry.value + ":" + commandEntry.optionText);
			}

			final List result = AppUtil.parseMeasurementText(commandEntry.optionText);

			// remove(0) takes the header out, so result.get(ii) below indexes the channel rows
			// from 0.
			final String[] header = (String[]) result.remove(0);

			final int count = FenvaDorUtil.s2i(header[0], 0);

			for (int ii = 0; ii < count; ii++) {

				final StringBuilder k = new StringBuilder();

				k.append(key);
				k.append("@");
				k.append(ii);

				if (debug > 2) {
					Log.v("HOGE", "ParseResultChannelMap=" + k.toString());
				}

				final ChannelValue v = new ChannelValue((String[]) result.get(ii));
				v.battery_level = header[1];

				if (debug > 2) {
					Log.v("HOGE", "KEY : " + k.toString() + " / parseResultChannelMap");
				}
				if (debug > 2) {
					Log.v("HOGE", "channelValue(" + ii + ")=" + v + " @ parseResultChannelMap");
				}

				ret.put(k.toString(), v);
			}
		}
		
		return ret;
	}


	/**
	 * グラフに反映する測定データの追加を行う。
	 * 
	 * @param dataMap ロガーで測定した値のマップ
	 */
	protected void addData(final Map dataMap) {

		// Records one row for all channels from a map of device replies. The first call fixes the
		// start time and the planned stop time; later calls move the measurement clock and count
		// down loggingCount. Each channel's value is matched by management key and position,
		// appended to its LoggingData and folded into min, max and average, and the row time goes
		// to dataDateList. Afterwards the chart and lists refresh, the session may be saved, and
		// completion is handled once the count reaches zero.
		Log.v("HOGE", "addData() : " + loggingCount);		

	    final int size = dataList.size();

		// TIME is removed before parsing; its value is only logged.
		final Long receivedTime = (Long)dataMap.remove("TIME");

		if (debug > 2) {
			Log.v("HOEG", "time : " + receivedTime);
		}
		
		final StringBuilder debug_append = new StringBuilder();
		
		if (debug > 2) {
			debug_append.append(receivedTime);
			debug_append.append("\t");
		}
		
		// On the first row the clock starts at the current time and loggingCount is not
		// decremented. For a 20 s duration at 5 s (count 4), rows two to five bring the count to
		// 0, and the fifth row completes the session when no sample is missed.
		if (loggingTime == null) {
			loggingTime = Calendar.getInstance();
			lastAddDataTimeMillis = System.currentTimeMillis();

			if (debug > 2) {
				debug_append.append(lastAddDataTimeMillis);
				debug_append.append("\t");
			}

			if (debug > 2) {
				debug_append.append(loggingCount);
				debug_append.append("\t");
			}

			startDateText = AppUtil.getDateTime(loggingTime.getTime());
			
			// The planned stop is measured from the first row, not from when the screen opened.
			loggingStopTimeMillis = lastAddDataTimeMillis + durationTimeForConfig;
			
			Calendar time1 = Calendar.getInstance();
			time1.setTimeInMillis(loggingStopTimeMillis);
			
			finishDueDateText = AppUtil.getDateTime(time1.getTime());
			
		} else {
			// 現在の時間をミリ秒で取得
			final long timenow = System.currentTimeMillis();
			
			// 現在の時間と最後にデータを追加した時間との差を求める
			final int gap = (int)(timenow - lastAddDataTimeMillis) / intervalTime / 1000;
			
			// lastAddDataTimeMillisを現在の時間に更新
			lastAddDataTimeMillis = timenow;

			if (debug > 2) {
				debug_append.append(lastAddDataTimeMillis);
				debug_append.append("\t");
			}

			if (debug > 2) {
				debug_append.append(loggingCount);
				debug_append.append("\t");
			}

			if (debug > 2) {
				debug_append.append(gap);
				debug_append.append("\t");
			}

			// A gap of two or more intervals means samples were missed: the clock jumps to now and
			// the count drops by the gap, e.g. gap 3 removes 3. Otherwise the clock moves exactly
			// one interval from its last value, so small delays do not add up in the stored times.
			if (gap >= 2) {
				// 測定タイミングを逃しているので測定日時を現在の時間に合わせる
				loggingTime.setTimeInMillis(lastAddDataTimeMillis);
				// 設定画面で入力されたデータ測定数をgap分減らす
				loggingCount = loggingCount - gap;
			} else {
				// 測定日時を設定画面で設定した間隔に進める
				loggingTime.add(Calendar.SECOND, intervalTime);
				// 設定画面で入力されたデータ測定数１減らす
				loggingCount--;
			}

			if (debug > 2) {
				debug_append.append(loggingTime.getTimeInMillis());
				debug_append.append("\t");	
			}		
		}

		final String curDateTime = AppUtil.getDateTime(loggingTime.getTime());

		if (debug > 2) {
			AppUtil.appendLogText(getApplicationContext(), debug_append.toString().trim());
		}

		// 測定結果を取得
		final Map<String, ChannelValue> channelValueMap = parseResultChannelMap(dataMap);

		// The date is the first ten characters and the time runs from index 11 on.
		// AppUtil.getDateTime must therefore return a ten-character date, one separator, then the
		// time.
		final String date = curDateTime.substring(0, 10);
		final String time = curDateTime.substring(11);

		// keyNo counts consecutive dataList entries with the same management key, e.g. keys A, A,
		// B look up A@0, A@1 and B@0. This matches parseResultChannelMap only while a device's
		// channels are adjacent in dataList, as initDataList builds them.
		String preKey = "";
		int keyNo = 0;


		for (int ii = 0; ii < size; ii++) {

			// KeyValueEntryの取得
			final KeyValueEntry p = dataList.get(ii);
			// 管理キーを作成
			final String key = BluetoothLeManager.createManagementKey(p.optionMap);

			if (preKey.equals(key)) {
				keyNo++;
			} else {
				keyNo = 0;
			}

			// LoggingDataの取得
			final LoggingData data = (LoggingData) p.optionMap.get("$LoggingData");

			// データリストの取得
			final List<Map<String,String>> values = data.getValues();

			Log.v("HOGE", "KEY : " + key + "@" + keyNo + " / addData");

			final ChannelValue channelValue = channelValueMap.get(key + "@" + keyNo);
				
			if (debug > 2) {
				Log.v("HOGE", "channelValue(" + ii + ")=" + channelValue + " @ addData");
			}

			// Every channel gets a row even without a reply; vo then holds only date and time,
			// which keeps value indexes aligned with dataDateList.
			final Map<String, String> vo = new HashMap<String, String>();

			vo.put("date", date);
			vo.put("time", time);

			if (channelValue != null) {

				Log.v("HOGE", "address(" + ii + ")=" + key);

				// 無線強度と電池残量を管理リストから設定

				for (int jj = 0; jj < deviceList.size(); jj++) {
					
					// Copies the signal strength that the RSSI callback stored on the first device
					// entry with the same management key into this channel's LoggingData.
					final KeyValueEntry q = deviceList.get(jj);
						
					if (key.equals(BluetoothLeManager.createManagementKey(q.optionMap))) {
						data.set("rf_strength", (String) q.optionMap.get("rf_strength"));
						Log.v("HOGE", "loggingData set rf_strength = " + q.optionMap.get("rf_strength") + " @ "+ key);
						break;
					}
				}

				data.set("battery_level", channelValue.battery_level);

				// With no actual value, the exponent field repeats the value text; otherwise
				// AppUtil.getExponent derives it from value and si.
				if (channelValue.actualValue == null) {
					vo.put("unit", channelValue.unit);
					vo.put("value", channelValue.value);
					vo.put("si", channelValue.si);
					vo.put("exp", channelValue.value);
				} else {

					vo.put("unit", channelValue.unit);
					vo.put("value", channelValue.value);
					vo.put("si", channelValue.si);
					vo.put("exp", AppUtil.getExponent(vo.get("value"), vo.get("si")));
				}
			}

			// 既に保存している最小値を取得
			final BigDecimal min = AppUtil.getBigDecimal(data.getStatistic("min", "value"), data.getStatistic("min", "si"));
			
			// 既に保存している最大値を取得
			final BigDecimal max = AppUtil.getBigDecimal(data.getStatistic("max", "value"), data.getStatistic("max", "si"));

			// 現在の値を取得
			final BigDecimal currentValue = AppUtil.getBigDecimal(vo.get("value"), vo.get("si"));

			if (currentValue != null) {

				if (debug > 2) {
					Log.v("HOGE", "currentValue=" + currentValue.toPlainString());
				}

				// 受け取った値が最小値より小さい場合、または最小値が存在しない場合は最小値を更新する
				if (min == null) {
					if (FenvaDorUtil.isNullOrNone(data.getStatistic("min", "value"))) {
						data.setMin(date, time, vo.get("value"), vo.get("si"), vo.get("unit"));
					}
				} else if (currentValue.compareTo(min) < 0) {
					data.setMin(date, time, vo.get("value"), vo.get("si"), vo.get("unit"));
				}

				// 受け取った値が最大値より大きい場合、または最大値が存在しない場合は最大値を更新する
				if (max == null) {
					if (FenvaDorUtil.isNullOrNone(data.getStatistic("max", "value"))) {
						data.setMax(date, time, vo.get("value"), vo.get("si"), vo.get("unit"));
					}
				} else if (currentValue.compareTo(max) > 0) {
					data.setMax(date, time, vo.get("value"), vo.get("si"), vo.get("unit"));
				}	

				// 平均値を算出

				final BigDecimal ave = data.calcAverage(currentValue);
                
                final String si = vo.get("si");

				// The average text is taken from AppUtil.getChartValue of the mean for this
				// reading's si, and is stored with this reading's si and unit.
				String aveText = String.valueOf(AppUtil.getChartValue(si, ave));

                // 数字4桁までで切り詰める

				int length = aveText.length();

				// Counts only digit characters and cuts right after the fourth, e.g. "-12.3456"
				// ends at index 5 and becomes "-12.34". Text with fewer than four digits is kept
				// whole.
				for (int index = 0, count = 0; index < length; index++) {
					if ("0123456789".contains(aveText.substring(index, (index + 1)))) {
						count++;
					}
					if (count == 4) {
						length = index + 1;
						break;
					}
				}

                aveText = aveText.substring(0, length);

				data.setAverage(aveText, si, vo.get("unit"));

			} else {

				if (debug > 2) {
					Log.v("HOGE", "currentValue=" + currentValue);
				}

				final String value = String.valueOf(vo.get("value"));

				// Over-range or open readings count as extremes: text starting with '-' is
				// recorded as the minimum, any other such text as the maximum.
				if (AppUtil.isOverOrOpenValue(value)) {
					if (value.charAt(0) == '-') {
						data.setMin(date, time, vo.get("value"), vo.get("si"), vo.get("unit"));
					} else {
						data.setMax(date, time, vo.get("value"), vo.get("si"), vo.get("unit"));
					}
				}
			}

			// 測定値を保存
			values.add(vo);
			
			// preKey drives the keyNo numbering of the next entry.
			preKey = key;
		}

		// ラベルテキストを保存
		dataDateList.add(curDateTime);

		// Only the first row sets the start label, using the first five characters of its time.
		if (dataCount == 0) {
			dataDateTextView.setText(time.substring(0, 5));
		}

		dataCount++;

		// グラフ描画
		final LoggingChartFragment fragment = (LoggingChartFragment) getSupportFragmentManager().findFragmentByTag("f1");
		// The chart redraws only when a fragment tagged "f1" is attached; the list refresh below
		// runs either way.
		if (fragment != null) {
			fragment.notifyDataSetChanged(dataList, dataHighlightIndex, dataSetIndex, leftRangeIndex, rightRangeIndex);
		}
		
		notifyDataSetChanged();

		final long currentTimeMillis = System.currentTimeMillis();

		// lastSavedTimeMillis starts at -1, so the first row always saves, and that save also
		// inserts the record. After that, a save runs on the first row that arrives at least 600 s
		// after the last save.
		if ((currentTimeMillis - lastSavedTimeMillis) / 1000 >= (60 * 10)) {
			lastSavedTimeMillis = currentTimeMillis;
			saveData();
		}
		
		// isfinished makes completion run once, even though later rows keep the count at or below
		// zero.
		if (loggingCount <= 0) {
			if (!isFinishing() && !isfinished) {
				isfinished = true;
				showLoggingCompletedDialog();
			}
		}

	}

	
	/**
	 * Finishes a saved session. If upload is "yes", it shows the uploader dialog and, after 250
	 * ms, starts CloudUploadHokTask for the current record with the group id and folder from the
	 * settings; the data list opens and the driver is detached only when that task reports back.
	 * Without upload, both happen at once. With a non-empty deviceList, one analytics event named
	 * Upload or Complete lists the devices that have both model and serial.
	 */
	private void checkCloudUploader(){

		// クラウドにアップロード
		boolean isUpload = (cloudUserUploadData != null && String.valueOf(cloudUserUploadData.get("upload")).equals("yes"));

		String serialString = "[";
		String modelString = "[";

		if (isUpload == true) {
			final CloudUploaderDialogFragment dialogFragment = CloudUploaderDialogFragment.newInstance(false);

			// ダイアログを表示
			dialogFragment.show(getSupportFragmentManager(), "CloudUploaderDialogFragment");

			
			mHandler.postDelayed(new Runnable() {
				public void run() {

					final TaskCompleteListener taskCompleteListener = new TaskCompleteListener() {
						
						@Override
						public void taskCompleted(Map<String, ?> data) {
							
							// The task's RESULT text is shown as a toast when present; any
							// exception from dismissing the dialog is ignored.
							final String resultMessage = (String)data.get("RESULT");
							
							if (resultMessage!=null) {
								FenvaDorAndroidUtil.showToast(LoggingActivity.this.getApplicationContext(), resultMessage);	
							}
							
							try {
								dialogFragment.dismiss();
							} catch (Exception ex) {}

							// データ一覧へ
							startDataListActivity("function_logging", measurementData);

							bleManager.setGennectCrossConnectionDriver(null);
						}
					};	
					
					final List<MeasurementData> measurements = new ArrayList<MeasurementData>();
					measurements.add(measurementData);

					final String measurementGroupId = (String)cloudUserUploadData.get("measurementGroupId");
					final String folder = (String)cloudUserUploadData.get("folder");

					new CloudUploadHokTask(LoggingActivity.this, mHandler, taskCompleteListener, 
							deviceManager, measurements, measurementGroupId, folder).execute();
				}
			}, 250);

			if (deviceList != null && !deviceList.isEmpty()) {

				for (int i = 0; i < deviceList.size(); i++) {
					KeyValueEntry deviceEntry = deviceList.get(i);
					if (deviceEntry.optionMap.get("serial") != null &&
						deviceEntry.optionMap.get("model") != null) {

						// Entries are comma-separated with no comma after the last, e.g. serials
						// S1 and S2 give "[S1,S2]".
						if (i == deviceList.size() - 1){
							serialString += deviceEntry.optionMap.get("serial").toString();
							modelString += deviceEntry.optionMap.get("model").toString();
						} else {
							serialString += deviceEntry.optionMap.get("serial").toString() + ",";
							modelString += deviceEntry.optionMap.get("model").toString() + ",";
						}
					}
				}
				serialString = serialString + "]";
				modelString = modelString + "]";

				// 間隔、期間、ロギング開始時間、ロギング完了予定時間を送信
				AppUtil.logFirebaseEventNew(mFirebaseAnalytics, "select_content", modelString, serialString, app_uuid, "Logging", "Upload",
						"[intervalSec#" + String.valueOf(intervalTime) + "," + "durationSec#" + String.valueOf(durationTimeForConfig / 1000L) + "," +
						"startDate#" + startDateText + "," + "finishDate#" + finishDueDateText + "]");

			}

		} else {
			// データ一覧へ
			startDataListActivity("function_logging", measurementData);
			
			bleManager.setGennectCrossConnectionDriver(null);

			if (deviceList != null && !deviceList.isEmpty()) {

				for (int i = 0; i < deviceList.size(); i++) {
					KeyValueEntry deviceEntry = deviceList.get(i);
					if (deviceEntry.optionMap.get("serial") != null &&
						deviceEntry.optionMap.get("model") != null) {

						if (i == deviceList.size() - 1){
							serialString += deviceEntry.optionMap.get("serial").toString();
							modelString += deviceEntry.optionMap.get("model").toString();
						} else {
							serialString += deviceEntry.optionMap.get("serial").toString() + ",";
							modelString += deviceEntry.optionMap.get("model").toString() + ",";
						}
					}
				}
				serialString = serialString + "]";
				modelString = modelString + "]";

				// 間隔、期間、ロギング開始時間、ロギング完了予定時間を送信
				AppUtil.logFirebaseEventNew(mFirebaseAnalytics, "select_content", modelString, serialString, app_uuid, "Logging", "Complete",
						"[intervalSec#" + String.valueOf(intervalTime) + "," + "durationSec#" + String.valueOf(durationTimeForConfig / 1000L) + "," +
						"startDate#" + startDateText + "," + "finishDate#" + finishDueDateText + "]");

			}
		}
	}

	
	/**
	 * Sends the stop command through the manager's driver. With no rows it closes the screen with
	 * a slide-out; otherwise it saves and, on success, moves on to the cloud or data list step. If
	 * the save fails, only a toast appears and the screen stays open.
	 */
	private void stopLogging(){

		// ロギングを終了
		bleManager.getDriver().sendCommand(":BLE:LSTOP\r\n", true);

		// データ件数が0件の場合は画面を閉じる
		if (dataCount == 0) {

			finish();

			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);

		} else {

			if (saveData()) {
				FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.common_measurement_data_saved, measurementData.getFunctionName()));
				
				checkCloudUploader();
				
			} else {
				FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.common_data_save_failed));
			}
		}

	}

	
	/**
	 * ロギング完了時の処理
	 */
	private void showLoggingCompletedDialog() {
		
		// Runs the same stop sequence as stopLogging without asking, unless the activity is
		// already finishing.
		if (isFinishing()) return;
		
		// ロギングを終了
		bleManager.getDriver().sendCommand(":BLE:LSTOP\r\n", true);
		
		// データ件数が0件の場合は画面を閉じる
		if (dataCount == 0) {

			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);

		} else {
			
			if (saveData()) {
				FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.common_measurement_data_saved, measurementData.getFunctionName()));

				checkCloudUploader();
				
			} else {
				FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.common_data_save_failed));
			}
		}
	}
	

	/**
	 * ロギング中止の確認ダイアログを表示
	 */
	private void showLoggingStopConfirmDialog(){

		// Stopping happens only on the positive button; the negative button just closes the dialog
		// and logging goes on.
		new AlertDialog.Builder(LoggingActivity.this)
		.setTitle(R.string.common_confirm)
		.setMessage(R.string.function_logging_stop_confirm_dialog_message)
		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which){
				stopLogging();
			}
		})
		.setNegativeButton(android.R.string.no, null)
		.show();

	}

	
	/**
	 * ロギングの状態確認のダイアログを表示
	 */
	private void showLoggingStatusConfirmDialog(){

		// Remaining time is the planned stop minus now. Before the first row,
		// loggingStopTimeMillis is still -1, so the difference is negative.
		final String remainingTimeText = AppUtil.getTimeText(this, loggingStopTimeMillis - System.currentTimeMillis());

		new AlertDialog.Builder(LoggingActivity.this)
		.setTitle(R.string.common_confirm)
		.setMessage(getResources().getString(R.string.function_logging_status_confirm_dialog_message, intervalText, startDateText, finishDueDateText, remainingTimeText))
		.setPositiveButton(android.R.string.ok, null)
		.show();

	}
	
	/**
	 * タスク完了時のコールバック処理
	 */
	@Override
	public void taskCompleted(Map<String, ?> data) {
		
		// Dispatches callbacks by TASK_MODE. Location fixes are stored, a stop request ends
		// logging, a completed descriptor write sends the start command to that device, and
		// received data is recorded. RSSI readings update the device's signal strength, the
		// action-bar back asks before stopping, and any other mode goes to the parent.
		final String taskMode = (String)data.get("TASK_MODE");
		
		if (debug > 2) {
			Log.v("HOGE", "taskMode=" + taskMode + " @ " + getClass().getSimpleName());
		}
		
		if ("LocationUpdateManager.TASK_MODE".equals(taskMode)) {

			// 位置情報の取得処理
			location = (Location)data.get("RESULT");
			
			if (debug > 2) {
				Log.v("HOGE", "location " + location + " @ " + getClass().getSimpleName());
			}

		} else if ("TASK_MODE_STOP_LOGGING".equals(taskMode)) {

			stopLogging();

		} else if ("com.syverel.dpm.ble.ACTION_BLE_DESCRIPTOR_WRITE".equals(taskMode)) {
			
			final String address = ((BluetoothDevice)data.get("RESULT")).getAddress();

			// The start command goes to each device separately as soon as its own descriptor write
			// completes.
			connectionDriver.sendData(address, ":BLE:LSTART\r\n", true);
			
		} else if ("TASK_MODE_BLE_DATA_RECEIVED".equals(taskMode)) {

			// データを受信した場合
			
			if (! dataReceived) {
				// Only on the first data, the command gap becomes one hundredth of the interval
				// (5000 ms gives 50 ms), and reactionCount is set to 1.
				dataReceived = true;

				// コマンド送信間隔を設定
				bleManager.setCommandInterval(checkIntervalTime / 100);
				bleManager.reactionCount = 1;
			}
			
			// 測定処理
			addData((Map)data.get("RESULT"));
			
		} else if ("com.syverel.dpm.ble.ACTION_BLE_READ_REMOTE_RSSI".equals(taskMode)) {
			
			final String address = ((BluetoothDevice)data.get("RESULT")).getAddress();
			final int rssi = ((Integer)data.get("URI")).intValue();
			
			if (debug > 2) {
				Log.v("HOGE", rssi + " @ " + address);
			}
					
			final BluetoothLeManager manager = bleManager.getBluetoothLeManager(address);
			
			// An RSSI reading for an address with no known manager is ignored.
			if (manager == null) return;

			// 無線強度を取得
			for (int ii = 0; ii < deviceList.size(); ii++) {
				
				KeyValueEntry p = deviceList.get(ii);
				
				// Stores the converted strength on the first device entry with the manager's key;
				// addData copies it into each matching channel on the next row.
				if (manager.managementKey.equals(BluetoothLeManager.createManagementKey(p.optionMap))) {
					p.optionMap.put("rf_strength", AppUtil.rssi2strength(rssi));
					if (debug > 2) {
						Log.v("HOGE", "rf_strength=" + p.optionMap.get("rf_strength"));
					}
					break;
				}
			}

		} else if ("TASK_MODE_BACK_FROM_ACTION_BAR".equals(taskMode)) {

			// 戻るボタンの処理
			showLoggingStopConfirmDialog();
			
		} else {
			super.taskCompleted(data);
		}

	}

}
