package com.syverel.dpm.func.hidset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.adapter.KeyValueEntryArrayAdapter;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;
import com.syverel.dpm.cloud.CloudTests;
import com.syverel.dpm.func.StandInMeters;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.meter.Meter;

/** Chooses a meter, make a HID setting, save it, write it to the meter, delete it. */
@RunWith(RobolectricTestRunner.class)
public class HidSetTest {

	/**
	 * Builds the map a dialog hands back: what finished, which field it was for, and the value
	 * entered or chosen.
	 */
	private static Map<String, Object> result(String taskMode, String uri, Object value) {
		Map<String, Object> map = new HashMap<>();
		map.put("TASK_MODE", taskMode);
		map.put("URI", uri);
		map.put("RESULT", value);
		return map;
	}

	/** Starts HID set, taps the first meter's row and opens its list of settings. */
	private static HidSetListActivity openTheListOfTheFirstMeter() {
		HidSetSelectDeviceActivity select = (HidSetSelectDeviceActivity) StandInMeters.startFunction("function_hidset");
		ListView rows = select.findViewById(R.id.DeviceListView);
		// The device rows fill in asynchronously, so the tap waits until at least one row exists.
		CloudTests.waitUntil(() -> rows.getAdapter().getCount() > 0);
		rows.performItemClick(null, 0, 0);
		select.findViewById(R.id.ActionButton).performClick();
		// The list screen is built from the intent fired for a result, the way the action button
		// opens it.
		HidSetListActivity list = (HidSetListActivity) StandInMeters.start(shadowOf(select).getNextStartedActivityForResult().intent);
		return list;
	}

	@Test
	public void makeSaveWriteAndDeleteASetting() throws Exception {
		Meter meter = StandInMeters.register("CM3286-01");
		// A second registered meter, switched off, stands first in the device list but never in the rows.
		List<Map> devices = new ArrayList<>();
		devices.add(AppUtil.getDevice("C0:FF:EE:00:00:05", "SYVEREL,SV1001,240100005,V1.02"));
		devices.add(AppUtil.getDevice(meter.address, "SYVEREL," + meter.model + "," + meter.serial + ",V1.02"));
		AppUtil.setDeviceList(RuntimeEnvironment.getApplication(), devices);
		HidSetListActivity list = openTheListOfTheFirstMeter();

		list.findViewById(R.id.AddHidSetView).performClick();
		HidSetEditActivity edit = (HidSetEditActivity) StandInMeters.start(shadowOf(list).getNextStartedActivityForResult().intent);
		// The name dialog and the format choice report back as their dialogs do.
		edit.taskCompleted(result("TASK_MODE_EDIT_TEXT_COMPLETED", "hidset_name", "Scanner"));
		KeyValueEntry exponent = null;
		// Picks the exponent entry from the choices the format selector offers, so the reported
		// value is one the screen knows.
		for (KeyValueEntry entry : KeyValueEntryArrayAdapter.getList(edit, "function_hidset_value_format_setting"))
			if ("exponent".equals(entry.key))
				exponent = entry;
		edit.taskCompleted(result("TASK_MODE_SELECTOR_ITEM_SELECTED", "value_format", exponent));
		edit.findViewById(R.id.SaveButton).performClick();

		// Saving stores the setting, which is read back here through HidSetUtil.
		List<KeyValueEntry> saved = HidSetUtil.getHidSetList(edit);
		assertEquals(1, saved.size());
		assertEquals("Scanner", saved.get(0).value);
		assertEquals("exponent", saved.get(0).optionMap.get("value_format"));

		// The write button is shown once the setting has been saved.
		assertEquals(View.VISIBLE, edit.findViewById(R.id.SetButton).getVisibility());
		edit.findViewById(R.id.SetButton).performClick();
		// The write finishes in the background; the test waits for the preference flag that marks
		// it complete.
		CloudTests.waitUntil(() -> FenvaDorAndroidUtil.getPreferenceValue(edit, "PREF_FUNCTION_HIDSET_SET_COMPLETED", false));
		Field hidSet = Meter.class.getDeclaredField("hidSet");
		hidSet.setAccessible(true);
		assertEquals("2,2B,28", hidSet.get(meter));

		// Opened again from the list, the saved setting can be deleted.
		list.onHidSetSelected(HidSetUtil.getHidSetList(list).get(0));
		HidSetEditActivity again = (HidSetEditActivity) StandInMeters.start(shadowOf(list).getNextStartedActivityForResult().intent);
		shadowOf(again).clickMenuItem(R.id.FunctionHidSetDeleteMenuItem);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Deleting finishes the edit screen, so waiting for that means the store has been updated.
		CloudTests.waitUntil(again::isFinishing);
		assertTrue(HidSetUtil.getHidSetList(list).isEmpty());
	}

	@Test
	public void modifyingASavedSettingOverwritesIt() throws Exception {
		StandInMeters.register("CM3286-01");
		HidSetListActivity list = openTheListOfTheFirstMeter();
		list.findViewById(R.id.AddHidSetView).performClick();
		HidSetEditActivity edit = (HidSetEditActivity) StandInMeters.start(shadowOf(list).getNextStartedActivityForResult().intent);
		edit.taskCompleted(result("TASK_MODE_EDIT_TEXT_COMPLETED", "hidset_name", "Scanner"));
		edit.findViewById(R.id.SaveButton).performClick();

		// Modify, rename and save again: the choice offers to overwrite the saved setting.
		edit.findViewById(R.id.SaveButton).performClick();
		edit.taskCompleted(result("TASK_MODE_EDIT_TEXT_COMPLETED", "hidset_name", "Reader"));
		edit.findViewById(R.id.SaveButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Item 0 of the choice overwrites, so one setting remains and it carries the new name.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		List<KeyValueEntry> saved = HidSetUtil.getHidSetList(edit);
		assertEquals(1, saved.size());
		assertEquals("Reader", saved.get(0).value);
	}
}
