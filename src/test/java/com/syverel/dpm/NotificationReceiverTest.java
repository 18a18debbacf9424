/*
 * Follows a push notification from arrival to the opened page. A message carrying a url without a
 * scheme is handed to CloudMessagingService, which stores it in PREF_PUSH_URL and posts a
 * notification. The notification's tap intent starts NotificationReceiver, which opens the page as
 * an https ACTION_VIEW intent, empties the preference and finishes.
 */
package com.syverel.dpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.google.firebase.messaging.RemoteMessage;
import com.syverel.dpm.cloud.CloudMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationReceiverTest {

	@Test
	public void opensThePageOfThePushNotification() {
		Application app = RuntimeEnvironment.getApplication();
		Robolectric.buildService(CloudMessagingService.class).create().get()
				.onMessageReceived(new RemoteMessage.Builder("cloud").addData("url", "example.org/alarm/1").build());
		assertEquals("example.org/alarm/1", FenvaDorAndroidUtil.getPreferenceValue(app, "PREF_PUSH_URL", ""));
		Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);

		// The saved intent is the one wrapped by the notification's PendingIntent, so building the
		// activity from it stands in for the user's tap.
		Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
		NotificationReceiver receiver = Robolectric.buildActivity(NotificationReceiver.class, tapped).setup().get();

		Intent browser = shadowOf(receiver).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://example.org/alarm/1", browser.getDataString());
		// With "x" as the fallback, this check cannot pass on the fallback value; it needs an
		// empty string actually stored.
		assertEquals("", FenvaDorAndroidUtil.getPreferenceValue(app, "PREF_PUSH_URL", "x"));
		assertTrue(receiver.isFinishing());
	}
}
