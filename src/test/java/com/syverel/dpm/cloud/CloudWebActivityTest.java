/*
 * Walks the login, account and logout items of HomeMenuActivity. Login opens CloudWebActivity on
 * the login URL with a ?t= query. The test posts the account-creation form itself over HTTP and
 * hands the redirect's Location to the WebView client's onPageStarted, after which the screen must
 * have stored a token and finished with RESULT_OK. The account page URL must carry that token.
 * Logout must clear it locally at once and end it on the cloud later.
 */
package com.syverel.dpm.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.syverel.dpm.HomeMenuActivity;
import com.syverel.dpm.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StartApp;
import standin.cloud.CloudStandIn;

/** Logs in on the cloud's page, open the account page and log out, from the other menu. */
@RunWith(RobolectricTestRunner.class)
public class CloudWebActivityTest {

	@Test
	public void logInOpenTheAccountPageAndLogOut() throws Exception {
		StartApp.phone();
		CloudStandIn standIn = CloudTests.standIn();
		HomeMenuActivity menu = Robolectric.buildActivity(HomeMenuActivity.class).setup().get();

		shadowOf(menu).clickMenuItem(R.id.OpenLoginMenuItem);
		Intent login = shadowOf(menu).getNextStartedActivityForResult().intent;
		String url = login.getStringExtra("BROWSER_EXTRA");
		assertTrue(url, url.startsWith(menu.getString(R.string.cloud_login_url) + "?t="));
		CloudWebActivity web = Robolectric.buildActivity(CloudWebActivity.class, login).setup().get();
		WebView webView = web.findViewById(R.id.WebView);
		assertEquals(url, shadowOf(webView).getLastLoadedUrl());

		// The user creates an account on the page; its form sends the browser on to login_complete.
		HttpURLConnection form = (HttpURLConnection) new URL(standIn.baseUrl() + "/web/login").openConnection();
		// Redirects are not followed, so the 302's Location can be passed to the web view client
		// as the next page the browser would open.
		form.setInstanceFollowRedirects(false);
		form.setDoOutput(true);
		form.getOutputStream().write(("user=" + UUID.randomUUID() + "&password=secret&site=GLOBAL&action=create").getBytes(StandardCharsets.UTF_8));
		assertEquals(302, form.getResponseCode());
		shadowOf(webView).getWebViewClient().onPageStarted(webView, form.getHeaderField("Location"), null);

		assertTrue(web.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
		String token = CloudUtil.getToken(menu);
		assertEquals(CloudUtil.SESSION_STATUS_OK, CloudUtil.checkSessionAvailable(menu, true, true));

		shadowOf(menu).clickMenuItem(R.id.OpenAccountMenuItem);
		String account = shadowOf(menu).getNextStartedActivityForResult().intent.getStringExtra("BROWSER_EXTRA");
		assertTrue(account, account.contains("account.html?" + token));
		// The page is fetched over HTTP and read whole (the \A delimiter) to find the trial plan
		// name.
		try (Scanner page = new Scanner(new URL(account).openStream(), "UTF-8")) {
			assertTrue(page.useDelimiter("\\A").next().contains(CloudUtil.PLAN_TRIAL));
		}

		shadowOf(menu).clickMenuItem(R.id.LogoutMenuItem);
		// Logout clears the local token at once, but the cloud ends the session later. The loop
		// therefore restores the old token only for one check, clears it again, and waits until
		// the cloud rejects it.
		assertEquals("", CloudUtil.getToken(menu));
		CloudTests.waitUntil(() -> {
			FenvaDorAndroidUtil.setPreferenceValue(menu, "PREF_CLOUD_API_TOKEN", token);
			String status = CloudUtil.checkSessionAvailable(menu, true, false);
			FenvaDorAndroidUtil.setPreferenceValue(menu, "PREF_CLOUD_API_TOKEN", "");
			return CloudUtil.SESSION_STATUS_ERROR_RESULT_NG.equals(status);
		});
	}
}
