/*
 * Drives HomeActivity as a phone user would and checks which activity each control starts. The
 * first start opens the device list on its own. Function tiles and the footer tabs then start
 * their screens, with Measure tagged "home" as its referrer. The cloud tab starts nothing and
 * shows a launch dialog instead. A second start in the same test skips the device list and shows
 * the cloud expiry date that arrives in EXTRA_CLOUD_DATA.
 */
package com.syverel.dpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.syverel.dpm.func.logging.LoggingSelectChannelActivity;
import com.syverel.dpm.func.measure.MeasureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StartApp;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * getNextStartedActivity removes the intent it returns, so each call moves one step through
     * the started activities, and the helper returns null once none are left.
     */
    private static String next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void tilesOpenTheirFunctionsAndFooterTabsSwitchScreens() {
        StartApp.phone();
        // The first start's device list must be taken off the queue here, otherwise the next check
        // would read it instead of the Measure tile's intent.
        Activity home = StartApp.startToHome();
        assertEquals(DeviceListActivity.class.getName(), next(home));

        StartApp.tile(home, R.id.FunctionGridView, "Measure").performClick();
        Intent measure = shadowOf(home).getNextStartedActivity();
        assertEquals(MeasureActivity.class.getName(), measure.getComponent().getClassName());
        // MeasureActivity receives "home" as EXTRA_REFERRER, which tells it where it was opened
        // from.
        assertEquals("home", measure.getStringExtra("EXTRA_REFERRER"));
        StartApp.tile(home, R.id.FunctionGridView, "Logging").performClick();
        assertEquals(LoggingSelectChannelActivity.class.getName(), next(home));

        home.findViewById(R.id.DataListFrameLayout).performClick();
        assertEquals(DataListActivity.class.getName(), next(home));
        home.findViewById(R.id.OtherFrameLayout).performClick();
        assertEquals(HomeMenuActivity.class.getName(), next(home));
        // Home is the current tab; the cloud tab asks for a login first.
        assertEquals(home.getColor(R.color.menu_label_highlight_text_color), ((TextView) home.findViewById(R.id.MenuHomeTextView)).getCurrentTextColor());
        home.findViewById(R.id.CloudListFrameLayout).performClick();
        // null here proves the cloud tab started no activity, leaving only the dialog checked
        // next.
        assertNull(next(home));
        assertEquals(home.getString(R.string.function_cloudmonitor_confirm_dialog_launch_message),
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void deviceListOpensOnlyOnTheFirstStartAndATrialEndingSoonIsShown() {
        StartApp.phone();
        Activity first = StartApp.startToHome();
        assertEquals(DeviceListActivity.class.getName(), next(first));

        // The "start" referrer and a cloud date of 2030-01-31 make this second home screen format
        // that date into home_cloud_expire_message.
        Intent intent = new Intent(first, HomeActivity.class).putExtra("EXTRA_REFERRER", "start").putExtra("EXTRA_CLOUD_DATA", "2030-01-31");
        HomeActivity second = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        // The first start already happened earlier in this test, so this start must not open the
        // device list again.
        assertNull(next(second));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(second.getString(R.string.home_cloud_expire_message, "2030-01-31"), shadowOf(dialog).getMessage().toString());
    }
}
