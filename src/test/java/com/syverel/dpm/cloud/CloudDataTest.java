/*
 * Exercises the cloud side of the app against a signed-in session. Each test starts from a fresh
 * phone application and a listener activity that keeps task results by mode. Each test drives real
 * dialogs, menus and list rows through Robolectric shadows. Uploads go through the same upload
 * task the function screens run, and results are confirmed by asking the cloud API for the stored
 * file. Row work goes through shared helpers: entries are found by key or title in the list's
 * data, and taps bind a fresh view holder. Much of the work finishes on other threads, so the
 * tests poll with waitUntil rather than idling the looper once.
 */
package com.syverel.dpm.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.DataSearchActivity;
import com.syverel.dpm.R;
import com.syverel.dpm.ReportListActivity;
import com.syverel.dpm.dao.MeasurementData;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.StartApp;

/**
 * Data goes up to the cloud when saved; the cloud list browses folders, downloads,
 * opens, uploads files and changed copies, tags, searches, shares, reports and deletes.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudDataTest {
	/**
	 * Replaced before each test by signIn, so no test sees another test's files or preferences.
	 */
	private Application app;
	/**
	 * Receives every task result the tests trigger; last(mode) gives the newest result for a task
	 * mode.
	 */
	private CloudTests.ListenerActivity screen;

	@Before
	public void signIn() {
		app = StartApp.phone();
		CloudTests.signIn(app);
		screen = Robolectric.buildActivity(CloudTests.ListenerActivity.class).setup().get();
		// Checking the session here makes a sign-in failure show up before any feature is
		// exercised.
		assertEquals(CloudUtil.SESSION_STATUS_OK, CloudUtil.isSessionAvailable(screen, true, new HashMap<>()));
	}

	/** The save confirmation with upload ticked, then the upload the function screens run with its answer. */
	private Map<String, ?> saveAndUpload(MeasurementData data) {
		// Shown on the listener activity, so the dialog's answer arrives there as a
		// TASK_MODE_CONFIRM_COMPLETED result.
		CloudUploadConfirmDialogFragment.newInstance("Save", "confirm", "Save?", true, true)
			.show(screen.getSupportFragmentManager(), "CloudUploadConfirmDialogFragment");
		// The fragment's dialog appears on a later looper pass, so the test polls for it.
		CloudTests.waitUntil(() -> ShadowAlertDialog.getLatestDialog() != null);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((CheckBox) dialog.findViewById(R.id.CloudUploadCheckBox)).setChecked(true);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		CloudTests.waitUntil(() -> screen.last("TASK_MODE_CONFIRM_COMPLETED") != null);
		// EXTRA holds the dialog's choices: the upload flag, the measurement group id and the
		// folder.
		Map<String, ?> upload = (Map<String, ?>) screen.last("TASK_MODE_CONFIRM_COMPLETED").get("EXTRA");
		assertEquals("yes", upload.get("upload"));

		// The group and folder are taken from the dialog's own answer, so the upload goes where
		// the dialog chose.
		return upload(data, (String) upload.get("measurementGroupId"), (String) upload.get("folder"));
	}

	private Map<String, ?> upload(MeasurementData data, String groupId, String folder) {
		// Clearing first makes last() return this upload's result and not one left from an earlier
		// call in the same test.
		screen.results.clear();
		// Uploads exactly one record into the given group and folder.
		new CloudUploadHokTask(screen, new Handler(), screen, null, Collections.singletonList(data), groupId, folder).execute();
		// The task reports under its own MY_TASK_MODE, which is what the wait matches.
		CloudTests.waitUntil(() -> screen.last(CloudUploadHokTask.MY_TASK_MODE) != null);
		return screen.last(CloudUploadHokTask.MY_TASK_MODE);
	}

	@Test
	public void savedDataIsUploadedToTheChosenGroup() throws Exception {
		MeasurementData data = CloudTests.saveGeneralData(app, "PanelA");
		Map<String, ?> result = saveAndUpload(data);

		assertEquals(app.getString(R.string.cloud_upload_completed), result.get("RESULT"));
		// MESSAGE lists the record folders that went up, so one record gives a one-element list
		// holding its uuid.
		assertEquals(Collections.singletonList(data.get("folder")), result.get("MESSAGE"));
		// Filtering API_FILES by the record's uuid returns the cloud file made from it.
		Map files = CloudUtil.checkApiTask(app, CloudUtil.startApi(app, null, CloudUtil.API_FILES, "uuid=" + data.get("folder"), null), true);
		Map file = (Map) ((List) files.get("files")).get(0);
		assertEquals("PanelA", file.get("title"));
		assertEquals("general", file.get("eventType"));
	}

	@Test
	public void closingTheFolderListKeepsTheChosenFolder() throws Exception {
		// Uploading into folder a first makes a show up as a row in the dialog's folder list.
		upload(CloudTests.saveGeneralData(app, "PanelD"), groupId(), "a");
		CloudUploadConfirmDialogFragment.newInstance("Save", "confirm", "Save?", true, true)
			.show(screen.getSupportFragmentManager(), "CloudUploadConfirmDialogFragment");
		CloudTests.waitUntil(() -> ShadowAlertDialog.getLatestDialog() != null);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();

		// Folder a chosen from the list; the list opened once more and closed with Cancel.
		dialog.findViewById(R.id.CloudFolderLinearLayout).performClick();
		ShadowLooper.idleMainLooper();
		AlertDialog folders = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		ListView rows = folders.findViewById(R.id.SelectorListView);
		// The test does not rely on the row order, so folder a is taken as row 0 if that row reads
		// /a/, otherwise row 1.
		int a = "/a/".equals(rows.getItemAtPosition(0)) ? 0 : 1;
		rows.performItemClick(null, a, a);
		folders.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The folder list is opened a second time so that its Cancel can be tested against the
		// choice made above.
		dialog.findViewById(R.id.CloudFolderLinearLayout).performClick();
		ShadowLooper.idleMainLooper();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();

		// Confirming after the Cancel shows whether the earlier choice survived.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		CloudTests.waitUntil(() -> screen.last("TASK_MODE_CONFIRM_COMPLETED") != null);
		assertEquals("/a/", ((TextView) dialog.findViewById(R.id.CloudFolderTextView)).getText().toString());
		// The dialog shows the folder as /a/ but reports it as a, without the slashes.
		assertEquals("a", ((Map) screen.last("TASK_MODE_CONFIRM_COMPLETED").get("EXTRA")).get("folder"));
	}

	@Test
	public void aFileInAFolderShowsItsName() throws Exception {
		Map<String, Object> photo = new HashMap<>();
		// The body goes in under the $BYTE[] key, giving a file of three bytes.
		photo.put("$BYTE[]", new byte[] { 1, 2, 3 });
		// The group id fills the path template, and the path parameter puts the file inside folder
		// a.
		CloudUtil.checkApiTask(app, CloudUtil.startApi(app, null, "/user_files/*/body".replace("*", groupId()), "path=a/photo.png", photo), true);

		CloudDataListActivity list = Robolectric.buildActivity(CloudDataListActivity.class).setup().get();
		RecyclerView rows = list.findViewById(R.id.DataListRecyclerView);
		// The wait needs both folder a in the data and a laid-out first row before row 0 can be
		// tapped.
		CloudTests.waitUntil(() -> findEntry(list, "a") != null && rows.findViewHolderForAdapterPosition(0) != null);
		rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.DataLinearLayout).performClick();
		// After folder a opens, row 0 must be the photo.
		CloudTests.waitUntil(() -> findTitle(list, "photo.png") != null && rows.findViewHolderForAdapterPosition(0) != null);
		TextView title = rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.DataTitleTextView);
		assertEquals(View.VISIBLE, title.getVisibility());
		assertEquals("photo.png", title.getText().toString());
	}

	@Test
	public void cloudListDownloadsOpensAndDeletesAnItem() throws Exception {
		MeasurementData data = CloudTests.saveGeneralData(app, "PanelB");
		saveAndUpload(data);

		CloudDataListActivity list = Robolectric.buildActivity(CloudDataListActivity.class).setup().get();
		CloudTests.waitUntil(() -> findEntry(list, (String) data.get("folder")) != null);
		KeyValueEntry entry = findEntry(list, (String) data.get("folder"));
		// cloud_only marks an item that is in the cloud but not yet on this phone.
		assertEquals("cloud_only", entry.optionMap.get("$STATE"));

		// A tap on a cloud-only item downloads it and opens it in its viewer.
		list.onDataItemSelected(entry, "data");
		CloudTests.waitUntil(() -> shadowOf(list).peekNextStartedActivity() != null);
		Intent viewer = shadowOf(list).getNextStartedActivity();
		// Only the presence of a component is checked, not which viewer opened.
		assertNotNull(viewer.getComponent());
		KeyValueEntry downloaded = findEntry(list, (String) data.get("folder"));
		// After the download the row turns ok and its local copy exists.
		assertEquals("ok", downloaded.optionMap.get("$STATE"));
		assertTrue(CloudUtil.getCloudFile(downloaded).exists());

		// Deleted from the cloud too: gone from the group and from the list.
		downloaded.isSelected = true;
		// Delete works on the selected entries, so the selection flag is set just before.
		shadowOf(list).clickMenuItem(R.id.DataListDeleteMenuItem);
		// The wait asks for a dialog with a selector list, not just any dialog.
		CloudTests.waitUntil(() -> ShadowAlertDialog.getLatestDialog() != null
				&& ShadowAlertDialog.getLatestDialog().findViewById(R.id.SelectorListView) != null);
		AlertDialog choice = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		ListView options = choice.findViewById(R.id.SelectorListView);
		// Option 1 is the choice that deletes in the cloud as well, which the empty API_FILES
		// answer below confirms.
		options.performItemClick(null, 1, 1);
		choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		CloudTests.waitUntil(() -> findEntry(list, (String) data.get("folder")) == null);
		Map files = CloudUtil.checkApiTask(app, CloudUtil.startApi(app, null, CloudUtil.API_FILES, "uuid=" + data.get("folder"), null), true);
		assertTrue(((List) files.get("files")).isEmpty());
	}

	@Test
	public void browsesFoldersAndUploadsFilesAndChangedCopies() throws Exception {
		MeasurementData data = CloudTests.saveGeneralData(app, "PanelC");
		String uuid = (String) data.get("folder");
		// One upload into a/b/c creates the three nested folders the list then walks through.
		upload(data, groupId(), "a/b/c");

		// Into a, a/b and a/b/c, one row tap at a time.
		CloudDataListActivity list = Robolectric.buildActivity(CloudDataListActivity.class).setup().get();
		for (String folder : new String[] { "a", "a/b", "a/b/c" }) {
			// Each tap opens the next level, so each folder row is waited for before it is tapped.
			CloudTests.waitUntil(() -> findEntry(list, folder) != null);
			tap(list, folder, R.id.DataLinearLayout);
		}
		CloudTests.waitUntil(() -> findEntry(list, uuid) != null);
		// The action bar's back view keeps the open folder's path in its tag.
		assertEquals("a/b/c", folder(list));

		// A plain file picked from the phone goes into the open folder.
		File photo = new File(app.getFilesDir(), "photo.png");
		FenvaDorUtil.writeFile(photo, new byte[] { 1, 2, 3 });
		list.findViewById(R.id.CloudMenuButton).performClick();
		ShadowLooper.idleMainLooper();
		// Menu item 2 is the one that starts the file picker, captured on the next line.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(2);
		Intent pick = shadowOf(list).getNextStartedActivityForResult().intent;
		// The picked file comes back as a FileProvider uri, whose authority is the package name
		// plus .provider.
		shadowOf(list).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(FileProvider.getUriForFile(list, app.getPackageName() + ".provider", photo)));
		CloudTests.waitUntil(() -> findTitle(list, "photo.png") != null);
		Map photoFile = fileOf(findTitle(list, "photo.png").key);
		assertEquals("MANUAL_UPLOAD", photoFile.get("eventType"));
		assertEquals("a/b/c", photoFile.get("folder"));
		// 3 matches the three bytes written to photo.png.
		assertEquals(3, photoFile.get("fileSize"));
		// Clearing the started activities lets the next wait see only the viewer started by the
		// tap.
		shadowOf(list).clearNextStartedActivities();

		// A tap downloads the item and opens it; a tag set on the phone marks it updated, and the
		// prompt a tap then shows sends it up.
		tap(list, uuid, R.id.DataLinearLayout);
		CloudTests.waitUntil(() -> shadowOf(list).getNextStartedActivity() != null);
		assertEquals("ok", findEntry(list, uuid).optionMap.get("$STATE"));
		// Two tags known to the app; tag() ticks one by its row index, 0 for pump and 1 for roof.
		AppUtil.setTagList(app, List.of(new KeyValueEntry("pump", "pump"), new KeyValueEntry("roof", "roof")));
		tag(list, uuid, 0);
		// Changing a tag only on the phone makes the local copy the newer one.
		assertEquals("local_is_latest", findEntry(list, uuid).optionMap.get("$STATE"));
		// A tap on a local_is_latest row shows a prompt first; its positive button uploads the
		// copy and then opens it.
		tap(list, uuid, R.id.DataLinearLayout);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		CloudTests.waitUntil(() -> shadowOf(list).getNextStartedActivity() != null);
		assertEquals("ok", findEntry(list, uuid).optionMap.get("$STATE"));
		// The cloud now holds the tag set on the phone.
		assertEquals(List.of("pump"), fileOf(uuid).get("tags"));

		// Changed on both sides: this phone's copy goes up when chosen.
		Map<String, Object> remote = new HashMap<>();
		remote.put("uuid", uuid);
		remote.put("title", "Remote");
		// Retitling the file in the cloud, while the phone adds the roof tag, leaves the two
		// copies changed on both sides.
		CloudUtil.checkApiTask(app, CloudUtil.startApi(app, null, CloudUtil.API_FILES, null, remote), true);
		tag(list, uuid, 1);
		list.findViewById(R.id.CloudMenuButton).performClick();
		ShadowLooper.idleMainLooper();
		// After menu item 1 the test waits for the row to turn both_updated.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
		CloudTests.waitUntil(() -> "both_updated".equals(findEntry(list, uuid).optionMap.get("$STATE")));
		tap(list, uuid, R.id.DataLinearLayout);
		ShadowLooper.idleMainLooper();
		AlertDialog choice = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((ListView) choice.findViewById(R.id.SelectorListView)).performItemClick(null, 2, 2);
		// Option 2 of the conflict choice keeps this phone's copy: the cloud title returns to
		// PanelC and both tags remain.
		choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		CloudTests.waitUntil(() -> shadowOf(list).getNextStartedActivity() != null);
		assertEquals("ok", findEntry(list, uuid).optionMap.get("$STATE"));
		assertEquals("PanelC", fileOf(uuid).get("title"));
		assertEquals(List.of("pump", "roof"), fileOf(uuid).get("tags"));

		// Up one folder: the back key, then the action bar's back.
		list.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back leaves a/b/c, which then shows again as a row of a/b.
		CloudTests.waitUntil(() -> findEntry(list, "a/b/c") != null);
		assertEquals("a/b", folder(list));
		list.findViewById(R.id.ActionBarBackView).performClick();
		CloudTests.waitUntil(() -> findEntry(list, "a/b") != null);
		assertEquals("a", folder(list));
	}

	@Test
	public void searchesSharesAndReportsCloudData() throws Exception {
		MeasurementData pump = CloudTests.saveGeneralData(app, "PumpRoom");
		MeasurementData roof = CloudTests.saveGeneralData(app, "Roof");
		// An empty folder puts both records at the group's root, so both show in the first list.
		upload(pump, groupId(), "");
		upload(roof, groupId(), "");
		String uuid = (String) pump.get("folder");
		CloudDataListActivity list = Robolectric.buildActivity(CloudDataListActivity.class).setup().get();
		CloudTests.waitUntil(() -> findEntry(list, uuid) != null && findEntry(list, (String) roof.get("folder")) != null);

		// A free word set on the search screen filters the list.
		shadowOf(list).clickMenuItem(R.id.DataListSearchOffMenuItem);
		Intent searchIntent = shadowOf(list).getNextStartedActivityForResult().intent;
		DataSearchActivity search = Robolectric.buildActivity(DataSearchActivity.class, searchIntent).setup().get();
		((Switch) search.findViewById(R.id.DataSearchApplySwitch)).setChecked(true);
		search.findViewById(R.id.DataSearchFreeWordLinearLayout).performClick();
		ShadowLooper.idleMainLooper();
		AlertDialog word = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) word.findViewById(R.id.InputEditText)).setText("Pump");
		word.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The search screen's result is passed to the list by hand through the shadow.
		shadowOf(list).receiveResult(searchIntent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
		// Only PumpRoom matches the free word Pump, so the filtered list has one item.
		assertEquals(1, list.dataListAdapter.getItems().size());
		assertEquals(uuid, list.dataListAdapter.getItems().get(0).key);

		// Shared as a .hok, once the list has downloaded it.
		shadowOf(list).clearNextStartedActivities();
		// Ticking the row's checkbox selects it for sharing.
		tap(list, uuid, R.id.DataCheckBox);
		list.findViewById(R.id.ShareButton).performClick();
		ShadowLooper.idleMainLooper();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The wait holds until the selector fragment carries the share type, which covers the
		// download that has to come first.
		CloudTests.waitUntil(() -> "share".equals(list.getSupportFragmentManager().findFragmentByTag("SelectorDialogFragment").getArguments().getString("type")));
		// Two selectors follow, and item 1 is taken in each to reach the share chooser.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
		ShadowLooper.idleMainLooper();
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
		CloudTests.waitUntil(() -> shadowOf(list).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(list).getNextStartedActivity();
		// The chooser wraps the send intent; that intent's stream uri names the .hok file.
		Uri shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
		// The .hok sits in the share directory under the list's createHokFolder subfolder.
		File hok = new File(AppUtil.getAppFileDirPath(list, "SYVEREL_DPM/.share/") + list.createHokFolder, shared.getLastPathSegment());
		try (ZipFile zip = new ZipFile(hok)) {
			// A .hok is a zip: header.json carries the title and the record's JSON sits under its
			// uuid.
			assertTrue(new String(zip.getInputStream(zip.getEntry("header.json")).readAllBytes(), "UTF-8").contains("PumpRoom"));
			assertNotNull(zip.getEntry(uuid + "/general.json"));
		}

		// A report of it from the report service lands in the report list.
		list.findViewById(R.id.ActionButton).performClick();
		ShadowLooper.idleMainLooper();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		CloudTests.waitUntil(() -> shadowOf(list).peekNextStartedActivity() != null);
		Intent reports = shadowOf(list).getNextStartedActivity();
		assertEquals(ReportListActivity.class.getName(), reports.getComponent().getClassName());
		// The report's id comes in EXTRA_MEASUREMENT_ID, and the stored report must have the pdf
		// type.
		MeasurementData report = AppUtil.getMeasurementData(list, reports.getStringExtra("EXTRA_MEASUREMENT_ID"));
		assertEquals("pdf", report.getType());
	}

	private String groupId() {
		Map groups = CloudUtil.checkApiTask(app, CloudUtil.startApi(app, null, CloudUtil.API_MY_MEASUREMENT_GROUPS_PERMISSION, null, null), true);
		// Takes the first group the account may use; the uploads in these tests go there.
		return (String) ((Map) ((List) groups.get("measurementGroups")).get(0)).get("id");
	}

	/** Ticks one more keyword in the tag dialog of a row. */
	private static void tag(CloudDataListActivity list, String key, int keyword) {
		// tap binds the row first, so the tag button can be used without scrolling.
		tap(list, key, R.id.DataActionImageButton);
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((ListView) dialog.findViewById(R.id.SelectorListView)).performItemClick(null, keyword, keyword);
		// Confirming saves the ticked keyword; the looper is idled so the row's state is updated
		// before the caller checks it.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static String folder(CloudDataListActivity list) {
		// The tag is the open folder's path as the list set it.
		return (String) list.findViewById(R.id.ActionBarBackView).getTag();
	}

	private Map fileOf(String uuid) {
		// Asks the cloud by uuid and returns the first file; an empty answer throws instead of
		// returning null.
		Map files = CloudUtil.checkApiTask(app, CloudUtil.startApi(app, null, CloudUtil.API_FILES, "uuid=" + uuid, null), true);
		return (Map) ((List) files.get("files")).get(0);
	}

	/** A tap on a row's view, as the list's adapter binds it. */
	private static void tap(CloudDataListActivity list, String key, int viewId) {
		RecyclerView view = list.findViewById(R.id.DataListRecyclerView);
		CloudDataListAdapter adapter = (CloudDataListAdapter) view.getAdapter();
		// The row's position comes from the adapter's own items, so it matches what the adapter
		// binds.
		int position = adapter.getItems().indexOf(findEntry(list, key));
		// A fresh holder bound at that position gets the click listeners the adapter sets, whether
		// or not the row is laid out on screen.
		RecyclerView.ViewHolder holder = adapter.createViewHolder(view, adapter.getItemViewType(position));
		adapter.bindViewHolder(holder, position);
		holder.itemView.findViewById(viewId).performClick();
	}

	private static KeyValueEntry findTitle(CloudDataListActivity list, String title) {
		// Titles are kept in entry.value, while uuids and folder paths are kept in entry.key.
		for (KeyValueEntry entry : list.dataList) {
			if (title.equals(entry.value))
				return entry;
		}
		// Returning null lets waitUntil keep polling until the row appears.
		return null;
	}

	private static KeyValueEntry findEntry(CloudDataListActivity list, String uuid) {
		for (KeyValueEntry entry : list.dataList) {
			if (uuid.equals(entry.key))
				return entry;
		}
		// A null result is also what the delete test waits for once the row is gone.
		return null;
	}
}
