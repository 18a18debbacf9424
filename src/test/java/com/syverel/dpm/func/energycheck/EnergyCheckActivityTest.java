/*
 * Drives the energy check function end to end under Robolectric on an SV3001 meter registered with
 * StandInMeters. The first test walks the four measuring steps, then the save, the viewer and the
 * viewer's photo and map screens. The second test edits a meter constant preset in the settings.
 * Each child screen is started from the intent its parent recorded, and its result is handed back
 * with receiveResult, because Robolectric does not route activity results between screens.
 * holdPhone feeds fixed sensor readings to each measuring screen, and runUntil advances the meters
 * and the wall clock together while CameraX works on its own threads.
 */
package com.syverel.dpm.func.energycheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.DataListActivity;
import com.syverel.dpm.R;
import com.syverel.dpm.dao.MeasurementData;
import com.syverel.dpm.func.StandInMeters;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EnergyCheckActivityTest {

    /**
     * The meter's constants are read and the meter put on current; steps 1 to 3 each hold
     * a reading and take a photo, step 4 integrates the meter's energy over the tapped turns of the
     * meter disc and photographs it; each step records the phone's place and orientation and its
     * hashes. The record is saved and reviewed with its photos; the map can't be drawn under
     * Robolectric, so saving it only says so.
     */
    @Test
    public void measuresTheFourStepsThenSavesAndReviewsTheRecord() throws Exception {
        // startEnergyCheck has already let the function connect to the meter, so the meter list
        // and constants can be asserted at once.
        EnergyCheckActivity check = startEnergyCheck();
        assertEquals(13, check.meterList.size());
        // The expected constant is 300 over 1, joined by "./" and built from the app's own unit
        // strings. The same string is checked on the main screen, in the integration dialog and in
        // the viewer.
        String constant = "300" + check.getString(R.string.function_energycheck_const_value_cyc) + "./1" + check.getString(R.string.function_energycheck_const_value_kwh);
        assertEquals(constant, ((TextView) check.findViewById(R.id.DataFixedValueTextView)).getText().toString());
        assertEquals("A", ((TextView) check.findViewById(R.id.DataUnitTextView1)).getText().toString());

        // the phone's place (its GPS), and its sensors: lying level, its top towards the west
        Location place = new Location(LocationManager.GPS_PROVIDER);
        place.setLatitude(35.6812);
        place.setLongitude(139.7671);
        place.setAccuracy(5);
        place.setTime(System.currentTimeMillis());
        // The shadow LocationManager receives this fix, and the saved record later reads its
        // latitude and longitude back.
        shadowOf(check.getSystemService(LocationManager.class)).simulateLocation(place);
        SensorManager sensors = check.getSystemService(SensorManager.class);
        // holdPhone looks both sensors up with getDefaultSensor, so they are added before the
        // first measuring screen opens.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));

        // Steps 1 to 3 share one path. Measure starts the step screen with the step number as
        // EXTRA_REFERRER, Save finishes it, and its result is passed to the main screen by hand.
        for (int step = 1; step <= 3; step++) {
            check.findViewById(R.id.MeasureButton).performClick();
            Intent intent = shadowOf(check).getNextStartedActivityForResult().intent;
            assertEquals(String.valueOf(step), intent.getStringExtra("EXTRA_REFERRER"));
            EnergyCheckStepMeasureActivity measure = (EnergyCheckStepMeasureActivity) holdPhone(StandInMeters.start(intent), sensors);
            // Save is only clicked once mImageCapture is set, which happens off the main thread
            // while CameraX binds.
            runUntil(() -> measure.mImageCapture != null);
            measure.findViewById(R.id.SaveButton).performClick();
            runUntil(measure::isFinishing);
            shadowOf(check).receiveResult(intent, shadowOf(measure).getResultCode(), shadowOf(measure).getResultIntent());
            // Lets the main screen take in the step's result before the next Measure click.
            StandInMeters.run(2000);
        }

        // The fourth Measure click opens the integration dialog instead of a step screen; the
        // dialog's positive button then starts the energy screen.
        check.findViewById(R.id.MeasureButton).performClick();
        StandInMeters.run(100);
        AlertDialog integration = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(constant, ((TextView) integration.findViewById(R.id.IntegrationTextView)).getText().toString());
        integration.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandInMeters.run(100);
        Intent intent = shadowOf(check).getNextStartedActivityForResult().intent;
        EnergyCheckElectricalEnergyMeasureActivity energy = (EnergyCheckElectricalEnergyMeasureActivity) holdPhone(StandInMeters.start(intent), sensors);
        View disc = energy.findViewById(R.id.TapView);
        // Taps begin only after the disc view has been enabled.
        runUntil(disc::isEnabled);
        // The bound is inclusive, so the loop taps integrationcycle + 1 times; for example,
        // integrationcycle 3 gives 4 taps. Each tap is a down then an up event, followed by a run.
        for (int turn = 0; turn <= energy.integrationcycle; turn++) {
            disc.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
            disc.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
            StandInMeters.run(2000);
        }
        // After the last tap, the energy screen starts the camera screen for the meter photo.
        StandInMeters.run(3000);
        Intent meterPhoto = shadowOf(energy).getNextStartedActivityForResult().intent;
        EnergyCheckMeasureCameraActivity camera = (EnergyCheckMeasureCameraActivity) StandInMeters.start(meterPhoto);
        runUntil(camera::isFinishing); // it takes the photo after its countdown
        shadowOf(energy).receiveResult(meterPhoto, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        // Once the photo result arrives, the energy screen finishes itself, and its own result is
        // then passed on to the main screen.
        assertTrue(energy.isFinishing());
        shadowOf(check).receiveResult(intent, shadowOf(energy).getResultCode(), shadowOf(energy).getResultIntent());
        StandInMeters.run(1000);

        // Finish is visible only now that all four steps hold data.
        assertEquals(View.VISIBLE, check.findViewById(R.id.FinishButton).getVisibility());
        check.findViewById(R.id.FinishButton).performClick();
        StandInMeters.run(100);
        // Finish shows the upload confirm dialog as a fragment, found by its tag. Accepting it
        // saves the record and opens DataListActivity with the record's id.
        DialogFragment confirm = (DialogFragment) check.getSupportFragmentManager().findFragmentByTag("CloudUploadConfirmDialogFragment");
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandInMeters.run(2000);
        Intent list = shadowOf(check).getNextStartedActivity();
        assertEquals(DataListActivity.class.getName(), list.getComponent().getClassName());
        String id = list.getStringExtra("EXTRA_MEASUREMENT_ID");
        MeasurementData record = AppUtil.getMeasurementData(check, id);
        // The record keeps the place as tab-separated fields: latitude, longitude, then two zeros.
        assertEquals("35.6812\t139.7671\t0\t0", record.get("gps"));

        // Opens the viewer from the record id, the same way the data list does.
        AppUtil.startViewerActivity(check, null, null, id, new ArrayList<String>(), null, null);
        EnergyCheckViewerActivity viewer = (EnergyCheckViewerActivity) StandInMeters.start(shadowOf(check).getNextStartedActivity());
        String seed = check.getString(R.string.function_energycheck_hash_seed);
        for (int step = 1; step <= 4; step++) {
            Map saved = viewer.saveDataList.get(step - 1).optionMap;
            // Step 4 keeps its energy under ch3 in Wh, while steps 1 to 3 keep a current under ch1
            // in A. Each value must match the DataValueTextView numbered after its step.
            Map shown = (Map) saved.get(step == 4 ? "ch3" : "ch1");
            assertEquals(step == 4 ? "Wh" : "A", shown.get("unit"));
            assertEquals(shown.get("value"), ((TextView) viewer.findViewById(FenvaDorAndroidUtil.getResourceId(viewer, "id", "DataValueTextView" + step))).getText().toString());
            List gps = (List) saved.get("gps");
            // Index 8 of the place list holds -90.0. The magnetic field along +x sent by holdPhone
            // puts north at the phone's right, so its top faces west.
            assertEquals(Arrays.asList("35.6812", "139.7671", "-90.0"), Arrays.asList(gps.get(0), gps.get(1), gps.get(8)));
            File photo = new File(AppUtil.getDataSavePath(check, (String) record.get("folder")), "step" + step + "picture.jpg");
            assertEquals(photo.getName(), saved.get("picname"));
            List hashes = (List) saved.get("stephash");
            // As EnergyCheckUtilTest shows, an empty hash would mean a missing photo or too few
            // place entries. Recomputing the hashes from the saved map and the photo file must
            // give back the stored four.
            assertFalse(hashes.contains(""));
            assertEquals(EnergyCheckUtil.createStepHash(seed, saved, photo), hashes);
        }
        assertEquals(constant, ((TextView) viewer.findViewById(R.id.DataFixedValueTextView)).getText().toString());

        // Clicking step 1's row opens its photo, which must decode to a drawable of nonzero width.
        viewer.findViewById(R.id.DataLinearLayout1).performClick();
        Activity image = StandInMeters.start(shadowOf(viewer).getNextStartedActivityForResult().intent);
        assertTrue(((ImageView) image.findViewById(R.id.DataImageView)).getDrawable().getIntrinsicWidth() > 0);

        // The map screen opens, but saving its image fails here and the failure toast is shown.
        viewer.findViewById(R.id.CreateMapButton).performClick();
        Activity map = StandInMeters.start(shadowOf(viewer).getNextStartedActivityForResult().intent);
        map.findViewById(R.id.SaveButton).performClick();
        assertEquals(map.getString(R.string.common_image_save_failed), ShadowToast.getTextOfLatestToast());
    }

    /** The settings overwrite the preset of the meter constant in use on the meter, and step 4 then shows it. */
    @Test
    public void savesAMeterPresetFromTheSettings() {
        EnergyCheckActivity check = startEnergyCheck();
        // The settings menu item starts EnergyCheckSettingsActivity for a result.
        check.onOptionsItemSelected(new RoboMenuItem(R.id.FunctionMeasureSettingsMenuItem));
        Intent intent = shadowOf(check).getNextStartedActivityForResult().intent;
        EnergyCheckSettingsActivity settings = (EnergyCheckSettingsActivity) StandInMeters.start(intent);

        // Edit opens the preset editor, where the constant is set to 600 over 2.
        settings.findViewById(R.id.EditButton).performClick();
        AlertDialog editor = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) editor.findViewById(R.id.MeterPresetCycEditText)).setText("600");
        ((EditText) editor.findViewById(R.id.MeterPresetKwhEditText)).setText("2");
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandInMeters.run(500);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // it is the one in use
        StandInMeters.run(3000);
        String constant = "600" + check.getString(R.string.function_energycheck_const_value_cyc) + "./2" + check.getString(R.string.function_energycheck_const_value_kwh);
        // The settings screen shows the new constant once the 3000 run has let the write finish.
        assertEquals(constant, ((TextView) settings.findViewById(R.id.MeterValueTextView)).getText().toString());

        // Back finishes the settings with a result; handing that result to the main screen makes
        // it show the new constant.
        settings.onBackPressed();
        shadowOf(check).receiveResult(intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        assertEquals(constant, ((TextView) check.findViewById(R.id.DataFixedValueTextView)).getText().toString());
    }

    /** The phone's sensors report it lying level with its top towards the west (magnetic north to its right). */
    private static Activity holdPhone(Activity screen, SensorManager sensors) {
        Sensor gravity = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), compass = sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        // Gravity lying wholly along z means the phone lies flat and face up.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(gravity, new float[] {0, 0, 9.81f}).build());
        // A field of 20 along x and -40 along z puts magnetic north at the phone's right in the
        // horizontal plane. The downward part of the field does not change the heading.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(compass, new float[] {20, 0, -40}).build());
        // Returns the screen it was given, so the call can wrap StandInMeters.start.
        return screen;
    }

    /** Lets the app, the meter and CameraX (on its own threads, in real time) go on until done, 30 s at most. */
    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        // Runs at most 300 rounds. Each round calls StandInMeters.run(100) and then sleeps 20 ms
        // of real time so CameraX threads can progress. When the rounds run out it returns without
        // failing, and the next assertion shows what is missing.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            StandInMeters.run(100);
            Thread.sleep(20);
        }
    }

    /**
     * Registers the SV3001 first, so the function's device selection can find it.
     */
    private static EnergyCheckActivity startEnergyCheck() {
        StandInMeters.register("SV3001");
        // The started function screen goes through StandInMeters.select, which yields the energy
        // check activity.
        EnergyCheckActivity check = (EnergyCheckActivity) StandInMeters.select(StandInMeters.startFunction("function_energycheck"));
        // The long run gives the function time to connect and load the meter list before the tests
        // look at it.
        StandInMeters.run(20000);
        return check;
    }
}
