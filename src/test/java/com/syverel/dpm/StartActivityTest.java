package com.syverel.dpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;

import com.fenvador.android.util.FenvaDorAndroidUtil;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.StartApp;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Test
    public void firstStartAcceptsThePolicyUnpacksTheAppDataAndReachesHome() {
        Application app = StartApp.phone();
        Activity home = StartApp.startToHome();

        assertEquals(Arrays.asList("Measure", "Logging", "Battery tester", "Comparator", "Ground fault", "Drawing",
                "Energy check", "Harmonics", "Vector", "Waveform", "Event recording", "HID setting", "Memory download",
                "Cloud monitor"), StartApp.tileLabels(home));
        assertFalse(FenvaDorAndroidUtil.getPreferenceValue(app, "PREF_PRIVACY_POLICY_ACCEPTED_DATE", "").isEmpty());
        assertTrue(new File(AppUtil.getDeviceFilePath(app)).isFile());
        assertEquals("start", home.getIntent().getStringExtra("EXTRA_REFERRER"));
    }

    @Test
    public void refusingThePrivacyPolicyClosesTheApp() {
        Application app = StartApp.phone();
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();

        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(start.isFinishing());
        assertTrue(FenvaDorAndroidUtil.getPreferenceValue(app, "PREF_PRIVACY_POLICY_ACCEPTED_DATE", "").isEmpty());
    }
}
