/*
 * Drives the measurement screen through Robolectric against one registered dummy meter. Rows are
 * saved by the Save button, by meter readings pushed through taskCompleted, through the comment
 * dialog, with a calculated channel built in the settings and calculus screens, and from photos
 * returned by camera mode. Most tests start from the activity built in setup and feed it results
 * by hand with receiveResult or taskCompleted. They idle the main looper so posted dialog and
 * navigation work runs, then read the stored rows back through AppUtil.getDataList. The last test
 * empties the device list instead, so the screen has no meter.
 */
package com.syverel.dpm.func.measure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import com.fenvador.android.util.KeyValueEntry;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.DataListActivity;
import com.syverel.dpm.R;
import com.syverel.dpm.dao.ChannelData;
import com.syverel.dpm.func.DummyMeters;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.camera.CameraStandIn;

@RunWith(RobolectricTestRunner.class)
public class MeasureActivityTest {

    /**
     * The screen under test, built in startMeasureOnADummyMeter and read by the private helpers; a
     * test that needs other settings replaces it with a new build.
     */
    private MeasureActivity activity;

    @Before
    public void startMeasureOnADummyMeter() throws Exception {
        // Registers one dummy meter before the function starts so that the screen finds a device;
        // its id shows up in saved rows as DUMMY#000000001.
        DummyMeters.register(1);
        Intent intent = DummyMeters.startFunction("function_measure");
        // Checks that the measure function really routes to this activity before the activity is
        // built from the same intent.
        assertEquals(MeasureActivity.class.getName(), intent.getComponent().getClassName());
        activity = Robolectric.buildActivity(MeasureActivity.class, intent).setup().get();
        // Advances the dummy meter ten ticks so the screen has data before any Save tap.
        DummyMeters.tick(10);
    }

    @Test
    public void savesRowsByButtonAndOnTheMetersHoldThenFinishesToTheDataList() throws Exception {
        // Row 1 comes from the button. The held reading below adds row 2 and the unheld one adds
        // nothing, which is what the count of two checks.
        activity.findViewById(R.id.SaveButton).performClick();
        reading("1", "230.5");
        reading("0", "231.0");

        List<KeyValueEntry> rows = rows();
        assertEquals(2, rows.size());
        // The first row's first result records the meter it came from and carries three channel
        // values.
        assertEquals("DUMMY#000000001", result(rows.get(0)).get("instrument"));
        assertEquals(3, ((List) result(rows.get(0)).get("values")).size());
        // The held reading's volts become the second row's value, so rows come back in the order
        // they were saved.
        assertEquals("230.5", rows.get(1).value);
        // Rows saved this way mark the measurement as type general.
        assertEquals("general", activity.getMeasurementData().get("type"));

        // Finish: the confirm dialog (no upload) leads to the data list of this measurement.
        activity.taskCompleted(map("TASK_MODE", "TASK_MODE_BACK_FROM_ACTION_BAR"));
        // Idling lets the back-from-action-bar task show its upload confirmation fragment before
        // the fragment is looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment confirm = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("CloudUploadConfirmDialogFragment");
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the navigation triggered by the positive answer run, so the started intent can be
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DataListActivity.class.getName(), next.getComponent().getClassName());
        // The data list is opened for this measurement's id, with the measure function as
        // referrer.
        assertEquals("function_measure", next.getStringExtra("EXTRA_REFERRER"));
        assertEquals(activity.getMeasurementData().getMeasurementId(), next.getStringExtra("EXTRA_MEASUREMENT_ID"));
    }

    @Test
    public void theCommentEditorStoresItsTextOnTheSavedRow() throws Exception {
        // Turns the comment editor on in the stored settings file, then builds a new screen from a
        // fresh intent so that it starts with this setting.
        AppUtil.setMap(AppUtil.getAppFilePath(activity, "measure_settings.json"), "measure_settings", map("comment_editor", "show"));
        activity = Robolectric.buildActivity(MeasureActivity.class, DummyMeters.startFunction("function_measure")).setup().get();
        DummyMeters.tick(10);
        activity.findViewById(R.id.SaveButton).performClick();
        // With the editor on, Save posts the comment dialog, and idling shows it so it can be
        // found by its tag.
        shadowOf(Looper.getMainLooper()).idle();

        MeasureEditCommentDialogFragment dialog = (MeasureEditCommentDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("EditTextDialogFragment");
        ((EditText) dialog.getDialog().findViewById(R.id.InputEditText)).setText("panel 3");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Rows are read only after the positive button and an idle, by which point the typed text
        // is in the row's comment option.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("panel 3", rows().get(0).optionMap.get("comment"));
    }

    @Test
    public void aCalculatedChannelIsSavedWithTheRow() throws Exception {
        // Settings → "add a calculated channel" → the calculus editor gets the meter's channels.
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.FunctionMeasureSettingsMenuItem));
        // Choosing the settings item only records a started-for-result intent, and the settings
        // screen is then built from it by hand.
        Intent settingsIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        MeasureSettingsActivity settings = Robolectric.buildActivity(MeasureSettingsActivity.class, settingsIntent).setup().get();
        settings.findViewById(R.id.FunctionMeasureChannelCalculusLinearLayout).performClick();
        // Handing RESULT_OK with no data back to the measure screen is what makes it start the
        // calculus editor, whose intent is read next.
        shadowOf(activity).receiveResult(settingsIntent, Activity.RESULT_OK, null);

        Intent calculusIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The meter's channels travel as parcelables; indices 0 and 1 are bound below as A and B.
        ArrayList<ChannelData> channels = calculusIntent.getParcelableArrayListExtra("EXTRA_CHANNEL");
        MeasureChannelCalculusActivity calculus = Robolectric.buildActivity(MeasureChannelCalculusActivity.class, calculusIntent).setup().get();
        // A is the first channel, the reading's volts, and B the second, its 20.0 A. The fields
        // set A's factor to 2, the constant C to 0.5 and the unit to W.
        calculus.setChannelView("A", channels.get(0));
        calculus.setChannelView("B", channels.get(1));
        ((EditText) calculus.findViewById(R.id.AChannelEditText)).setText("2");
        ((EditText) calculus.findViewById(R.id.CChannelEditText)).setText("0.5");
        ((EditText) calculus.findViewById(R.id.ChannelUnitEditText)).setText("W");
        calculus.findViewById(R.id.SaveButton).performClick();
        // Forwards the calculus screen's own result code and intent to the measure screen, as the
        // framework would do on finish.
        shadowOf(activity).receiveResult(calculusIntent, shadowOf(calculus).getResultCode(), shadowOf(calculus).getResultIntent());

        // The held 100.0 V reading saves row 0, and the calculated channel is the first entry of
        // its values.
        reading("1", "100.0");
        Map calculated = result(rows().get(0));
        Map value = (Map) ((List) calculated.get("values")).get(0);
        // 2 × 100.0 V + 1 × 20.0 A + 0.5
        assertEquals(220.5, Double.parseDouble((String) value.get("value")), 1e-6);
        assertEquals("W", value.get("unit"));
    }

    @Test
    public void photosFromCameraModeAreAttachedToTheNextRow() throws Exception {
        Intent cameraIntent = openTheCameraInCameraMode();
        assertEquals(MeasureCameraActivity.class.getName(), cameraIntent.getComponent().getClassName());
        // The default of -1 makes a missing index fail this check rather than read as 0.
        assertEquals(0, cameraIntent.getIntExtra("EXTRA_INDEX", -1));

        // CameraX has no camera here: the photo the camera screen would save goes to its confirm screen.
        File folder = new File(AppUtil.getDataSavePath(activity, (String) activity.getMeasurementData().get("folder")));
        folder.mkdirs();
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(new File(folder, "1.jpg"))) {
            // A blank 64 by 48 bitmap, compressed to JPEG at quality 90, gives the file real image
            // content.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ArrayList<String> names = new ArrayList<>();
        names.add("1.jpg");
        MeasureUtil.startPhotoConfirmActivity(activity, activity.getMeasurementData(), names, 0, null, false);
        // The confirm screen is built from the intent the measure screen started. Save on it must
        // return RESULT_OK with the photo name in EXTRA_RESULT.
        MeasurePhotoConfirmActivity confirm = Robolectric.buildActivity(MeasurePhotoConfirmActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        confirm.findViewById(R.id.SaveButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());
        ArrayList<String> taken = new ArrayList<>();
        taken.add(shadowOf(confirm).getResultIntent().getStringExtra("EXTRA_RESULT"));

        // That name list comes back as the camera screen's result, which saves a row carrying it
        // as photo_name.
        shadowOf(activity).receiveResult(cameraIntent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("EXTRA_RESULT", taken));
        assertEquals(names, rows().get(0).optionMap.get("photo_name"));
    }

    @Test
    public void saveTappedBeforeTheCameraIsReadyIsIgnored() throws Exception {
        // Installs CameraStandIn into the application before the camera screen is built.
        CameraStandIn.install(RuntimeEnvironment.getApplication());
        Intent cameraIntent = openTheCameraInCameraMode();
        MeasureCameraActivity camera = Robolectric.buildActivity(MeasureCameraActivity.class, cameraIntent).setup().get();
        // Save is tapped straight after setup, before binding can finish; what follows checks that
        // the screen did not close because of it.
        camera.findViewById(R.id.SaveButton).performClick();
        // CameraX binds on its own threads; once bound (the light shows disabled: no flash) the
        // screen is still open.
        ImageView light = camera.findViewById(R.id.LightImageView);
        // Polls in 20 ms steps for up to 10 seconds until the light shows the disabled icon. Each
        // step runs main-looper tasks and also sleeps, so CameraX's own threads make progress.
        for (int waited = 0; waited < 10_000 && (light.getDrawable() == null
                || shadowOf(light.getDrawable()).getCreatedFromResId() != R.drawable.light_disabled_icon); waited += 20) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        // Asserted again so that a timeout fails on the icon instead of passing silently.
        assertEquals(R.drawable.light_disabled_icon, shadowOf(light.getDrawable()).getCreatedFromResId());
        assertFalse(camera.isFinishing());
    }

    @Test
    public void withNoRegisteredMeterTheScreenCloses() {
        // An empty stored device list leaves the screen no meter to use.
        AppUtil.setDeviceList(RuntimeEnvironment.getApplication(), new ArrayList<>());
        MeasureActivity empty = Robolectric.buildActivity(MeasureActivity.class, DummyMeters.startFunction("function_measure")).setup().get();
        assertTrue(empty.isFinishing());
        assertEquals(empty.getString(R.string.common_no_devices), ShadowToast.getTextOfLatestToast());
    }

    /** A reading from the dummy meter's address with the given HOLD flag (as the meter stand-in answers). */
    /** Turns camera mode on and taps the camera button, with the camera permission granted. */
    private Intent openTheCameraInCameraMode() {
        // Camera permission is granted first so that tapping the camera button does not stop at a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AppUtil.getPermission("PERMISSION_TYPE_CAMERA"));
        // Camera mode has to be on through its menu item before the button tap opens the camera
        // screen.
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.FunctionMeasureCameraOnMenuItem));
        activity.findViewById(R.id.CameraButton).performClick();
        // The dummy meter can't hold: the screen asks before opening the camera anyway.
        DummyMeters.pressPositive();
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the camera screen's intent so the caller can build that screen or answer it.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /**
     * Pushes one BLE-received result through taskCompleted, keyed by the dummy meter's id. The
     * header's sixth field is the hold flag, followed by three bracketed channels: the given
     * volts, 20.0 A and 50.0 Hz. Hold "1" with "230.5" saves a row valued 230.5; hold "0" saves
     * none.
     */
    private void reading(String hold, String volts) {
        Map<String, Object> result = new HashMap<>();
        result.put("DUMMY#000000001", "3,0,3,3,0," + hold + "\r\n[" + volts + ",,V,1,0,,][20.0,,A,4,0,,][50.0,,Hz,0,0,,]");
        Map<String, Object> data = map("TASK_MODE", "TASK_MODE_BLE_DATA_RECEIVED");
        data.put("RESULT", result);
        activity.taskCompleted(data);
        // Idling lets the screen finish handling the data before the caller reads rows.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads rows from storage on each call, so they reflect every save made so far.
     */
    private List<KeyValueEntry> rows() {
        return AppUtil.getDataList(activity, activity.getMeasurementData());
    }

    /**
     * Returns the first entry of a row's results list, and fails with an exception if the row has
     * no results.
     */
    private static Map result(KeyValueEntry row) {
        return (Map) ((List) row.optionMap.get("results")).get(0);
    }

    /**
     * Builds a mutable single-entry map, so callers can add keys such as RESULT afterwards.
     */
    private static Map<String, Object> map(String key, Object value) {
        Map<String, Object> map = new HashMap<>();
        map.put(key, value);
        return map;
    }
}
