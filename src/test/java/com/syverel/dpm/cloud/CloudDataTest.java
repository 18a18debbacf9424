package com.syverel.dpm.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.widget.CheckBox;
import android.widget.ListView;

import com.fenvador.android.util.KeyValueEntry;
import com.syverel.dpm.R;
import com.syverel.dpm.dao.MeasurementData;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StartApp;

/** Jobs 29 and 30: data goes up to the cloud when saved, comes back from the cloud list, and is deleted there. */
@RunWith(RobolectricTestRunner.class)
public class CloudDataTest {
	private Application app;
	private CloudTests.ListenerActivity screen;

	@Before
	public void signIn() {
		app = StartApp.phone();
		CloudTests.signIn(app);
		screen = Robolectric.buildActivity(CloudTests.ListenerActivity.class).setup().get();
		assertEquals(CloudUtil.SESSION_STATUS_OK, CloudUtil.isSessionAvailable(screen, true, new HashMap<>()));
	}

	/** The save confirmation with upload ticked, then the upload the function screens run with its answer. */
	private Map<String, ?> saveAndUpload(MeasurementData data) {
		CloudUploadConfirmDialogFragment.newInstance("Save", "confirm", "Save?", true, true)
			.show(screen.getSupportFragmentManager(), "CloudUploadConfirmDialogFragment");
		CloudTests.waitUntil(() -> ShadowAlertDialog.getLatestDialog() != null);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((CheckBox) dialog.findViewById(R.id.CloudUploadCheckBox)).setChecked(true);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		CloudTests.waitUntil(() -> screen.last("TASK_MODE_CONFIRM_COMPLETED") != null);
		Map<String, ?> upload = (Map<String, ?>) screen.last("TASK_MODE_CONFIRM_COMPLETED").get("EXTRA");
		assertEquals("yes", upload.get("upload"));

		new CloudUploadHokTask(screen, new Handler(), screen, null, Collections.singletonList(data),
				(String) upload.get("measurementGroupId"), (String) upload.get("folder")).execute();
		CloudTests.waitUntil(() -> screen.last(CloudUploadHokTask.MY_TASK_MODE) != null);
		return screen.last(CloudUploadHokTask.MY_TASK_MODE);
	}

	@Test
	public void savedDataIsUploadedToTheChosenGroup() throws Exception {
		MeasurementData data = CloudTests.saveGeneralData(app, "PanelA");
		Map<String, ?> result = saveAndUpload(data);

		assertEquals(app.getString(R.string.cloud_upload_completed), result.get("RESULT"));
		assertEquals(Collections.singletonList(data.get("folder")), result.get("MESSAGE"));
		Map files = CloudUtil.checkApiTask(app, CloudUtil.startApi(app, null, CloudUtil.API_FILES, "uuid=" + data.get("folder"), null), true);
		Map file = (Map) ((List) files.get("files")).get(0);
		assertEquals("PanelA", file.get("title"));
		assertEquals("general", file.get("eventType"));
	}

	@Test
	public void cloudListDownloadsOpensAndDeletesAnItem() throws Exception {
		MeasurementData data = CloudTests.saveGeneralData(app, "PanelB");
		saveAndUpload(data);

		CloudDataListActivity list = Robolectric.buildActivity(CloudDataListActivity.class).setup().get();
		CloudTests.waitUntil(() -> findEntry(list, (String) data.get("folder")) != null);
		KeyValueEntry entry = findEntry(list, (String) data.get("folder"));
		assertEquals("cloud_only", entry.optionMap.get("$STATE"));

		// A tap on a cloud-only item downloads it and opens it in its viewer.
		list.onDataItemSelected(entry, "data");
		CloudTests.waitUntil(() -> shadowOf(list).peekNextStartedActivity() != null);
		Intent viewer = shadowOf(list).getNextStartedActivity();
		assertNotNull(viewer.getComponent());
		KeyValueEntry downloaded = findEntry(list, (String) data.get("folder"));
		assertEquals("ok", downloaded.optionMap.get("$STATE"));
		assertTrue(CloudUtil.getCloudFile(downloaded).exists());

		// Deleted from the cloud too: gone from the group and from the list.
		downloaded.isSelected = true;
		shadowOf(list).clickMenuItem(R.id.DataListDeleteMenuItem);
		CloudTests.waitUntil(() -> ShadowAlertDialog.getLatestDialog() != null
				&& ShadowAlertDialog.getLatestDialog().findViewById(R.id.SelectorListView) != null);
		AlertDialog choice = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		ListView options = choice.findViewById(R.id.SelectorListView);
		options.performItemClick(null, 1, 1);
		choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		CloudTests.waitUntil(() -> findEntry(list, (String) data.get("folder")) == null);
		Map files = CloudUtil.checkApiTask(app, CloudUtil.startApi(app, null, CloudUtil.API_FILES, "uuid=" + data.get("folder"), null), true);
		assertTrue(((List) files.get("files")).isEmpty());
	}

	private static KeyValueEntry findEntry(CloudDataListActivity list, String uuid) {
		for (KeyValueEntry entry : list.dataList) {
			if (uuid.equals(entry.key))
				return entry;
		}
		return null;
	}
}
