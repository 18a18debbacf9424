package com.syverel.dpm.cloud;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.FenvaDorUtil;
import com.syverel.dpm.WebViewActivity;

/**
 * The cloud's login and account pages, opened by CloudUtil.openLoginPage and openAccountPage with
 * the extras of WebViewActivity. When the login page sends the browser on to its
 * "login_complete" page, the token and site that page's URL carries are stored in
 * PREF_CLOUD_API_TOKEN and PREF_CLOUD_API_SITE, where CloudUtil reads them, and the screen closes
 * with RESULT_OK. The account page only shows; back closes it.
 */
public class CloudWebActivity extends WebViewActivity {

	public static final String LOGIN_COMPLETE_PAGE = "login_complete";

	@Override
	protected void initWebView(WebView webView) {
		super.initWebView(webView);
		// Navigation stays in this view, as AppUtil.initWebView sets it; every page that starts,
		// a redirect after the login form included, is checked for the token.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				onPageUrl(url);
			}
		});
	}

	/**
	 * Stores the token of a login_complete URL and closes; returns false for any other page.
	 */
	protected boolean onPageUrl(String url) {
		Uri uri = Uri.parse(url);
		String token = uri.getQueryParameter("token");
		if (!LOGIN_COMPLETE_PAGE.equals(uri.getLastPathSegment()) || FenvaDorUtil.isNullOrNone(token))
			return false;

		FenvaDorAndroidUtil.setPreferenceValue(this, "PREF_CLOUD_API_TOKEN", token);
		String site = uri.getQueryParameter("site");
		if (!FenvaDorUtil.isNullOrNone(site))
			FenvaDorAndroidUtil.setPreferenceValue(this, "PREF_CLOUD_API_SITE", site);

		setResult(RESULT_OK);
		finish();
		return true;
	}
}
