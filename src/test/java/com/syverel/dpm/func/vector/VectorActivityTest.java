/*
 * Follows the vector function on an SV2001 meter from StandInMeters. It checks the live screen's
 * phase sequence label, then exactly one saved vector record in the app database and its lines as
 * VectorUtil reads them. Last, the vector viewer must show the same first value.
 */
package com.syverel.dpm.func.vector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;
import com.syverel.dpm.dao.MeasurementData;
import com.syverel.dpm.db.AppDBConnection;
import com.syverel.dpm.func.StandInMeters;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VectorActivityTest {

    /** The phase meter's three line voltages and angles are drawn, saved as a vector record and reviewed. */
    @Test
    public void savesTheVectorDiagramOfAMeter() throws Exception {
        StandInMeters.register("SV2001");
        // Selecting the meter for the started function must land on VectorActivity.
        Activity vector = StandInMeters.select(StandInMeters.startFunction("function_vector"));
        assertTrue(vector instanceof VectorActivity);
        StandInMeters.run(3000);
        // the meter's phase angles (RS 0°, ST about 240°) give the positive sequence
        assertEquals(vector.getString(R.string.function_vector_phase_sequence_pos_label),
                ((TextView) vector.findViewById(R.id.VectorDataPhaseTextView)).getText().toString());

        // Measure stores the record; the loop below counts only records of type vector in the data
        // table.
        vector.findViewById(R.id.MeasureButton).performClick();

        List<MeasurementData> saved = new ArrayList<>();
        for (MeasurementData data : AppDBConnection.createAppDBConnection(RuntimeEnvironment.getApplication()).getMeasurementDataList("data")) {
            if ("vector".equals(data.get("type"))) saved.add(data);
        }
        assertEquals(1, saved.size());
        List<KeyValueEntry> lines = VectorUtil.getDataList(RuntimeEnvironment.getApplication(), saved.get(0));
        assertEquals("rs", lines.get(0).key);
        assertEquals(200, FenvaDorUtil.s2d(lines.get(0).value, 0), 5);
        assertEquals(240, FenvaDorUtil.s2d((String) lines.get(6).optionMap.get("data_value"), 0), 3);

        // The viewer is started from the live screen and then built from the recorded intent.
        AppUtil.startViewerActivity(vector, saved.get(0), null, saved.get(0).getMeasurementId(), new ArrayList<String>(), null, null);
        Activity viewer = StandInMeters.start(shadowOf(vector).getNextStartedActivityForResult().intent);
        assertTrue(viewer instanceof VectorViewerActivity);
        assertEquals(lines.get(0).value, ((KeyValueEntry) ((ListView) viewer.findViewById(R.id.VectorDataListView)).getAdapter().getItem(0)).optionMap.get("data_value"));
    }
}
