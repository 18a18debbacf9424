/*
 * Drives the battery screen's maintenance functions against the tester that
 * BatteryTests.openTester sets up. Covered are sending and importing threshold tables and
 * profiles, importing a memory unit, and setting the tester's clock. Started activities are not
 * launched automatically. Each test therefore takes the next started intent, starts that screen
 * itself, and hands results back up the chain with receiveResult, passing the same intent that
 * made the request. Tester work runs asynchronously, so its end is found by polling message() with
 * BatteryTests.runUntil until the expected dialog text appears. sendThresholdsToTester and
 * sendProfileToTester are package-visible so that other battery tests can use them as setup.
 */
package com.syverel.dpm.func.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.fenvador.android.util.KeyValueEntry;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.DataListActivity;
import com.syverel.dpm.R;
import com.syverel.dpm.dao.MeasurementData;
import com.syverel.dpm.func.StandInMeters;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BatteryMaintenanceTest {

    private static String message() {
        // Returns null while no dialog has been shown, so the polls can call equals on it without
        // failing. String.valueOf turns the dialog's CharSequence into a String for that
        // comparison.
        return ShadowAlertDialog.getLatestAlertDialog() == null ? null : String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /**
     * Maintenance → Thresholds → New threshold tables: in the editor that the list opens, table 1
     * (R warning 2.40, fail 2.55 mΩ) and table 2 (2.60, 2.90 mΩ), both V warning 3.600 V, are made
     * and sent to the tester.
     */
    static void sendThresholdsToTester(BatteryActivity battery) {
        // Going by the flows in this class, the first index picks the maintenance entry (0
        // thresholds, 1 profiles, 2 memory, 3 clock) and the second picks the action within it.
        BatteryTests.maintenance(battery, 0, 0);
        // This intent object is kept so that the list's result can be delivered against it at the
        // end.
        Intent listIntent = shadowOf(battery).getNextStartedActivity();
        BatteryThresholdListActivity list = BatteryTests.start(BatteryThresholdListActivity.class, listIntent);
        Intent viewerIntent = shadowOf(list).getNextStartedActivity();
        BatteryThresholdViewerActivity viewer = BatteryTests.start(BatteryThresholdViewerActivity.class, viewerIntent);
        // Warning and fail values in mΩ for tables 001 and 002, in that order.
        String[][] tables = {{"2.40", "2.55"}, {"2.60", "2.90"}};
        for (int i = 0; i < tables.length; i++) {
            // Opening row i asks for the editor of table i + 1.
            BatteryTests.editRow(viewer, viewer.thresholdListAdapter, i);
            Intent editIntent = shadowOf(viewer).getNextStartedActivity();
            BatteryThresholdEditActivity edit = BatteryTests.start(BatteryThresholdEditActivity.class, editIntent);
            // The range is chosen before values are typed, because values are checked against it.
            edit.taskCompleted(BatteryTests.task("TASK_MODE_SELECTOR_ITEM_SELECTED", "resistance", new KeyValueEntry("0.03", "30mΩ")));
            ((EditText) edit.findViewById(R.id.ThresholdResistanceWarningValueEditText)).setText(tables[i][0]);
            ((EditText) edit.findViewById(R.id.ThresholdResistanceFailValueEditText)).setText(tables[i][1]);
            ((EditText) edit.findViewById(R.id.ThresholdVoltageWarningValueEditText)).setText("3.600");
            edit.findViewById(R.id.OkayButton).performClick();
            // The edited table reaches the viewer only through this result; without it the viewer
            // would still hold the empty table.
            shadowOf(viewer).receiveResult(editIntent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        }
        // Once both tables are edited, the viewer's action button ends it with the tables as its
        // result. That result goes to the list, and the list's result goes to the battery screen,
        // which then sends the tables to the tester.
        viewer.findViewById(R.id.ActionButton).performClick();
        shadowOf(list).receiveResult(viewerIntent, Activity.RESULT_OK, shadowOf(viewer).getResultIntent());
        shadowOf(battery).receiveResult(listIntent, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        String exported = battery.getString(R.string.function_battery_maintenance_threshold_export_completed_dialog_message);
        // Waits up to 10 s of run time for the completion dialog. The assertion after it reports
        // both texts if the wait ended without a match.
        BatteryTests.runUntil(() -> exported.equals(message()), 10000);
        assertEquals(exported, message());
    }

    /** Threshold tables made in the app are sent to the tester and imported back under their numbers. */
    @Test
    public void thresholdTablesGoToTheTesterAndComeBack() {
        BatteryActivity battery = BatteryTests.openTester();
        sendThresholdsToTester(battery);

        // Imports the tester's tables; the battery screen then starts a screen carrying them as
        // EXTRA_MEASUREMENT.
        BatteryTests.maintenance(battery, 0, 2);
        BatteryTests.runUntil(() -> shadowOf(battery).peekNextStartedActivity() != null, 10000);
        MeasurementData imported = shadowOf(battery).getNextStartedActivity().getParcelableExtra("EXTRA_MEASUREMENT");
        List<KeyValueEntry> tables = AppUtil.getDataList(battery, imported);
        // Exactly the two tables sent come back, keyed by their zero-padded numbers.
        assertEquals(2, tables.size());
        assertEquals("001", tables.get(0).key);
        assertEquals("002", tables.get(1).key);
        Map<String, Object> table = tables.get(0).optionMap;
        assertEquals("30mΩ", table.get("r_range"));
        // The 2.40 mΩ typed in the editor returns in ohms as +2.400E-03.
        assertEquals("+2.400E-03", table.get("c_resistance_w"));
        assertEquals("+2.550E-03", table.get("c_resistance_f"));
        // v_range was never set in the editor; the value here is the one read back from the
        // tester.
        assertEquals("6V", table.get("v_range"));
        assertEquals("+3.600E+00", table.get("c_voltage_w"));
        assertEquals(Boolean.TRUE, table.get("exist"));
        assertEquals("+2.600E-03", tables.get(1).optionMap.get("c_resistance_w"));
        assertEquals("+2.900E-03", tables.get(1).optionMap.get("c_resistance_f"));
    }

    /** The records of a memory unit are read from the tester's binary format and saved as a battery record. */
    @Test
    public void importsTheMemoryOfTheTester() {
        BatteryActivity battery = BatteryTests.openTester();
        // Here a single index is passed, with no sub-action.
        BatteryTests.maintenance(battery, 2);
        BatteryTests.runUntil(() -> shadowOf(battery).peekNextStartedActivity() != null, 10000);
        Intent listIntent = shadowOf(battery).getNextStartedActivity();
        // The tester's reply reaches the unit list as EXTRA_DATA text and is checked verbatim.
        assertEquals("100000000000", listIntent.getStringExtra("EXTRA_DATA"));
        BatteryMemoryListActivity units = BatteryTests.start(BatteryMemoryListActivity.class, listIntent);
        // The row is fetched through the adapter because the list has no laid-out rows to click.
        // Row 0 is unit A, as the completion message shows.
        units.memoryListAdapter.getView(0, null, null).findViewById(R.id.DataCheckBox).performClick();
        units.findViewById(R.id.SaveButton).performClick();
        // Handing the checked units back makes the battery screen read that unit from the tester.
        shadowOf(battery).receiveResult(listIntent, Activity.RESULT_OK, shadowOf(units).getResultIntent());

        String imported = battery.getString(R.string.function_battery_maintenance_memory_import_completed_dialog_message, "A");
        BatteryTests.runUntil(() -> imported.equals(message()), 15000);
        assertEquals(imported, message());
        // Confirming the import dialog opens the data list for the saved record.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DataListActivity.class.getName(), shadowOf(battery).getNextStartedActivity().getComponent().getClassName());
        // One record is queued for upload for the single unit imported.
        assertEquals(1, battery.uploadList.size());
        MeasurementData saved = battery.uploadList.get(0);

        List<KeyValueEntry> rows = AppUtil.getDataList(battery, saved);
        assertEquals("A", saved.get("memory"));
        // Memory A yields three readings, each saved as one row.
        assertEquals(3, rows.size());
        // The date is compared only up to its first 10 characters, which is the day of the import.
        String today = AppUtil.getDateTime(java.util.Calendar.getInstance().getTime()).substring(0, 10);
        for (KeyValueEntry row : rows) {
            Map<String, Object> r = row.optionMap;
            assertEquals(today, r.get("date"));
            assertEquals("30mΩ", r.get("r_range"));
            double resistance = Double.parseDouble((String) r.get("resistance"));
            // Only bounds are checked, so any reading inside them passes.
            assertTrue(resistance > 2.2e-3 && resistance < 2.7e-3);
            double voltage = Double.parseDouble((String) r.get("voltage"));
            assertTrue(voltage > 3.7 && voltage < 4.0);
            double temperature = Double.parseDouble((String) r.get("temperature"));
            assertTrue(temperature > 23 && temperature < 27);
            // This test sends no tables, so these thresholds come from the tester's memory, not
            // from sendThresholdsToTester.
            assertEquals("+2.500E-03", r.get("c_resistance_w"));
            assertEquals("+2.800E-03", r.get("c_resistance_f"));
            assertEquals("+3.600E+00", r.get("c_voltage_w"));
            // The judgement stored for each row must equal the status the app computes from the
            // thresholds.
            assertEquals(r.get("c_judge"), r.get("$ResistanceStatus"));
        }
    }

    /** Maintenance → Profiles → New profiles: profile 1 (location "Rack 7", batteries 1-10 in memory B.5-14), made in the editor the list opens, replaces the tester's profiles. */
    static void sendProfileToTester(BatteryActivity battery) {
        // Unlike sendThresholdsToTester, only profile 1 (row 0) is edited. The battery start is
        // left untouched, so the import later shows the editor's initial value, "1".
        BatteryTests.maintenance(battery, 1, 0);
        Intent listIntent = shadowOf(battery).getNextStartedActivity();
        BatteryProfileListActivity list = BatteryTests.start(BatteryProfileListActivity.class, listIntent);
        Intent viewerIntent = shadowOf(list).getNextStartedActivity();
        BatteryProfileViewerActivity viewer = BatteryTests.start(BatteryProfileViewerActivity.class, viewerIntent);

        BatteryTests.editRow(viewer, viewer.profileListAdapter, 0);
        Intent editIntent = shadowOf(viewer).getNextStartedActivity();
        BatteryProfileEditActivity edit = BatteryTests.start(BatteryProfileEditActivity.class, editIntent);
        ((EditText) edit.findViewById(R.id.ProfileLocationInfoEditText)).setText("Rack 7");
        ((EditText) edit.findViewById(R.id.ProfileDeviceInfoEditText)).setText("Cell 2V");
        ((EditText) edit.findViewById(R.id.ProfileBatteryNumberEndEditText)).setText("10");
        ((EditText) edit.findViewById(R.id.ProfileMemoryNumberStartEditText)).setText("5");
        // Unit B is chosen through the selector callback after the fields are typed.
        edit.taskCompleted(BatteryTests.task("TASK_MODE_SELECTOR_ITEM_SELECTED", "memory_unit", new KeyValueEntry("B", "B")));
        edit.findViewById(R.id.OkayButton).performClick();
        shadowOf(viewer).receiveResult(editIntent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        // TransferButton ends the viewer with the profiles as its result, which the next two lines
        // pass up to the battery screen.
        viewer.findViewById(R.id.TransferButton).performClick();
        shadowOf(list).receiveResult(viewerIntent, Activity.RESULT_OK, shadowOf(viewer).getResultIntent());
        shadowOf(battery).receiveResult(listIntent, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        BatteryTests.runUntil(() -> shadowOf(battery).peekNextStartedActivity() != null, 10000);
        // Before sending, the battery screen opens a confirmation screen marked with this
        // referrer: delete all profiles, then transfer all.
        Intent confirm = shadowOf(battery).getNextStartedActivity();
        assertEquals("EXTRA_REFERRER_PROFILE_DELETE_ALL_BEFORE_TRANSFER_ALL", confirm.getStringExtra("EXTRA_REFERRER"));
        // The confirmation is answered with result code 3 and its own intent as data, which lets
        // the clear-then-send sequence go ahead.
        shadowOf(battery).receiveResult(confirm, 3, confirm);
        String cleared = battery.getString(R.string.function_battery_maintenance_profile_clear_completed_dialog_message);
        // Two dialogs arrive in order. First comes clear-completed, which must be confirmed; then
        // comes export-completed, naming unit B.
        BatteryTests.runUntil(() -> cleared.equals(message()), 10000);
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        String exported = battery.getString(R.string.function_battery_maintenance_profile_export_completed_dialog_message, "B");
        BatteryTests.runUntil(() -> exported.equals(message()), 10000);
        assertEquals(exported, message());
    }

    /** A profile edited in the app replaces the tester's profiles and is imported back unchanged. */
    @Test
    public void profilesGoToTheTesterAndComeBack() {
        BatteryActivity battery = BatteryTests.openTester();
        sendProfileToTester(battery);

        BatteryTests.maintenance(battery, 1, 2);
        BatteryTests.runUntil(() -> shadowOf(battery).peekNextStartedActivity() != null, 10000);
        MeasurementData imported = shadowOf(battery).getNextStartedActivity().getParcelableExtra("EXTRA_MEASUREMENT");
        List<KeyValueEntry> profiles = AppUtil.getDataList(battery, imported);
        // Only one profile is read back, because all others were cleared before the transfer.
        assertEquals(1, profiles.size());
        Map<String, Object> profile = profiles.get(0).optionMap;
        assertEquals("true", profile.get("prof_exist"));
        assertEquals("Rack 7", profile.get("location_info"));
        assertEquals("Cell 2V", profile.get("device_info"));
        // The start was never typed, yet it arrives as "1".
        assertEquals("1", profile.get("battery_num_start"));
        assertEquals("10", profile.get("battery_num_end"));
        assertEquals("B", profile.get("memory_unit"));
        assertEquals("5", profile.get("memory_num_start"));
    }

    /** The tester's clock is set to the phone's time, which is shown back as it was sent. */
    @Test
    public void setsTheClockOfTheTester() throws Exception {
        BatteryActivity battery = BatteryTests.openTester();
        BatteryTests.maintenance(battery, 3);
        // Confirms the dialog that the clock entry opens; only then is the time sent.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // getCommand is read as the last command the driver sent.
        String sent = battery.bleManager.getDriver().getCommand();
        assertTrue(sent, sent.matches(":TIME \\d{4},\\d{2},\\d{2},\\d{2},\\d{2},\\d{2}\r\n"));
        // substring(6) skips ":TIME " and trim drops the CR LF, leaving only the digits for the
        // parser.
        java.util.Date time = new java.text.SimpleDateFormat("yyyy,MM,dd,HH,mm,ss").parse(sent.substring(6).trim());
        String date = new java.text.SimpleDateFormat("yyyy/MM/dd").format(time);
        String clock = new java.text.SimpleDateFormat("HH:mm:ss").format(time);
        // The dialog shows the same moment reformatted as yyyy/MM/dd HH:mm:ss, inside an English
        // sentence.
        assertEquals("The clock of the tester was set to " + date + " " + clock + ".", message());
        StandInMeters.run(3000);
        // After 3 s of run time, the last command is the measurement query, so the app has moved
        // on from the clock.
        assertEquals(":BLE:QMEAS?\r\n", battery.bleManager.getDriver().getCommand());
    }
}
