/*
 * Shows one measurement's data file in a WebView through a viewer page bundled in the app assets,
 * using the measurement fields inherited from DataViewerActivity. initView builds the WebView and
 * starts loading. initButtonAction hides the content layout for 2500 ms, then shows it again and
 * may rebuild the WebView. The previous and next handlers tear the WebView down before starting
 * another viewer activity for the neighbouring measurement and finishing this one. webView and
 * loadUrl are shared by these steps, and the page-finished callback clears loadUrl.
 */
package com.syverel.dpm;

import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.fenvador.android.util.FenvaDorUtil;

/**
 * 帳票表示アクティビティクラスです。<br />
 */
public class ReportViewerActivity extends DataViewerActivity {

	/**
	 * Each log call runs only when this is above 2, so at 3 every verbose log is written.
	 */
	private int debug = 3;
	
	/**
	 * コンストラクタ
	 */
	public ReportViewerActivity() {

	}

	/**
	 * Replaced by a new instance during the delayed rebuild, and set to null by destroyWebView.
	 */
	protected WebView webView = null;

	/**
	 * Part of the condition for the delayed rebuild in initButtonAction; it is assigned only here.
	 */
	private boolean reloadPdf = false;

	/**
	 * Holds the viewer URL from initView until onPageFinished clears it, so a non-null value in
	 * the delayed task means the page had not finished loading within 2500 ms.
	 */
	private String loadUrl = null;

	@Override
	protected boolean initView() {
		webView = (WebView) findViewById(R.id.WebView);
		if (debug > 2) Log.v("HOGE","AppUtil.initWebView("+webView+")");
		// The instance returned by AppUtil.initWebView is the one kept and used afterwards.
		webView = AppUtil.initWebView(webView);

		// ファイルのパス  
		loadUrl = "file:///android_asset/pdfviewer/web/viewer.html?file="
				+ Uri.fromFile(AppUtil.getDataContentFile(getApplicationContext(), measurementData));
		if (debug > 2) Log.v("HOGE","webView.loadUrl("+loadUrl+")");
		webView.loadUrl(loadUrl);
		// File access lets the WebView read the file: URIs of both the asset page and the data
		// file.
		webView.getSettings().setAllowFileAccess(true);
		// The client is installed after loading has started.
		webView.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageFinished(WebView view, String url) {
				if (debug > 2) Log.v("HOGE","onPageFinished("+url+")");
				loadUrl = null;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description,
					String failingUrl) {
				// Errors are only logged, so loadUrl stays set and the delayed task can still see
				// it.
				if (debug > 2) Log.v("HOGE","onReceivedError("+errorCode+", "+description+", "+failingUrl+")");
			}
		});
		return true;
	}

	/* (非 Javadoc)
	 * @see com.syverel.dpm.DataViewerActivity#initButtonAction()
	 */
	@Override
	protected boolean initButtonAction() {
		// The parent's button setup runs first, and its result is returned unchanged at the end.
		boolean initButtonAction = super.initButtonAction();
		this.findViewById(R.id.ViewLinearLayout).setVisibility(View.INVISIBLE);
		// The Handler is bound to the main thread's looper, so the task runs on the UI thread
		// after 2500 ms.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				findViewById(R.id.ViewLinearLayout).setVisibility(View.VISIBLE);
				if (debug > 2) Log.v("HOGE","loadUrl="+loadUrl);
				// The rebuild happens only when all three hold: the page is unfinished, the
				// activity is not finishing, and reloadPdf is true.
				if (loadUrl != null && ! isFinishing() && reloadPdf) {
					//WebViewのキャッシュを削除
					webView.clearCache(true);
					webView.clearHistory();
					// Viewの再起動
					destroyWebView(false);
					// 起動し直し
					webView = AppUtil.initWebView(new WebView(ReportViewerActivity.this));
					// WebView timers are process-wide, and destroyWebView paused them, so they
					// must be resumed for the new view to run scripts.
					webView.resumeTimers();
					LinearLayout linearLayout = (LinearLayout) findViewById(R.id.WebLinearLayout);
					// Clears whatever remains in the container, so only the new WebView fills it.
					linearLayout.removeAllViews();
					linearLayout.addView(webView, new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT
							));
					if (debug > 2) Log.v("HOGE","webView.loadUrl="+webView);
					// The new view loads a fixed address, not the value in loadUrl.
					webView.loadUrl("http://vendor.example");
				}
			}
		}, 2500);
		return initButtonAction;
	}

	@Override
	public void onDetachedFromWindow() {
		if (debug > 2) Log.v("HOGE","onDetachedFromWindow : " + webView);
		super.onDetachedFromWindow();
		// The field is not set to null here, so onDestroy still passes this instance to
		// destroyWebView.
		if (webView != null) webView.destroy();
	}

	@Override
	protected void onClickPrevButton() {
		// Nothing happens when there is no previous measurement id.
		if ( ! FenvaDorUtil.isNullOrNone(prevMeasurementId)) {
			// 出力履歴帳票表示
			if (debug > 2) Log.v("HOGE","AppUtil.destroyWebView1("+webView+")");
			destroyWebView(true);
			if (debug > 2) Log.v("HOGE","AppUtil.destroyWebView2("+webView+")");
			// The activity finishes only when startViewerActivity returns true.
			if (AppUtil.startViewerActivity(this, null, dataType, prevMeasurementId, measurementIdList, "prev", null)) {
				finish();
			}
		}
	}

	@Override
	protected void onClickNextButton() {
		// Nothing happens when there is no next measurement id.
		if ( ! FenvaDorUtil.isNullOrNone(nextMeasurementId)) {
			// 出力履歴帳票表示
			if (debug > 2) Log.v("HOGE","AppUtil.destroyWebView1("+webView+")");
			destroyWebView(true);
			if (debug > 2) Log.v("HOGE","AppUtil.destroyWebView2("+webView+")");
			if (AppUtil.startViewerActivity(this, null, dataType, nextMeasurementId, measurementIdList, "next", null)) {
				finish();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (debug > 2) Log.v("HOGE","AppUtil.destroyWebView("+webView+")");
		// If a prev or next click already tore the view down, the field is null and this call
		// returns at once.
		destroyWebView(true);
	}

	/**
	 * Viewを破棄させます。
	 */
	private void destroyWebView(boolean removeAllViews) {
		// The null guard makes repeated teardown calls harmless.
		if (webView == null) return;
		try {
			webView.stopLoading();
			webView.setWebChromeClient(null);
			webView.setWebViewClient(null);
			// Callbacks are detached and a blank page is loaded before destroy, so nothing further
			// reaches this activity.
			webView.loadUrl("about:blank");
			webView.pauseTimers();
		    unregisterForContextMenu(webView);
			// 親Viewから削除する
			ViewGroup viewGroup = (ViewGroup)webView.getParent();
			if (viewGroup != null) {
				// With true, every child of the parent is removed; with false, only the WebView
				// is.
				if (removeAllViews) {
					viewGroup.removeAllViews();
				} else {
					viewGroup.removeView(webView);
				}
			}
			webView.destroy();
			webView = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/* (非 Javadoc)
	 * @see com.syverel.dpm.DataViewerActivity#getContentViewResourceId()
	 */
	@Override
	protected int getContentViewResourceId() {
		// This layout must contain the WebView, ViewLinearLayout and WebLinearLayout ids looked up
		// above.
		return R.layout.report_viewer;
	}

}
