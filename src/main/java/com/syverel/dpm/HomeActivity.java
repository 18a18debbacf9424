package com.syverel.dpm;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.GridView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.adapter.HomeMenuListAdapter;
import com.syverel.dpm.ble.GennectCrossConnectionManager;
import com.syverel.dpm.ble.GennectCrossNoScanDriver;
import com.syverel.dpm.fragment.PermissionConfirmDialogFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/////////////////////////////////////////////////////////////////////
// ホーム画面
//
/**
 * Shows a tile for each function that function.json (unpacked from app.zip) marks as selected;
 * a tile opens its function through AppUtil.startFunctionActivity, the footer switches to the
 * data list, the cloud and the other menu. MainActivity starts it for a result with
 * EXTRA_REFERRER "start", and EXTRA_CLOUD_DATA when a cloud trial ends soon; when Home finishes,
 * MainActivity and the app finish too. On the first start it opens the device list once.
 */
public class HomeActivity extends AppCompatActivity implements TaskCompleteListener {

	private final int debug = 3;
	protected HomeMenuListAdapter functionListAdapter = null;
	protected Map<Integer, ActivityResultLauncher<Intent>> activityResultLauncherMap = new HashMap<Integer, ActivityResultLauncher<Intent>>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);
		initActivityResultLauncher();
		AppUtil.initActionBar(this, "", this);

		// アプリ固有IDの発行
		if (FenvaDorUtil.isNullOrNone(FenvaDorAndroidUtil.getPreferenceValue(this, "PREF_APP_UUID", ""))) {
			FenvaDorAndroidUtil.setPreferenceValue(this, "PREF_APP_UUID", UUID.randomUUID().toString());
		}

		initFunctionList();
		GridView functionGridView = findViewById(R.id.FunctionGridView);
		functionGridView.setAdapter(functionListAdapter);
		AppUtil.initFooter(this, false, true, true, true, false, "home", activityResultLauncherMap);

		// クラウドの試用期限が近い
		String cloudData = getIntent().getStringExtra("EXTRA_CLOUD_DATA");
		if (!FenvaDorUtil.isNullOrNone(cloudData)) {
			FenvaDorAndroidUtil.showAlertDialog(this, getString(R.string.common_confirm), getString(R.string.home_cloud_expire_message, cloudData));
		}

		// 初回起動時は機器設定画面へ自動遷移する
		if (FenvaDorAndroidUtil.getPreferenceValue(this, AppUtil.PREF_FIRST_START, true)) {
			FenvaDorAndroidUtil.setPreferenceValue(this, AppUtil.PREF_FIRST_START, false);
			startActivity(new Intent(getApplicationContext(), DeviceListActivity.class));
		} else {
			checkLocationPermission();
		}
	}

	protected void initActivityResultLauncher() {
		activityResultLauncherMap.put(AppUtil.REQUEST_CLOUD_LOGIN, getActivityResultLauncher(AppUtil.REQUEST_CLOUD_LOGIN));
		activityResultLauncherMap.put(AppUtil.REQUEST_CLOUD_ACCOUNT, getActivityResultLauncher(AppUtil.REQUEST_CLOUD_ACCOUNT));
	}

	protected final ActivityResultLauncher<Intent> getActivityResultLauncher(final int requestCode) {
		return registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
				new ActivityResultCallback<ActivityResult>() {
					@Override
					public void onActivityResult(ActivityResult result) {
						if (debug > 2) Log.v("HOGE", "onActivityResult(" + requestCode + " : " + result.getResultCode() + ")");
					}
				});
	}

	/**
	 * One tile per function whose "$isSelected" is "yes", in the order of function.json. The label
	 * is the string home_<function>, the icon the drawable of the same name.
	 */
	protected void initFunctionList() {
		List<KeyValueEntry> items = new ArrayList<KeyValueEntry>();
		List<Map> functionList = AppUtil.getFunctionListMap(this);
		if (functionList != null) {
			for (int i = 0; i < functionList.size(); i++) {
				Map function = functionList.get(i);
				String type = (String) function.get("type");
				if (FenvaDorUtil.isNullOrNone(type) || !"yes".equals(function.get("$isSelected"))) continue;
				int labelId = getResources().getIdentifier("home_" + type, "string", getPackageName());
				int iconId = getResources().getIdentifier("home_" + type, "drawable", getPackageName());
				KeyValueEntry entry = new KeyValueEntry(type, labelId == 0 ? type : getString(labelId));
				entry.optionMap.put("$ResourceId", iconId == 0 ? R.drawable.function_tbd : iconId);
				items.add(entry);
			}
		}
		functionListAdapter = new HomeMenuListAdapter(this, R.layout.home_menu_view, items, this);
	}

	/**
	 * Asks once, here on Home, for the location permission that the measurement screens use to
	 * tag their data.
	 */
	protected void checkLocationPermission() {
		if (FenvaDorAndroidUtil.getPreferenceValue(this, AppUtil.PREF_LOCAION_PERMISSON_CONFIRM_AT_HOME, false)) return;
		if (AppUtil.getRequestPermissions(this, AppUtil.PERMISSION_TYPE_LOCATION).isEmpty()) return;
		FenvaDorAndroidUtil.setPreferenceValue(this, AppUtil.PREF_LOCAION_PERMISSON_CONFIRM_AT_HOME, true);
		PermissionConfirmDialogFragment.newInstance(AppUtil.PERMISSION_TYPE_LOCATION,
				getString(R.string.permission_location_request_message), "requestPermissions", null,
				AppUtil.REQUEST_PERMISSION_LOCATION).show(getSupportFragmentManager(), "PermissionConfirmDialogFragment");
	}

	@Override
	public void onResume() {
		super.onResume();
		GennectCrossConnectionManager manager = GennectCrossConnectionManager.getInstance();
		if (manager == null) {
			manager = GennectCrossConnectionManager.getInstance(getApplicationContext(), this, AppUtil.getDevices(getApplicationContext(), false));
		}
		// Home talks to no meter: the function screens' drivers stop here.
		manager.setGennectCrossConnectionDriver(new GennectCrossNoScanDriver(manager));

		String value = FenvaDorAndroidUtil.getPreferenceValue(this, "PREF_PUSH_URL", "");
		findViewById(R.id.MenuOtherBadgeImageView).setVisibility(FenvaDorUtil.isNullOrNone(value) ? View.INVISIBLE : View.VISIBLE);
		findViewById(R.id.MenuCloudBadgeImageView).setVisibility(View.INVISIBLE);
	}

	protected void onFunctionSelected(KeyValueEntry entry) {
		if (!AppUtil.isFunctionAvailable(this, entry.key)) {
			FenvaDorAndroidUtil.showAlertDialog(this, getString(R.string.common_confirm), getString(R.string.common_function_not_available));
			return;
		}
		AppUtil.startFunctionActivity(this, entry.key, "home");
	}

	@Override
	public void taskCompleted(Map<String, ?> dataMap) {
		String taskMode = (String) dataMap.get("TASK_MODE");
		if (debug > 2) Log.v("HOGE", "taskMode=" + taskMode + "@" + getClass().getSimpleName());
		if ("TASK_MODE_LIST_ITEM_SELECTED".equals(taskMode)) {
			onFunctionSelected((KeyValueEntry) dataMap.get("RESULT"));
		}
	}
}
