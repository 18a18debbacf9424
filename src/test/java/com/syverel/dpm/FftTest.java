package com.syverel.dpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** AppUtil.fft, on which the harmonic orders and the wave spectrum rest. */
@RunWith(RobolectricTestRunner.class)
public class FftTest {

    /** Each bin is scaled by the length, so twice a bin's magnitude is the amplitude of that order. */
    @Test
    public void binsGiveTheAmplitudeOfEachOrder() {
        double[] wave = new double[256];
        for (int i = 0; i < wave.length; i++) {
            double x = 2 * Math.PI * i / wave.length;
            wave[i] = 0.5 + 100 * Math.sin(x) + 10 * Math.cos(3 * x);
        }
        double[][] bins = AppUtil.fft(wave);
        assertEquals(0.5, bins[0][0], 1e-9);
        assertEquals(100, 2 * Math.hypot(bins[1][0], bins[1][1]), 1e-9);
        assertEquals(0, 2 * Math.hypot(bins[2][0], bins[2][1]), 1e-9);
        assertEquals(10, 2 * Math.hypot(bins[3][0], bins[3][1]), 1e-9);
    }

    /** Only power-of-two sample counts can be transformed. */
    @Test
    public void refusesOtherSampleCounts() {
        assertThrows(IllegalArgumentException.class, () -> AppUtil.fft(new double[255]));
    }
}
