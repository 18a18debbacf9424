/*
 * Drives the cloud notification screens end to end under Robolectric, against the cloud that
 * CloudTests signs accounts in to, and checks what the cloud then holds. The first test walks
 * menu, setting screen and alarm screen, setting up each from the intent the previous one
 * launched. After each click it polls the cloud's application record through application() until
 * the change shows, because the requests finish off the main thread. The second test removes the
 * active network and checks that opening the settings shows a dialog and hides the progress
 * layout.
 */
package com.syverel.dpm.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.google.firebase.provider.FirebaseInitProvider;
import com.syverel.dpm.R;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StartApp;

/** Registers this phone for push notifications, switch them off, choose a group's alarms. */
@RunWith(RobolectricTestRunner.class)
public class CloudNotificationTest {

	/**
	 * Reads the application record for appId with GET /applications/{appId} and returns the
	 * reply's "application" entry. A reply that checkApiTask cannot parse gives null and a
	 * NullPointerException here, which waitUntil counts as the condition not holding yet.
	 */
	private static Map application(Application app, String appId) {
		return (Map) CloudUtil.checkApiTask(app, CloudUtil.startApi(app, null, "/applications/" + appId, null, null), false).get("application");
	}

	@Test
	public void registerSwitchAndChooseAlarms() {
		Application app = StartApp.phone();
		String user = CloudTests.signIn(app);
		String groupId = (String) CloudTests.account(user).get("defaultGroupId");
		// Android starts the manifest's providers (Firebase's among them) with the app's process;
		// Robolectric leaves that to the test. The phone's messaging token as an earlier fetch left it.
		Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.syverel.dpm.firebaseinitprovider");
		FenvaDorAndroidUtil.setPreferenceValue(app, "PREF_FCM_REGISTRATION_ID", "fcm-token-1");

		CloudNotificationMenuActivity menu = Robolectric.buildActivity(CloudNotificationMenuActivity.class).setup().get();
		menu.findViewById(R.id.OpenSettingView).performClick();
		// The click starts the setting screen only after work off the main thread, so the test
		// polls for the started intent instead of reading it at once.
		CloudTests.waitUntil(() -> shadowOf(menu).peekNextStartedActivity() != null);
		Intent settingIntent = shadowOf(menu).getNextStartedActivity();
		// EXTRA_DATA carries the application id; it is used to read the cloud record and is later
		// matched as the alarm contact's id.
		String appId = settingIntent.getStringExtra("EXTRA_DATA");
		CloudTests.waitUntil(() -> "fcm-token-1".equals(application(app, appId).get("deviceToken")));

		CloudNotificationSettingActivity setting = Robolectric.buildActivity(CloudNotificationSettingActivity.class, settingIntent).setup().get();
		// The click is held back until the switch is enabled; the click then has to turn
		// allowNotification to false on the cloud.
		CloudTests.waitUntil(() -> setting.findViewById(R.id.CloudNotificationSwitchView).isEnabled());
		setting.findViewById(R.id.CloudNotificationSwitchView).performClick();
		CloudTests.waitUntil(() -> Boolean.FALSE.equals(application(app, appId).get("allowNotification")));

		setting.findViewById(R.id.OpenSettingView).performClick();
		// The setting screen opens the alarm screen for a result, so its intent comes from
		// getNextStartedActivityForResult and is set up by hand.
		Intent alarmIntent = shadowOf(setting).getNextStartedActivityForResult().intent;
		CloudAlarmSettingActivity alarms = Robolectric.buildActivity(CloudAlarmSettingActivity.class, alarmIntent).setup().get();
		ViewGroup groups = alarms.findViewById(R.id.CloudAlarmView);
		// A group can be switched once its present contacts have arrived.
		CloudTests.waitUntil(() -> groups.getChildCount() > 0
				&& !((KeyValueEntry) groups.getChildAt(0).getTag()).optionMap.isEmpty());
		// Clicks the first group row, saves, and waits for the screen to finish before the alarms
		// are read back from the cloud.
		groups.getChildAt(0).performClick();
		alarms.findViewById(R.id.SaveButton).performClick();
		CloudTests.waitUntil(alarms::isFinishing);

		// In the reply, the first group entry must be the account's default group, and its first
		// contact must be this application, with type "app" and method "cross".
		Map reply = CloudUtil.checkApiTask(app, CloudUtil.startApi(app, null, CloudUtil.API_ALARMS_CONTACT, null, null), false);
		Map contacts = (Map) ((List) reply.get("contacts")).get(0);
		assertEquals(groupId, contacts.get("measurementGroupId"));
		Map contact = (Map) ((List) contacts.get("contacts")).get(0);
		assertEquals(appId, contact.get("id"));
		assertTrue("app".equals(contact.get("type")) && "cross".equals(contact.get("method")));
	}

	@Test
	public void settingWithoutANetworkShowsTheErrorAndFreesTheScreen() {
		Application app = StartApp.phone();
		CloudTests.signIn(app);
		Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.syverel.dpm.firebaseinitprovider");
		FenvaDorAndroidUtil.setPreferenceValue(app, "PREF_FCM_REGISTRATION_ID", "fcm-token-1");
		// Without an active network the failure is immediate: the dialog and the GONE progress
		// layout are checked at once, without waitUntil.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

		CloudNotificationMenuActivity menu = Robolectric.buildActivity(CloudNotificationMenuActivity.class).setup().get();
		menu.findViewById(R.id.OpenSettingView).performClick();
		assertNotNull(ShadowAlertDialog.getLatestDialog());
		assertEquals(View.GONE, menu.findViewById(R.id.ProgressLayout).getVisibility());
	}
}
