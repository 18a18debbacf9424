/*
 * Checks two ways a file reaches the app from outside, both run under Robolectric. In the first
 * test, a record is exported to a hok file and then wiped from the database and disk, and the hok
 * file is opened through HokImportActivity with ACTION_VIEW. The test then waits for the
 * completion dialog and checks that the record and its data.json file are back. The other two
 * tests share a cache file with DirectorySelectorActivity through ACTION_SEND and confirm the
 * dialog. They then read the bytes back from the public Downloads folder under the same name,
 * including a name that a file URI must percent-encode.
 */
package com.syverel.dpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import com.fenvador.android.util.FenvaDorUtil;
import com.syverel.dpm.cloud.CloudTests;
import com.syverel.dpm.dao.ExportHokTask;
import com.syverel.dpm.dao.MeasurementData;
import com.syverel.dpm.db.AppDBConnection;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HokImportActivityTest {

	@Test
	public void importsAHokFileOpenedFromAnotherApp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The shared save helper stores a general record with this date and title and returns its
		// id, which is then read back as the record to export.
		String id = DataListActivityTest.save("general", "2024-05-01 10:00:00", "pump room");
		AppDBConnection dbc = AppDBConnection.createAppDBConnection(app);
		MeasurementData data = dbc.getMeasurementData(id, true);
		ExportHokTask export = new ExportHokTask(app, null, null, null, "out", List.of(data), false, "data", "hok");
		// getResult is read straight after execute, so this test relies on the export having
		// written the hok file by the time execute returns.
		export.execute();
		File hok = new File(export.getResult());
		// Removing both the record and its save folder means the checks below can only pass if the
		// import rebuilds them from the hok file alone.
		dbc.deleteMeasurementData(data, false);
		org.apache.commons.io.FileUtils.deleteDirectory(new File(AppUtil.getDataSavePath(app, (String) data.get("folder"))));

		// setup drives the activity through create, start and resume, which is the point where an
		// opened file's import begins.
		Robolectric.buildActivity(HokImportActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(hok))).setup();
		String completed = app.getString(R.string.common_import_completed_and_launch);
		// The import completes asynchronously, so the test polls. Matching the dialog's message
		// text, not just any dialog, keeps an earlier dialog from ending the wait too soon.
		CloudTests.waitUntil(() -> ShadowAlertDialog.getLatestDialog() != null && completed.equals(
				((TextView) ShadowAlertDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()));

		// The lookup goes by the exported record's folder name, so it finds the imported copy
		// whatever id the import gives it.
		MeasurementData imported = dbc.getMeasurementDataByFolder((String) data.get("folder"), true);
		dbc.close();
		assertEquals("pump room", imported.getTitle());
		assertTrue(new File(AppUtil.getDataSavePath(app, (String) data.get("folder")), "data.json").isFile());
	}

	@Test
	public void savesASharedFileToTheChosenFolder() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File shared = new File(app.getCacheDir(), "memo.txt");
		FenvaDorUtil.writeFile(shared, "memo".getBytes("UTF-8"));
		Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared));
		// Idling the main looper lets the activity show its folder dialog before the test reaches
		// for it.
		Robolectric.buildActivity(DirectorySelectorActivity.class, send).setup();
		ShadowLooper.idleMainLooper();

		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// After OK with the preselected folder, the file is expected in public Downloads. The
		// looper is idled first so the save that the click posts can run.
		ShadowLooper.idleMainLooper();
		File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "memo.txt");
		assertEquals("memo", new String(FenvaDorUtil.getFileByteArray(saved), "UTF-8"));
	}

	@Test
	public void savesASharedFileWhoseNameHasAPercentSign() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Uri.fromFile encodes the percent sign as %25, so this passes only if the saved name is
		// decoded back to "load 80%.csv".
		File shared = new File(app.getCacheDir(), "load 80%.csv");
		FenvaDorUtil.writeFile(shared, "80".getBytes("UTF-8"));
		Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared));
		Robolectric.buildActivity(DirectorySelectorActivity.class, send).setup();
		ShadowLooper.idleMainLooper();

		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "load 80%.csv");
		assertEquals("80", new String(FenvaDorUtil.getFileByteArray(saved), "UTF-8"));
	}
}
