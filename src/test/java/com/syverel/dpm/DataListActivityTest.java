/*
 * Robolectric tests of the saved-data list and the screens it starts: viewer, search, delete,
 * share, import, copy and cloud upload. Each test first stores data with save, which writes a
 * folder of files under AppUtil's data path and a matching database row. It then builds
 * DataListActivity as the footer opens it and inspects its DataExpandableListAdapter, whose groups
 * are days and whose children are the saved data. Screens started for a result are not launched by
 * Robolectric. The test takes the recorded intent, builds that activity from it and, where needed,
 * passes its result back with receiveResult. Work that finishes on other threads is awaited with
 * CloudTests.waitUntil.
 */
package com.syverel.dpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.syverel.dpm.adapter.DataExpandableListAdapter;
import com.syverel.dpm.cloud.CloudTests;
import com.syverel.dpm.dao.MeasurementData;
import com.syverel.dpm.db.AppDBConnection;
import com.syverel.dpm.func.logging.LoggingViewerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DataListActivityTest {

	/** Saves data as the function screens do: a folder of files and a row. */
	static String save(String type, String date, String title) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// A fresh random UUID per call keeps the files of separate saves in separate folders.
		String folder = UUID.randomUUID().toString();
		File dir = new File(AppUtil.getDataSavePath(app, folder));
		dir.mkdirs();
		// pdf data gets report.pdf and every other type gets data.json holding {}. The share test
		// later looks for folder/data.json inside the archive.
		FenvaDorUtil.writeFile(new File(dir, "pdf".equals(type) ? "report.pdf" : "data.json"), "{}".getBytes("UTF-8"));
		Map<String, Object> row = new HashMap<>();
		row.put("type", type);
		row.put("date", date);
		row.put("title", title);
		row.put("folder", folder);
		row.put("data_flag", AppUtil.getDataFlag(type));
		AppDBConnection dbc = AppDBConnection.createAppDBConnection(app);
		// The row id comes back as a string, the form in which the viewer intent carries
		// EXTRA_MEASUREMENT_ID.
		long id = dbc.insertMeasurementData(row);
		dbc.close();
		return String.valueOf(id);
	}

	/** The data list as the footer's data tab opens it. */
	static <T extends DataListActivity> T open(Class<T> type) {
		// setup() takes the activity through resume, so dataListAdapter is filled when this
		// returns.
		return Robolectric.buildActivity(type, new Intent(RuntimeEnvironment.getApplication(), type)).setup().get();
	}

	static List<String> titles(DataExpandableListAdapter adapter) {
		List<String> titles = new ArrayList<>();
		// Titles are flattened group by group and child by child, so the result follows the
		// adapter's order: newest day first.
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			for (int c = 0; c < adapter.getChildrenCount(g); c++) titles.add(adapter.getChild(g, c).getTitle());
		}
		return titles;
	}

	static void clickItem(AlertDialog dialog, int index) {
		shadowOf(dialog).clickOnItem(index);
		// Idling runs the item's click handler and anything it posts, such as the next dialog,
		// before the caller looks for it.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void listsSavedDataByDayAndOpensItInItsViewer() throws Exception {
		save("general", "2024-05-01 10:00:00", "old");
		String newest = save("logging", "2024-05-02 09:00:00", "new");
		save("pdf", "2024-05-03 09:00:00", "a report");

		DataListActivity activity = open(DataListActivity.class);
		DataExpandableListAdapter adapter = activity.dataListAdapter;
		// Three rows were saved but there are two groups. The pdf row of 2024-05-03 is not listed,
		// so the groups are 2024-05-02 and 2024-05-01, newest first.
		assertEquals(2, adapter.getGroupCount());
		assertEquals("2024-05-02", adapter.getGroupKey(0));
		assertEquals(List.of("new", "old"), titles(adapter));

		// The child view is inflated directly with a throwaway parent to get a clickable row. Its
		// click starts a viewer for a result, chosen by the data's type: logging data opens
		// LoggingViewerActivity.
		adapter.getChildView(0, 0, false, null, new FrameLayout(activity)).findViewById(R.id.DataLinearLayout).performClick();
		Intent viewer = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(LoggingViewerActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals(newest, viewer.getStringExtra("EXTRA_MEASUREMENT_ID"));
	}

	@Test
	public void appliesTheSavedSearch() throws Exception {
		save("general", "2024-05-01 10:00:00", "pump room");
		save("general", "2024-05-02 10:00:00", "roof");
		save("logging", "2024-05-03 10:00:00", "pump log");
		Map<String, String> search = new HashMap<>();
		search.put("apply", "yes");
		search.put("function", "general");
		search.put("word_type", "free_word");
		search.put("free_word", "pump");
		// date_type "#" with date1 and date2 both 20240501 gives a one-day range. With function
		// general and free word pump, only "pump room" qualifies: "roof" lacks the word, and "pump
		// log" has the wrong function and day.
		search.put("date_type", "#");
		search.put("date1", "20240501");
		search.put("date2", "20240501");
		AppUtil.setDataSearchMap(RuntimeEnvironment.getApplication(), search, "");

		assertEquals(List.of("pump room"), titles(open(DataListActivity.class).dataListAdapter));
	}

	@Test
	public void theSearchScreenChecksOnlyTheSavedKeywords() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// One tag name contains the other. The expected [false, true] shows that only the exact
		// saved tag "boiler room" is checked, and "room" is not.
		AppUtil.setTagList(app, List.of(new KeyValueEntry("room", "room"), new KeyValueEntry("boiler room", "boiler room")));
		Map<String, String> search = new HashMap<>();
		search.put("word_type", "tag");
		search.put("tag", "boiler room");
		AppUtil.setDataSearchMap(app, search, "");
		DataListActivity list = open(DataListActivity.class);
		// This menu item starts DataSearchActivity for a result. The test builds that screen from
		// the recorded intent.
		shadowOf(list).clickMenuItem(R.id.DataListSearchOffMenuItem);

		Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;
		DataSearchActivity searchScreen = Robolectric.buildActivity(DataSearchActivity.class, intent).setup().get();
		searchScreen.findViewById(R.id.DataSearchKeyWordLinearLayout).performClick();
		ShadowLooper.idleMainLooper();
		ListView keywords = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
		assertEquals(List.of(false, true), List.of(keywords.isItemChecked(0), keywords.isItemChecked(1)));
	}

	@Test
	public void deletesTheCheckedDataOnTheDeleteScreen() throws Exception {
		save("general", "2024-05-01 10:00:00", "keep");
		save("general", "2024-05-02 10:00:00", "drop");
		DataListActivity list = open(DataListActivity.class);
		// Group 0, child 0 is "drop", because its day 2024-05-02 is the newest. Its checked state
		// carries over to the delete screen.
		list.dataListAdapter.getChild(0, 0).setChecked(true);
		shadowOf(list).clickMenuItem(R.id.DataListDeleteMenuItem);

		Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;
		DataDeleteActivity delete = Robolectric.buildActivity(DataDeleteActivity.class, intent).setup().get();
		assertTrue(delete.dataListAdapter.getChild(0, 0).isChecked());
		delete.findViewById(R.id.ActionButton).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		// After the positive button, the delete screen sets RESULT_OK, and its own adapter no
		// longer lists "drop".
		assertEquals(Activity.RESULT_OK, shadowOf(delete).getResultCode());
		assertEquals(List.of("keep"), titles(delete.dataListAdapter));
	}

	@Test
	public void sharesTheCheckedDataAsAHokArchiveThatImportsBack() throws Exception {
		String id = save("general", "2024-05-01 10:00:00", "pump room");
		DataListActivity list = open(DataListActivity.class);
		list.dataListAdapter.getChild(0, 0).setChecked(true);
		list.findViewById(R.id.ShareButton).performClick();
		ShadowLooper.idleMainLooper();
		// Item 1 of the share dialog picks the hok format, as the SelectorDialogFragment's type
		// argument confirms. Item 0 of the next dialog starts the share, which finishes off the
		// main thread.
		clickItem((AlertDialog) ShadowAlertDialog.getLatestDialog(), 1);
		assertEquals("hok", list.getSupportFragmentManager().findFragmentByTag("SelectorDialogFragment").getArguments().getString("type"));
		clickItem((AlertDialog) ShadowAlertDialog.getLatestDialog(), 0);
		CloudTests.waitUntil(() -> shadowOf(list).peekNextStartedActivity() != null);

		Intent chooser = shadowOf(list).getNextStartedActivity();
		// The chooser wraps the send intent in EXTRA_INTENT. The last path segment of that
		// intent's EXTRA_STREAM Uri is the archive's file name inside the createHokFolder share
		// folder.
		Uri shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
		File hok = new File(AppUtil.getAppFileDirPath(list, "SYVEREL_DPM/.share/") + list.createHokFolder, shared.getLastPathSegment());
		// The archive is a zip holding header.json and each item's files under that item's folder
		// name.
		try (ZipFile zip = new ZipFile(hok)) {
			assertTrue(zip.getEntry("header.json") != null);
			MeasurementData data = AppUtil.getMeasurementData(list, id);
			assertTrue(zip.getEntry(data.get("folder") + "/data.json") != null);
		}

		// Imported through the data list's import menu, from the Downloads folder.
		AppDBConnection dbc = AppDBConnection.createAppDBConnection(list);
		// The original row is deleted first, so the final wait can only end once the import has
		// added "pump room" back.
		dbc.deleteMeasurementData(AppUtil.getMeasurementData(list, id), false);
		dbc.close();
		File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		downloads.mkdirs();
		org.apache.commons.io.FileUtils.copyFile(hok, new File(downloads, "pump.hok"));
		DataListActivity again = open(DataListActivity.class);
		shadowOf(again).clickMenuItem(R.id.DataListImportMenuItem);
		Intent pick = shadowOf(again).getNextStartedActivityForResult().intent;
		ImportFileSelectorActivity selector = Robolectric.buildActivity(ImportFileSelectorActivity.class, pick).setup().get();
		// The selector lists files in a dialog. Item 1 is chosen, and the selector's result intent
		// is handed to the list as if the selector had returned.
		clickItem((AlertDialog) ShadowAlertDialog.getLatestDialog(), 1);
		shadowOf(again).receiveResult(pick, Activity.RESULT_OK, shadowOf(selector).getResultIntent());
		CloudTests.waitUntil(() -> titles(again.dataListAdapter).contains("pump room"));
	}

	@Test
	public void copiesTheCheckedDataAsNewData() throws Exception {
		save("general", "2024-05-01 10:00:00", "panel");
		DataListActivity list = open(DataListActivity.class);
		list.dataListAdapter.getChild(0, 0).setChecked(true);
		// copyHok is called directly, and the copy arrives asynchronously. Once two entries exist,
		// child 0 is expected to be the copy: same title, and a folder holding data.json.
		list.copyHok();
		CloudTests.waitUntil(() -> titles(list.dataListAdapter).size() == 2);
		MeasurementData copy = list.dataListAdapter.getChild(0, 0);
		assertEquals("panel", copy.getTitle());
		assertTrue(new File(AppUtil.getDataSavePath(list, (String) copy.get("folder")), "data.json").isFile());
	}

	@Test
	public void uploadsTheCheckedDataToACloudGroupAndFolder() throws Exception {
		save("general", "2024-05-01 10:00:00", "pump room");
		DataListActivity list = open(DataListActivity.class);
		// The list is signed in first. SendCloudButton then offers a group choice and, after item
		// 0, a cloud_folder choice. Item 0 there starts the upload, which ends with the completed
		// toast.
		CloudTests.signIn(list);
		list.dataListAdapter.getChild(0, 0).setChecked(true);
		list.findViewById(R.id.SendCloudButton).performClick();
		CloudTests.waitUntil(() -> list.getSupportFragmentManager().findFragmentByTag("SelectorDialogFragment") != null);
		clickItem((AlertDialog) ShadowAlertDialog.getLatestDialog(), 0);
		CloudTests.waitUntil(() -> "cloud_folder".equals(list.getSupportFragmentManager().findFragmentByTag("SelectorDialogFragment").getArguments().getString("type")));
		clickItem((AlertDialog) ShadowAlertDialog.getLatestDialog(), 0);
		String done = list.getString(R.string.cloud_upload_completed);
		CloudTests.waitUntil(() -> done.equals(ShadowToast.getTextOfLatestToast()));
	}
}
