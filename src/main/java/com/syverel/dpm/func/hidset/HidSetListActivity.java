/*
 * Lists the saved HID SET entries plus two preset rows, and opens HidSetEditActivity to add or
 * edit one. onCreate needs an EXTRA_DEVICE list, rebuilds each device's optionMap from its
 * optionText, and loads saved entries through HidSetUtil into hidSetList, which the adapter and
 * the DynamicListView share. Row taps come back from the adapter through taskCompleted. The
 * presets and the add button call the launch methods directly. Every launch uses the one launcher
 * registered for REQUEST_HIDSET_EDIT, and when the editor returns, the list is reloaded and the
 * view refreshed.
 */
package com.syverel.dpm.func.hidset;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;
import com.syverel.dpm.fragment.ProgressDialogFragment;
import com.syverel.dpm.view.DynamicListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * HID SET 設定一覧
 *
 */
public class HidSetListActivity extends AppCompatActivity implements TaskCompleteListener {

	private int debug = 3;

	protected Handler mHandler = new Handler();

	protected List<KeyValueEntry> deviceList = new ArrayList<KeyValueEntry>();
	protected List<KeyValueEntry> hidSetList = new ArrayList<>();

	protected HidSetListAdapter hidSetListAdapter = null;
	protected DynamicListView hidSetListView = null;

	private String referrer = null;

	protected ProgressDialogFragment progressDialog = null;

	protected Map<Integer, ActivityResultLauncher<Intent>> activityResultLauncherMap = new HashMap<>();


	/* (非 Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Enable Screen on
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.function_hidset_list);

		// Registered before any early finish, because registerForActivityResult must be called
		// before the activity reaches STARTED.
		initActivityResultLauncher();

		Intent intent = this.getIntent();
		if (intent == null) {
			finish();
			return;
		}

		referrer = intent.getStringExtra("EXTRA_REFERRER");

		// アクションバーのカスタマイズ
		final ActionBar actionBar = AppUtil.initActionBar(this, null, this);
		if (actionBar != null && actionBar.getCustomView() != null) {
			// Back image
			View backImage = actionBar.getCustomView().findViewById(R.id.ActionBarBackImageView);
			backImage.setVisibility(View.VISIBLE);
		}

		// 端末一覧を取得
		List<KeyValueEntry> list = intent.getParcelableArrayListExtra("EXTRA_DEVICE");
		// Without a device list there is nothing to hand to the editor, so the screen closes.
		if (list == null) {
			finish();
			return;
		}
		try {
			for (int i = 0; i < list.size(); i++) {
				KeyValueEntry entry = list.get(i);
				// Merges the parsed options into the entry's existing optionMap; any parse error
				// finishes the activity.
				entry.optionMap.putAll(AppUtil.text2map(entry.optionText));
				deviceList.add(entry);
			}
		}catch (Exception e){
			finish();
			return;
		}
		if (debug > 1) HidSetUtil.debugDeviceList(deviceList);

		// HID SET 設定一覧を取得
		hidSetList.addAll(HidSetUtil.getHidSetList(this));

		// HID SET 設定のリスト
		hidSetListAdapter = new HidSetListAdapter(
				this,
				R.layout.function_hidset_list_view,
				hidSetList,
				this
		);

		hidSetListView = (DynamicListView) findViewById(R.id.HidSetListView);
		hidSetListView.setTaskCompleteListener(this); // for select item
		// Selection and drag are turned off; row taps are delivered by the adapter's own click
		// listener instead.
		hidSetListView.setItemSelectedEnabled(false);
		hidSetListView.setDragEnabled(false);
		hidSetListView.setOnItemSelectedListener(null);
		hidSetListView.setItemList(hidSetList);
		hidSetListView.setAdapter(hidSetListAdapter);
		hidSetListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		// 追加ボタン
		findViewById(R.id.AddHidSetView).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickAddHidSetButton();
			}
		});

		// プリセット
		View presetView = findViewById(R.id.HidSetPresetView1);
		TextView nameTextView = (TextView) presetView.findViewById(R.id.NameTextView);
		nameTextView.setText(R.string.function_hidset_preset_default_label);
		presetView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The presets use the same edit path as saved entries, built from the keys
				// "default" and "nounit".
				onHidSetSelected(HidSetUtil.getPresetEntry(getApplicationContext(), "default"));
			}
		});
		View presetView2 = findViewById(R.id.HidSetPresetView2);
		TextView nameTextView2 = (TextView) presetView2.findViewById(R.id.NameTextView);
		nameTextView2.setText(R.string.function_hidset_preset_nounit_label);
		presetView2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onHidSetSelected(HidSetUtil.getPresetEntry(getApplicationContext(), "nounit"));
			}
		});

	}

	/**
	 * 設定追加ボタンが押された
	 */
	public void onClickAddHidSetButton() {
		Intent editIntent = new Intent(this.getApplicationContext(), HidSetEditActivity.class);
		editIntent.putExtra("EXTRA_REFERRER", "hidset");
		editIntent.putExtra("EXTRA_DEVICE", (ArrayList<KeyValueEntry>) deviceList);
		// Only REQUEST_HIDSET_EDIT is put in the map, so this lookup depends on
		// initActivityResultLauncher having run in onCreate.
		activityResultLauncherMap.get(AppUtil.REQUEST_HIDSET_EDIT).launch(editIntent);
	}

	/**
	 * 設定が選択された
 	 * @param entry
	 */
	public void onHidSetSelected(KeyValueEntry entry) {
		// optionMap is serialised back into optionText before the entry goes into the intent,
		// mirroring how onCreate rebuilds optionMap from optionText; a serialisation failure
		// aborts the launch silently.
		if (entry == null) return;
		try {
			entry.optionText = AppUtil.map2json2text(entry.optionMap);
			Intent intent = new Intent(this.getApplicationContext(), HidSetEditActivity.class);
			intent.putExtra("EXTRA_REFERRER", "hidset");
			intent.putExtra("EXTRA_DEVICE", (ArrayList<KeyValueEntry>) deviceList);
			intent.putExtra("EXTRA_DATA", entry);
			activityResultLauncherMap.get(AppUtil.REQUEST_HIDSET_EDIT).launch(intent);
		}catch (Exception e){
			return;
		}
	}

	protected void initActivityResultLauncher(){
		activityResultLauncherMap.put(AppUtil.REQUEST_HIDSET_EDIT, getActivityResultLauncher(AppUtil.REQUEST_HIDSET_EDIT));

	}

    @Override
    public void taskCompleted(Map<String, ?> resultMap) {
        String taskMode = (String) resultMap.get("TASK_MODE");
        if (debug > 2) Log.v("HOGE", "taskMode=" + taskMode + " @ " + this.getClass().getSimpleName());

        // Permission notifications are accepted but need no action here.
        if ("TASK_MODE_PERMISSION_SET_OR_NOT".equals(taskMode)) {

        } else if ("TASK_MODE_BACK_FROM_ACTION_BAR".equals(taskMode)) {
            finish();
             overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);

        } else if ("TASK_MODE_LIST_ITEM_SELECTED".equals(taskMode)) {
            // RESULT carries the KeyValueEntry set by HidSetListAdapter.taskCompleted.
            onHidSetSelected((KeyValueEntry) resultMap.get("RESULT"));
        }
    }

	/**
	 * Activity Launcher
	 *
	 * @param requestCode
	 * @return
	 */
	protected ActivityResultLauncher<Intent> getActivityResultLauncher(final int requestCode){
		// The result callback receives no request code, so the one given here is captured and
		// passed on.
		return registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(),
				new ActivityResultCallback<ActivityResult>() {
					@Override
					public void onActivityResult(ActivityResult result) {
						// Here, no request code
						onMyActivityResult(requestCode, result.getResultCode(), result.getData());
					}
				});
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// The legacy callback path feeds the same handler as the registered launcher.
		onMyActivityResult(requestCode, resultCode, intent);

	}

	protected void onMyActivityResult(int requestCode, int resultCode, Intent intent) {
		if (debug > 2) Log.v("HOGE", "onActivityResult(" + requestCode + " : " + resultCode + ")");

		if (requestCode == AppUtil.REQUEST_HIDSET_EDIT) {
			// Reloads on every result code, including a cancelled edit, so the list always matches
			// what HidSetUtil returns.
			hidSetList.clear();
			hidSetList.addAll(HidSetUtil.getHidSetList(this));
			hidSetListAdapter.notifyDataSetChanged();
			hidSetListView.invalidate();

			HidSetUtil.shouldFinish(this, false);
		}

	}

}
