/*
 * Runs ImportHokTask against .hok archives built in memory by hok(). run() executes the task with
 * a listener that copies its report into a map and waits until TASK_MODE appears there; count()
 * reads the database row count for a type and data flag. The tests cover re-import updating one
 * row, refusing folder names that leave the data directory, refusing bytes that are not a zip, and
 * the limit of ten drawing templates.
 */
package com.syverel.dpm.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.syverel.dpm.AppUtil;
import com.syverel.dpm.cloud.CloudTests;
import com.syverel.dpm.db.AppDBConnection;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImportHokTaskTest {

	/** A .hok: header.json naming each record's type, title and folder, and one file per folder. */
	static byte[] hok(String type, String... folders) throws Exception {
		// The header collects one JSON object per folder, with a comma before each object but the
		// first. For example, folders f-1 and f-2 give [{...f-1...},{...f-2...}].
		StringBuilder header = new StringBuilder("[");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (String folder : folders) {
				if (header.length() > 1) header.append(',');
				header.append("{\"type\":\"").append(type).append("\",\"date\":\"2024-05-01 10:00:00\",\"title\":\"t\",\"folder\":\"")
						.append(folder).append("\"}");
				// A ".." folder is named only in the header and gets no zip entry; every other
				// folder gets folder/data.json holding {}. header.json is written after all the
				// data entries.
				if (folder.equals("..")) continue;
				zip.putNextEntry(new ZipEntry(folder + "/data.json"));
				zip.write("{}".getBytes("UTF-8"));
				zip.closeEntry();
			}
			zip.putNextEntry(new ZipEntry("header.json"));
			zip.write(header.append(']').toString().getBytes("UTF-8"));
			zip.closeEntry();
		}
		return bytes.toByteArray();
	}

	static Map<String, ?> run(byte[] archive) {
		Map<String, Object> reported = new HashMap<>();
		// The task runs off the main thread; waitUntil advances the looper until the report holds
		// TASK_MODE.
		new ImportHokTask(RuntimeEnvironment.getApplication(), reported::putAll, null).execute(archive);
		CloudTests.waitUntil(() -> reported.containsKey("TASK_MODE"));
		return reported;
	}

	static String count(String type, String dataFlag) {
		AppDBConnection dbc = AppDBConnection.createAppDBConnection(RuntimeEnvironment.getApplication());
		String count = dbc.getMeasurementDataCount(type, dataFlag);
		dbc.close();
		return count;
	}

	@Test
	public void importingTheSameRecordAgainUpdatesItsRow() throws Exception {
		byte[] archive = hok("general", "f-1");
		// Importing the same archive twice reports one record each time, yet leaves a single
		// general data row.
		assertEquals(1, ((List<?>) run(archive).get("RESULT")).size());
		assertEquals(1, ((List<?>) run(archive).get("RESULT")).size());
		assertEquals("1", count("general", "data"));
	}

	@Test
	public void refusesFoldersOutsideTheArchiveAndBrokenArchives() throws Exception {
		// ".." is refused with an "Invalid folder" error. "../outside" also yields no record, and
		// no general row exists afterward.
		Map<String, ?> parent = run(hok("general", ".."));
		assertTrue(((List<?>) parent.get("RESULT")).isEmpty());
		assertTrue(parent.get("ERROR").toString(), parent.get("ERROR").toString().contains("Invalid folder"));

		assertTrue(((List<?>) run(hok("general", "../outside")).get("RESULT")).isEmpty());
		assertEquals("0", count("general", "data"));

		// Bytes that are not a zip give an empty RESULT rather than an exception.
		assertTrue(((List<?>) run("not a zip".getBytes("UTF-8")).get("RESULT")).isEmpty());
	}

	@Test
	public void refusesTheEleventhDrawingTemplate() throws Exception {
		// Ten templates in one archive are accepted. An eleventh, in a separate import, is refused
		// with IMPORT_ERROR_LIMIT_COUNT, and its folder is not created under the data path.
		String[] ten = new String[10];
		for (int i = 0; i < 10; i++) ten[i] = "template-" + i;
		assertEquals(10, ((List<?>) run(hok("drawing_temp", ten)).get("RESULT")).size());

		Map<String, ?> eleventh = run(hok("drawing_temp", "template-10"));
		assertTrue(((List<?>) eleventh.get("RESULT")).isEmpty());
		assertEquals(List.of("IMPORT_ERROR_LIMIT_COUNT"), eleventh.get("ERROR"));
		assertTrue(!new File(AppUtil.getDataSavePath(RuntimeEnvironment.getApplication(), "template-10")).exists());
	}
}
