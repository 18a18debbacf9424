/*
 * Checks the account rules that CloudUtil enforces, using a fresh trial account signed in before
 * each test and a ListenerActivity that keeps task reports. Tests edit the map returned by
 * CloudTests.account directly, so CloudUtil's next call sees the new plan, limits or expiry date.
 * Plan refusals and error replies show a dialog, and shownMessage reads its text from the latest
 * AlertDialog. The threshold upload and the list download run off the main thread and are awaited
 * with waitUntil.
 */
package com.syverel.dpm.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Handler;
import android.widget.TextView;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.syverel.dpm.R;
import com.syverel.dpm.dao.MeasurementData;
import com.syverel.dpm.func.battery.CloudBatteryThresholdListActivity;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StartApp;

/** The account rules: the plan check, the trial date, an ended session, error replies. */
@RunWith(RobolectricTestRunner.class)
public class CloudPlanTest {
	private Application app;
	private String user;
	private CloudTests.ListenerActivity screen;

	@Before
	public void signIn() {
		app = StartApp.phone();
		user = CloudTests.signIn(app);
		screen = Robolectric.buildActivity(CloudTests.ListenerActivity.class).setup().get();
		// The session must be OK before each test, so a later failure comes from the change that
		// test makes and not from the sign-in.
		assertEquals(CloudUtil.SESSION_STATUS_OK, CloudUtil.isSessionAvailable(screen, true, new HashMap<>()));
	}

	/**
	 * Reads the message view of the dialog shown last; it throws if no dialog has been shown.
	 */
	private String shownMessage() {
		return ((TextView) ShadowAlertDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void cloudThresholdListNeedsAPaidPlan() throws Exception {
		// A new trial account fails the plan check and is shown the upgrade dialog.
		assertFalse(CloudUtil.isValidAccountPlan(screen, new HashMap<>()));
		assertEquals(app.getString(R.string.cloud_plan_upgrade_dialog_message), shownMessage());

		CloudTests.account(user).put("plan", "SF4190"); // a paid plan, set by the test alone
		assertTrue(CloudUtil.isValidAccountPlan(screen, new HashMap<>()));

		MeasurementData threshold = CloudTests.saveData(app, "battery_thresh", "Cells");
		String groupId = (String) CloudTests.account(user).get("defaultGroupId");
		new CloudUploadBatteryThresholdTask(screen, new Handler(), screen, null, Collections.singletonList(threshold), groupId, true).execute();
		CloudTests.waitUntil(() -> screen.last(CloudUploadHokTask.MY_TASK_MODE) != null);
		assertNull(screen.last(CloudUploadHokTask.MY_TASK_MODE).get("RESULT"));

		CloudBatteryThresholdListActivity list = Robolectric.buildActivity(CloudBatteryThresholdListActivity.class).setup().get();
		String uuid = (String) threshold.get("folder");
		// The list fills from the cloud asynchronously. Entries are matched by key against the
		// uploaded record's folder UUID, and the title given to saveData must come back as the
		// entry's title option.
		CloudTests.waitUntil(() -> list.dataEntryMap.values().stream().anyMatch(e -> uuid.equals(e.key)));
		KeyValueEntry entry = list.dataEntryMap.values().stream().filter(e -> uuid.equals(e.key)).findFirst().get();
		assertEquals("Cells", entry.optionMap.get("title"));

		// Checks every entry, then triggers the download menu action and waits until the entry's
		// cloud file exists on disk.
		list.findViewById(R.id.AllCheckButton).performClick();
		list.onMenuSelected("download_from_cloud");
		CloudTests.waitUntil(() -> CloudUtil.getCloudFile(entry).exists());
	}

	@Test
	public void freePlanPassesOnlyWithTemplatesInItsUsage() {
		Map<String, Object> account = CloudTests.account(user);
		// The free plan fails the check until the account's max map allows drawingTemplateCount 3;
		// after that, isAccountPlanAvailable returns "SF4181" and the plan check passes.
		account.put("plan", CloudUtil.PLAN_FREE);
		assertFalse(CloudUtil.isValidAccountPlan(screen, new HashMap<>()));
		((Map<String, Object>) account.get("max")).put("drawingTemplateCount", 3);
		assertEquals("SF4181", CloudUtil.isAccountPlanAvailable(screen, true, new HashMap<>()));
		assertTrue(CloudUtil.isValidAccountPlan(screen, new HashMap<>()));
	}

	@Test
	public void trialDateIsGivenOnlyWhenTheTrialEndsWithinAMonth() {
		Map<String, Object> account = CloudTests.account(user);
		// Expiry is stored as yyyyMMdd (BASIC_ISO_DATE), and getExpireDate returns it as
		// yyyy-MM-dd. For example, 20240511 comes back as 2024-05-11. The call also stores the
		// trial plan in PREF_CLOUD_PLAN.
		LocalDate in10 = LocalDate.now().plusDays(10);
		account.put("expire", in10.format(DateTimeFormatter.BASIC_ISO_DATE));
		assertEquals(in10.toString(), CloudUtil.getExpireDate(app));
		assertEquals(CloudUtil.PLAN_TRIAL, FenvaDorAndroidUtil.getPreferenceValue(app, "PREF_CLOUD_PLAN", ""));

		// A date 60 days ahead is outside the month, so null. A non-trial plan also gives null,
		// even with the 10-day date.
		account.put("expire", LocalDate.now().plusDays(60).format(DateTimeFormatter.BASIC_ISO_DATE));
		assertNull(CloudUtil.getExpireDate(app));
		account.put("plan", "SF4190");
		account.put("expire", in10.format(DateTimeFormatter.BASIC_ISO_DATE));
		assertNull(CloudUtil.getExpireDate(app));
	}

	@Test
	public void endedSessionOffersTheLoginAndCancelLogsOut() {
		String token = CloudUtil.getToken(app);
		// getResult waits for the auth call to finish, so the next check meets the ended session
		// while the token stored in preferences is still set.
		CloudUtil.startApi(app, token, null, CloudUtil.API_AUTH, null, null, null).getResult(); // ended on the cloud's side

		assertEquals(CloudUtil.SESSION_STATUS_ERROR_RESULT_NG, CloudUtil.isAccountPlanAvailable(screen, true, new HashMap<>()));
		assertEquals(app.getString(R.string.cloud_session_invalid_login_again_dialog_message), shownMessage());
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The negative button logs out. The stored token is cleared asynchronously, after which
		// checkSessionAvailable reports that no token exists.
		CloudTests.waitUntil(() -> "".equals(CloudUtil.getToken(app)));
		assertEquals(CloudUtil.SESSION_STATUS_ERROR_NO_TOKEN, CloudUtil.checkSessionAvailable(screen, true, false));
	}

	@Test
	public void errorRepliesGiveNullAndShowCodeAndReason() {
		Map<String, Object> error = new HashMap<>();
		// With an error map, the not-found reply returns null and fills "code". Because the last
		// argument is true, a dialog is shown whose message ends with "code : message".
		assertNull(CloudUtil.checkApiTask(screen, CloudUtil.startApi(screen, null, "/files/with_folders/nogroup", "folder=&depth=1", null), error, true));
		assertEquals("NOT_FOUND", error.get("code"));
		assertTrue(shownMessage(), shownMessage().endsWith("NOT_FOUND : no such measurement group"));
		// A body that is not JSON gives null, while a JSON body returns the parsed map.
		assertNull(CloudUtil.checkApiTask(screen, "<html>", false));
		assertEquals("OK", CloudUtil.checkApiTask(screen, "{\"result\":\"OK\",\"id\":\"1\"}", false).get("result"));
	}
}
