package com.syverel.dpm.func.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import com.fenvador.android.util.KeyValueEntry;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.DataListActivity;
import com.syverel.dpm.R;
import com.syverel.dpm.dao.MeasurementData;
import com.syverel.dpm.func.StandInMeters;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import standin.meter.Meter;
import standin.meter.MeterStandIn;

@RunWith(RobolectricTestRunner.class)
public class BatteryActivityTest {

    /** The tester's readings are judged against the table sent to it and saved as a battery record. */
    @Test
    public void judgesTheTestersReadingsAndSavesThem() {
        BatteryActivity battery = BatteryTests.openTester();
        BatteryMaintenanceTest.sendThresholdsToTester(battery);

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
            String expected = r.compareTo(new BigDecimal("2.4E-3")) <= 0 ? "PASS" : r.compareTo(new BigDecimal("2.55E-3")) <= 0 ? "WARNING" : "FAIL";
            assertEquals(expected, row.optionMap.get("$ResistanceStatus"));
            assertEquals("+2.400E-03", row.optionMap.get("c_resistance_w"));
            assertEquals(row.optionMap.get("c_judge"), row.optionMap.get("$ResistanceStatus"));
            assertEquals("PASS", row.optionMap.get("$VoltageStatus"));
            judged++;
        }
        assertTrue(judged >= 2);
    }

    /** Guided: with a profile of the tester each battery in turn is announced, judged and saved with the profile's location. */
    @Test
    public void guidesAMeasurementWithAProfileOfTheTester() {
        BatteryActivity battery = startGuideOnTheTestersProfile();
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

    /** Back during a guided measurement opens the guide's stop dialog and leaves the screen open; its OK saves what was measured. */
    @Test
    public void backDuringAGuideAsksBeforeStoppingAndSaves() {
        BatteryActivity battery = startGuideOnTheTestersProfile();
        BatteryTests.runUntil(() -> battery.getDataList().size() > 0, 30000);

        battery.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        battery.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(battery.isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        BatteryTests.runUntil(() -> shadowOf(battery).peekNextStartedActivity() != null, 20000);
        assertEquals(DataListActivity.class.getName(), shadowOf(battery).getNextStartedActivity().getComponent().getClassName());
        assertFalse(AppUtil.getDataList(battery, battery.uploadList.get(0)).isEmpty());
    }

    /**
     * The battery test while other meters come and go: meters that are not registered come into reach; the
     * app connects each, asks who it is and drops it. The battery screen keeps its tester, also
     * when one is dropped while threshold tables go out.
     */
    @Test
    public void keepsItsTesterWhileOtherMetersComeAndGo() {
        Meter tester = StandInMeters.register("BT3554");
        List<Map> devices = new ArrayList<>();
        devices.add(AppUtil.getDevice(tester.address, "SYVEREL,BT3554," + tester.serial + ",V1.02"));
        // a second tester registered but out of reach, so that the app goes on scanning
        devices.add(AppUtil.getDevice("C0:FF:EE:00:00:0A", "SYVEREL,BT3554,240100010,V1.02"));
        AppUtil.setDeviceList(RuntimeEnvironment.getApplication(), devices);
        BatteryActivity battery = BatteryTests.startOnTester();
        MeterStandIn others = new MeterStandIn(battery, uuid(battery, R.string.service_uuid), uuid(battery, R.string.characteristic_uuid),
                uuid(battery, R.string.characteristic_config_uuid), null, null, null);
        Map<String, ?> links = battery.bleManager.getBleMap();

        Meter first = others.add(new Meter("SV1001", "240100005", "C0:FF:EE:00:00:05"));
        for (int t = 0; t < 300 && !links.containsKey(first.address); t++) StandInMeters.run(100);
        for (int t = 0; t < 100 && links.containsKey(first.address); t++) StandInMeters.run(100);
        assertFalse(links.containsKey(first.address));
        BatteryTests.maintenance(battery);
        assertEquals(4, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);

        // the next one is connected just before the tables go out, and dropped as they do
        Meter second = others.add(new Meter("SV2001", "240100006", "C0:FF:EE:00:00:06"));
        for (int t = 0; t < 300 && !links.containsKey(second.address); t++) StandInMeters.run(100);
        BatteryMaintenanceTest.sendThresholdsToTester(battery);
        assertFalse(links.containsKey(second.address));
        BatteryTests.maintenance(battery);
        assertEquals(4, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
    }

    private static UUID uuid(BatteryActivity battery, int id) {
        return UUID.fromString(battery.getString(id));
    }

    /** Opens the tester, sends it a profile, chooses that profile for a guide and starts the guide. */
    private static BatteryActivity startGuideOnTheTestersProfile() {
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
        return battery;
    }
}
