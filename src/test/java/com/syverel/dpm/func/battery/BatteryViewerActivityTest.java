/*
 * Builds a battery record by hand and checks how its viewer shows it. The database row comes from
 * AppUtil.createBatteryDataMap, and three readings go into a battery.json file in the record's
 * folder. The record is then opened through AppUtil.startViewerActivity, the same route the data
 * list uses. The viewer is checked for its memory name and its PASS, WARNING and FAIL counts. A
 * selector report then switches the viewer to its chart, and its Save button must create an image
 * record and open the data list on that record.
 */
package com.syverel.dpm.func.battery;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.github.mikephil.charting.charts.BarChart;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.DataListActivity;
import com.syverel.dpm.R;
import com.syverel.dpm.dao.MeasurementData;
import com.syverel.dpm.db.AppDBConnection;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BatteryViewerActivityTest {

    /**
     * One reading row in the form the viewer reads from battery.json. Only the number, judgement
     * and resistance vary. The number also fills the minute of the time, so rows 1 to 3 read
     * 10:01:00 to 10:03:00, and only a one-digit number keeps that time well formed.
     */
    private static Map<String, Object> row(int number, String judge, String resistance) {
        Map<String, Object> row = new HashMap<>();
        row.put("exist", true);
        row.put("d_num", number);
        row.put("date", "2026-12-01");
        row.put("time", "10:0" + number + ":00");
        row.put("c_judge", judge);
        row.put("r_range", "30mΩ");
        row.put("resistance", resistance);
        row.put("c_resistance_w", "+2.500E-03");
        row.put("c_resistance_f", "+2.800E-03");
        row.put("v_range", "6V");
        row.put("voltage", "+3.800E+00");
        row.put("c_voltage_w", "+3.600E+00");
        row.put("c_voltage_method", false);
        row.put("temperature", "25.0");
        row.put("temp_unit", 0);
        row.put("comment", "");
        return row;
    }

    /**
     * Throws if no view has the id or if that view is not a TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A saved battery record is reviewed with its judgement counts and chart, and saved as an image. */
    @Test
    public void reviewsARecordAndSavesItsImage() throws Exception {
        // Unpacks the app data the way the start screen does, before any record is opened.
        BatteryTests.appData();
        // A bare activity acts as the caller, so the viewer intent it is asked to start can be
        // read back from its shadow.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Map<String, String> header = AppUtil.createBatteryDataMap("battery", "Bank 1", new String[]{"BT3554"}, new String[]{"240100004"}, new String[]{""});
        // The row's "additional" field and the file's "memory" field are both A, and
        // MemoryNameTextView is expected to read "Memory A".
        header.put("additional", "A");
        AppDBConnection db = AppDBConnection.createAppDBConnection(host);
        // insertMeasurementData returns the new row's id, which is turned into the string form
        // that getMeasurementData and startViewerActivity take. The record is read back to learn
        // the folder its data file belongs in.
        String id = String.valueOf(db.insertMeasurementData(header));
        MeasurementData record = db.getMeasurementData(id, true);
        db.close();
        Map<String, Object> file = new HashMap<>();
        file.put("memory", "A");
        file.put("color", Collections.singletonMap("color_r", "649664"));
        List<Map<String, Object>> rows = new ArrayList<>();
        rows.add(row(1, "PASS", "+2.400E-03"));
        rows.add(row(2, "WARNING", "+2.600E-03"));
        rows.add(row(3, "FAIL", "+2.900E-03"));
        file.put("data", rows);
        // The content file is written into that folder's data save path as UTF-8 JSON, where the
        // viewer finds it as if a measurement had saved it.
        FenvaDorUtil.writeFile(new File(AppUtil.getDataSavePath(host, (String) record.get("folder")), "battery.json"), AppUtil.map2json2text(file).getBytes("UTF-8"));

        // Opens the record by id with a one-element id list. The viewer intent is left on the
        // host's shadow, and BatteryTests.start checks that it names BatteryViewerActivity.
        AppUtil.startViewerActivity(host, null, null, id, Collections.singletonList(id), null, null);
        BatteryViewerActivity viewer = BatteryTests.start(BatteryViewerActivity.class, shadowOf(host).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Memory A", text(viewer, R.id.MemoryNameTextView));
        // Three rows, one of each judgement, give a count of 1 in each of the three result fields.
        assertEquals("1", text(viewer, R.id.BatteryResultPassTextView));
        assertEquals("1", text(viewer, R.id.BatteryResultWarningTextView));
        assertEquals("1", text(viewer, R.id.BatteryResultFailTextView));

        // Sends the report that the selector would send on choosing its chart entry for
        // battery_container, instead of tapping through the selector dialog.
        viewer.taskCompleted(BatteryTests.task("TASK_MODE_SELECTOR_ITEM_SELECTED", "battery_container", new KeyValueEntry("chart", "Chart")));
        shadowOf(Looper.getMainLooper()).idle();
        BarChart chart = viewer.findViewById(R.id.DataBarChart);
        assertEquals(3, chart.getData().getDataSetByIndex(0).getEntryCount());
        // Entry 1 is the second row. Its resistance of +2.600E-03 is expected as 2.6, so the chart
        // plots the value multiplied by 1000.
        assertEquals(2.6f, chart.getData().getDataSetByIndex(0).getEntryForIndex(1).getY(), 0.001f);

        // Saving the view as an image creates a new record of type battery_img that keeps the
        // source title "Bank 1", and opens the data list on its id.
        viewer.findViewById(R.id.SaveButton).performClick();
        Intent list = shadowOf(viewer).getNextStartedActivity();
        assertEquals(DataListActivity.class.getName(), list.getComponent().getClassName());
        MeasurementData image = AppUtil.getMeasurementData(viewer, list.getStringExtra("EXTRA_MEASUREMENT_ID"));
        assertEquals("battery_img", image.get("type"));
        assertEquals("Bank 1", image.get("title"));
    }
}
