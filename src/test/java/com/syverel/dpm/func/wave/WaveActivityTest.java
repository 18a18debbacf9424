/*
 * Checks the waveform function on a CM4001 meter from StandInMeters by reading the activity's
 * chart data fields directly. It covers the FFT's highest bin and its label, the level listed
 * beside the charts, the held inrush waveform against the live peak, and exactly one saved image
 * record. maxY reports the largest Y in a chart's first data set.
 */
package com.syverel.dpm.func.wave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.syverel.dpm.R;
import com.syverel.dpm.dao.MeasurementData;
import com.syverel.dpm.db.AppDBConnection;
import com.syverel.dpm.func.StandInMeters;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class WaveActivityTest {

    /** The live waveform and its FFT, the last inrush record, and the screen saved as an image. */
    @Test
    public void showsWaveformFftAndInrushAndSavesTheImage() throws Exception {
        StandInMeters.register("CM4001");
        WaveActivity wave = (WaveActivity) StandInMeters.select(StandInMeters.startFunction("function_wave"));
        StandInMeters.run(4000);

        // the clamp's 50 Hz current: the FFT peak is labelled 50Hz
        LineData fft = wave.fftLineData;
        // The peak search starts at bin 2, so bins 0 and 1 are never chosen; on a tie the earlier
        // bin is kept.
        int peak = 2;
        for (int k = 2; k < fft.getDataSetByIndex(0).getEntryCount(); k++) {
            if (fft.getDataSetByIndex(0).getEntryForIndex(k).getY() > fft.getDataSetByIndex(0).getEntryForIndex(peak).getY()) peak = k;
        }
        // The peak bin's label must read 50Hz, and its level must match the first listed value
        // within 0.3.
        assertEquals("50Hz", wave.fftXVals.get(peak));
        // the peak's level is the current the meter reads, listed beside the charts
        assertEquals(Double.parseDouble((String) wave.valueListAdapter.getItem(0).optionMap.get("value")),
                fft.getDataSetByIndex(0).getEntryForIndex(peak).getY(), 0.3);
        // Keeps the live peak for comparison with the inrush record.
        float livePeak = maxY(wave.waveLineData);

        // Asking for the last inrush record must put the screen in its holding state, with a
        // waveform above three times the live peak.
        wave.onOptionsItemSelected(new RoboMenuItem(R.id.FunctionWaveGetLastInrushMenuItem));
        StandInMeters.run(6000);
        assertTrue(wave.isHolding);
        assertTrue(maxY(wave.waveLineData) > 3 * livePeak);

        // Save must store the screen as exactly one record of type waveform_img.
        wave.findViewById(R.id.SaveButton).performClick();
        int images = 0;
        for (MeasurementData data : AppDBConnection.createAppDBConnection(RuntimeEnvironment.getApplication()).getMeasurementDataList("data")) {
            if ("waveform_img".equals(data.get("type"))) images++;
        }
        assertEquals(1, images);
    }

    private static float maxY(LineData data) {
        // Starting from 0 means an empty or all-negative data set reports 0.
        float max = 0;
        for (int i = 0; i < data.getDataSetByIndex(0).getEntryCount(); i++) {
            Entry e = data.getDataSetByIndex(0).getEntryForIndex(i);
            max = Math.max(max, e.getY());
        }
        return max;
    }
}
