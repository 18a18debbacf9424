/*
 * Shows a web page described by intent extras. Mode BROWSER_EXTRA_MODE_URL loads the string in
 * BROWSER_EXTRA as a URL. Mode BROWSER_EXTRA_MODE_HTML renders that string as HTML against the
 * asset folder. The title comes from BROWSER_EXTRA_TITLE, and the action bar text depends on
 * EXTRA_REFERRER. The back key walks the page history before normal back handling, and onDestroy
 * tears the WebView down.
 */
package com.syverel.dpm;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.task.TaskCompleteListener;

import java.util.Map;

/**
 * WEB表示アクティビティクラスです。<br />
 */
public class WebViewActivity extends AppCompatActivity
implements TaskCompleteListener {

	/**
	 * Verbose logs are written only when this is above 2.
	 */
	private int debug = 3;

	/**
	 * コンストラクタ
	 */
	public WebViewActivity() {
	}

	/**
	 * Set in initWebView; destroyWebView sets it back to null.
	 */
	protected WebView webView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The view is built on every creation, so a reload always comes from the intent again.
		initView();
	}

	/**
	 * Viewを構築します。
	 * 
	 */
	protected void initView() {
		// The layout must contain a WebView with the id WebView.
		setContentView(R.layout.web);
		initWebView((WebView) findViewById(R.id.WebView));	
	}

	/**
	 * WebViewを構築します。
	 * 
	 * @param webView WebView
	 */
	protected void initWebView(WebView webView) {
		this.webView = webView;
		// The return value is ignored, so the instance passed in stays in use.
		AppUtil.initWebView(webView);

		this.webView.getSettings().setAllowFileAccess(true);
		
		Intent intent = getIntent();
		String url = null;

		//タイトルの設定をする。
		String title = intent.getStringExtra("BROWSER_EXTRA_TITLE");
		if (!FenvaDorUtil.isNullOrNone(title)) {
			// Otherwise the activity keeps its default title.
			setTitle(title);
		}
		
		String mode = intent.getStringExtra("BROWSER_EXTRA_MODE");
		// Any other mode, including a missing one, leaves the WebView empty.
		if ("BROWSER_EXTRA_MODE_URL".equals(mode)) {
			url = intent.getStringExtra("BROWSER_EXTRA");
			if (debug > 2) Log.v("HOGE","url="+url);
			this.webView.loadUrl(url);
		} else if ("BROWSER_EXTRA_MODE_HTML".equals(mode)) {
			url = intent.getStringExtra("BROWSER_EXTRA");
			// The asset base URL lets relative links inside the HTML resolve to files in the app
			// assets.
			this.webView.loadDataWithBaseURL("file:///android_asset/", url ,"text/html","UTF-8", null);
		}

		// The default text is the footer menu label; the device_list referrer swaps in the device
		// list title, and the start referrer passes null.
		String actionBarString = getResources().getString(R.string.footer_menu_other);
		String referrer = intent.getStringExtra("EXTRA_REFERRER");
		if ("device_list".equals(referrer)) {
			actionBarString = getResources().getString(R.string.device_list_title);
		} else if ("start".equals(referrer)) {
			actionBarString = null;
		}

		ActionBar actionBar = AppUtil.initActionBar(this, actionBarString);
		// The back image is shown only when the action bar has a custom view.
		if ((actionBar != null) && (actionBar.getCustomView() != null)) {
			View actionBarBackImageView = actionBar.getCustomView()
					.findViewById(R.id.ActionBarBackImageView);
			actionBarBackImageView.setVisibility(View.VISIBLE);
		}
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
			switch (item.getItemId()) {
			// The home/up item closes the activity.
			case android.R.id.home:
				// 戻るボタンを押した時.
				finish(); // アクティビティを終了.
				return true;
			}
			return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		destroyWebView();
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#dispatchKeyEvent(android.view.KeyEvent)
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// A back key-down is consumed only while the page has history to go back to; otherwise the
		// key takes the normal path.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if (webView.canGoBack()) {
					webView.goBack();
					return true;
				}
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Viewを破棄させます。
	 */
	private void destroyWebView() {
		if (webView == null) return;
		try {
			webView.stopLoading();
			webView.setWebChromeClient(null);
			webView.setWebViewClient(null);
			webView.loadUrl("about:blank");
			webView.pauseTimers();
		    unregisterForContextMenu(webView);
			// 親Viewから削除する
			ViewGroup viewGroup = (ViewGroup)webView.getParent();
			if (viewGroup != null) {
				viewGroup.removeView(webView);
			}
			// Passing true also deletes the disk cache files, not just the in-memory cache.
			webView.clearCache(true);
			webView.destroy();
			webView = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Completed tasks are ignored here.
	 */
	@Override
	public void taskCompleted(Map<String, ?> result) {
	}

}
