/*
 * Checks AppUtil.getBatteryEntry, which turns one tester row map into a KeyValueEntry whose
 * optionMap holds $-prefixed judgement keys. The entry helper builds each row with fixed
 * resistance thresholds (warning +2.500E-03, fail +2.800E-03) and a fixed device number. It varies
 * only the judge, the two readings, the voltage warning and the signed flag. Each test reads one
 * judgement key back from the result.
 */
package com.syverel.dpm;

import static org.junit.Assert.assertEquals;

import com.fenvador.android.util.KeyValueEntry;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How a battery reading is judged against the thresholds it carries (AppUtil.getBatteryEntry). */
@RunWith(RobolectricTestRunner.class)
public class BatteryEntryTest {

    /**
     * The signed argument is stored as c_voltage_method. d_num 7 must come back as the key "007",
     * which the helper asserts for every call.
     */
    private static Map<String, Object> entry(String judge, String resistance, String voltage, String voltageWarning, boolean signed) throws Exception {
        Map<String, Object> row = new HashMap<>();
        row.put("exist", Boolean.TRUE);
        row.put("d_num", 7);
        row.put("c_judge", judge);
        row.put("r_range", "30mΩ");
        row.put("resistance", resistance);
        row.put("c_resistance_w", "+2.500E-03");
        row.put("c_resistance_f", "+2.800E-03");
        row.put("v_range", "6V");
        row.put("voltage", voltage);
        row.put("c_voltage_w", voltageWarning);
        row.put("c_voltage_method", signed);
        row.put("temp_unit", 0);
        row.put("temperature", "25.0");
        KeyValueEntry e = AppUtil.getBatteryEntry(row);
        assertEquals("007", e.key);
        return e.optionMap;
    }

    @Test
    public void judgesTheResistanceAgainstWarningAndFail() throws Exception {
        // Both bounds are inclusive. 2.500E-03, equal to the warning threshold, is PASS and
        // 2.510E-03 is WARNING. 2.800E-03, equal to the fail threshold, is still WARNING and
        // 2.810E-03 is FAIL. The non-numeric +OVER also gives FAIL.
        assertEquals("PASS", entry("PASS", "+2.500E-03", "+3.800E+00", "+3.600E+00", false).get("$ResistanceStatus"));
        assertEquals("WARNING", entry("WARNING", "+2.510E-03", "+3.800E+00", "+3.600E+00", false).get("$ResistanceStatus"));
        assertEquals("WARNING", entry("WARNING", "+2.800E-03", "+3.800E+00", "+3.600E+00", false).get("$ResistanceStatus"));
        assertEquals("FAIL", entry("FAIL", "+2.810E-03", "+3.800E+00", "+3.600E+00", false).get("$ResistanceStatus"));
        assertEquals("FAIL", entry("FAIL", "+OVER", "+3.800E+00", "+3.600E+00", false).get("$ResistanceStatus"));
        // The value text is scaled to milliohms: 2.510E-03 becomes "2.51mΩ", with the trailing
        // zero dropped.
        assertEquals("2.51mΩ", entry("WARNING", "+2.510E-03", "+3.800E+00", "+3.600E+00", false).get("$ResistanceValueText"));
    }

    @Test
    public void judgesTheVoltageBySizeUnlessSigned() throws Exception {
        // A voltage equal to the 3.600 warning is PASS, and 3.590 below it is WARNING. Unsigned,
        // -3.800 passes because its size 3.800 is compared. Signed, -3.800 is below +3.600 and
        // gives WARNING.
        assertEquals("PASS", entry("PASS", "+2.400E-03", "+3.600E+00", "+3.600E+00", false).get("$VoltageStatus"));
        assertEquals("WARNING", entry("WARNING", "+2.400E-03", "+3.590E+00", "+3.600E+00", false).get("$VoltageStatus"));
        assertEquals("PASS", entry("PASS", "+2.400E-03", "-3.800E+00", "+3.600E+00", false).get("$VoltageStatus"));
        assertEquals("WARNING", entry("WARNING", "+2.400E-03", "-3.800E+00", "+3.600E+00", true).get("$VoltageStatus"));
    }

    @Test
    public void judgesNothingWhenTheTesterHadNoThreshold() throws Exception {
        // A zero voltage warning gives "no" for $ComparatorStatus and empty strings for both
        // statuses. This holds even though 2.900E-03 is above the fail threshold.
        Map<String, Object> off = entry("OFF", "+2.900E-03", "+3.000E+00", "+0.000E+00", false);
        assertEquals("no", off.get("$ComparatorStatus"));
        assertEquals("", off.get("$ResistanceStatus"));
        assertEquals("", off.get("$VoltageStatus"));
        // The two OFF rows differ only in c_voltage_w, so the comparator status here follows the
        // voltage warning, not the judge.
        assertEquals("yes", entry("OFF", "+2.900E-03", "+3.000E+00", "+3.600E+00", false).get("$ComparatorStatus"));
    }
}
