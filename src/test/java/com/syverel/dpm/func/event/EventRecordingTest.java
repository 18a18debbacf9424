/*
 * Walks the event recording function on a CM4001 meter registered with StandInMeters. It goes
 * through the device list, the channel setup with its stop time check, the watching screen and the
 * stop, then the bulk import, the edit and save, and finally the viewer with its detail. Each
 * screen is started from the intent its predecessor recorded. CloudTests.waitUntil holds each step
 * until the meter's answers have reached the screen. The meter's private eventStat and thresh
 * fields are read by reflection to see what the setup actually sent.
 */
package com.syverel.dpm.func.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.fenvador.android.util.KeyValueEntry;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;
import com.syverel.dpm.cloud.CloudTests;
import com.syverel.dpm.func.StandInMeters;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.meter.Meter;

/** Starts event recording on a meter, watch and stop it, import, save and review the events. */
@RunWith(RobolectricTestRunner.class)
public class EventRecordingTest {

	/**
	 * Reads a private field of Meter by name; setAccessible lets the read pass Java's access
	 * checks.
	 */
	private static Object field(Meter meter, String name) throws Exception {
		Field field = Meter.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(meter);
	}

	@Test
	public void recordImportSaveAndReview() throws Exception {
		Meter meter = StandInMeters.register("CM4001");
		Activity select = StandInMeters.startFunction("function_event");
		ListView devices = select.findViewById(R.id.DeviceListView);
		// Waits for the meter to be listed as not recording (EVENT_STAT "0") with a signal
		// strength filled in, before it is picked.
		CloudTests.waitUntil(() -> devices.getAdapter().getCount() > 0
				&& "0".equals(((KeyValueEntry) devices.getAdapter().getItem(0)).optionMap.get("EVENT_STAT"))
				&& ((KeyValueEntry) devices.getAdapter().getItem(0)).optionMap.get("rf_strength") != null);
		devices.performItemClick(null, 0, 0);
		EventSelectChannelActivity setup = (EventSelectChannelActivity) StandInMeters.start(shadowOf(select).getNextStartedActivity());

		RadioGroup channels = setup.findViewById(R.id.ChannelRadioGroup);
		// Waits until the meter has supplied its two channels.
		CloudTests.waitUntil(() -> channels.getChildCount() == 2);
		((EditText) setup.findViewById(R.id.ThresholdEditText)).setText("20");
		((CheckBox) setup.findViewById(R.id.FilterCheckBox)).setChecked(true);
		EditText stopTime = setup.findViewById(R.id.StopTimeEditText);
		// A stop time of 0 is rejected with a message dialog, which is closed before a valid time
		// of 10 is entered.
		stopTime.setText("0");
		setup.findViewById(R.id.StartButton).performClick();
		assertTrue(shownMessage(R.string.function_event_select_channel_stop_time_invalid_message));
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		stopTime.setText("10");
		setup.findViewById(R.id.StartButton).performClick();
		CloudTests.waitUntil(() -> shadowOf(setup).peekNextStartedActivity() != null);
		Intent watch = shadowOf(setup).getNextStartedActivity();
		assertEquals(EventActivity.class.getName(), watch.getComponent().getClassName());
		// Starting puts the meter's eventStat at 3 and stores the setup in thresh: 20 at index 0,
		// A at index 2, > at index 3 and 1 at index 4, with the filter box checked.
		assertEquals(3, field(meter, "eventStat"));
		String[] thresh = (String[]) field(meter, "thresh");
		assertEquals("20", thresh[0]);
		assertEquals("A", thresh[2]);
		assertEquals(">", thresh[3]);
		assertEquals("1", thresh[4]);

		EventActivity recording = (EventActivity) StandInMeters.start(watch);
		TextView stop = recording.findViewById(R.id.EventStopTextView);
		CloudTests.waitUntil(() -> stop.getText().length() > 0);
		// The threshold text joins the operator, the value and the unit held in thresh.
		assertEquals(">20 A", ((TextView) recording.findViewById(R.id.EventThresholdTextView)).getText().toString());
		// The action area offers a stop; confirming it should move the meter out of state 3.
		recording.findViewById(R.id.EventActionLinearLayout).performClick();
		CloudTests.waitUntil(() -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing());
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// fieldOrNull turns a failed read into null, so the reflection fits inside the wait
		// condition.
		CloudTests.waitUntil(() -> !Integer.valueOf(3).equals(fieldOrNull(meter)));
		assertTrue((Integer) field(meter, "eventStat") != 3);

		// Stopped: the import is offered, then the imported events are edited and saved.
		CloudTests.waitUntil(() -> shownMessage(R.string.function_event_confirm_dialog_import_message));
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		CloudTests.waitUntil(() -> shadowOf(recording).peekNextStartedActivity() != null);
		EventBulkImportActivity bulk = (EventBulkImportActivity) StandInMeters.start(shadowOf(recording).getNextStartedActivity());
		// The stopped meter is imported at once.
		CloudTests.waitUntil(() -> shadowOf(bulk).peekNextStartedActivity() != null);
		EventEditActivity edit = (EventEditActivity) StandInMeters.start(shadowOf(bulk).getNextStartedActivity());
		edit.findViewById(R.id.FinishButton).performClick();
		// The wait also requires CloudUploadCheckBox, so it skips earlier dialogs and catches the
		// save confirm dialog.
		CloudTests.waitUntil(() -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing()
				&& ShadowAlertDialog.getLatestDialog().findViewById(R.id.CloudUploadCheckBox) != null);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		CloudTests.waitUntil(() -> shadowOf(edit).peekNextStartedActivity() != null);
		// Saving opens the next screen with the new record's id.
		String measurementId = shadowOf(edit).getNextStartedActivity().getStringExtra("EXTRA_MEASUREMENT_ID");

		// Review: the saved record opens in the event viewer, its meter's events in the detail.
		Activity list = Robolectric.buildActivity(Activity.class).setup().get();
		AppUtil.startViewerActivity(list, null, null, measurementId, new ArrayList<>(), null, null);
		EventViewerActivity viewer = (EventViewerActivity) StandInMeters.start(shadowOf(list).getNextStartedActivity());
		ViewGroup records = viewer.findViewById(R.id.DataDragLinearLayout);
		// The saved record holds exactly one meter's events.
		assertEquals(1, records.getChildCount());
		records.getChildAt(0).findViewById(R.id.ActionFrameLayout).performClick();
		EventDataDetailActivity detail = (EventDataDetailActivity) StandInMeters.start(shadowOf(viewer).getNextStartedActivityForResult().intent);
		// The detail names the meter as its model and serial joined by "#", and shows the max
		// title.
		assertEquals(meter.model + "#" + meter.serial, ((TextView) detail.findViewById(R.id.DeviceNameTextView)).getText().toString());
		assertEquals(detail.getString(R.string.function_event_max_title), ((TextView) detail.findViewById(R.id.EventMaxMinTitleTextView)).getText().toString());
	}

	private static boolean shownMessage(int message) {
		Dialog dialog = ShadowAlertDialog.getLatestDialog();
		// The message view is looked up only in a dialog that is showing; otherwise the check is
		// false.
		TextView text = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
		return text != null && text.getText().toString().equals(RuntimeEnvironment.getApplication().getString(message));
	}

	/**
	 * Returns null instead of throwing, so callers inside a wait condition need no try block.
	 */
	private static Object fieldOrNull(Meter meter) {
		try {
			return field(meter, "eventStat");
		} catch (Exception e) {
			return null;
		}
	}
}
