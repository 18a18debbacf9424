/*
 * Robolectric tests of the device list and the screens around it, run against meters provided by
 * MeterStandIn. They cover scanning with a black list, renaming, deleting and unblocking,
 * uploading the list to the cloud and downloading it back, and firmware and recovery updates.
 * Stored devices are read back through AppUtil.getDevices and compared by
 * BluetoothLeManager.createManagementKey, in the same model#serial form the black list uses. Much
 * of the work runs on other threads, so tests pump the main looper in real time with
 * waitForDevices or CloudTests.waitUntil instead of idling once. Update screens are built from
 * intents the list recorded, and updateFrom stops the list meanwhile and then hands it the
 * screen's result.
 */
package com.syverel.dpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import com.syverel.dpm.firmware.DeviceHprgUpdateActivity;
import com.syverel.dpm.firmware.DeviceHprgUpdateTask;
import com.syverel.dpm.firmware.RecoveryDeviceListActivity;
import com.syverel.dpm.firmware.RecoveryDeviceListAdapter;
import com.fenvador.android.util.FenvaDorUtil;
import com.syverel.dpm.func.StandInMeters;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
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
			// Each pass runs 100 ms of looper time, then sleeps 20 ms of real time so background
			// threads can progress. The keys are rebuilt every pass, so on timeout the latest read
			// comes back, which may hold fewer than count entries.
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
		// The black list takes model#serial strings, the same form createManagementKey yields, so
		// the second meter must not be registered.
		AppUtil.setBlackList(app, List.of(blocked.model + "#" + blocked.serial));
		ActivityController<DeviceListActivity> controller = Robolectric.buildActivity(DeviceListActivity.class,
				new Intent(app, DeviceListActivity.class)).setup();

		// The test waits up to 30 seconds for at least three meters. The meters are stopped before
		// any assert, so they stop even when an assert fails.
		List<String> keys = waitForDevices(3, 30000);
		meters.stop();
		assertTrue(keys.toString(), keys.size() >= 3);
		assertTrue(keys.toString(), keys.contains(meters.meters().get(0).model + "#" + meters.meters().get(0).serial));
		assertTrue(keys.toString(), !keys.contains(blocked.model + "#" + blocked.serial));
		// The activity's devices list must match the stored list in size. Its first entry must
		// carry the IDN option "yes".
		assertEquals(keys.size(), controller.get().devices.size());
		assertEquals("yes", controller.get().devices.get(0).optionMap.get("IDN"));
	}

	/** A registered meter of the stand-in's kind, as devices.json holds it. */
	static DeviceListActivity listOf(String... models) {
		Application app = StartApp.phone();
		List<Map> devices = new ArrayList<>();
		for (int i = 0; i < models.length; i++) {
			// Addresses end in the index, and serials are 24010000 followed by the index. So
			// listOf("CM4001", "FT3425") stores CM4001#240100000 and FT3425#240100001.
			devices.add(AppUtil.getDevice("C0:FF:EE:00:01:0" + i, "SYVEREL," + models[i] + ",24010000" + i + ",1.00"));
		}
		AppUtil.setDeviceList(app, devices);
		return Robolectric.buildActivity(DeviceListActivity.class, new Intent(app, DeviceListActivity.class)).setup().get();
	}

	static View row(DeviceListActivity activity, int position) {
		// A null convertView makes the adapter inflate a fresh row bound to the given position.
		// That row's buttons run the activity's handlers.
		return activity.deviceListAdapter.getView(position, null, new FrameLayout(activity));
	}

	@Test
	public void renamesAMeter() {
		DeviceListActivity activity = listOf("CM4001");
		// Tapping the row starts DeviceTitleEditActivity for a result.
		row(activity, 0).findViewById(R.id.DeviceLinearLayout).performClick();

		ShadowActivity.IntentForResult edit = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(DeviceTitleEditActivity.class.getName(), edit.intent.getComponent().getClassName());
		DeviceTitleEditActivity editor = Robolectric.buildActivity(DeviceTitleEditActivity.class, edit.intent).setup().get();
		((EditText) editor.findViewById(R.id.DeviceTitleEditText)).setText("Panel A");
		editor.findViewById(R.id.OkayButton).performClick();
		// The editor's result is passed back by hand, and the list stores the new title as the
		// instrument option.
		shadowOf(activity).receiveResult(edit.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());

		assertEquals("Panel A", AppUtil.getDevices(activity, false).get(0).optionMap.get("instrument"));
	}

	@Test
	public void deletesAndBlocksAMeterThenUnblocksIt() {
		DeviceListActivity activity = listOf("CM4001", "FT3425");
		// The delete button shows DeviceDeleteConfirmDialogFragment. Idling lets the fragment show
		// its dialog before it is looked up.
		row(activity, 0).findViewById(R.id.DeviceDeleteImageButton).performClick();
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
				.findFragmentByTag("DeviceDeleteConfirmDialogFragment")).getDialog();
		((CheckBox) dialog.findViewById(R.id.AddCheckBox)).setChecked(true);
		// With AddCheckBox checked, confirming both removes CM4001 from the list and adds
		// CM4001#240100000 to the black list.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		List<KeyValueEntry> left = AppUtil.getDevices(activity, false);
		assertEquals(1, left.size());
		assertEquals("FT3425", left.get(0).optionMap.get("model"));
		assertEquals("CM4001#240100000", AppUtil.getBlackList(activity).get(0).key);

		DeviceBlackListActivity blackList = Robolectric.buildActivity(DeviceBlackListActivity.class).setup().get();
		ListView rows = blackList.findViewById(R.id.DeviceCheckListView);
		// Tapping row 0 checks the only black-listed meter, and DeleteButton then removes it,
		// leaving the black list empty.
		rows.getAdapter().getView(0, null, rows).findViewById(R.id.DeviceLinearLayout).performClick();
		blackList.findViewById(R.id.DeleteButton).performClick();
		assertTrue(AppUtil.getBlackList(activity).isEmpty());
	}

	@Test
	public void uploadsTheListToTheCloudAndDownloadsItBack() {
		DeviceListActivity activity = listOf("CM4001", "FT3425");
		CloudTests.signIn(activity);
		ShadowLooper.idleMainLooper();
		// The menu item with id 1 starts DeviceUploadListActivity for a result.
		shadowOf(activity).clickMenuItem(1);
		Intent uploadIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
		DeviceUploadListActivity upload = Robolectric.buildActivity(DeviceUploadListActivity.class, uploadIntent).setup().get();
		Map<String, Object> named = new HashMap<>();
		// taskCompleted receives the map a completed name entry reports, naming the upload "Site
		// A".
		named.put("TASK_MODE", "TASK_MODE_EDIT_TEXT_COMPLETED");
		named.put("URI", "name");
		named.put("RESULT", "Site A");
		upload.taskCompleted(named);
		String saved = activity.getString(R.string.device_check_list_upload_list_completed);
		CloudTests.waitUntil(() -> saved.equals(ShadowToast.getTextOfLatestToast()));
		// The local list is emptied, so the later count of 2 can only come from the download.
		AppUtil.setDeviceList(activity, new ArrayList<Map>());

		DeviceDownloadListActivity download = Robolectric.buildActivity(DeviceDownloadListActivity.class).setup().get();
		ListView lists = download.findViewById(R.id.DeviceCheckListView);
		CloudTests.waitUntil(() -> lists.getAdapter().getCount() == 1);
		lists.getAdapter().getView(0, null, lists).findViewById(R.id.DeviceInfoLinearLayout).performClick();
		Intent listIntent = shadowOf(download).getNextStartedActivity();
		DeviceDownloadDeviceListActivity devices = Robolectric.buildActivity(DeviceDownloadDeviceListActivity.class, listIntent).setup().get();
		// The upload left the same completed text as the latest toast. Without this reset, the
		// next wait would end at once.
		ShadowToast.reset();
		devices.findViewById(R.id.OverwriteButton).performClick();
		CloudTests.waitUntil(() -> saved.equals(ShadowToast.getTextOfLatestToast()));

		List<KeyValueEntry> restored = AppUtil.getDevices(activity, false);
		assertEquals(2, restored.size());
		// The first restored entry is CM4001, the order in which listOf stored the meters.
		assertEquals("CM4001#240100000", BluetoothLeManager.createManagementKey(restored.get(0).optionMap));
	}

	/** Lists the only stand-in meter, waits for its update badge of this kind, taps it and starts the update screen. */
	static Intent tapUpdateBadge(Application app, Meter meter, String kind) {
		return tapUpdateBadge(Robolectric.buildActivity(DeviceListActivity.class, new Intent(app, DeviceListActivity.class)).setup().get(), meter, kind);
	}

	static Intent tapUpdateBadge(DeviceListActivity activity, Meter meter, String kind) {
		// The wait lasts until the meter is listed and its $DEVICE_UPDATE option equals kind:
		// "ble" or "hprg" in these tests.
		CloudTests.waitUntil(() -> activity.getDeviceEntryByAddress(meter.address) != null
				&& kind.equals(activity.getDeviceEntryByAddress(meter.address).optionMap.get("$DEVICE_UPDATE")));
		// The row index is found through the devices list. Tapping the icon shows a confirm
		// dialog, whose positive button starts the update screen after idling.
		row(activity, activity.devices.indexOf(activity.getDeviceEntryByAddress(meter.address))).findViewById(R.id.DeviceIconLinearLayout).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent update = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The EXTRA_DEVICE entry's key is the meter's address.
		assertEquals(meter.address, ((KeyValueEntry) update.getParcelableExtra("EXTRA_DEVICE")).key);
		return update;
	}

	static File bluetoothModuleFirmware(Application app) throws Exception {
		File firmware = new File(AppUtil.getDeviceFirmwareFilePath(app, "Z3210V230.gbl"));
		firmware.getParentFile().mkdirs();
		// Of the 1000 bytes, only the first 32 are written and the rest stay zero. runOtaUpdate
		// later checks that the meter received exactly firmware.length() bytes.
		byte[] image = new byte[1000];
		// GBL header tag, then the application tag: length, type and the version 2.30
		ByteBuffer.wrap(image).order(ByteOrder.LITTLE_ENDIAN).putInt(0x03A617EB).putInt(8).putInt(0x03000000).putInt(0)
				.putInt(0xF40A0AF4).putInt(28).putInt(0).putInt(230);
		FenvaDorUtil.writeFile(firmware, image);
		return firmware;
	}

	/** Runs the OTA update screen until it reports the end; the meter has then taken the whole image. */
	static DeviceFirmwareUpdateActivity runOtaUpdate(Intent update, Meter meter, File firmware) {
		assertEquals(DeviceFirmwareUpdateActivity.class.getName(), update.getComponent().getClassName());
		assertEquals(firmware.getAbsolutePath(), update.getStringExtra("EXTRA_DATA"));
		// When two updates run in a row, the first's success toast would otherwise end the
		// second's wait at once.
		ShadowToast.reset();
		DeviceFirmwareUpdateActivity screen = Robolectric.buildActivity(DeviceFirmwareUpdateActivity.class, update).setup().get();
		String done = screen.getString(R.string.device_firmware_version_up_success_dialog_message);
		CloudTests.waitUntil(() -> done.equals(ShadowToast.getTextOfLatestToast()));
		// The screen finishes itself after reporting success.
		assertTrue(screen.isFinishing());
		assertEquals(firmware.length(), meter.firmwareBytes());
		return screen;
	}

	/** Runs the OTA update screen that this list started, the list paused meanwhile, and hands its result back to the list. */
	static void updateFrom(ActivityController<? extends Activity> list, Intent update, Meter meter, File firmware) {
		// The list is paused and stopped while the update screen runs, as when another activity
		// covers it.
		list.pause().stop();
		DeviceFirmwareUpdateActivity screen = runOtaUpdate(update, meter, firmware);
		list.restart().start();
		// The result is delivered after start and before resume, the order in which Android calls
		// onActivityResult.
		shadowOf(list.get()).receiveResult(update, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		list.resume();
	}

	/** The list, paused while each update screen runs, offers the second meter's update after the first one's, and neither again. */
	@Test
	public void updatesTheBluetoothModulesOfTwoMetersOneAfterTheOther() throws Exception {
		Application app = StartApp.phone();
		File firmware = bluetoothModuleFirmware(app);
		MeterStandIn meters = MeterStandIn.install(app);
		List<Meter> two = List.of(meters.meter("CM4001"), meters.meter("FT3425"));
		// retainAll keeps only these two meters, so the list holds just them.
		meters.meters().retainAll(two);
		ActivityController<DeviceListActivity> list = Robolectric.buildActivity(DeviceListActivity.class, new Intent(app, DeviceListActivity.class)).setup();
		for (Meter meter : two) {
			// Each pass waits for the meter's ble badge, so the second meter's offer must appear
			// after the first update has ended.
			Intent update = tapUpdateBadge(list.get(), meter, "ble");
			updateFrom(list, update, meter, firmware);
		}
		for (Meter meter : two)
			CloudTests.waitUntil(() -> "2.30".equals(list.get().connectionDriver.getDeviceCommandResult(meter.address, ":BLE:FIRM:VER?\r\n")));
		meters.stop();
		// After both updates, no listed entry keeps $DEVICE_UPDATE.
		for (KeyValueEntry entry : list.get().devices) assertFalse(entry.optionMap.containsKey("$DEVICE_UPDATE"));
	}

	/**
	 * The meter's own firmware, one block of four 256-byte pages: the meter takes it page by page
	 * with its checksums and then reports the new version. The screen then waits a minute before it
	 * reports the end and drops the link; the test stops at the last acknowledgement, on a meter of
	 * its own address, and wakes the screen's waiting thread so that it ends here.
	 */
	@Test
	public void updatesTheFirmwareOfAMeterFromItsBadge() throws Exception {
		Application app = StartApp.phone();
		MeterStandIn meters = MeterStandIn.install(app);
		Meter meter = meters.add(new Meter("CM4001", "240100098", "C0:FF:EE:00:00:98"));
		// Only this meter stays, so the list offers the hprg update for it alone.
		meters.meters().retainAll(java.util.Collections.singletonList(meter));
		// header (block count at 64), the block's name at 80, type at 96, page size at 100-101,
		// first byte 128 at 102-105 and last byte 1151 at 106-109, then the pages
		byte[] file = new byte[128 + 1024];
		file[64] = 1;
		System.arraycopy((meter.model + "V103").getBytes(StandardCharsets.US_ASCII), 0, file, 80, meter.model.length() + 4);
		file[96] = 1;
		file[100] = 1;
		file[105] = (byte) 128;
		file[108] = 4;
		file[109] = 127;
		// The page bytes get a varying pattern, i * 7 cut to a byte, instead of zeros.
		for (int i = 128; i < file.length; i++) file[i] = (byte) (i * 7);
		// The file name is the model followed by V103, the same name written into the header at
		// offset 80.
		File hprg = new File(AppUtil.getDeviceFirmwareFilePath(app, meter.model + "V103.hprg"));
		hprg.getParentFile().mkdirs();
		FenvaDorUtil.writeFile(hprg, file);

		Intent update = tapUpdateBadge(app, meter, "hprg");
		assertEquals(DeviceHprgUpdateActivity.class.getName(), update.getComponent().getClassName());
		DeviceHprgUpdateActivity screen = Robolectric.buildActivity(DeviceHprgUpdateActivity.class, update).setup().get();
		// The wait lasts until the meter reports its identity as model plus V1.03.
		CloudTests.waitUntil(() -> (meter.model + "V1.03").equals(meter.updateIdn()));
		assertEquals(1024, meter.firmwareBytes());
		// the screen takes the meter's last acknowledgement and goes on waiting, with no failure
		Thread.sleep(1000);
		StandInMeters.run(1000);
		// The screen is still waiting, not finishing, after the last acknowledgement.
		assertFalse(screen.isFinishing());
		// the minute of waiting ends in this test, not in a later one: its thread is woken
		for (Thread thread : Thread.getAllStackTraces().keySet())
			for (StackTraceElement frame : thread.getStackTrace())
				if (frame.getClassName().equals(DeviceHprgUpdateTask.class.getName())) thread.interrupt();
		// The short sleep and run give the interrupted thread time to end before the meters stop.
		Thread.sleep(200);
		StandInMeters.run(1000);
		meters.stop();
	}

	/** After each recovery the list is emptied; "Search again" finds the meter still in recovery mode. */
	@Test
	public void restoresTheFirmwareOfTwoMetersInRecoveryModeOneAfterTheOther() throws Exception {
		Application app = StartApp.phone();
		File firmware = bluetoothModuleFirmware(app);
		MeterStandIn meters = MeterStandIn.install(app);
		List<Meter> two = List.of(meters.meter("BT3554"), meters.meter("SV1001"));
		meters.meters().retainAll(two);
		// Both meters are put in recovery mode before the recovery list is built.
		for (Meter meter : two) meter.recoveryMode();
		ActivityController<RecoveryDeviceListActivity> list = Robolectric.buildActivity(RecoveryDeviceListActivity.class).setup();
		ListView rows = list.get().findViewById(R.id.DeviceListView);
		CloudTests.waitUntil(() -> rows.getAdapter().getCount() == 2);
		for (Meter meter : two) {
			CloudTests.waitUntil(() -> list.get().getDeviceEntry(meter.address) != null);
			// The row is looked up through the adapter's getPosition, not assumed from the meter's
			// place in the list.
			int row = ((RecoveryDeviceListAdapter) rows.getAdapter()).getPosition(list.get().getDeviceEntry(meter.address));
			rows.getAdapter().getView(row, null, rows).findViewById(R.id.DeviceVersionUpButton).performClick();
			((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
			Intent update = shadowOf(list.get()).getNextStartedActivityForResult().intent;
			// The update intent is marked with "recovery" as its EXTRA_REFERRER.
			assertEquals("recovery", update.getStringExtra("EXTRA_REFERRER"));
			assertEquals(meter.address, ((KeyValueEntry) update.getParcelableExtra("EXTRA_DEVICE")).key);
			updateFrom(list, update, meter, firmware);
			// The count is 0 right after the result. The ReSearchButton tap at the end of the pass
			// is what lets the next pass's getDeviceEntry wait succeed.
			assertEquals(0, rows.getAdapter().getCount());
			list.get().findViewById(R.id.ReSearchButton).performClick();
		}
		// The meters are stopped only after both recoveries have finished.
		meters.stop();
	}
}
