package com.syverel.dpm.func.harmonic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.ListView;

import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;
import com.syverel.dpm.dao.MeasurementData;
import com.syverel.dpm.db.AppDBConnection;
import com.syverel.dpm.func.StandInMeters;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.meter.Meter;

@RunWith(RobolectricTestRunner.class)
public class HarmonicActivityTest {

    /**
     * Set by startHarmonic and read by reply to build the model#serial key.
     */
    private Meter meter;

    private HarmonicActivity startHarmonic() {
        meter = StandInMeters.register("CM4001");
        HarmonicActivity activity = (HarmonicActivity) StandInMeters.select(StandInMeters.startFunction("function_harmonic"));
        StandInMeters.run(8000);
        return activity;
    }

    /**
     * The clamp's waveform is analysed by FFT into orders and THD, a result is saved, and
     * on leaving the record is stored and shown in its viewer.
     */
    @Test
    public void analysesTheWaveformAndSavesAResult() throws Exception {
        HarmonicActivity activity = startHarmonic();
        // Holding freezes the reading, so the saved order-1 value can be compared with what the
        // meter displays.
        meter.pressHold();
        StandInMeters.run(2000);

        activity.findViewById(R.id.MeasureButton).performClick();

        // Pressing Measure writes the result to harmonic.json in the record's data folder before
        // Back is pressed.
        File file = new File(AppUtil.getDataSavePath(activity, (String) activity.getMeasurementData().get("folder")), "harmonic.json");
        Map saved = AppUtil.text2json2map(new String(FenvaDorUtil.getFileByteArray(file), "UTF-8"));
        Map result = (Map) ((List) saved.get("results")).get(0);
        // the stand-in's wave holds 10 % of the 3rd and 5 % of the 5th order
        List<Map> orders = (List<Map>) result.get("lists");
        assertEquals(30, orders.size());
        // The list is zero-based: index 2 is the 3rd order, index 4 the 5th, and index 1 the 2nd,
        // which the wave lacks.
        assertEquals(10.0, Double.parseDouble((String) orders.get(2).get("content")), 0.2);
        assertEquals(5.0, Double.parseDouble((String) orders.get(4).get("content")), 0.2);
        assertEquals(0.0, Double.parseDouble((String) orders.get(1).get("content")), 0.2);
        // The expected value is the root of the summed squared harmonic percentages: √(10² + 5²) =
        // √125 ≈ 11.18.
        assertEquals(11.18, Double.parseDouble((String) result.get("thdf")), 0.2);
        // order 1 is the current the held meter reads
        assertEquals(Double.parseDouble(meter.display("A")), Double.parseDouble((String) orders.get(0).get("value")), 0.02);

        MeasurementData record = saveAndFindTheRecord(activity);
        AppUtil.startViewerActivity(activity, record, null, record.getMeasurementId(), new ArrayList<String>(), null, null);
        // The viewer is built from the intent the app fired for a result, as opening the record
        // from the data list does.
        Activity viewer = StandInMeters.start(shadowOf(activity).getNextStartedActivityForResult().intent);
        assertTrue(viewer instanceof HarmonicViewerActivity);
        // One Measure press saved one result, so the viewer lists one row.
        assertEquals(1, ((ListView) viewer.findViewById(R.id.SaveDataListView)).getAdapter().getCount());
    }

    /** Deleting the one checked result while only the checked ones are shown keeps the others. */
    @Test
    public void deletingWhileShowingTheCheckedKeepsTheOthers() throws Exception {
        HarmonicActivity activity = startHarmonic();
        meter.pressHold();
        StandInMeters.run(2000);
        activity.findViewById(R.id.MeasureButton).performClick();
        // Three presses store three results in the same record.
        activity.findViewById(R.id.MeasureButton).performClick();
        activity.findViewById(R.id.MeasureButton).performClick();
        MeasurementData record = saveAndFindTheRecord(activity);
        AppUtil.startViewerActivity(activity, record, null, record.getMeasurementId(), new ArrayList<String>(), null, null);
        Activity viewer = StandInMeters.start(shadowOf(activity).getNextStartedActivityForResult().intent);
        shadowOf(viewer).clickMenuItem(R.id.FunctionHarmonicDeleteMenuItem);
        HarmonicDataDeleteActivity delete = (HarmonicDataDeleteActivity) StandInMeters.start(shadowOf(viewer).getNextStartedActivityForResult().intent);

        ListView rows = delete.findViewById(R.id.SaveDataListView);
        assertEquals(3, rows.getAdapter().getCount());
        // Tapping row 0 checks it; the toggle then limits the list to checked rows, leaving one.
        rows.performItemClick(null, 0, 0);
        delete.findViewById(R.id.DataListDeleteCheckToggleButton).performClick();
        assertEquals(1, rows.getAdapter().getCount());
        delete.findViewById(R.id.DeleteButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandInMeters.run(500);

        File file = AppUtil.getDataContentFile(delete, record);
        Map saved = AppUtil.text2json2map(new String(FenvaDorUtil.getFileByteArray(file), "UTF-8"));
        // Of the three results, only the two unchecked ones remain in the saved content.
        assertEquals(2, ((List) saved.get("results")).size());
    }

    /** A waveform reply whose checksum does not add up is not analysed; the next good one is. */
    @Test
    public void dropsAWaveformWhoseChecksumFails() {
        HarmonicActivity activity = startHarmonic();
        String thdf = (String) activity.resultDataEntry.optionMap.get("thdf");
        assertEquals(11.18, Double.parseDouble(thdf), 0.2);

        // Reply layout: 2 leading bytes, 256 signed 16-bit samples with the low byte first, then a
        // 2-byte checksum, 516 bytes in all.
        byte[] pureSine = new byte[2 + 256 * 2 + 2];
        int sum = 0;
        for (int i = 0; i < 256; i++) {
            int s = (int) Math.round(1000 * Math.sin(2 * Math.PI * i / 256));
            pureSine[2 + 2 * i] = (byte) s;
            pureSine[3 + 2 * i] = (byte) (s >> 8);
            // The checksum sums every sample byte taken unsigned; the two leading bytes stay zero
            // and add nothing.
            sum += (s & 0xff) + ((s >> 8) & 0xff);
        }
        // Storing sum + 1 makes the checksum disagree by one, so this reply must be dropped.
        pureSine[514] = (byte) (sum + 1);
        pureSine[515] = (byte) ((sum + 1) >> 8);
        reply(activity, pureSine);
        // An unchanged THD and an empty wave list show the bad reply was not analysed.
        assertEquals(thdf, activity.resultDataEntry.optionMap.get("thdf"));
        assertTrue(activity.waveEntryList.isEmpty());

        pureSine[514] = (byte) sum;
        pureSine[515] = (byte) (sum >> 8);
        reply(activity, pureSine);
        // A pure sine has no harmonics, so THD drops to about 0 and all 256 samples become wave
        // entries.
        assertEquals(0.0, Double.parseDouble((String) activity.resultDataEntry.optionMap.get("thdf")), 0.05);
        assertEquals(256, activity.waveEntryList.size());
    }

    /** Hands the screen a waveform reply of this meter, as the connection manager does. */
    /** Leaves the screen by Back, saves what was measured and finds the saved harmonic record. */
    private static MeasurementData saveAndFindTheRecord(HarmonicActivity activity) {
        activity.onBackPressed();
        StandInMeters.run(500);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandInMeters.run(3000);
        MeasurementData record = null;
        // Scans the stored data rows and keeps the last one of type harmonic; null comes back if
        // none was saved.
        for (MeasurementData data : AppDBConnection.createAppDBConnection(activity).getMeasurementDataList("data")) {
            if ("harmonic".equals(data.get("type"))) record = data;
        }
        return record;
    }

    private void reply(HarmonicActivity activity, byte[] bytes) {
        // The command text serves both as the entry key and as TASK_MODE, and the raw bytes travel
        // under "BYTE[]".
        KeyValueEntry entry = new KeyValueEntry(":BLE:HARM:BWAVE?\r\n", "");
        entry.optionMap.put("BYTE[]", bytes);
        Map<String, Object> result = new HashMap<>();
        // Results are keyed by the meter as model#serial.
        result.put(meter.model + "#" + meter.serial, entry);
        Map<String, Object> map = new HashMap<>();
        map.put("TASK_MODE", ":BLE:HARM:BWAVE?\r\n");
        map.put("RESULT", result);
        activity.taskCompleted(map);
    }
}
