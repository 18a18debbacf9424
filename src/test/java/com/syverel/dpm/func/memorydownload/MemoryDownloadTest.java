/*
 * Runs the memory download flow end to end against a CM3286-01 meter from StandInMeters with a
 * signed-in cloud account. Each step waits with CloudTests.waitUntil for work done off the main
 * thread, and the memory list's result is fed back to the selection screen by hand. After the
 * upload, the account's default group is listed through the cloud API to confirm a file arrived.
 */
package com.syverel.dpm.func.memorydownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;

import com.fenvador.android.util.KeyValueEntry;
import com.syverel.dpm.DataListActivity;
import com.syverel.dpm.R;
import com.syverel.dpm.cloud.CloudTests;
import com.syverel.dpm.cloud.CloudUtil;
import com.syverel.dpm.func.DummyMeters;
import com.syverel.dpm.func.StandInMeters;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Reads a meter's memory list, download the chosen memories, save and upload them. */
@RunWith(RobolectricTestRunner.class)
public class MemoryDownloadTest {

	@Test
	public void chosenMemoriesAreSavedAndUploaded() {
		StandInMeters.register("CM3286-01");
		Application app = (Application) RuntimeEnvironment.getApplication();
		// The signed-in user's account is used at the end to find its default group.
		String user = CloudTests.signIn(app);
		ActivityController<MemoryDownloadSelectDeviceActivity> screen = Robolectric.buildActivity(
				MemoryDownloadSelectDeviceActivity.class, DummyMeters.startFunction("function_memorydownload")).setup();
		Activity select = screen.get();
		ListView devices = select.findViewById(R.id.DeviceListView);
		// Waits until the first device shows a signal strength and an IDN of yes, so the item
		// click acts on that entry only once both are present.
		CloudTests.waitUntil(() -> devices.getAdapter().getCount() > 0
				&& ((KeyValueEntry) devices.getAdapter().getItem(0)).optionMap.get("rf_strength") != null
				&& "yes".equals(((KeyValueEntry) devices.getAdapter().getItem(0)).optionMap.get("IDN")));
		devices.performItemClick(null, 0, 0);

		// A one-element array lets the lambda keep the intent it finds. Each poll takes the next
		// started intent and skips any that is not the memory list.
		ShadowActivity.IntentForResult[] chooser = new ShadowActivity.IntentForResult[1];
		CloudTests.waitUntil(() -> {
			ShadowActivity.IntentForResult next = shadowOf(select).getNextStartedActivityForResult();
			if (next != null && next.intent.getComponent().getClassName().equals(MemoryDownloadListActivity.class.getName()))
				chooser[0] = next;
			return chooser[0] != null;
		});
		// The selection screen stays paused while the memory list runs and is resumed once that
		// list's result has been delivered.
		screen.pause();
		MemoryDownloadListActivity memories = (MemoryDownloadListActivity) StandInMeters.start(chooser[0].intent);
		ListView list = memories.findViewById(R.id.MemoryListView);
		// Ticks the checkbox of every memory whose size is not "0". The click lands on a view the
		// adapter builds fresh for that position.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (!"0".equals(((KeyValueEntry) list.getAdapter().getItem(i)).optionMap.get("size")))
				((CheckBox) list.getAdapter().getView(i, null, list).findViewById(R.id.DataCheckBox)).performClick();
		}
		memories.findViewById(R.id.SaveButton).performClick();
		// Saving runs in the background; the list finishes when it is done and must report
		// RESULT_OK.
		CloudTests.waitUntil(memories::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(memories).getResultCode());
		shadowOf(select).receiveResult(chooser[0].intent, Activity.RESULT_OK, shadowOf(memories).getResultIntent());
		screen.resume();

		// Saved: the completion asks whether to upload; the user ticks it.
		CloudTests.waitUntil(() -> ShadowAlertDialog.getLatestDialog() != null
				&& ShadowAlertDialog.getLatestDialog().findViewById(R.id.CloudUploadCheckBox) != null);
		AlertDialog done = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((CheckBox) done.findViewById(R.id.CloudUploadCheckBox)).setChecked(true);
		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// The upload is over once the selection screen moves on to the data list.
		CloudTests.waitUntil(() -> {
			Intent next = shadowOf(select).getNextStartedActivity();
			return next != null && DataListActivity.class.getName().equals(next.getComponent().getClassName());
		});
		// Lists files one level deep in the default group. At least one must exist, and the first
		// must have event type general.
		Map reply = CloudUtil.checkApiTask(app, CloudUtil.startApi(app, null, "/files/with_folders/" + CloudTests.account(user).get("defaultGroupId"), "folder=&depth=1", null), false);
		List files = (List) reply.get("files");
		assertFalse(files.isEmpty());
		assertEquals("general", ((Map) files.get(0)).get("eventType"));
	}
}
