package com.syverel.dpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;

import com.fenvador.android.util.FenvaDorAndroidUtil;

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
		// What the push leaves: the page to open and the app's notification channel.
		FenvaDorAndroidUtil.setPreferenceValue(app, "PREF_PUSH_URL", "example.org/alarm/1");
		app.getSystemService(NotificationManager.class).createNotificationChannel(
				new NotificationChannel(app.getPackageName(), "alarms", NotificationManager.IMPORTANCE_DEFAULT));

		NotificationReceiver receiver = Robolectric.buildActivity(NotificationReceiver.class,
				new Intent(app, NotificationReceiver.class).putExtra("EXTRA_DATA", "example.org/alarm/1")).setup().get();

		Intent browser = shadowOf(receiver).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://example.org/alarm/1", browser.getDataString());
		assertEquals("", FenvaDorAndroidUtil.getPreferenceValue(app, "PREF_PUSH_URL", "x"));
		assertTrue(receiver.isFinishing());
	}
}
