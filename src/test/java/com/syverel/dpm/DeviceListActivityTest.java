package com.syverel.dpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.fenvador.android.util.KeyValueEntry;
import com.syverel.dpm.ble.BluetoothLeManager;
import com.syverel.dpm.cloud.CloudTests;
import com.syverel.dpm.device.DeviceBlackListActivity;
import com.syverel.dpm.device.DeviceDownloadDeviceListActivity;
import com.syverel.dpm.device.DeviceDownloadListActivity;
import com.syverel.dpm.device.DeviceUploadListActivity;
import com.syverel.dpm.firmware.DeviceFirmwareUpdateActivity;
import com.syverel.dpm.firmware.RecoveryDeviceListActivity;
import com.fenvador.android.util.FenvaDorUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.StartApp;
import standin.meter.Meter;
import standin.meter.MeterStandIn;

@RunWith(RobolectricTestRunner.class)
public class DeviceListActivityTest {

	/** Runs the main looper in real time until the list holds count meters or time runs out. */
	static List<String> waitForDevices(int count, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		List<String> keys = new ArrayList<>();
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
			keys.clear();
			for (KeyValueEntry e : AppUtil.getDevices(RuntimeEnvironment.getApplication(), false)) {
				keys.add(BluetoothLeManager.createManagementKey(e.optionMap));
			}
			if (keys.size() >= count) break;
		}
		return keys;
	}

	@Test
	public void registersTheMetersFoundByTheScanButNotBlackListedOnes() throws Exception {
		Application app = StartApp.phone();
		MeterStandIn meters = MeterStandIn.install(app);
		Meter blocked = meters.meters().get(1);
		AppUtil.setBlackList(app, List.of(blocked.model + "#" + blocked.serial));
		ActivityController<DeviceListActivity> controller = Robolectric.buildActivity(DeviceListActivity.class,
				new Intent(app, DeviceListActivity.class)).setup();

		List<String> keys = waitForDevices(3, 30000);
		meters.stop();
		assertTrue(keys.toString(), keys.size() >= 3);
		assertTrue(keys.toString(), keys.contains(meters.meters().get(0).model + "#" + meters.meters().get(0).serial));
		assertTrue(keys.toString(), !keys.contains(blocked.model + "#" + blocked.serial));
		assertEquals(keys.size(), controller.get().devices.size());
		assertEquals("yes", controller.get().devices.get(0).optionMap.get("IDN"));
	}

	/** A registered meter of the stand-in's kind, as devices.json holds it. */
	static DeviceListActivity listOf(String... models) {
		Application app = StartApp.phone();
		List<Map> devices = new ArrayList<>();
		for (int i = 0; i < models.length; i++) {
			devices.add(AppUtil.getDevice("C0:FF:EE:00:01:0" + i, "SYVEREL," + models[i] + ",24010000" + i + ",1.00"));
		}
		AppUtil.setDeviceList(app, devices);
		return Robolectric.buildActivity(DeviceListActivity.class, new Intent(app, DeviceListActivity.class)).setup().get();
	}

	static View row(DeviceListActivity activity, int position) {
		return activity.deviceListAdapter.getView(position, null, new FrameLayout(activity));
	}

	@Test
	public void renamesAMeter() {
		DeviceListActivity activity = listOf("CM4001");
		row(activity, 0).findViewById(R.id.DeviceLinearLayout).performClick();

		ShadowActivity.IntentForResult edit = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(DeviceTitleEditActivity.class.getName(), edit.intent.getComponent().getClassName());
		DeviceTitleEditActivity editor = Robolectric.buildActivity(DeviceTitleEditActivity.class, edit.intent).setup().get();
		((EditText) editor.findViewById(R.id.DeviceTitleEditText)).setText("Panel A");
		editor.findViewById(R.id.OkayButton).performClick();
		shadowOf(activity).receiveResult(edit.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());

		assertEquals("Panel A", AppUtil.getDevices(activity, false).get(0).optionMap.get("instrument"));
	}

	@Test
	public void deletesAndBlocksAMeterThenUnblocksIt() {
		DeviceListActivity activity = listOf("CM4001", "FT3425");
		row(activity, 0).findViewById(R.id.DeviceDeleteImageButton).performClick();
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
				.findFragmentByTag("DeviceDeleteConfirmDialogFragment")).getDialog();
		((CheckBox) dialog.findViewById(R.id.AddCheckBox)).setChecked(true);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		List<KeyValueEntry> left = AppUtil.getDevices(activity, false);
		assertEquals(1, left.size());
		assertEquals("FT3425", left.get(0).optionMap.get("model"));
		assertEquals("CM4001#240100000", AppUtil.getBlackList(activity).get(0).key);

		DeviceBlackListActivity blackList = Robolectric.buildActivity(DeviceBlackListActivity.class).setup().get();
		ListView rows = blackList.findViewById(R.id.DeviceCheckListView);
		rows.getAdapter().getView(0, null, rows).findViewById(R.id.DeviceLinearLayout).performClick();
		blackList.findViewById(R.id.DeleteButton).performClick();
		assertTrue(AppUtil.getBlackList(activity).isEmpty());
	}

	@Test
	public void uploadsTheListToTheCloudAndDownloadsItBack() {
		DeviceListActivity activity = listOf("CM4001", "FT3425");
		CloudTests.signIn(activity);
		ShadowLooper.idleMainLooper();
		shadowOf(activity).clickMenuItem(1);
		Intent uploadIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
		DeviceUploadListActivity upload = Robolectric.buildActivity(DeviceUploadListActivity.class, uploadIntent).setup().get();
		Map<String, Object> named = new HashMap<>();
		named.put("TASK_MODE", "TASK_MODE_EDIT_TEXT_COMPLETED");
		named.put("URI", "name");
		named.put("RESULT", "Site A");
		upload.taskCompleted(named);
		String saved = activity.getString(R.string.device_check_list_upload_list_completed);
		CloudTests.waitUntil(() -> saved.equals(ShadowToast.getTextOfLatestToast()));
		AppUtil.setDeviceList(activity, new ArrayList<Map>());

		DeviceDownloadListActivity download = Robolectric.buildActivity(DeviceDownloadListActivity.class).setup().get();
		ListView lists = download.findViewById(R.id.DeviceCheckListView);
		CloudTests.waitUntil(() -> lists.getAdapter().getCount() == 1);
		lists.getAdapter().getView(0, null, lists).findViewById(R.id.DeviceInfoLinearLayout).performClick();
		Intent listIntent = shadowOf(download).getNextStartedActivity();
		DeviceDownloadDeviceListActivity devices = Robolectric.buildActivity(DeviceDownloadDeviceListActivity.class, listIntent).setup().get();
		ShadowToast.reset();
		devices.findViewById(R.id.OverwriteButton).performClick();
		CloudTests.waitUntil(() -> saved.equals(ShadowToast.getTextOfLatestToast()));

		List<KeyValueEntry> restored = AppUtil.getDevices(activity, false);
		assertEquals(2, restored.size());
		assertEquals("CM4001#240100000", BluetoothLeManager.createManagementKey(restored.get(0).optionMap));
	}

	@Test
	public void offersTheFirmwareUpdateWhenANewerOneIsOnThePhone() throws Exception {
		Application app = StartApp.phone();
		File firmware = new File(AppUtil.getDeviceFirmwareFilePath(app, "Z3210V230.gbl"));
		firmware.getParentFile().mkdirs();
		FenvaDorUtil.writeFile(firmware, new byte[3000]);
		MeterStandIn meters = MeterStandIn.install(app);
		Meter meter = meters.meters().get(0);
		meters.meters().retainAll(java.util.Collections.singletonList(meter));
		DeviceListActivity activity = Robolectric.buildActivity(DeviceListActivity.class, new Intent(app, DeviceListActivity.class)).setup().get();
		CloudTests.waitUntil(() -> !activity.devices.isEmpty() && "ble".equals(activity.devices.get(0).optionMap.get("$DEVICE_UPDATE")));

		row(activity, 0).findViewById(R.id.DeviceIconLinearLayout).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent update = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(DeviceFirmwareUpdateActivity.class.getName(), update.getComponent().getClassName());
		assertEquals(firmware.getAbsolutePath(), update.getStringExtra("EXTRA_DATA"));
		assertEquals(meter.address, ((KeyValueEntry) update.getParcelableExtra("EXTRA_DEVICE")).key);
		meters.stop();
	}

	@Test
	public void restoresTheFirmwareOfAMeterInRecoveryMode() throws Exception {
		Application app = StartApp.phone();
		File firmware = new File(AppUtil.getDeviceFirmwareFilePath(app, "Z3210V230.gbl"));
		firmware.getParentFile().mkdirs();
		FenvaDorUtil.writeFile(firmware, new byte[3000]);
		MeterStandIn meters = MeterStandIn.install(app);
		Meter meter = meters.meters().get(0);
		meters.meters().retainAll(java.util.Collections.singletonList(meter));
		meter.recoveryMode();
		RecoveryDeviceListActivity recovery = Robolectric.buildActivity(RecoveryDeviceListActivity.class).setup().get();
		ListView rows = recovery.findViewById(R.id.DeviceListView);
		CloudTests.waitUntil(() -> rows.getAdapter().getCount() == 1);
		meters.stop();

		rows.getAdapter().getView(0, null, rows).findViewById(R.id.DeviceVersionUpButton).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent update = shadowOf(recovery).getNextStartedActivityForResult().intent;
		assertEquals(DeviceFirmwareUpdateActivity.class.getName(), update.getComponent().getClassName());
		assertEquals("recovery", update.getStringExtra("EXTRA_REFERRER"));
		assertEquals(firmware.getAbsolutePath(), update.getStringExtra("EXTRA_DATA"));
		assertEquals(meter.address, ((KeyValueEntry) update.getParcelableExtra("EXTRA_DEVICE")).key);
	}
}
