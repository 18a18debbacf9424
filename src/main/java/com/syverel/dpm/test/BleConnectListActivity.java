/*
 * A test screen for BLE connections to five device slots whose names and addresses are loaded from
 * a JSON file. Row taps come back through taskCompleted, which opens edit dialogs, reads status,
 * or asks the BleConnectionManager to connect, send or disconnect. Edit results and incoming BLE
 * data arrive there too and update the row's optionMap before the adapter is refreshed. Buttons
 * switch the Bluetooth adapter on or off, connect every device at once or one after another, and
 * refresh statuses. Delayed Handler runnables give each connect attempt three seconds before a
 * device still connecting is disconnected.
 */
package com.syverel.dpm.test;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;
import com.syverel.dpm.adapter.DynamicListAdapter;
import com.syverel.dpm.fragment.EditTextDialogFragment;
import com.syverel.dpm.view.DynamicListView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * BLE接続テスト用
 */
public class BleConnectListActivity extends AppCompatActivity implements TaskCompleteListener {

	/**
	 * Values above 2 turn on verbose logging in taskCompleted.
	 */
	private int debug = 3;
	
	/**
	 * Holds exactly five entries, because getDeviceList returns getList. The key is the row index
	 * as text, value is the name and optionText the address; optionMap carries "address", "status"
	 * and "result" for the row view.
	 */
	private List<KeyValueEntry> deviceList = null;
	protected DynamicListAdapter bleConnectListAdapter = null;
	/**
	 * Row whose edit dialog is open; its key tells the edit-completed branch which entry receives
	 * the typed text.
	 */
	private KeyValueEntry	lastSelectedEntry = null;
	protected BleConnectionManager manager = null;
	/**
	 * Built on the activity's thread, so the delayed connect runnables run there and can update
	 * the adapter.
	 */
	protected Handler handler = new Handler();
	
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.test_ble_connect_list);
    	
    	// 戻るボタンを表示する
		AppUtil.initActionBar(this, null).setDisplayHomeAsUpEnabled(true);
		
		Log.v("HOGE", "start BleConnectListActivity");
		
    	deviceList = getDeviceList(getApplicationContext());
    	
    	// ListViewにアダプタを設定.
    	bleConnectListAdapter = new BleConnectListAdapter(this, R.layout.test_ble_connect_list_view, deviceList, this);
    	DynamicListView listView = (DynamicListView) findViewById(R.id.SortListView);
    	// The list view reports item events to this activity, alongside the adapter, which also
    	// gets the activity as its listener.
    	listView.setTaskCompleteListener(this);
    	Log.v("HOGE", "listView=" + listView);
    	listView.setItemList(deviceList);
        listView.setAdapter(bleConnectListAdapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        
        // bleManager
        manager = BleConnectionManager.getInstance(getApplicationContext(), this, new ArrayList<>());
    	
        // prepare button
        initButton(findViewById(R.id.BleEnableButton), "BleEnableButton");
        initButton(findViewById(R.id.BleDisableButton), "BleDisableButton");
        initButton(findViewById(R.id.ConnectParallelButton), "ConnectParallelButton");
        initButton(findViewById(R.id.ConnectSerialButton), "ConnectSerialButton");
        initButton(findViewById(R.id.UpdateStatusButton), "UpdateStatusButton");
	}
	
	/**
	 * Each button only forwards its fixed type string, and test dispatches on that string.
	 */
	private void initButton(View button, final String type) {
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				test(type);
			}
		});
	}
	
	public void test(String type) {
		if ("BleEnableButton".equals(type)) {
			BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
			btAdapter.enable();
			FenvaDorAndroidUtil.showToast(this, "ble enable");
		} else if ("BleDisableButton".equals(type)) {
			BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
			btAdapter.disable();
			FenvaDorAndroidUtil.showToast(this, "ble disable");
		} else if ("ConnectParallelButton".equals(type)) {
			FenvaDorAndroidUtil.showToast(this, "parallel connect");
			// Every row with an address gets its own runnable 100 ms out, so all connects start
			// almost together. After 3 s each checks its own device, disconnects it if still
			// "BLE_STATUS_CONNECTING", and refreshes every status.
			for (int i = 0; i < deviceList.size(); i ++) {
				KeyValueEntry entry = deviceList.get(i);
				if (FenvaDorUtil.isNullOrNone(entry.optionText)) {
					continue;
				}
				final String address = entry.optionText;
				handler.postDelayed(new Runnable() {
					public void run() {
						manager.testConnect(address);
						handler.postDelayed(new Runnable() {
							public void run() {
								// maybe, disconnect
								if ("BLE_STATUS_CONNECTING".equals(manager.testGetStatus(address))) {
									manager.testDisconnect(address);
								}
								updateStatus();
							}
						}, 3000);
					}
				}, 100);
			}
		} else if ("ConnectSerialButton".equals(type)) {
			FenvaDorAndroidUtil.showToast(this, "serial connect");
			connectSerial(0);
		} else if ("UpdateStatusButton".equals(type)) {
			updateStatus();
		}
	}
	
	/**
	 * Steps through rows by recursion: a blank address moves on at once, otherwise the next index
	 * starts only after about 3.1 s. Example with addresses at rows 0 and 2: row 0 connects at 100
	 * ms and is checked at 3.1 s; row 1 is skipped; row 2 connects at 3.2 s and is checked at 6.2
	 * s; rows 3 and 4 are skipped, and index 5 returns.
	 */
	private void connectSerial(final int idx) {
		Log.v("HOGE", "connectSerial(" + idx + ")");
		if (idx < 0 || idx >= deviceList.size()) {
			return;
		}
		KeyValueEntry entry = deviceList.get(idx);
		if (FenvaDorUtil.isNullOrNone(entry.optionText)) {
			connectSerial(idx + 1);
			return;
		}
		final String address = entry.optionText;
		handler.postDelayed(new Runnable() {
			public void run() {
				manager.testConnect(address);
				handler.postDelayed(new Runnable() {
					public void run() {
						// maybe, disconnect
						if ("BLE_STATUS_CONNECTING".equals(manager.testGetStatus(address))) {
							manager.testDisconnect(address);
						}
						updateStatus();
						connectSerial(idx + 1);
					}
				}, 3000);
			}
		}, 100);
	}
	
	/**
	 * Queries the manager for every row, blank addresses included, and stores the answer under
	 * "status" for the row view.
	 */
	private void updateStatus() {
		for (int i = 0; i < deviceList.size(); i ++) {
			KeyValueEntry entry = deviceList.get(i);
			String status = manager.testGetStatus(entry.optionText);
			entry.optionMap.put("status", status);
		}
		bleConnectListAdapter.notifyDataSetChanged();
	}
	
	public static String getFilePath(Context context) {
		return AppUtil.getAppFileDirPath(context, "SYVEREL_DPM/.app/") + "test_device.json";
	}
	
	/**
	 * 先頭5件のリストを返す(不足分は空の項目で補う).
	 * @param deviceList リスト
	 * @return リスト
	 */
    public static List<KeyValueEntry> getList(List<KeyValueEntry> deviceList) {
    	List<KeyValueEntry> list = new ArrayList<KeyValueEntry>();
    	if (deviceList == null) {
    		deviceList = new ArrayList<KeyValueEntry>();
    	}
    	for (int i = 0; i < 5; i ++) {
    		if (i < deviceList.size()) {
    			list.add(deviceList.get(i));
    		} else {
    			list.add(new KeyValueEntry(String.valueOf(i), ""));
    		}
    	}
    	return list;
    }
	
	public static List<KeyValueEntry> getDeviceList(Context context) {
		List<KeyValueEntry> deviceList = new ArrayList<KeyValueEntry>();
		Map<String, Object> data = null;
		// Any read or parse failure leaves data null, which yields five blank rows.
		try {
			data = (Map<String, Object>) AppUtil.file2json2map(new File(getFilePath(context)));
		} catch (Exception e) {}
		if (data == null) {
			return getList(deviceList);
		}
    	List<Map<String, Object>> device = (ArrayList<Map<String, Object>>) data.get("device");
    	if (device == null) {
    		return getList(deviceList);
    	}
    	int size = device.size();
    	for (int i = 0; i < size; i ++) {
    		Map<String, Object> dev = device.get(i);
    		String name = (String) dev.get("name");
    		String address = (String) dev.get("address");
    		// The key matches the list position, which the s2i lookups in taskCompleted rely on.
    		KeyValueEntry entry = new KeyValueEntry(String.valueOf(i), name);
    		entry.optionText = address;
    		entry.optionMap.put("address", address);
    		deviceList.add(entry);
    	}
    	return getList(deviceList);
    }
	/**
	 * Writes each entry's name and address into a "device" array, padding rows included. Returns
	 * the number written, or -1 if encoding or writing fails.
	 */
	public static int setDeviceList(Context context, List<KeyValueEntry> deviceList) {
		Map<String, Object> data = new HashMap<String, Object>();
		int size = deviceList.size();
		List<Map<String, Object>> device = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < size; i ++) {
			KeyValueEntry entry = deviceList.get(i);
			Map<String, Object> dev = new HashMap<String, Object>();
			dev.put("name", entry.value);
			dev.put("address", entry.optionText);
			device.add(dev);
		}
		data.put("device", device);
		
		// JSONテキストを生成
		try {
			String jsonText = AppUtil.map2json2text(data);
			boolean result = FenvaDorUtil.writeFile(getFilePath(context), jsonText.getBytes("UTF-8"));
			if (result) {
				return size;
			}
		} catch (Exception e) {}
    	return -1;
    }
    
    /**
     * 戻るボタンの処理
     */
    public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * タスクが完了した場合に呼び出される
	 */
	public void taskCompleted(Map<String, ?> result) {
		String taskMode = (String)result.get("TASK_MODE");
		if (debug > 2) Log.v("HOGE", "taskMode=" + taskMode + "@" + getClass().getSimpleName());
		// Result of an edit dialog; URI names the field that was edited, and the value lands on
		// lastSelectedEntry's row.
		if ("TASK_MODE_EDIT_TEXT_COMPLETED".equals(taskMode)) {
			String uri = (String) result.get("URI");
			String value = (String) result.get("RESULT");
			if (value == null) {
				value = "";
			}
			if ("name".equals(uri)) {
				// A key that is not a number gives -1, and the bounds check then ignores the edit.
				int idx = FenvaDorUtil.s2i(lastSelectedEntry.key, -1);
				if (idx >= 0 && idx < deviceList.size()) {
					deviceList.get(idx).value = value;
					bleConnectListAdapter.notifyDataSetChanged();
				}
			} else if ("address".equals(uri)) {
				int idx = FenvaDorUtil.s2i(lastSelectedEntry.key, -1);
				if (idx >= 0 && idx < deviceList.size()) {
					KeyValueEntry entry = deviceList.get(idx);
					entry.optionText = value;
					entry.optionMap.put("address", value);
					bleConnectListAdapter.notifyDataSetChanged();
				}
			}
		} else if ("TASK_MODE_LIST_ITEM_SELECTED".equals(taskMode)) {
			// Row control taps; URI names which control was tapped.
			KeyValueEntry entry = (KeyValueEntry) result.get("RESULT");
			String uri = (String) result.get("URI");
			Log.v("HOGE", "entry=" + entry.key + ":" + entry.value + "@" + uri);
			if ("selected".equals(uri)) {
				// none
			} else if ("name".equals(uri)) {
				// The entry is remembered so the edited text, arriving later through the
				// edit-completed branch, finds its row.
				EditTextDialogFragment.newInstance(uri, uri, entry.value, null, -1, null).show(getSupportFragmentManager(), "EditTextDialogFragment");
				lastSelectedEntry = entry;
			} else if ("address".equals(uri)) {
				EditTextDialogFragment.newInstance(uri, uri, entry.optionText, null, -1, null).show(getSupportFragmentManager(), "EditTextDialogFragment");
				lastSelectedEntry = entry;
			} else if ("status".equals(uri)) {
				String status = manager.testGetStatus(entry.optionText);
				entry.optionMap.put("status", status);
				bleConnectListAdapter.notifyDataSetChanged();
			} else if ("send".equals(uri)) {
				if (FenvaDorUtil.isNullOrNone(entry.optionText)) {
					return;
				}
				// Clears the previous reply so the data branch starts appending from empty.
				entry.optionMap.remove("result");
				manager.testSend(entry.optionText);
			} else if ("connect".equals(uri)) {
				if (FenvaDorUtil.isNullOrNone(entry.optionText)) {
					return;
				}
				manager.testConnect(entry.optionText);
			} else if ("disconnect".equals(uri)) {
				if (FenvaDorUtil.isNullOrNone(entry.optionText)) {
					return;
				}
				manager.testDisconnect(entry.optionText);
			} else {
				FenvaDorAndroidUtil.showToast(getApplicationContext(), "developing : " + uri);
				return;
			}
		} else if ("com.syverel.dpm.ble.ACTION_BLE_DATA_AVAILABLE".equals(taskMode)) {
			BluetoothDevice dev = (BluetoothDevice) result.get("RESULT");
			Log.v("HOGE", "device=" + dev);
			if (dev == null) {
				return;
			}
			for (int i = 0; i < deviceList.size(); i ++) {
				KeyValueEntry entry = deviceList.get(i);
				if (dev.getAddress().equals(entry.optionText)) {
					try {
						byte[] b = (byte[]) result.get("URI");
						Log.v("HOGE", "b=" + b);
						if (b == null || b.length == 0) {
							entry.optionMap.put("result", "NO RESULT");
						} else {
							StringBuilder sb = new StringBuilder();
							String text = (String)entry.optionMap.get("result");
							if (!FenvaDorUtil.isNullOrNone(text)) {
								sb.append(text);
							}
							text = new String(b, "UTF-8");
							text = text.replace('\n', ' ');
							if (sb.length() != 0) sb.append(" ");
							sb.append(text);
							entry.optionMap.put("result", sb.toString());
						}
						bleConnectListAdapter.notifyDataSetChanged();
						return;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		// The no-argument getInstance covers an onCreate that never set manager. Pending runnables
		// are removed before destroy so no delayed connect or check runs afterwards.
		if (manager == null) {
			manager = BleConnectionManager.getInstance();
		}
		handler.removeCallbacksAndMessages(null);
		if (manager != null) {
			manager.destroy();
		}
		super.onDestroy();
	}
	
}
