/*
 * Covers the logging function with one dummy meter: choosing channels, confirming the start, and
 * logging samples over simulated time. It also covers stopping and saving, reopening the record in
 * its viewer, the interval rule for several channels, and a series surviving a parcel round trip.
 * The setup builds the channel screen before each test and ticks the dummy meter so readings are
 * present. start walks the start dialog and returns the intent for the logging screen.
 * DummyMeters.tick drives time and pressPositive answers the open dialog, so the steps follow the
 * order in which the screens show their dialogs.
 */
package com.syverel.dpm.func.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.NumberPicker;

import androidx.fragment.app.DialogFragment;

import com.syverel.dpm.AppUtil;
import com.syverel.dpm.DataListActivity;
import com.syverel.dpm.R;
import com.syverel.dpm.func.DummyMeters;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LoggingActivityTest {

    /**
     * The channel screen, built fresh before every test; both start paths click through it.
     */
    private LoggingSelectChannelActivity select;

    @Before
    public void chooseTheDummyMetersChannels() throws Exception {
        DummyMeters.register(1);
        Intent intent = DummyMeters.startFunction("function_logging");
        // The function must route to the channel screen before that screen can be built from the
        // intent.
        assertEquals(LoggingSelectChannelActivity.class.getName(), intent.getComponent().getClassName());
        select = Robolectric.buildActivity(LoggingSelectChannelActivity.class, intent).setup().get();
        // Lets the dummy meter deliver readings so the channels can be logged.
        DummyMeters.tick(10);
    }

    /** Start → the start dialog (no upload) → the logging screen it opens. */
    private Intent start() {
        select.findViewById(R.id.LoggingActionLinearLayout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The start confirmation is a dialog fragment found by its tag; its positive button starts
        // logging without upload.
        DialogFragment confirm = (DialogFragment) select.getSupportFragmentManager().findFragmentByTag("CloudUploadConfirmDialogFragment");
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The logging screen is not launched here; the caller takes its intent and builds it.
        return shadowOf(select).getNextStartedActivity();
    }

    @Test
    public void logsTheCheckedChannelsOverTimeAndSavesThem() throws Exception {
        Intent intent = start();
        // With no settings changed, the start intent carries a 5-second interval and three
        // channels.
        assertEquals(5, intent.getIntExtra("EXTRA_INTERVAL", 0));
        assertEquals(3, intent.getParcelableArrayListExtra("EXTRA_CHANNEL").size());
        LoggingActivity logging = Robolectric.buildActivity(LoggingActivity.class, intent).setup().get();
        // 120 ticks of dummy time leave room for several samples.
        DummyMeters.tick(120);

        // The same action control now stops logging, and the positive answer to the dialog saves.
        logging.findViewById(R.id.LoggingActionLinearLayout).performClick();
        DummyMeters.pressPositive();

        File file = AppUtil.getDataContentFile(logging, logging.getMeasurementData());
        Map saved = AppUtil.file2json2map(file);
        List<Map> samples = (List<Map>) saved.get("list");
        // Channel units follow each channel's position: index 0 reads volts and index 2 hertz.
        assertTrue(samples.size() >= 2);
        for (Map sample : samples) {
            List<Map> channels = (List<Map>) sample.get("channels");
            assertEquals("V", channels.get(0).get("unit"));
            assertEquals("Hz", channels.get(2).get("unit"));
        }
        // Samples are stamped one interval apart.
        assertEquals(5, seconds(samples.get(1)) - seconds(samples.get(0)));
        assertEquals("logging", logging.getMeasurementData().get("type"));
        Intent next = shadowOf(logging).getNextStartedActivity();
        // After saving, the screen moves on to the data list.
        assertEquals(DataListActivity.class.getName(), next.getComponent().getClassName());

        // Review: the saved record opens in its viewer with its three channels.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AppUtil.startViewerActivity(host, logging.getMeasurementData(), null, logging.getMeasurementData().getMeasurementId(), new ArrayList<String>(), null, null);
        LoggingViewerActivity viewer = Robolectric.buildActivity(LoggingViewerActivity.class, shadowOf(host).getNextStartedActivityForResult().intent).setup().get();
        assertEquals(3, viewer.getDataList().size());
    }

    @Test
    public void withSeveralChannelsTheIntervalIsRaisedToFiveSeconds() {
        // The settings menu item is fired directly, and the intent it starts builds the settings
        // screen.
        select.onOptionsItemSelected(shadowOf(select).getOptionsMenu().findItem(R.id.FunctionLoggingSettingsMenuItem));
        ActivityController<LoggingSettingsActivity> controller = Robolectric.buildActivity(LoggingSettingsActivity.class, shadowOf(select).getNextStartedActivity()).setup();
        LoggingSettingsActivity settings = controller.get();
        ((NumberPicker) settings.findViewById(R.id.LoggingIntervalSecondNumberPicker)).setValue(2);
        ((NumberPicker) settings.findViewById(R.id.LoggingDurationHourNumberPicker)).setValue(0);
        ((NumberPicker) settings.findViewById(R.id.LoggingDurationMinuteNumberPicker)).setValue(10);
        settings.findViewById(R.id.SaveButton).performClick();
        // The settings screen is taken through pause, stop and destroy, as leaving it does, before
        // the channel screen starts again.
        controller.pause().stop().destroy();

        select.findViewById(R.id.LoggingActionLinearLayout).performClick();
        // "Log every 5 seconds?" comes first.
        DummyMeters.pressPositive();
        DialogFragment confirm = (DialogFragment) select.getSupportFragmentManager().findFragmentByTag("CloudUploadConfirmDialogFragment");
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(select).getNextStartedActivity();
        // The 2-second choice becomes 5 seconds after the prompt, because several channels are
        // logged.
        assertEquals(5, intent.getIntExtra("EXTRA_INTERVAL", 0));
        // 0 hours and 10 minutes give 10 × 60 = 600 seconds.
        assertEquals(600, intent.getIntExtra("EXTRA_DURATION", 0));
    }

    /** A series built from its parsed map keeps its values, statistics and colour through a parcel, as one built from its text does. */
    @Test
    public void aSeriesBuiltFromItsMapKeepsItsDataThroughAParcel() throws Exception {
        LoggingData data = new LoggingData("0", AppUtil.text2json2map(
                "{\"color\":\"ffa8423f\",\"statistics\":{\"max\":{\"value\":\"5.0\"}},\"values\":[{\"value\":\"1.0\"},{\"value\":\"5.0\"}]}"));
        // Writes the series to a parcel and reads it back.
        LoggingData restored = AppUtil.saveToAndRestoreFromParcel(data);
        assertEquals(2, restored.getValuesCount());
        assertEquals("5.0", restored.getMaxValue());
        // The colour text "ffa8423f" is read as an ARGB integer, alpha first.
        assertEquals(0xFFA8423F, restored.getColor());
    }

    /**
     * Turns an "HH:MM:SS" stamp into seconds of the day; for example, "01:02:05" gives 3600 + 120
     * + 5 = 3725.
     */
    private static int seconds(Map sample) {
        String[] t = ((String) sample.get("time")).split(":");
        return Integer.parseInt(t[0]) * 3600 + Integer.parseInt(t[1]) * 60 + Integer.parseInt(t[2]);
    }
}
