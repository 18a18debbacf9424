/*
 * Exercises the threshold-table and profile editors. Each editor is started from the intent its
 * viewer would send; the test types into fields and presses OK. It then checks one of two
 * outcomes: the screen stays open with a toast or dialog naming the error, or it finishes with a
 * result whose EXTRA_ENTRY holds the table or profile as JSON text. editThreshold reaches its
 * editor through the threshold viewer on a new, empty table record. editProfile builds the
 * editor's intent directly, passing a list of memory ranges that other profiles already use. The
 * helpers type and unit set a field or a selector value the way the screen's own controls would.
 */
package com.syverel.dpm.func.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.fenvador.android.util.KeyValueEntry;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;
import com.syverel.dpm.dao.MeasurementData;
import com.syverel.dpm.db.MeasurementDataManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BatteryEditTest {

    /**
     * Replaces the field's whole text in one step. The view must be an EditText, or the cast
     * fails.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The threshold edit screen of table 001, opened from a new table set of the tester as the viewer opens it. */
    private static BatteryThresholdEditActivity editThreshold() {
        // Runs first, so that every screen started below sees the app data it prepares.
        BatteryTests.appData();
        // A bare activity serves only as the Context for the data manager and the viewer's intent.
        Activity context = org.robolectric.Robolectric.buildActivity(Activity.class).get();
        // Describes a threshold record for a single device; model, serial and the third value are
        // given as parallel one-element arrays.
        Map<String, String> map = AppUtil.createBatteryDataMap("battery_thresh", "", new String[]{"BT3554"}, new String[]{"240100004"}, new String[]{""});
        MeasurementData data = new MeasurementData(MeasurementDataManager.createMeasurementDataManager(context), map);
        // The viewer gets the record as EXTRA_MEASUREMENT, just as it would when opened from the
        // threshold list.
        BatteryThresholdViewerActivity viewer = BatteryTests.start(BatteryThresholdViewerActivity.class,
                new Intent(context, BatteryThresholdViewerActivity.class).putExtra("EXTRA_MEASUREMENT", data));
        // Choosing "edit" on row 0 (table 001) makes the viewer ask for the editor. The next
        // started intent is that request, and it is started by hand on the following line.
        viewer.taskCompleted(BatteryTests.task("TASK_MODE_LIST_ITEM_SELECTED", "edit", viewer.dataList.get(0)));
        BatteryThresholdEditActivity edit = BatteryTests.start(BatteryThresholdEditActivity.class, shadowOf(viewer).getNextStartedActivity());
        // Chooses the 30mΩ range, which decides which resistance values are in range. In the tests
        // below, 31.0 is accepted and 31.5 is refused.
        edit.taskCompleted(BatteryTests.task("TASK_MODE_SELECTOR_ITEM_SELECTED", "resistance", new KeyValueEntry("0.03", "30mΩ")));
        return edit;
    }

    /** A table is refused when a warning lies above the fail value or a value beyond its range. */
    @Test
    public void refusesInvalidThresholdTables() {
        // Columns are R warning, R fail and V warning, then the name of the expected message. Row
        // 1 has a warning of 2.9 above a fail of 2.8. Row 2 has a fail of 31.5, beyond the 30mΩ
        // range. Row 3 has a V warning of 6.5, beyond the voltage range. Row 4 has a fail value
        // that is not a number.
        String[][] cases = {
                {"2.9", "2.8", "3.6", "function_battery_threshold_error_lower_than_warning"},
                {"2.5", "31.5", "3.6", "function_battery_threshold_error_out_of_range"},
                {"2.5", "2.8", "6.5", "function_battery_threshold_error_out_of_range"},
                {"2.5", "x", "3.6", "function_battery_threshold_error_invalid"},
        };
        // Each case gets a fresh editor, so text or a refusal left by the previous case cannot
        // affect it.
        for (String[] c : cases) {
            BatteryThresholdEditActivity edit = editThreshold();
            type(edit, R.id.ThresholdResistanceWarningValueEditText, c[0]);
            type(edit, R.id.ThresholdResistanceFailValueEditText, c[1]);
            type(edit, R.id.ThresholdVoltageWarningValueEditText, c[2]);
            edit.findViewById(R.id.OkayButton).performClick();
            // The message name is the assertion text, so a failure names the case that broke.
            assertFalse(c[3], edit.isFinishing());
            // getIdentifier returns 0 for an unknown name, so a misspelt name makes getString
            // throw rather than pass.
            int message = edit.getResources().getIdentifier(c[3], "string", edit.getPackageName());
            // The threshold editor reports a refusal as a toast, not as a dialog.
            assertEquals(edit.getString(message), ShadowToast.getTextOfLatestToast());
        }
    }

    /** A valid table is returned in the exponent form of its range; an empty one as a table that does not exist. */
    @Test
    public void storesThresholdTablesInTheirRange() throws Exception {
        // Warning and fail are both 31.0. Equal values are accepted; only a warning above the fail
        // value is refused.
        BatteryThresholdEditActivity edit = editThreshold();
        type(edit, R.id.ThresholdTableNameEditText, "Lead 12V");
        type(edit, R.id.ThresholdResistanceWarningValueEditText, "31.0");
        type(edit, R.id.ThresholdResistanceFailValueEditText, "31.0");
        type(edit, R.id.ThresholdVoltageWarningValueEditText, "6.000");
        edit.findViewById(R.id.OkayButton).performClick();
        assertTrue(edit.isFinishing());
        // The result's EXTRA_ENTRY carries the table as JSON in optionText, which is parsed back
        // into a map here.
        Map<String, Object> table = AppUtil.text2json2map(((KeyValueEntry) shadowOf(edit).getResultIntent().getParcelableExtra("EXTRA_ENTRY")).optionText);
        assertEquals("Lead 12V", table.get("name"));
        assertEquals("30mΩ", table.get("r_range"));
        // Resistance is stored in ohms: 31.0 mΩ becomes 0.031 Ω, written as +3.100E-02. Voltage
        // stays in volts, so 6.000 becomes +6.000E+00.
        assertEquals("+3.100E-02", table.get("c_resistance_w"));
        assertEquals("+3.100E-02", table.get("c_resistance_f"));
        assertEquals("+6.000E+00", table.get("c_voltage_w"));
        assertEquals(Boolean.TRUE, table.get("exist"));

        // With both warnings empty and a fail of 0, the table comes back marked as not existing.
        // Its zero values are still written in exponent form.
        edit = editThreshold();
        type(edit, R.id.ThresholdResistanceWarningValueEditText, "");
        type(edit, R.id.ThresholdResistanceFailValueEditText, "0");
        type(edit, R.id.ThresholdVoltageWarningValueEditText, "");
        edit.findViewById(R.id.OkayButton).performClick();
        table = AppUtil.text2json2map(((KeyValueEntry) shadowOf(edit).getResultIntent().getParcelableExtra("EXTRA_ENTRY")).optionText);
        assertEquals(Boolean.FALSE, table.get("exist"));
        assertEquals("+0.000E-03", table.get("c_resistance_w"));
        assertEquals("+0.000E+00", table.get("c_voltage_w"));
    }

    /** Profile 2 opened for editing as the profile viewer opens it, with profile 1 using memory B.1-10. */
    private static BatteryProfileEditActivity editProfile() throws Exception {
        // The entry's key is "2" and its label is "002". Profile flags such as prof_exist are
        // strings here, unlike the Boolean exist of threshold tables.
        KeyValueEntry entry = new KeyValueEntry("2", "002");
        Map<String, Object> profile = new HashMap<>();
        profile.put("prof_num", "2");
        profile.put("prof_exist", "false");
        entry.optionText = AppUtil.map2json2text(profile);
        // The range B.1-10 taken by profile 1 is what the duplicate cases in
        // refusesInvalidProfiles collide with.
        ArrayList<String> used = new ArrayList<>();
        used.add("B.1-10");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BatteryProfileEditActivity.class)
                .putExtra("EXTRA_ENTRY", entry).putExtra("EXTRA_DURATION", used);
        return BatteryTests.start(BatteryProfileEditActivity.class, intent);
    }

    /**
     * Picks a memory unit through the selector callback, as a choice from its dialog would; the
     * key and the label are both the unit letter.
     */
    private static void unit(BatteryProfileEditActivity edit, String unit) {
        edit.taskCompleted(BatteryTests.task("TASK_MODE_SELECTOR_ITEM_SELECTED", "memory_unit", new KeyValueEntry(unit, unit)));
    }

    /** A profile is refused for reversed battery numbers, memory numbers past 500 and a memory range another profile uses. */
    @Test
    public void refusesInvalidProfiles() throws Exception {
        // Columns are unit, battery start, battery end and memory start, then the expected
        // message. The memory end is the memory start plus (battery end − battery start). Row 1
        // has start 20 above end 10. In row 2, 495 + 9 gives 504, past 500. In row 3, 8 + 9 gives
        // 8-17, which overlaps B.1-10. In row 4, 0 + 29 gives 0-29, which covers B.1-10.
        String[][] cases = {
                {"B", "20", "10", "30", "function_battery_maintenance_profile_battery_number_alert_dialog_message"},
                {"B", "1", "10", "495", "function_battery_maintenance_profile_memory_number_alert_dialog_message"},
                {"B", "1", "10", "8", "function_battery_maintenance_profile_duplicated_alert_dialog_message"},
                {"B", "1", "30", "0", "function_battery_maintenance_profile_duplicated_alert_dialog_message"},
        };
        for (String[] c : cases) {
            BatteryProfileEditActivity edit = editProfile();
            unit(edit, c[0]);
            type(edit, R.id.ProfileBatteryNumberStartEditText, c[1]);
            type(edit, R.id.ProfileBatteryNumberEndEditText, c[2]);
            type(edit, R.id.ProfileMemoryNumberStartEditText, c[3]);
            edit.findViewById(R.id.OkayButton).performClick();
            assertFalse(c[4], edit.isFinishing());
            int message = edit.getResources().getIdentifier(c[4], "string", edit.getPackageName());
            // The profile editor reports refusals in an AlertDialog, so the text is read from
            // there instead of from a toast.
            assertEquals(edit.getString(message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        }
    }

    /** A digit typed before the number is checked where it lands, not appended. */
    @Test
    public void checksNumbersAsTheyWillRead() throws Exception {
        // Editable.insert passes through the field's input filters, which judge the text as it
        // would read after the change.
        EditText start = editProfile().findViewById(R.id.ProfileBatteryNumberStartEditText);
        start.setText("50");
        start.getText().insert(0, "1");
        assertEquals("150", start.getText().toString());
        // Inserting "9" before "40" would give 940, which is refused, so the text stays "40". By
        // contrast, "1" before "50" gives 150, which is accepted.
        start.setText("40");
        start.getText().insert(0, "9");
        assertEquals("40", start.getText().toString());
    }

    /** The same memory numbers are free in another unit; the memory end follows the battery numbers. */
    @Test
    public void storesProfilesOfAnotherUnit() throws Exception {
        BatteryProfileEditActivity edit = editProfile();
        // Unit C is not in the used list, so memory 5-14 is free even though it overlaps the
        // numbers of B.1-10.
        unit(edit, "C");
        type(edit, R.id.ProfileLocationInfoEditText, "Rack 2");
        type(edit, R.id.ProfileBatteryNumberStartEditText, "3");
        type(edit, R.id.ProfileBatteryNumberEndEditText, "12");
        type(edit, R.id.ProfileMemoryNumberStartEditText, "5");
        // The memory end is filled in as the fields change: 5 + (12 − 3) = 14.
        assertEquals("14", ((EditText) edit.findViewById(R.id.ProfileMemoryNumberEndEditText)).getText().toString());
        edit.findViewById(R.id.OkayButton).performClick();
        assertTrue(edit.isFinishing());
        Map<String, Object> profile = AppUtil.text2json2map(((KeyValueEntry) shadowOf(edit).getResultIntent().getParcelableExtra("EXTRA_ENTRY")).optionText);
        // The result keeps the entry's prof_num "2" and sets prof_exist to "true". All values come
        // back as strings.
        assertEquals("true", profile.get("prof_exist"));
        assertEquals("2", profile.get("prof_num"));
        assertEquals("Rack 2", profile.get("location_info"));
        assertEquals("C", profile.get("memory_unit"));
        assertEquals("3", profile.get("battery_num_start"));
        assertEquals("12", profile.get("battery_num_end"));
        assertEquals("5", profile.get("memory_num_start"));
    }

    /** A field at its 72-byte limit takes a selected part replaced by text of the same byte length, and no more. */
    @Test
    public void replacesSelectedTextAtTheByteLimit() throws Exception {
        EditText location = editProfile().findViewById(R.id.ProfileLocationInfoEditText);
        // 24 characters of 3 bytes each fill the field to exactly 72 bytes.
        String full = new String(new char[24]).replace('\0', '\u96fb'); // 3 bytes each in UTF-8
        location.setText(full);
        // Two 3-byte characters replace two others, so the total stays at 72 bytes and the change
        // is accepted.
        location.getText().replace(3, 5, "\u6c60\u6c60");
        String replaced = full.substring(0, 3) + "\u6c60\u6c60" + full.substring(5);
        assertEquals(replaced, location.getText().toString());
        // One more byte would make 73, so the insert is refused and the text is unchanged.
        location.getText().insert(0, "a");
        assertEquals(replaced, location.getText().toString());
    }
}
