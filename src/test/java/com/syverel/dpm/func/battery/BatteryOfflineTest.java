/*
 * Drives the battery function through its screens without waiting for any tester reading. The
 * function is opened from its selection screen, and each following screen is built with
 * BatteryTests.start from the intent the previous one recorded, so the test follows the app's own
 * launch chain. The settings screen is checked for a stored preference, and the maintenance menus
 * are checked for the threshold list and its editor. The same list then shows that its cloud
 * button gives an upgrade message to the signed-in account until the test puts a paid plan on it.
 */
package com.syverel.dpm.func.battery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;

import com.syverel.dpm.R;
import com.syverel.dpm.cloud.CloudTests;
import com.syverel.dpm.func.StandInMeters;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BatteryOfflineTest {

    /**
     * Picks an item of the most recent alert dialog. The looper is drained first so a dialog
     * posted by the previous tap is showing, and drained again afterwards so the click's follow-up
     * (the next menu or a started screen) has run before the caller looks.
     */
    private static void choose(int item) {
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Without a tester only the settings and the tables can be edited; the tables' cloud list stays
     * closed to an unpaid account and opens for a paid one.
     */
    @Test
    public void editsTablesOfflineAndKeepsTheCloudListToPaidPlans() {
        // Only registers the tester. Unlike BatteryTests.startOnTester, this path taps
        // ActionButton and waits for no reading.
        StandInMeters.register("BT3554");
        Activity select = StandInMeters.startFunction("function_battery");
        select.findViewById(R.id.ActionButton).performClick();
        BatteryActivity battery = BatteryTests.start(BatteryActivity.class, shadowOf(select).getNextStartedActivity());

        battery.findViewById(R.id.FunctionBatterySettingsFrameLayout).performClick();
        BatterySettingsActivity settings = BatteryTests.start(BatterySettingsActivity.class, shadowOf(battery).getNextStartedActivity());
        // Lets the settings fragment attach; without this idle, getFragments() could still be
        // empty and get(0) would throw.
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat) settings.getSupportFragmentManager().getFragments().get(0);
        ((TwoStatePreference) screen.findPreference("FunctionBatterySettingsImport")).performClick();
        // The switch's value is read back from the default shared preferences through the battery
        // activity's context, which is where other screens of the app would read it.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(battery).getBoolean("FunctionBatterySettingsImport", false));
        // Panning is expected to be on already, with no click on it in this test.
        assertTrue(((TwoStatePreference) screen.findPreference("FunctionBatterySettingsPanning")).isChecked());

        battery.findViewById(R.id.FunctionBatteryMaintenanceFrameLayout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Item 0 of this menu (Thresholds) opens a second menu of two items, and item 0 of that
        // one starts the list screen.
        assertArrayEquals(new CharSequence[]{"Thresholds", "Profiles"}, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
        choose(0);
        assertEquals(2, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
        choose(0);
        Intent listIntent = shadowOf(battery).getNextStartedActivity();
        // EXTRA_TEXT carries "offline" to the list and on to each screen the list starts, as the
        // following checks show.
        assertEquals("offline", listIntent.getStringExtra("EXTRA_TEXT"));
        BatteryThresholdListActivity list = BatteryTests.start(BatteryThresholdListActivity.class, listIntent);
        shadowOf(Looper.getMainLooper()).idle();
        // the new tables open in their editor, offline too
        assertEquals("offline", shadowOf(list).getNextStartedActivity().getStringExtra("EXTRA_TEXT"));

        // After sign-in, the account's plan is whatever sign-in gave it, and the cloud button
        // starts nothing and shows the upgrade message instead.
        String user = CloudTests.signIn(list);
        list.findViewById(R.id.CloudListFrameLayout).performClick();
        assertNull(shadowOf(list).getNextStartedActivity());
        assertEquals(list.getString(R.string.cloud_plan_upgrade_dialog_message),
                ((TextView) ShadowAlertDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        CloudTests.account(user).put("plan", "SF4190"); // a paid plan, set by the test alone
        // The same button, tapped after the account's plan changed, now starts the cloud table
        // list, and that list is still marked offline.
        list.findViewById(R.id.CloudListFrameLayout).performClick();
        Intent cloud = shadowOf(list).getNextStartedActivity();
        assertEquals(CloudBatteryThresholdListActivity.class.getName(), cloud.getComponent().getClassName());
        assertEquals("offline", cloud.getStringExtra("EXTRA_TEXT"));
    }
}
