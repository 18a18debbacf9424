/*
 * Drives the start screen under Robolectric in four cases: a first start that ends on the home
 * screen, two older installs whose records are moved off shared storage (one with a record whose
 * files are gone), and refusing the privacy policy. Each test builds a fresh phone application
 * first. It then reads what the start sequence leaves behind: the stored policy acceptance date,
 * the unpacked device file, the referrer extra and the rewritten record files.
 */
package com.syverel.dpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.FenvaDorUtil;
import com.syverel.dpm.cloud.CloudTests;
import com.syverel.dpm.dao.MeasurementData;

import java.io.File;
import java.time.Duration;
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
        // startToHome runs the whole start sequence, so the checks below see only its end state.
        Activity home = StartApp.startToHome();

        // The list is compared element by element, so a reordered or renamed tile on the home
        // screen fails here.
        assertEquals(Arrays.asList("Measure", "Logging", "Battery tester", "Comparator", "Ground fault", "Drawing",
                "Energy check", "Harmonics", "Vector", "Waveform", "Event recording", "HID setting", "Memory download",
                "Cloud monitor"), StartApp.tileLabels(home));
        // A non-empty acceptance date is the only sign of acceptance that this test reads.
        assertFalse(FenvaDorAndroidUtil.getPreferenceValue(app, "PREF_PRIVACY_POLICY_ACCEPTED_DATE", "").isEmpty());
        assertTrue(new File(AppUtil.getDeviceFilePath(app)).isFile());
        // The home screen must carry the referrer "start", showing that it was opened by the start
        // screen.
        assertEquals("start", home.getIntent().getStringExtra("EXTRA_REFERRER"));
    }

    /** An older install keeps its records on shared storage: they are copied, and the copies get the new RF scale. */
    @Test
    public void migratesAnOlderInstallAndConvertsTheRfStrengthOfTheCopiesTheAppReads() throws Exception {
        Application app = StartApp.phone();
        // With an acceptance date already stored, the start is not held at the policy dialog, so
        // the run reaches the migration.
        FenvaDorAndroidUtil.setPreferenceValue(app, "PREF_PRIVACY_POLICY_ACCEPTED_DATE", "2020-01-01 00:00:00");
        AppUtil.checkExternalStorageDirectorySupport(app); // the older version's process: shared storage, not migrated
        MeasurementData record = CloudTests.saveData(app, "general", "Before the update");
        File old = AppUtil.getTargetContentFile(app, record);
        // The test writes two rows with RF strengths 0 and 1. After the update the copy must read
        // 3 and 2, as the assertion below checks.
        FenvaDorUtil.writeFile(old, "{\"data\":[{\"rf_strength\":\"0\"},{\"rf_strength\":\"1\"}]}".getBytes("UTF-8"));

        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // The start screen works off the main thread, so the test polls until it has started its
        // next activity before following it.
        CloudTests.waitUntil(() -> shadowOf(start).peekNextStartedActivity() != null);
        StartApp.follow(start, MainActivity.class, Duration.ZERO);

        File read = AppUtil.getTargetContentFile(app, record);
        // The app must now read from a different path than the shared-storage file, which shows
        // the record was copied and not rewritten in place.
        assertNotEquals(old, read);
        // Only the copy is checked; file2json2map turns the JSON into maps, so the values print
        // without quotes.
        assertEquals("[{rf_strength=3}, {rf_strength=2}]", AppUtil.file2json2map(read).get("data").toString());
    }

    /** A record whose files are gone does not stop the update's start. */
    @Test
    public void migratesAnOlderInstallWithARecordWhoseFilesAreGone() throws Exception {
        Application app = StartApp.phone();
        FenvaDorAndroidUtil.setPreferenceValue(app, "PREF_PRIVACY_POLICY_ACCEPTED_DATE", "2020-01-01 00:00:00");
        AppUtil.checkExternalStorageDirectorySupport(app); // the older version's process: shared storage, not migrated
        MeasurementData gone = CloudTests.saveData(app, "picture_img", "Deleted photo");
        // Deleting the record's folder leaves its saved entry pointing at files that no longer
        // exist.
        org.apache.commons.io.FileUtils.deleteDirectory(new File(AppUtil.getDataSavePath(app, (String) gone.get("folder"))));

        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        CloudTests.waitUntil(() -> shadowOf(start).peekNextStartedActivity() != null);
        // There is no assertion: reaching the main activity without an exception is the check.
        StartApp.follow(start, MainActivity.class, Duration.ZERO);
    }

    @Test
    public void refusingThePrivacyPolicyClosesTheApp() {
        Application app = StartApp.phone();
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();

        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The negative button leads to a further dialog, so the looper is idled before its
        // positive button is clicked.
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // Both buttons together must finish the start screen.
        assertTrue(start.isFinishing());
        // The refusal must leave the acceptance date unset.
        assertTrue(FenvaDorAndroidUtil.getPreferenceValue(app, "PREF_PRIVACY_POLICY_ACCEPTED_DATE", "").isEmpty());
    }
}
