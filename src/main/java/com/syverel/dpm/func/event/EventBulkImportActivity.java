/*
 * Lists BLE devices, lets the user pick those whose event state allows import, then pulls event
 * records from each picked device in turn and saves them all as one measurement. The pick becomes
 * an ordered queue of management keys in importList, and startImport always works on its head.
 * Each device passes through three replies that arrive in taskCompleted: EXTRACT (binary records),
 * THRESH (threshold) and DATAINFO (start time and scale). The DATAINFO step removes the key from
 * the queue and then either starts the next device or saves dataList and opens the edit screen.
 * Every abort or finish path sets the driver's command back to "*IDN?".
 */
package com.syverel.dpm.func.event;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;
import com.syverel.dpm.ble.BluetoothLeManager;
import com.syverel.dpm.ble.GennectCrossConnectionManager;
import com.syverel.dpm.dao.MeasurementData;
import com.syverel.dpm.db.MeasurementDataManager;
import com.syverel.dpm.fragment.ProgressDialogFragment;
import com.syverel.dpm.view.DynamicListView;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

public class EventBulkImportActivity extends com.syverel.dpm.func.event.EventSelectDeviceActivity
{
	/**
	 * Set in initView; used only to log one import event per device when a run is saved.
	 */
	private FirebaseAnalytics mFirebaseAnalytics;
	/**
	 * Management keys still to import, in list order. startImport reads index 0, and the DATAINFO
	 * handler removes that key, so an empty list means the run is over.
	 */
	protected List<String> importList = new ArrayList<String>();
	/**
	 * One map per device imported in the current run. The EXTRACT handler appends it, and THRESH
	 * and DATAINFO fill in the last element, so the device in progress is always the last entry.
	 * Its size also sets each map's order number and chart colour.
	 */
	protected List<Map> dataList = new ArrayList<Map>();
	/**
	 * The progress dialog shown, or null when none is shown; setProgressDialog does nothing while
	 * it is null.
	 */
	protected ProgressDialogFragment dialogFragment = null;
	/**
	 * Set to true by the TASK_MODE_CANCELED branch and reset to false each time showProgressDialog
	 * opens a dialog.
	 */
	protected boolean isCanceled = false;
	/**
	 * Created in initBleManager. Its import management key ties each EXTRACT, THRESH and DATAINFO
	 * reply to the device being imported, and each handler sets its next command.
	 */
	protected EventImportConnectionDriver connectionDriver = null;
	/**
	 * Read from preferences in initView, or empty if absent, and sent with each analytics event.
	 */
	public String app_uuid="";

	/**
	 * 画面初期化
	 */
	@Override
	protected void initView()
	{
		super.initView();


		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		SharedPreferences spref = PreferenceManager.getDefaultSharedPreferences(this);
		app_uuid = spref.getString("PREF_APP_UUID","");


		this.findViewById(R.id.MenuLinearLayout).setVisibility(View.GONE);
		this.findViewById(R.id.ActionLinearLayout).setVisibility(View.VISIBLE);

		// Brings the import button's enabled state and the check-all label in line with entries
		// already selected, such as one passed as EXTRA_ENTRY.
		this.checkCount(true);

		//Importボタン
		findViewById(R.id.BulkImportButton).setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						// Taps that arrive while the activity is closing are ignored.
						if (isFinishing())
						{
							return;
						}

						// If nothing is selected, the button does nothing; checkCount also keeps
						// the button and label in step.
						List<String> list = EventBulkImportActivity.this.checkCount(true);
						if (list.size() == 0)
						{
							return;
						}
						// Both lists are cleared so a new run starts empty. The OK handler of the
						// dialog reads the selection again, so this queue may be replaced.
						importList.clear();
						dataList.clear();
						importList.addAll(list);

						showImportConfirmDialog();
					}
				}
		);

		//Check/Clear All
		final Button checkAllButton = (Button)findViewById(R.id.CheckAllButton);
		checkAllButton.setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						// The tag holds the action the button currently offers. "clear_all"
						// deselects every entry; any other tag, including none, selects.
						boolean checked = (! "clear_all".equals(view.getTag()));
						List<KeyValueEntry> list = deviceListAdapter.getItems();
						for (int i=0; i < list.size(); i++)
						{
							KeyValueEntry entry = list.get(i);

							entry.isSelected = checked;

							// When clearing, every entry has just been set to false and the status
							// filter is skipped.
							if (!checked)
							{
								continue;
							}
							// Only EVENT_STAT "1" or "2" can stay selected; "0", "3", a missing
							// value or any other value forces the entry off. deviceSelected
							// applies the same rule.
							if ("0".equals(entry.optionMap.get("EVENT_STAT")))
							{
								entry.isSelected = false;
							}
							else
							if ("1".equals(entry.optionMap.get("EVENT_STAT")))
							{
							}
							else
							if ("2".equals(entry.optionMap.get("EVENT_STAT")))
							{
							}
							else
							if ("3".equals(entry.optionMap.get("EVENT_STAT")))
							{
								entry.isSelected = false;
							}
							else
							{
								entry.isSelected = false;
							}
						}

						// The label and tag flip to the opposite action.
						if ("clear_all".equals(view.getTag()))
						{
							checkAllButton.setText(R.string.common_check_all);
							checkAllButton.setTag("check_all");
						}
						else
						{
							checkAllButton.setText(R.string.common_clear_all);
							checkAllButton.setTag("clear_all");
						}

						// This can undo the flip. Example: check-all over 5 entries with no
						// importable status leaves 0 selected, and checkCount restores
						// "check_all". With 2 of 5 importable, 2 is neither 0 nor 5, so
						// "clear_all" stays.
						checkCount(true);

						deviceListAdapter.notifyDataSetChanged();
						deviceListView.invalidate();
					}
				}
		);
	}

	/**
	 * ActionBar初期化
	 */
	@Override
	protected boolean initActionBar()
	{
		// Sets the select-device title and shows the back image on the custom action bar view.
		AppUtil.initActionBar(this,getResources().getString(R.string.function_event_select_device), this)
				.getCustomView().findViewById(R.id.ActionBarBackImageView).setVisibility(View.VISIBLE);
		return true;
	}

	/**
	 * 選択件数を数えて返却します。
	 * @param modifyButton checkAllButtonのテキストを連動させるならtrue
	 * @return 選択された機器の管理キー一覧
	 */
	private List<String> checkCount(boolean modifyButton)
	{
		// Builds a management key from the option map of each selected entry, in adapter order;
		// this order becomes the import order.
		List<String> list = new ArrayList<String>();

		List<KeyValueEntry> entries = deviceListAdapter.getItems();

		for (int i=0; i < entries.size(); i++)
		{
			KeyValueEntry entry = entries.get(i);

			if (! entry.isSelected)
			{
				continue;
			}
			list.add(BluetoothLeManager.createManagementKey(entry.optionMap));
		}

		//チェック有りなら
		if (modifyButton)
		{
			//0個ならボタンは無効化
			if (list.size() == 0)
			{
				// With no selection, the import button is disabled, so a run can't start empty.
				findViewById(R.id.BulkImportButton).setEnabled(false);
			}
			//1個以上ならボタンを有効化
			else
			{
				findViewById(R.id.BulkImportButton).setEnabled(true);
			}

			Button checkAllButton = (Button)findViewById(R.id.CheckAllButton);
			// The label changes only at the extremes. Example: 0 of 3 selected gives "check_all",
			// 3 of 3 gives "clear_all", and 1 of 3 leaves the label as it is.
			if (list.size() == 0)
			{
				//0なら全選択に
				checkAllButton.setText(R.string.common_check_all);
				checkAllButton.setTag("check_all");
			}
			else
			if (list.size() == entries.size())
			{
				//全選択なら全クリアに
				checkAllButton.setText(R.string.common_clear_all);
				checkAllButton.setTag("clear_all");
			}
		}

		return list;
	}

	/**
	 * Intentで渡された機器を一覧として返却します。
	 */
	@Override
	protected List<KeyValueEntry> getDeviceList()
	{
		// The parent's list is used only to find the device matching EXTRA_ENTRY. The returned
		// list is built from the intent alone.
		List<KeyValueEntry> result = super.getDeviceList();

		Intent intent = this.getIntent();
		List<KeyValueEntry> list = new ArrayList<KeyValueEntry>();
		// Each EXTRA_DEVICE entry gets its optionText parsed into optionMap. An entry whose parse
		// throws is silently left out.
		ArrayList<KeyValueEntry> extra = intent.getParcelableArrayListExtra("EXTRA_DEVICE");
		if (extra != null)
		{
			for (int i=0; i < extra.size(); i++)
			{
				KeyValueEntry entry = extra.get(i);
				try
				{
					entry.optionMap.putAll(AppUtil.text2map(entry.optionText));
					list.add(entry);
				}
				catch (Exception ignore) {}
			}
		}

		// EXTRA_ENTRY is added only if an equal entry exists in the parent's list.
		KeyValueEntry selectedEntry = intent.getParcelableExtra("EXTRA_ENTRY");
		Log.v("HOGE", "EXTRA_ENTRY=" + selectedEntry);
		if (selectedEntry != null)
		{
			int idx = result.indexOf(selectedEntry);
			Log.v("HOGE", "idx=" + idx);
			if (idx != -1)
			{
				String dataTitle = intent.getStringExtra("EXTRA_TEXT");

				try
				{
					KeyValueEntry device = result.get(idx);
					Log.v("HOGE", "deviceEntry=" + device);
					// The entry's own parsed text goes in first and the device's map second, so
					// device values win on shared keys. The entry is then preselected.
					selectedEntry.optionMap.putAll(AppUtil.text2map(selectedEntry.optionText));
					selectedEntry.optionMap.putAll(device.optionMap);
					selectedEntry.isSelected = true;
					//結果タイトルをオプションマップに格納する
					selectedEntry.optionMap.put("$DataTitle", dataTitle);
					list.add(selectedEntry);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}

		return list;
	}

	/**
	 * DevicelistAdapter初期化
	 */
	@Override
	protected void initDeviceListAdapter(List<KeyValueEntry> list)
	{
		// The adapter is being rebuilt, so queued keys and imported data from before are dropped.
		importList.clear();
		dataList.clear();

		Intent intent = this.getIntent();
		if (intent != null)
		{
			KeyValueEntry selectedEntry = intent.getParcelableExtra("EXTRA_ENTRY");
			if (selectedEntry != null)
			{
				for (int i=0; i < list.size(); i++)
				{
					KeyValueEntry entry = list.get(i);
					// Every entry's selection is overwritten, so only the EXTRA_ENTRY match stays
					// selected, and its key is queued for startImport.
					entry.isSelected =  entry.equals(selectedEntry);

					if (entry.isSelected)
					{
						importList.add(BluetoothLeManager.createManagementKey(entry.optionMap));
					}
				}
			}
		}

		// Built with autoSave off.
		deviceListAdapter = new EventDeviceListAdapter(this, R.layout.function_event_device_list_view, list, this, true);
		deviceListAdapter.setAutoSave(false);
	}


	/**
	 * インポート確認ダイアログを表示します。
	 */
	protected void showImportConfirmDialog()
	{
		new AlertDialog.Builder(this)
			.setTitle(R.string.common_confirm)
			.setMessage(R.string.function_event_confirm_dialog_import_with_finish_message)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// The queue is rebuilt from the selection at the moment OK is pressed, and
					// dataList is emptied, so no data from an earlier run is mixed in. Cancel does
					// nothing.
					importList.clear();
					importList.addAll(checkCount(false));

					dataList.clear();
					startImport();
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.show();
	}

	/**
	 * ここでインポートを実行する
	 */
	protected void startImport()
	{
		Log.v("HOGE", "startImport(" + importList + ")");
		// An empty queue returns with no command and no dialog. This is how a run ends when
		// initBleManager calls this with nothing preselected.
		if ((importList == null) || (importList.size() == 0))
		{
			return;
		}
		// Always the head of the queue. The DATAINFO handler removes it once its data is parsed,
		// so the next call moves on to the next device.
		String managementKey = importList.get(0);
		Log.v("HOGE", "managementKey=" + managementKey);

		KeyValueEntry entry = getDeviceEntry(managementKey);
		Log.v("HOGE", "entry=" + entry);
		if (entry == null)
		{
			// An unknown key returns without a command. The key stays at the head, so the run
			// stalls on it.
			return;
		}

		//モデル取得
		String modelName = (String)entry.optionMap.get("model");
		if (modelName == null)
		{
			modelName = "";
		}
		//シリアル取得
		String serialName = (String)entry.optionMap.get("serial");
		if (serialName == null)
		{
			serialName = "";
		}
		//インストラメント名取得
		String instrumentName = (String)entry.optionMap.get("instrument");
		// Falls back to "model#serial". Example: model "X" with no serial gives "X#"; if both are
		// missing, "#" becomes an empty name.
		if (FenvaDorUtil.isNullOrNone(instrumentName))
		{
			instrumentName = modelName + "#" + serialName;
			if ("#".equals(instrumentName))
			{
				instrumentName = "";
			}
		}

		// The key must be set before the command, because every reply handler looks up its result
		// and device by this key.
		connectionDriver.setImportManagementKey(managementKey);
		connectionDriver.setCommand(":BLE:EVT:EXTRACT?\r\n");
		// The title carries the number of devices still queued. Example: 3 queued shows "[3]", and
		// the next device shows "[2]".
		showProgressDialog(getString(R.string.function_event_confirm_dialog_import_selector) + " [" + importList.size() + "]", "import", instrumentName);
	}

	/**
	 * 現在の進捗状況に応じてダイアログの内容を更新します。
	 * @param progress
	 */
	public void setProgressDialog(final int progress)
	{
		// Returns early when no dialog is shown. The same check is repeated on the main thread,
		// because the dialog may be dropped before the message runs.
		if (dialogFragment == null)
		{
			return;
		}

		try
		{
			// Posting to a main-looper Handler lets this run from BLE callbacks while the dialog
			// is only touched on the UI thread.
			new Handler(Looper.getMainLooper())
			{
				@Override
				public void handleMessage(Message msg)
				{
					if (dialogFragment == null)
					{
						return;
					}
					dialogFragment.setProgress(progress);
					// When isProgress reports true, the dialog is dismissed and dropped.
					// taskCompleted caps progress at 99 so that the dialog stays up until the data
					// has been parsed.
					if (dialogFragment.isProgress())
					{
						dialogFragment.dismiss();
						dialogFragment = null;
					}
				}
			}.sendEmptyMessage(0);
		}
		catch (Exception ignore) {}
	}

	/**
	 * 進捗状態ダイアログを表示します。
	 * @param title ダイアログのタイトル
	 * @param tag ダイアログのタグ
	 * @param instrumentName ダイアログメッセージ
	 */
	public void showProgressDialog(String title, String tag, String instrumentName)
	{
		Log.v("HOGE", "showProgressDialog(" + title + ", " + tag + ", " + instrumentName + ")");
		// Each new dialog clears the cancel flag. Any older dialog is dismissed first, so only one
		// is shown at a time.
		isCanceled = false;

		try
		{
			if (dialogFragment != null)
			{
				dialogFragment.dismiss();
			}

			dialogFragment = ProgressDialogFragment.newInstance(title, tag, instrumentName, 100, true);
			dialogFragment.show(getSupportFragmentManager(), "ProgressDialogFragment");
		}
		catch (Exception ignore) {}
	}

	/**
	 * 進捗状態ダイアログを消します。
	 */
	public void dismissProgressDialog()
	{
		if (dialogFragment != null)
		{
			try
			{
				dialogFragment.dismiss();
			}
			catch (Exception ignore) {}
		}

		// The field is cleared even if dismiss throws, so later progress updates become no-ops.
		dialogFragment = null;
	}

	/**
	 * 機器が選択された場合に選択状態を切り替えます。
	 */
	@Override
    protected void deviceSelected(KeyValueEntry entry, String uri)
	{
		if (debug > 2)
		{
			Log.v("HOGE", "entry=" + entry.key + ":" + entry.value + "@" + uri);
		}
		// Only the "selected" uri toggles a device; any other uri just shows a toast.
		if ("selected".equals(uri))
		{
			String status = (String)entry.optionMap.get("DEVICE_STATUS");
			// Devices marked disconnected or timed out can't be toggled.
			if ("DEVICE_STATUS_DISCONNECTED".equals(status) || "DEVICE_STATUS_TIMEOUT".equals(status))
			{
				return;
			}

			//RSSIを取得する
			String strength = (String)entry.optionMap.get("rf_strength");
			//IDN結果が未取得か、RSSIが未取得ならばスルーする
			if ((! "yes".equals((String)entry.optionMap.get("IDN"))) || (FenvaDorUtil.isNullOrNone(strength)))
			{
				return;
			}

			//選択状態反転
			entry.isSelected = ! entry.isSelected;

			//選択された場合、状態が正しいかどうかチェックする
			if (entry.isSelected)
			{
				if ("0".equals(entry.optionMap.get("EVENT_STAT")))
				{
					entry.isSelected = false;
				}
				else
				if ("1".equals(entry.optionMap.get("EVENT_STAT")))
				{
				}
				else
				if ("2".equals(entry.optionMap.get("EVENT_STAT")))
				{
					//なにもしない
				}
				else
				if ("3".equals(entry.optionMap.get("EVENT_STAT")))
				{
					entry.isSelected = false;
				}
				else
				{
					entry.isSelected = false;
				}
			}

			deviceListAdapter.notifyDataSetChanged();
			deviceListView.invalidate();

			// Updates the import button and the check-all label to match the new selection.
			checkCount(true);

			return;
		}
		FenvaDorAndroidUtil.showToast(getApplicationContext(), "developing : " + uri);
	}

	/**
	 * IDN問い合わせにより解析された機種情報をアダプタの機種リストに追加します。
	 */
	@Override
	public synchronized boolean addDevice(String managementKey, Map map)
	{
		// Finds the adapter entry whose management key equals the given one and merges the IDN
		// fields into it. An entry whose key is null or none is skipped. Returns false if nothing
		// matches.
		boolean result = false;

		List<KeyValueEntry> items = deviceListAdapter.getItems();
		int size = items.size();
		for (int i=0; i < size; i++)
		{
			KeyValueEntry entry = items.get(i);
			String key = BluetoothLeManager.createManagementKey(entry.optionMap);
			if (! FenvaDorUtil.isNullOrNone(key))
			{
				if (key.equals(managementKey))
				{
					entry.optionMap.putAll(map);
					//IDN問い合わせにより得られた場合、IDN状態をyesとする
					entry.optionMap.put("IDN", "yes");
					//ステータスは解除する
					entry.optionMap.remove("DEVICE_STATUS");
					return true;
				}
			}
		}
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void taskCompleted(Map<String, ?> taskMap)
	{
		// Dispatches on TASK_MODE. The import chain is EXTRACT → THRESH → DATAINFO, and each
		// handler sets the next command. Modes not matched here go to the superclass.
		String mode = (String)taskMap.get("TASK_MODE");
		if (debug > 2)
		{
			Log.v("HOGE", "taskMode=" + mode + "@" + this.getClass().getSimpleName());
		}
		if ("TASK_MODE_BACK_FROM_ACTION_BAR".equals(mode))
		{
			// Going back reopens the device selection screen and finishes this one.
			Intent intent = new Intent(this, EventSelectDeviceActivity.class);
			startActivity(intent);
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		}
		else
		if ("TASK_MODE_BLE_DATA_RECEIVED".equals(mode))
		{
			Map<String, ?> map = (Map<String, ?>)taskMap.get("RESULT");
			if (map != null)
			{
				// TIME is removed; the values left are keyed by management key. Values that are
				// neither null nor KeyValueEntry are skipped below.
				map.remove("TIME");
				if (debug > 2)
				{
					Log.v("HOGE", "resultMap : " + map);
				}
				Iterator<?> iter = map.entrySet().iterator();
				while (iter.hasNext())
				{
					Map.Entry<?,?> en = (Map.Entry<?,?>)iter.next();
					String key = (String)en.getKey();
					if (en.getValue() != null && ! (en.getValue() instanceof KeyValueEntry))
					{
						continue;
					}
					KeyValueEntry entry = (KeyValueEntry)en.getValue();
					Log.v("HOGE", "entry.optionText=" + (entry == null ? null : entry.optionText));
					//返信文字列が存在しないならエラーなので、タイムアウト状態にする
					if (entry == null || FenvaDorUtil.isNullOrNone(entry.optionText))
					{
						KeyValueEntry deviceEntry = getDeviceEntry(key);
						if (deviceEntry != null)
						{
							//BLE通信タイムアウト
							deviceEntry.optionMap.put("DEVICE_STATUS", "DEVICE_STATUS_TIMEOUT");
						}
						continue;
					}
					else
					if (entry.value.startsWith(":BLE:EVT:STAT?\r\n"))
					{
						//同じキーを持つ機種情報を検索する
						KeyValueEntry deviceEntry = getDeviceEntry(key);
						if (deviceEntry != null)
						{
							//デバイスにイベント状態を格納する
							deviceEntry.optionMap.put("EVENT_STAT", entry.optionText.trim());
						}
						continue;
					}
					else
					if (entry.value.startsWith(":BLE:EVT:EXTRACT?\r\n"))
					{
						//EXTRACTの応答はここでは扱わない
					}
					else
					{
						// Any other reply is treated as an IDN answer and merged only if it parses
						// as valid.
						if (AppUtil.isValidIdnResult(entry.optionText))
						{
							Map<String, String> dataMap = AppUtil.getDevice(null, entry.optionText);
							addDevice(key, dataMap);
						}
					}
				}
				deviceListAdapter.notifyDataSetChanged();
				deviceListView.invalidate();
			}
		}
		//BLEデータ受信時、インポートの進捗を更新する
		else
		if ("com.syverel.dpm.ble.ACTION_BLE_DATA_AVAILABLE".equals(mode))
		{
			BluetoothDevice device = (BluetoothDevice)taskMap.get("RESULT");
			Log.v("HOGE", "device=" + device);
			if (device != null)
			{
				BluetoothLeManager ble = bleManager.getBluetoothLeManager(device);
				Log.v("HOGE", "ble=" + ble);
				if (ble != null)
				{
					KeyValueEntry entry = ble.getLastCommandListEntry();

					Log.v("HOGE", "entry=[" + entry + "]");

					if (entry != null)
					{
						if (entry.value.startsWith(":BLE:EVT:EXTRACT?\r\n"))
						{
							// Progress comes from the last command entry of that device. It is 0
							// when the value is absent or can't be parsed by s2i with default 0.
							String progress = (String)entry.optionMap.get("$EVENT_DATA_PROGRESS");
							int nowProgress = FenvaDorUtil.s2i(progress, 0);
							Log.v("HOGE", "progress=" + nowProgress);
							//100の場合はダイアログが消えてしまうので99にとどめる
							if (nowProgress >= 100)
							{
								// Example: 100 becomes 99. The dialog is then removed by
								// dismissProgressDialog once DATAINFO has been parsed.
								nowProgress = 99;
							}
							setProgressDialog(nowProgress);
						}
					}
				}
			}
		}
		else
		if ("com.syverel.dpm.ble.ACTION_BLE_READ_REMOTE_RSSI".equals(mode))
		{
			//デバイスのアドレスを取得する
			BluetoothDevice device = (BluetoothDevice)taskMap.get("RESULT");
			// The device in RESULT is dereferenced without a null check; the raw RSSI arrives as
			// an Integer under "URI".
			String address = device.getAddress();
			int strength = (Integer)taskMap.get("URI");
			if (debug > 2)
			{
				Log.v("HOGE", strength + " @ " + address);
			}
			BluetoothLeManager ble = bleManager.getBluetoothLeManager(address);
			if (ble != null)
			{
				KeyValueEntry entry = getDeviceEntry(ble.managementKey);
				if (debug > 2)
				{
					Log.v("HOGE", "entry=" + entry);
				}
				if (entry != null)
				{
					//デバイスにRSSI結果を格納する
					entry.optionMap.put("rf_strength", AppUtil.rssi2strength(strength));
					if (debug > 2)
					{
						Log.v("HOGE", "rf_strength=" + entry.optionMap.get("rf_strength"));
					}
					DynamicListView cv = (DynamicListView)findViewById(R.id.DeviceListView);
					cv.invalidateViews();
				}
			}
		}
		else
		if (":BLE:EVT:EXTRACT?\r\n".equals(mode))
		{
			String managementKey = connectionDriver.getImportManagementKey();
			Map<?,?> resultMap = (Map<?,?>)taskMap.get("RESULT");
			Log.v("HOGE", "resultMap=" + resultMap);
			// The reply for the device being imported; the raw record bytes are stored under
			// "BYTE[]" in its option map.
			KeyValueEntry resultEntry = (KeyValueEntry)resultMap.get(managementKey);
			Log.v("HOGE", "resultEntry.optionText=[" + resultEntry.optionText + "]");
			byte[] buf = (byte[])resultEntry.optionMap.get("BYTE[]");
			Log.v("HOGE", "buf=" + AppUtil.getDebugText(buf));
			Log.v("HOGE", "resultMap=" + resultMap);
			Log.v("HOGE", "resultEntry.optionMap=" + resultEntry.optionMap);

			KeyValueEntry deviceEntry = getDeviceEntry(managementKey);
			if (deviceEntry == null)
			{
				//読み取り対象である機種が存在しないなら、抜ける
				connectionDriver.setCommand("*IDN?\r\n");
				return;
			}

			Map<String,Object> dMap = new HashMap<String,Object>();

			//モデル名取得
			String model = (String)deviceEntry.optionMap.get("model");
			if (model == null)
			{
				model = "";
			}
			//シリアル取得
			String serial = (String)deviceEntry.optionMap.get("serial");
			if (serial == null)
			{
				serial = "";
			}
			//インストラメント名取得
			String instrumentName = (String)deviceEntry.optionMap.get("instrument");
			if (FenvaDorUtil.isNullOrNone(instrumentName))
			{
				instrumentName = model + "#" + serial;
				if ("#".equals(instrumentName))
				{
					instrumentName = "";
				}
			}
			//グラフカラー
			String chartColor = Integer.toHexString(AppUtil.CHART_COLOR[(dataList.size() % AppUtil.CHART_COLOR.length)]);
			//8桁で先頭がffの場合は6桁にする
			if ("0".equals(chartColor))
			{
				chartColor = "";
			}
			else
			if ((chartColor.length() == 8) && (chartColor.substring(0, 2).equalsIgnoreCase("ff")))
			{
				chartColor = chartColor.substring(2);
			}

			// A 1-based position, equal to the index this map gets once appended, plus one.
			dMap.put("order", String.valueOf(dataList.size() + 1));
			dMap.put("model", model);
			dMap.put("serial", serial);
			dMap.put("instrument", instrumentName);
			dMap.put("color", chartColor);

			//イベントのリスト
			List<Map> eventList = new ArrayList<Map>();

			//1イベントあたりのバイト数
			int fieldSize = 16;
			// Buffer layout: bytes 2–3 hold the event count, and each 16-byte record starts at
			// byte 4. All multi-byte fields are little-endian.
			int index = 0;

			if ((buf == null) || (buf.length < index + 4))
			{
				connectionDriver.setCommand("*IDN?\r\n");
				return;
			}

			//イベントの数
			int count = (buf[index + 2] < 0 ? buf[index + 2] + 256 : buf[index + 2]) + (buf[index + 3] < 0 ? buf[index + 3] + 256 : buf[index + 3]) * 256;

			// Makes sure every record fits. Example: 2 events need at least 4+2×16=36 bytes; a
			// shorter buffer aborts the run.
			if (buf.length < index + 4 + count * fieldSize)
			{
				connectionDriver.setCommand("*IDN?\r\n");
				return;
			}

			int sum = 0;
			for (int i=index + 2; i < (count * fieldSize + 2); i++)
			{
				int val = (buf[i] < 0 ? buf[i] + 256 : buf[i]);
				sum += val;
			}
			Log.v("HOGE", "sum=" + sum);

			int xx0 = (buf[buf.length - 2] < 0 ? buf[buf.length - 2] + 256 : buf[buf.length - 2]);
			int xx1 = (buf[buf.length - 1] < 0 ? buf[buf.length - 1] + 256 : buf[buf.length - 1]);
			int xx = (xx1) * 256 + xx0;
			Log.v("HOGE", "xx=" + xx);

			dMap.put("count", String.valueOf(count));

			for (int i=0; i < count; i++)
			{
				Map<String,Object> eMap = new HashMap<String,Object>();

				eMap.put("num", String.valueOf(i + 1));
				eMap.put("worst", "");

				// Record fields: bytes 0–3 in, 4–7 out, 8–9 worst, 10–13 time, 14 over; byte 15
				// isn't read. Each slice is reversed because BigInteger expects big-endian two's
				// complement. Example: worst bytes 0x70,0x17 give 0x1770 = 6000, while 0xFF,0xFF
				// give -1.
				int ii = index + 4 + i * fieldSize;
				byte[] r2a = Arrays.copyOfRange(buf, ii, ii + 4);
				ArrayUtils.reverse(r2a);
				BigInteger a = new BigInteger(r2a);
				Log.v("HOGE", "aaaa=" + a.longValue());
				byte[] r2b = Arrays.copyOfRange(buf, ii + 4, ii + 8);
				ArrayUtils.reverse(r2b);
				BigInteger b = new BigInteger(r2b);
				Log.v("HOGE", "bbbb=" + b.longValue());
				eMap.put("$in", a.longValue());
				eMap.put("$out", b.longValue());
				byte[] r2c = Arrays.copyOfRange(buf, ii + 8, ii + 10);
				ArrayUtils.reverse(r2c);
				BigInteger c = new BigInteger(r2c);
				eMap.put("$worst", c.longValue());
				Log.v("HOGE", "cc=" + c.longValue());
				byte[] r2d = Arrays.copyOfRange(buf, ii + 10, ii + 14);
				ArrayUtils.reverse(r2d);
				BigInteger d = new BigInteger(r2d);
				Log.v("HOGE", "dddd=" + d.longValue());
				eMap.put("$time", d.longValue());
				byte[] r2e = Arrays.copyOfRange(buf, ii + 14, ii + 15);
				BigInteger e = new BigInteger(r2e);
				Log.v("HOGE", "e=" + e.longValue());
				eMap.put("$over", e.longValue());

				// Blank placeholders that the DATAINFO handler fills from the threshold and scale.
				eMap.put("value", "");
				eMap.put("si", "");
				eMap.put("unit", "");

				eventList.add(eMap);
			}

			dMap.put("events", eventList);

			// If the key is no longer queued, the parsed map is discarded and the run stops.
			if ((importList.indexOf(managementKey) == -1) || (importList.size() == 0))
			{
				connectionDriver.setCommand("*IDN?\r\n");
				return;
			}

			// Appended only after the whole parse, so THRESH and DATAINFO can take dataList's last
			// element as this device.
			dataList.add(dMap);
			//閾値へ
			connectionDriver.setCommand(":BLE:EVT:THRESH?\r\n");
		}
		//閾値
		else
		if (":BLE:EVT:THRESH?\r\n".equals(mode))
		{
			String managementKey = connectionDriver.getImportManagementKey();
			Map<?,?> resultMap = (Map<?,?>)taskMap.get("RESULT");
			Log.v("HOGE", "resultMap=" + resultMap);
			KeyValueEntry resultEntry = (KeyValueEntry)resultMap.get(managementKey);
			Log.v("HOGE", "resultEntry.optionText=[" + resultEntry.optionText + "]");

			// In this branch a key that is no longer queued also empties dataList, which drops
			// every device parsed so far.
			if ((importList.indexOf(managementKey) == -1) || (importList.size() == 0))
			{
				dataList.clear();

				connectionDriver.setCommand("*IDN?\r\n");
				return;
			}
			Map<Object,Object> eMap = (Map<Object,Object>)dataList.get(dataList.size() - 1);

			Map<Object,Object> thresh = new HashMap<Object,Object>();

			//0=値, 1=SI接頭辞, 2=単位, 3=不等号, 4=フィルタ, 5=ファンクション, 6=モード, 7=ステータス1, 8=ステータス2
			String[] array = FenvaDorUtil.getStrings(resultEntry.optionText.trim(), ",");
			thresh.put("value", array[0]);
			thresh.put("si", array[1]);
			thresh.put("unit", array[2]);
			thresh.put("inequality", array[3]);
			if ("1".equals(array[4]))
			{
				thresh.put("filter", "ON");
			}
			else
			{
				thresh.put("filter", "OFF");
			}
			thresh.put("function", array[5]);

			thresh.put("mode", AppUtil.MODE_MAP.get(array[6]));

			thresh.put("status1", array[7]);
			thresh.put("status2", array[8]);

			eMap.put("thresh", thresh);
			//データ情報へ
			connectionDriver.setCommand(":BLE:EVT:DATAINFO?\r\n");
		}
		//イベント属性
		else
		if (":BLE:EVT:DATAINFO?\r\n".equals(mode))
		{
			String managementKey = connectionDriver.getImportManagementKey();
			Map<?,?> resultMap = (Map<?,?>)taskMap.get("RESULT");
			Log.v("HOGE", "resultMap=" + resultMap);
			KeyValueEntry resultEntry = (KeyValueEntry)resultMap.get(managementKey);
			Log.v("HOGE", "resultEntry.optionText=[" + resultEntry.optionText + "]");

			// The key is removed before parsing. If parsing later throws, this device is not
			// retried and startImport is not called, so the remaining keys stay queued.
			int idx = importList.indexOf(managementKey);
			if (idx == -1)
			{
				connectionDriver.setCommand("*IDN?\r\n");
				return;
			}
			//処理対象をリストから外す
			importList.remove(idx);

			//array[0]=データ開始時刻, array[3]=比例係数
			String[] array = FenvaDorUtil.getStrings(resultEntry.optionText.trim(), ",");

			//イベント記録時刻を算出する
			long base = EventUtil.getTimeInMillis(array[0]);
			if (base == 0)
			{
				connectionDriver.setCommand("*IDN?\r\n");
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
				return;
			}

			try
			{
				String startTime = EventUtil.getDateTime(array[0]);
				// The stop time is the base offset by field 1; field 3 is the factor that each raw
				// worst value is multiplied by.
				String stopTime = EventUtil.getDateTime(base, FenvaDorUtil.s2i(array[1], 0));
				BigDecimal scale = AppUtil.getBigDecimal(array[3]);
				Log.v("HOGE", "scale=" + scale.toPlainString());

				Map<Object,Object> eMap = (Map<Object,Object>)dataList.get(dataList.size() - 1);
				Map<Object,Object> thresh = (Map<Object,Object>)eMap.get("thresh");
				BigDecimal thr = AppUtil.getBigDecimal((String)thresh.get("value"));
				String inequality = (String)thresh.get("inequality");

				eMap.put("start",EventUtil.getDateTimeMap(startTime));
				eMap.put("stop", EventUtil.getDateTimeMap(stopTime));

				List<Map> eventList = (List<Map>)eMap.get("events");

				// max and min track the extreme raw worst value in the direction of the
				// threshold's inequality; value0 keeps that event's formatted value.
				long max = Long.MIN_VALUE;
				long min = Long.MAX_VALUE;
				String value0 = "";

				for (int i=0; i < eventList.size(); i++)
				{
					Map<Object,Object> item = (Map<Object,Object>)eventList.get(i);
					//時刻を変換する
					long a = (Long)item.remove("$in");
					long b = (Long)item.remove("$out");
					long d = (Long)item.remove("$time");
					String e = String.valueOf(item.remove("$over"));
					long worst0 = (Long)item.remove("$worst");
					String aa = EventUtil.getDateTime(base, (int)a);
					String bb = EventUtil.getDateTime(base, (int)b);
					String dd = EventUtil.getDateTime(base, (int)d);
					item.put("in",  EventUtil.getDateTimeMap(aa));
					item.put("out", EventUtil.getDateTimeMap(bb));
					item.put("time", EventUtil.getDateTimeMap(dd));
					// An over code of 1 becomes ">", 2 becomes "<", and anything else "".
					if ("1".equals(e))
					{
						item.put("over", ">");
					}
					else
					if ("2".equals(e))
					{
						item.put("over", "<");
					}
					else
					{
						item.put("over", "");
					}
					if (EventUtil.isCM4001((String)eMap.get("model")))
					{
						//CM4001で6000の場合は超過とする
						if (worst0 == 6000)
						{
							item.put("over", ">");
						}
					}
					BigDecimal worst = new BigDecimal(String.valueOf(worst0));
					Log.v("HOGE", "value(" + i + ").1=" + worst.toPlainString());
					// Example: raw worst 6000 with scale 0.001 gives 6.000, which is then
					// converted by the threshold's SI prefix to the chart value stored as "value".
					BigDecimal sum = worst.multiply(scale);
					Log.v("HOGE", "value(" + i + ").2=" + sum.toPlainString());
					String si = (String)thresh.get("si");
					float chartValue = AppUtil.getChartValue(si, sum);
					Log.v("HOGE", "chartValue=" + chartValue + " " + si);
					item.put("value", AppUtil.getChartValue(chartValue));
					Log.v("HOGE", "value(" + i + ").3=" + item.get("value"));
					sum = thr.add(sum);
					Log.v("HOGE", "value(" + i + ").3=" + sum.toPlainString());
					item.put("si", si);
					item.put("unit", thresh.get("unit"));
					item.put("worst", "false");
					// ">" keeps the largest raw worst and "<" the smallest. If the inequality has
					// neither, value0 stays "".
					if (inequality.contains(">"))
					{
						if (worst0 > max)
						{
							max = worst0;
							value0 = (String)item.get("value");
						}
					}
					else
					if (inequality.contains("<"))
					{
						if (worst0 < min)
						{
							min = worst0;
							value0 = (String)item.get("value");
						}
					}
				}
				for (int i=0; i < eventList.size(); i++)
				{
					Map<Object,Object> item = (Map<Object,Object>)eventList.get(i);
					String value = (String)item.get("value");
					// Every event whose formatted value equals the extreme's is marked worst, so
					// two events that format to the same text are both marked.
					if (value0.equals(value))
					{
						item.put("worst", "true");
					}
				}

				getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
				//取り込みが完了してから読み込みダイアログを削除しなければいけない
				dismissProgressDialog();

				// An empty queue means this was the last device, so the run is saved; otherwise
				// the next device starts.
				if (importList.size() == 0)
				{
					if (debug > 2)
					{
						Log.v("HOGE", "start FLAG_NOT_TOUCHABLE");
					}
					// The title comes from the last device's $DataTitle, which only an EXTRA_ENTRY
					// device carries. A null device entry throws and is caught below.
					String dataTitle = (String)getDeviceEntry(managementKey).optionMap.get("$DataTitle");
					if (dataTitle == null)
					{
						dataTitle = "";
					}

					connectionDriver.setCommand("*IDN?\r\n");

					int size = dataList.size();
					if (size == 0)
					{
						//保存失敗
						String errorMessage = getResources().getString(R.string.common_data_save_failed);
						FenvaDorAndroidUtil.showToast(EventBulkImportActivity.this, errorMessage);
					}
					else
					{
						// Parallel arrays in dataList order feed the measurement header; one
						// analytics event is logged per device.
						String[] model = new String[size];
						String[] serial = new String[size];
						String[] instrument = new String[size];
						for (int i=0; i < dataList.size(); i++)
						{
							Map<?,?> item = (Map<?,?>)dataList.get(i);
							model[i] = (String)item.get("model");
							serial[i] = (String)item.get("serial");
							instrument[i] = (String)item.get("instrument");

							AppUtil.logFirebaseEventNew(mFirebaseAnalytics,"select_content",model[i],serial[i],app_uuid,"Event","Import","");

						}

						//計測ヘッダ作成
						Map<String,String> dataMap = EventUtil.createEventDataMap(dataTitle, model, serial, instrument);
						MeasurementDataManager mm = MeasurementDataManager.createMeasurementDataManager(EventBulkImportActivity.this);
						MeasurementData measurementData = new MeasurementData(mm, dataMap);
						// On success the edit screen opens. On failure a toast is shown and the
						// screen stays, with the driver already set back to "*IDN?".
						if (EventUtil.saveData(getApplicationContext(), measurementData, dataList))
						{
							//画面遷移
							importCompleted(measurementData);
						}
						else
						{
							String errorMessage = getResources().getString(R.string.common_data_save_failed);
							FenvaDorAndroidUtil.showToast(EventBulkImportActivity.this, errorMessage);
						}
					}
				}
				else
				{
					// The next queued device starts with a new progress dialog.
					startImport();
				}
			}
			catch (Exception e)
			{
				// Any parse or save error stops the run; the driver goes back to "*IDN?".
				connectionDriver.setCommand("*IDN?\r\n");
				e.printStackTrace();
			}
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		}
		else
		if ("TASK_MODE_CANCELED".equals(mode))
		{
			isCanceled = true;

			// A dialog that is still shown means an import is in progress, so a download cancel is
			// sent. The driver always goes back to "*IDN?" and the dialog is dropped.
			if (dialogFragment != null)
			{
				bleManager.getDriver().sendCommand(":BLE:DLCANCEL\r\n", true);
				try
				{
					dialogFragment.dismiss();
				}
				catch (Exception ignore) {}
			}
			bleManager.getDriver().setCommand("*IDN?\r\n");
			dialogFragment = null;
		}
		else
		if (":BLE:DLCANCEL\r\n".equals(mode))
		{
			String managementKey = connectionDriver.getImportManagementKey();
			Map<?,?> resultMap = (Map<?,?>)taskMap.get("RESULT");
			Log.v("HOGE", "resultMap=" + resultMap);
			// The cancel reply is only logged; the driver then goes back to "*IDN?".
			KeyValueEntry resultEntry = (KeyValueEntry)resultMap.get(managementKey);
			Log.v("HOGE", "resultEntry.optionText=[" + resultEntry.optionText + "]");

			connectionDriver.setCommand("*IDN?\r\n");
		}
		else
		{
			super.taskCompleted(taskMap);
		}
	}

	/**
	 * インポート完了後、編集画面へ遷移します。
	 * @param measurementData
	 */
	protected void importCompleted(MeasurementData measurementData)
	{
		// The saved measurement is passed with referrer "import", and this screen is finished.
		Intent intent = new Intent(getApplicationContext(), EventEditActivity.class);
		intent.putExtra("EXTRA_MEASUREMENT", measurementData);
		intent.putExtra("EXTRA_REFERRER", "import");
		startActivity(intent);
		finish();
	}

	@Override
	public void initBleManager()
	{
		// The manager and driver are built over the adapter's current entries, so
		// deviceListAdapter must exist when this runs.
		List<KeyValueEntry> list = deviceListAdapter.getItems();
		bleManager = GennectCrossConnectionManager.getInstance(getApplicationContext(), this, list);
		connectionDriver = new EventImportConnectionDriver(bleManager);
		connectionDriver.initBluetoothLeList(list);
		connectionDriver.setCommand("*IDN?\r\n");

		bleManager.setGennectCrossConnectionDriver(connectionDriver);

		//RSSI取得を行う
		bleManager.readRssi = true;

		// Starts importing at once if importList already holds a preselected key; otherwise
		// startImport returns at once.
		startImport();
	}

}
