package com.syverel.dpm.func.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.fenvador.android.util.KeyValueEntry;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.DataListActivity;
import com.syverel.dpm.R;
import com.syverel.dpm.dao.MeasurementData;
import com.syverel.dpm.func.StandInMeters;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class BatteryActivityTest {

    /** Job 16: the tester's readings are judged against its thresholds and saved as a battery record. */
    @Test
    public void judgesTheTestersReadingsAndSavesThem() {
        BatteryActivity battery = BatteryTests.openTester();

        battery.findViewById(R.id.BatteryActionLinearLayout).performClick();
        BatteryTests.runUntil(() -> battery.getDataList().size() > 4, 30000);
        battery.findViewById(R.id.BatteryActionLinearLayout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandInMeters.run(11000);

        Intent list = shadowOf(battery).getNextStartedActivity();
        assertEquals(DataListActivity.class.getName(), list.getComponent().getClassName());
        MeasurementData saved = AppUtil.getMeasurementData(battery, list.getStringExtra("EXTRA_MEASUREMENT_ID"));
        assertEquals("battery", saved.get("type"));
        List<KeyValueEntry> rows = AppUtil.getDataList(battery, saved);
        int judged = 0;
        for (KeyValueEntry row : rows) {
            if (!(Boolean) row.optionMap.get("exist")) continue;
            BigDecimal r = new BigDecimal((String) row.optionMap.get("resistance"));
            String expected = r.compareTo(new BigDecimal("2.5E-3")) <= 0 ? "PASS" : r.compareTo(new BigDecimal("2.8E-3")) <= 0 ? "WARNING" : "FAIL";
            assertEquals(expected, row.optionMap.get("$ResistanceStatus"));
            assertEquals(row.optionMap.get("c_judge"), row.optionMap.get("$ResistanceStatus"));
            assertEquals("PASS", row.optionMap.get("$VoltageStatus"));
            judged++;
        }
        assertTrue(judged >= 2);
    }

    /** Job 16, guided: with a profile of the tester each battery in turn is announced, judged and saved with the profile's location. */
    @Test
    public void guidesAMeasurementWithAProfileOfTheTester() {
        BatteryActivity battery = BatteryTests.openTester();
        BatteryMaintenanceTest.sendProfileToTester(battery);
        battery.findViewById(R.id.BatteryGuideLinearLayout).performClick();
        StandInMeters.run(3000);
        battery.findViewById(R.id.BatteryProfileNumberSelectorLinearLayout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        BatteryTests.runUntil(() -> "Rack 7".contentEquals(battery.batteryProfileLocationInfoTextView.getText()), 10000);

        battery.findViewById(R.id.BatteryGuideActionLinearLayout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        BatteryTests.runUntil(() -> shadowOf(battery).peekNextStartedActivity() != null, 80000);

        List<String> spoken = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
        assertEquals(battery.getString(R.string.function_battery_guide_speech_start_guide), spoken.get(0));
        assertEquals(battery.getString(R.string.function_battery_guide_speech_end_guide), spoken.get(spoken.size() - 1));
        assertEquals(DataListActivity.class.getName(), shadowOf(battery).getNextStartedActivity().getComponent().getClassName());
        List<KeyValueEntry> rows = AppUtil.getDataList(battery, battery.uploadList.get(0));
        KeyValueEntry row = rows.get(rows.size() - 1);
        assertEquals("Rack 7", row.optionMap.get("location_info"));
        assertEquals(row.optionMap.get("c_judge"), row.optionMap.get("$ResistanceStatus"));
        assertTrue(spoken.contains(battery.getString(R.string.function_battery_guide_speech_battery_no, String.valueOf(row.optionMap.get("battery_num")))));
        // the tester names the next battery after each one, so the guide goes on to the profile's last
        assertTrue(spoken.contains(battery.getString(R.string.function_battery_guide_speech_battery_no, "2")));
        assertEquals("10", String.valueOf(row.optionMap.get("battery_num")));
    }
}
