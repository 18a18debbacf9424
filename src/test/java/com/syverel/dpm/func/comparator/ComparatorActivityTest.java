/*
 * Covers the comparator function at two levels. Two tests drive the screens: a channel is chosen
 * on a dummy meter, the criteria screen is filled in, readings are fed to ComparatorActivity as
 * BLE data reports, and the saved content file is read back. The other tests build
 * ComparatorCriteria directly from JSON and call getResult on single ChannelValue readings. They
 * show which side of an inequality fails, how absolute and over-range values are judged, how the
 * average criterion grows with each reading, and how the meter's own judgement is read from its
 * status.
 */
package com.syverel.dpm.func.comparator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;
import com.syverel.dpm.dao.ChannelValue;
import com.syverel.dpm.func.DummyMeters;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ComparatorActivityTest {

    @Test
    public void judgesEachHeldReadingAgainstTheCriteriaAndSavesThem() throws Exception {
        // Criteria: a fixed value, failing above 70 V.
        ComparatorActivity comparator = measureWithAFixedValueOf70(R.id.ComparatorFixedValueInequalityTypeGTRadioButton);
        // A row is recorded each time the meter reports HOLD.
        reading(comparator, "65.00", "1");
        // With the limit at 70 and ">" failing, the held 65 passes and the held 75 fails.
        reading(comparator, "75.00", "1");
        // The HOLD flag is 0 here, so no row is recorded, which is why the saved list has two rows
        // rather than three.
        reading(comparator, "80.00", "0");

        Map<String, Object> done = new HashMap<>();
        // Reported the way the confirm dialog reports completion; this ends the measurement and
        // writes the content file read below.
        done.put("TASK_MODE", "TASK_MODE_CONFIRM_COMPLETED");
        comparator.taskCompleted(done);
        shadowOf(Looper.getMainLooper()).idle();

        Map saved = AppUtil.file2json2map(AppUtil.getDataContentFile(comparator, comparator.getMeasurementData()));
        // The GT radio button is saved as the ">" inequality.
        assertEquals(">", saved.get("inequality"));
        List<Map> rows = (List<Map>) saved.get("list");
        assertEquals(2, rows.size());
        assertEquals("PASS", rows.get(0).get("result"));
        assertEquals("FAIL", rows.get(1).get("result"));
        assertEquals("comparator", comparator.getMeasurementData().get("type"));

        // Review: the saved record opens in its viewer with both rows.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Passes the measurement data, its id and an empty id list. The viewer is started for a
        // result, so its intent comes from getNextStartedActivityForResult.
        AppUtil.startViewerActivity(host, comparator.getMeasurementData(), null, comparator.getMeasurementData().getMeasurementId(), new ArrayList<String>(), null, null);
        ComparatorViewerActivity viewer = Robolectric.buildActivity(ComparatorViewerActivity.class, shadowOf(host).getNextStartedActivityForResult().intent).setup().get();
        assertEquals(2, viewer.getDataList().size());
    }

    /** The absolute box belongs to the fixed value: ticked there, it leaves an average criterion judging signed readings. */
    @Test
    public void anAverageCriterionJudgesSignedReadingsWhateverTheFixedValuesAbsoluteBox() throws Exception {
        // Ticks absolute for the fixed value, then turns on an average criterion with ">".
        ComparatorActivity comparator = measureWithAFixedValueOf70(R.id.ComparatorFixedAbsoluteValueCheckBox,
                R.id.ComparatorAverageValueCheckBox, R.id.ComparatorAverageValueInequalityTypeGTRadioButton);
        reading(comparator, "-10.00", "1");
        reading(comparator, "-20.00", "1"); // below the average -15.00, so it passes ">"
        Map<String, Object> done = new HashMap<>();
        done.put("TASK_MODE", "TASK_MODE_CONFIRM_COMPLETED");
        comparator.taskCompleted(done);
        shadowOf(Looper.getMainLooper()).idle();

        List<Map> rows = (List<Map>) AppUtil.file2json2map(AppUtil.getDataContentFile(comparator, comparator.getMeasurementData())).get("list");
        // After -10 and -20 the average is -15. The signed comparison -20 > -15 is false, so the
        // row passes; with magnitudes, 20 > 15 would have failed it.
        assertEquals("PASS", rows.get(1).get("result"));
    }

    @Test
    public void theInequalityNamesTheFailingSide() throws Exception {
        // ">=" names the failing side: 10 equals the limit and fails, while 9.99 is below it and
        // passes.
        ComparatorCriteria ge = fixed(">=", "10", false);
        assertEquals("FAIL", ge.getResult(value("10.00"), true));
        assertEquals("PASS", ge.getResult(value("9.99"), true));

        // In absolute mode the magnitude is compared: |-12| = 12 is not below 10, so it passes,
        // while |-5| = 5 is below 10, so it fails.
        ComparatorCriteria absoluteLess = fixed("<", "10", true);
        assertEquals("PASS", absoluteLess.getResult(value("-12.0"), true));
        assertEquals("FAIL", absoluteLess.getResult(value("-5.0"), true));
        // Over-range readings: above any threshold, and beyond it in absolute mode.
        assertEquals("PASS", fixed("<", "10", false).getResult(value("+OVER"), true));
        assertEquals("FAIL", fixed("<", "10", false).getResult(value("-OVER"), true));
        assertEquals("PASS", absoluteLess.getResult(value("-OVER"), true));
        // An empty inequality gives NONE whatever the value.
        assertEquals("NONE", fixed("", "10", false).getResult(value("5.0"), true));
    }

    @Test
    public void theAverageCriterionIncludesEachNewReading() throws Exception {
        // With offset true and a comparator_value of 1, the failing threshold sits one unit above
        // the running average.
        ComparatorCriteria average = new ComparatorCriteria("{\"type\":\"COMPARATOR_CRETERIA_TYPE_AVERAGE_VALUE\",\"inequality\":\">\",\"comparator_value\":\"1\",\"comparator_si\":\"\",\"offset\":true}");
        // Judged without counting before any value is counted, there is no average yet.
        assertEquals("NONE", average.getResult(value("10.0"), false));
        assertEquals("PASS", average.getResult(value("10.0"), true));   // 10 > 10 + 1 ? no
        assertEquals("FAIL", average.getResult(value("14.0"), true));   // 14 > 12 + 1
        // After 10 and 14 the average is 12, and the threshold 12 + 1 = 13 is returned in exponent
        // form as +1.300E+01.
        assertEquals("+1.300E+01", average.getExpthreshold());
    }

    @Test
    public void theMetersOwnComparatorIsReadFromItsStatus() throws Exception {
        // This type judges nothing itself but reads the meter's own judgement. The leading digit
        // of the status field, 1, 2 or 3, gives PASS, FAIL or WARNING, and an empty status gives
        // NONE.
        ComparatorCriteria own = new ComparatorCriteria("{\"type\":\"COMPARATOR_CRETERIA_TYPE_CHANNEL\"}");
        assertEquals("PASS", own.getResult(new ChannelValue("12.0", "", "V", "1", "0", "", "(1:10.0>)"), true));
        assertEquals("FAIL", own.getResult(new ChannelValue("9.0", "", "V", "1", "0", "", "(2:10.0>)"), true));
        assertEquals("WARNING", own.getResult(new ChannelValue("10.0", "", "V", "1", "0", "", "(3:10.0>)"), true));
        assertEquals("NONE", own.getResult(new ChannelValue("10.0", "", "V", "1", "0", "", ""), true));
    }

    /** Chooses the comparator's channel, ticks a fixed value of 70 and then each given view of the criteria screen, and starts measuring. */
    private static ComparatorActivity measureWithAFixedValueOf70(int... criteriaViewIds) throws Exception {
        // One dummy meter is registered, and ticking it fills the channel list before the action
        // tap.
        DummyMeters.register(1);
        ComparatorSelectChannelActivity select = Robolectric.buildActivity(ComparatorSelectChannelActivity.class, DummyMeters.startFunction("function_comparator")).setup().get();
        DummyMeters.tick(10);
        select.findViewById(R.id.ComparatorActionLinearLayout).performClick();

        // The criteria screen is started for a result, and Robolectric does not hand that result
        // back by itself, so receiveResult below passes it to the selector.
        Intent editIntent = shadowOf(select).getNextStartedActivityForResult().intent;
        ComparatorCriteriaEditActivity edit = Robolectric.buildActivity(ComparatorCriteriaEditActivity.class, editIntent).setup().get();
        edit.findViewById(R.id.ComparatorFixedValueCheckBox).performClick();
        ((EditText) edit.findViewById(R.id.ComparatorFixedValueEditText)).setText("70");
        // Each given id is clicked in order, after the fixed value of 70 has been typed.
        for (int id : criteriaViewIds) edit.findViewById(id).performClick();
        edit.findViewById(R.id.OkayButton).performClick();
        shadowOf(select).receiveResult(editIntent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());

        // Once the criteria are accepted, the selector starts the measure screen for a result, and
        // that intent builds the returned activity.
        return Robolectric.buildActivity(ComparatorActivity.class, shadowOf(select).getNextStartedActivityForResult().intent).setup().get();
    }

    /**
     * Builds a fixed-value criterion from the same JSON keys the criteria test uses for the other
     * types, with an empty comparator_si.
     */
    private static ComparatorCriteria fixed(String inequality, String value, boolean absolute) throws Exception {
        return new ComparatorCriteria("{\"type\":\"COMPARATOR_CRETERIA_TYPE_FIXED_VALUE\",\"inequality\":\"" + inequality
                + "\",\"comparator_value\":\"" + value + "\",\"comparator_si\":\"\",\"absolute\":" + absolute + "}");
    }

    /**
     * A reading on the V channel with an empty status, so only the value decides the judgement.
     */
    private static ChannelValue value(String value) {
        return new ChannelValue(value, "", "V", "1", "0", "", "");
    }

    /** A reading of the dummy meter's V channel, with its HOLD flag, as the meter stand-in answers ":BLE:QMEAS? 1". */
    private static void reading(ComparatorActivity activity, String value, String hold) {
        Map<String, Object> result = new HashMap<>();
        // The result is keyed by the dummy meter's id. The sixth field of the first line is the
        // HOLD flag, and the bracketed part lists the reading's fields in the order ChannelValue's
        // constructor takes them in value().
        result.put("DUMMY#000000001", "1,0,3,3,0," + hold + "\r\n[" + value + ",,V,1,0,,]");
        Map<String, Object> map = new HashMap<>();
        map.put("TASK_MODE", "TASK_MODE_BLE_DATA_RECEIVED");
        map.put("RESULT", result);
        activity.taskCompleted(map);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
