/*
 * Drives the ground-fault screen with one dummy meter. The channel screen's manual-start button
 * opens the fault screen, and voltages are fed in through taskCompleted just as the value dialog
 * reports them. The test checks that each value advances the input target and that the fault
 * verdict and the series-position message follow from the numbers. It also checks that the second
 * pager tab turns a module's Voc into a module range.
 */
package com.syverel.dpm.func.groundfault;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.syverel.dpm.R;
import com.syverel.dpm.func.DummyMeters;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GroundFaultActivityTest {

    @Test
    public void locatesTheFaultFromVoltagesEnteredByHand() throws Exception {
        DummyMeters.register(1);
        Intent selectIntent = DummyMeters.startFunction("function_groundfault");
        GroundFaultSelectChannelActivity select = Robolectric.buildActivity(GroundFaultSelectChannelActivity.class, selectIntent).setup().get();
        select.findViewById(R.id.GroundFaultManualStartButton).performClick();
        // The fault screen is built from the intent the channel screen fired, so it receives the
        // same extras a real tap passes.
        GroundFaultActivity activity = Robolectric.buildActivity(GroundFaultActivity.class, shadowOf(select).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // Each value moves the input on: Voc(P-N), then V(P-E), then V(N-E).
        edit(activity, "value", "1000");
        assertEquals("GROUND_FAULT_TARGET_V_PE", activity.getSelectedTarget());
        edit(activity, "value", "200");
        edit(activity, "value", "200");
        // (1000 − 200 − 200) / 1000 = 0.6, which counts as a fault.
        assertEquals(GroundFaultUtil.GROUND_FAULT_RESULT_YES, activity.getGroundFaultResult());

        // With 20 modules and both earth voltages at 200 V, P's share is 20 × 200 / 400 = 10, the
        // number in the expected message.
        edit(activity, "series_count", "20");
        assertEquals(activity.getString(R.string.function_groundfault_series_count_result_by_count, "P", "10"), message(activity, "f0"));

        // The Voc tab: 1000 V / (40 V × 0.855 after 10 years) ≈ 29 modules, half of them from P.
        ((ViewPager2) activity.findViewById(R.id.pager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        edit(activity, "voc", "40");
        assertEquals(activity.getString(R.string.function_groundfault_voc_input_result, "P", "14~16"), message(activity, "f1"));
    }

    /**
     * Reads the result text of one pager page; "f0" and "f1" are the fragment tags of the first
     * and second pages.
     */
    private static String message(GroundFaultActivity activity, String tab) {
        return ((TextView) activity.getSupportFragmentManager().findFragmentByTag(tab).getView().findViewById(R.id.GroundFaultResultMessageTextView)).getText().toString();
    }

    /** What the value dialog reports when the user enters a value. */
    private static void edit(GroundFaultActivity activity, String uri, String value) {
        Map<String, Object> map = new HashMap<>();
        map.put("TASK_MODE", "TASK_MODE_EDIT_TEXT_COMPLETED");
        map.put("URI", uri);
        map.put("RESULT", value);
        activity.taskCompleted(map);
        // Idling lets the screen's posted refresh run before the caller checks what it shows.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
