package com.syverel.dpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.syverel.dpm.dao.MeasurementData;
import com.syverel.dpm.db.AppDBConnection;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import standin.StartApp;

@RunWith(RobolectricTestRunner.class)
public class CameraEditActivityTest {

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int waited = 0; !done.getAsBoolean() && waited < 10_000; waited += 20) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    /** Photo record from the other menu: the shutter takes a picture, saved as a picture record. */
    @Test
    public void photoRecordSavesTheCapturedPicture() throws InterruptedException {
        StartApp.phone();
        Activity home = StartApp.startToHome();
        shadowOf(home).getNextStartedActivity(); // the first start's device list
        home.findViewById(R.id.OtherFrameLayout).performClick();
        HomeMenuActivity menu = StartApp.follow(home, HomeMenuActivity.class, Duration.ZERO);
        StartApp.tile(menu, R.id.MenuGridView, "Photo record").performClick();
        CameraEditActivity camera = StartApp.follow(menu, CameraEditActivity.class, Duration.ZERO);

        // CameraX works on its own threads. Once the camera is bound, the light shows disabled
        // (the camera has no flash); the shutter is pressed then. Once the photo is saved, the back
        // button leads to the saved data.
        ImageView light = camera.findViewById(R.id.LightImageView);
        waitFor(() -> light.getDrawable() != null
                && shadowOf(light.getDrawable()).getCreatedFromResId() == R.drawable.light_disabled_icon);
        camera.findViewById(R.id.SaveButton).performClick();
        TextView back = camera.findViewById(R.id.BackTextView);
        waitFor(() -> camera.getString(R.string.footer_menu_data).contentEquals(back.getText()));
        camera.findViewById(R.id.BackLinearLayout).performClick();
        Intent list = shadowOf(camera).getNextStartedActivity();

        assertEquals(DataListActivity.class.getName(), list.getComponent().getClassName());
        String id = list.getStringExtra("EXTRA_MEASUREMENT_ID");
        AppDBConnection db = AppDBConnection.createAppDBConnection(camera);
        MeasurementData data = db.getMeasurementData(id, true);
        db.close();
        assertEquals("picture_img", data.get("type"));
        File[] saved = new File(AppUtil.getDataSavePath(camera, (String) data.get("folder"))).listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".jpg") && saved[0].length() > 0);
    }
}
