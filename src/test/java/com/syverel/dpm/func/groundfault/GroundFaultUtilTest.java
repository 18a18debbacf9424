/*
 * Pins the arithmetic of the ground-fault helpers with plain string inputs. It covers the fault
 * verdict from Voc and the two earth voltages, and the module position along the string with and
 * without an entered count. It also covers the module count estimated from a module's Voc and age.
 * Inputs that cannot give an answer return a sentinel rather than throw: "GROUND_FAULT_RESULT_NA"
 * for a zero or blank voltage, and -1 where no position or count follows.
 */
package com.syverel.dpm.func.groundfault;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GroundFaultUtilTest {

    @Test
    public void aFaultIsFoundWhenTheEarthVoltagesFallWellShortOfVoc() {
        // (Voc − V(N-E) − V(P-E)) / Voc below 0.7 means a fault, whatever the inputs' decimals.
        assertEquals("GROUND_FAULT_RESULT_YES", GroundFaultUtil.getGroundFaultResult("1000", "V", "200", "V", "200", "V"));
        // 160 + 160 leaves 680 / 1000 = 0.68, still under 0.7.
        assertEquals("GROUND_FAULT_RESULT_YES", GroundFaultUtil.getGroundFaultResult("1000", "V", "160", "V", "160", "V"));
        assertEquals("GROUND_FAULT_RESULT_NO", GroundFaultUtil.getGroundFaultResult("1000", "V", "100", "V", "100", "V"));
        // Here the earth voltages add up to more than Voc, and the expected verdict is still no
        // fault.
        assertEquals("GROUND_FAULT_RESULT_NO", GroundFaultUtil.getGroundFaultResult("1000", "V", "600", "V", "600", "V"));
        // kV is scaled to volts.
        assertEquals("GROUND_FAULT_RESULT_YES", GroundFaultUtil.getGroundFaultResult("1", "kV", "200", "V", "200", "V"));
        assertEquals("GROUND_FAULT_RESULT_NA", GroundFaultUtil.getGroundFaultResult("0", "V", "200", "V", "200", "V"));
        assertEquals("GROUND_FAULT_RESULT_NA", GroundFaultUtil.getGroundFaultResult("1000", "V", "", "V", "200", "V"));
    }

    @Test
    public void thePositionIsAnEarthVoltagesShareOfTheString() {
        // V(N-E) 100, V(P-E) 300: side N takes the 300 share, side P the 100 share.
        assertEquals(80, GroundFaultUtil.getSeriesCountResult("1000", "V", "100", "V", "300", "V", "", "N"));
        assertEquals(30, GroundFaultUtil.getSeriesCountResult("1000", "V", "100", "V", "300", "V", "", "P"));
        // With a count of 20, side N gets 20 × 300 / (100 + 300) = 15.
        assertEquals(15, GroundFaultUtil.getSeriesCountResult("1000", "V", "100", "V", "300", "V", "20", "N"));
        // No fault, no position.
        assertEquals(-1, GroundFaultUtil.getSeriesCountResult("1000", "V", "100", "V", "100", "V", "20", "N"));
    }

    @Test
    public void theModuleCountFromVocAllowsForItsAge() {
        // 1000 / (40 × 0.9012) → 28 modules after 5 years, 1000 / (40 × 0.7695) → 32 after 20; N takes 3/4.
        assertEquals(21, GroundFaultUtil.getVocInputResult("1000", "V", "100", "V", "300", "V", "40", "5", "N"));
        // 1000 / (40 × 0.7695) ≈ 32.5, taken as 32 modules, and 3/4 of 32 is 24.
        assertEquals(24, GroundFaultUtil.getVocInputResult("1000", "V", "100", "V", "300", "V", "40", "20", "N"));
        // A module Voc of zero cannot divide the string voltage, so -1 comes back.
        assertEquals(-1, GroundFaultUtil.getVocInputResult("1000", "V", "100", "V", "300", "V", "0", "5", "N"));
    }
}
