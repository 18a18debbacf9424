/*
 * Checks review and conversion of a lux record. saveLuxRecord writes a record's files and database
 * row directly, and the viewer is opened on it as from the data list. Its convert action hands a
 * copy to the drawing editor, which is then saved as a drawing record. The drawing test's helpers
 * supply the home screen, idling, parcelled intents, child screens, returned results and the
 * editor's finish, so the steps run in the order those helpers expect. tearDown destroys the
 * shared connection manager so its state does not carry into the next test.
 */
package com.syverel.dpm.func.lux;

import static com.syverel.dpm.func.drawing.DrawingActivityTest.finish;
import static com.syverel.dpm.func.drawing.DrawingActivityTest.home;
import static com.syverel.dpm.func.drawing.DrawingActivityTest.idle;
import static com.syverel.dpm.func.drawing.DrawingActivityTest.parcelled;
import static com.syverel.dpm.func.drawing.DrawingActivityTest.returnResult;
import static com.syverel.dpm.func.drawing.DrawingActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.fenvador.android.util.KeyValueEntry;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;
import com.syverel.dpm.ble.GennectCrossConnectionManager;
import com.syverel.dpm.dao.MeasurementData;
import com.syverel.dpm.db.AppDBConnection;
import com.syverel.dpm.db.MeasurementDataManager;
import com.syverel.dpm.func.drawing.DrawingActivity;
import com.syverel.dpm.func.drawing.DrawingSelectDeviceActivity;
import com.syverel.dpm.func.drawing.DrawingUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StartApp;

@RunWith(RobolectricTestRunner.class)
public class LuxViewerActivityTest {

	@After
	public void tearDown() {
		// The manager is a singleton that may never have been created, hence the null check.
		GennectCrossConnectionManager manager = GennectCrossConnectionManager.getInstance();
		if (manager != null) manager.destroy();
	}

	/** A saved lux record is reviewed, then converted to a drawing and saved as one. */
	@Test
	public void reviewsASavedLuxRecordAndConvertsItToADrawing() throws Exception {
		Context app = StartApp.phone();
		Activity home = home();
		String luxId = saveLuxRecord(app, "Hall", new String[] {"520", "480"});
		// opened from the data list
		assertTrue(AppUtil.startViewerActivity(home, null, null, luxId, new ArrayList<String>(Arrays.asList(luxId)), null, null));
		// The intent goes through parcelled before the viewer is built from it.
		LuxViewerActivity viewer = Robolectric.buildActivity(LuxViewerActivity.class, parcelled(shadowOf(home).getNextStartedActivityForResult().intent)).setup().get();
		idle(0);
		// Both saved points come back, the second with its value of 480.
		assertEquals(2, viewer.getDataList().size());
		assertEquals("480", viewer.getDataList().get(1).optionMap.get("value"));
		// The plan image is found on disk, so a picture bitmap can be made.
		assertNotNull(viewer.getPictureBitmap(null, false));

		// converted: the drawing editor opens on a copy, then asks for the meter (here manual input)
		viewer.findViewById(R.id.ViewLinearLayout).findViewById(R.id.ActionButton).performClick(); // the picture tab has its own ActionButton
		// Converting finishes the viewer and opens the drawing editor with the "reedit" referrer.
		assertTrue(viewer.isFinishing());
		Intent reedit = shadowOf(viewer).getNextStartedActivity();
		assertEquals("reedit", reedit.getStringExtra("EXTRA_REFERRER"));
		DrawingActivity drawing = Robolectric.buildActivity(DrawingActivity.class, parcelled(reedit)).setup().get();
		idle(0);
		// The editor starts with the lux record's two points.
		assertEquals(2, drawing.getDataList().size());
		DrawingSelectDeviceActivity device = start(DrawingSelectDeviceActivity.class, drawing);
		// The device screen's action button picks manual input, so no meter is needed.
		device.findViewById(R.id.ActionButton).performClick();
		returnResult(device, drawing);

		// finish saves the drawing and returns the new record's id.
		String id = finish(drawing);
		MeasurementData saved = AppUtil.getMeasurementData(app, id);
		assertEquals("drawing", saved.getType());
		assertEquals("Hall", saved.getTitle());
		List<KeyValueEntry> points = AppUtil.getDataList(app, saved);
		assertEquals(2, points.size());
		assertEquals("520", DrawingUtil.getValueText(points.get(0), false));
		assertEquals("Hall", saved.get("drawing_place"));
		assertEquals("number,value,unit", saved.get("drawing_display")); // the lux "value,unit" mode
		assertNotNull(DrawingUtil.getPictureFile(app, saved));
		// the lux record stays as it was
		assertEquals("lux", AppUtil.getMeasurementData(app, luxId).getType());
	}

	/** A lux record written the way LuxActivity.createMeasureData writes one: files, then the row. */
	static String saveLuxRecord(Context app, String title, String[] values) throws Exception {
		// The record needs a data manager before saveData can store its content.
		MeasurementData data = new MeasurementData();
		data.setMeasurementDataManager(MeasurementDataManager.createMeasurementDataManager(app));
		data.put("type", "lux");
		data.put("lux_picture", "picture.jpg");
		List<KeyValueEntry> points = new ArrayList<>();
		// Points are numbered from 1 and placed 200 apart on x starting at 100, so two values sit
		// at (100, 150) and (300, 150).
		for (int i = 0; i < values.length; i++) {
			KeyValueEntry point = new KeyValueEntry(String.valueOf(i + 1), values[i]);
			point.optionMap.put("measuretime", AppUtil.getDateTime());
			point.optionMap.put("value", values[i]);
			point.optionMap.put("unit", "lx");
			Map<String, String> coordinate = new HashMap<>();
			coordinate.put("x", String.valueOf(100 + 200 * i));
			coordinate.put("y", "150");
			coordinate.put("z", "0");
			point.optionMap.put("coordinate", coordinate);
			points.add(point);
		}
		Map<String, String> options = new HashMap<>();
		options.put("mode", "value,unit");
		options.put("manualunit", "lx");
		options.put("ver", "1.00");
		options.put("deployable_cnt", "12");
		options.put("size", "M");
		options.put("continuity", "on");
		Bitmap plan = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		// saveData must succeed and assign the record's folder, which the next line reads.
		assertTrue(LuxUtil.saveData(app, data, points, plan, options));
		File folder = new File(AppUtil.getDataSavePath(app, (String) data.get("folder")));
		// The picture named by lux_picture is written into that folder as a JPEG at quality 90.
		try (FileOutputStream out = new FileOutputStream(new File(folder, "picture.jpg"))) {
			plan.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The row carries the columns a saved record needs; folder links it to the files just
		// written, and data_flag "data" files it among the stored data.
		Map<String, String> row = new HashMap<>();
		row.put("title", title);
		row.put("gps", "");
		row.put("comment", "");
		row.put("tag", "");
		row.put("date", AppUtil.getDateTime());
		row.put("remarks", AppUtil.getHaaderRemarks(""));
		row.put("type", "lux");
		row.put("model", MeasurementData.a2s(new String[] {"FT3425"}));
		row.put("serial", MeasurementData.a2s(new String[] {"240100003"}));
		row.put("instrument", MeasurementData.a2s(new String[] {"FT3425#240100003"}));
		row.put("folder", (String) data.get("folder"));
		row.put("co_folders", "");
		row.put("group_path", "");
		row.put("data_flag", "data");
		AppDBConnection db = AppDBConnection.createAppDBConnection(app);
		// The inserted row id becomes the record id that the viewer and the lookups use.
		long id = db.insertMeasurementData(row);
		db.close();
		return String.valueOf(id);
	}
}
