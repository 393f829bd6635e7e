/*
 * Handles page events for WebAdView. It turns SSL and network errors into an error callback to the
 * listener and clears the view's loading flag after every page finish. It sends link taps to the
 * listener and then to an external ACTION_VIEW activity. The error state is kept in isSuccess from
 * an error callback until the next onPageFinished, which reports it once and resets it.
 */
package com.draratro.csx.ad.moblie;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebViewのClient設定用クラス<br>
 * Clientの設定等を行う<br>
 *
 */
public class WebAdViewClient extends WebViewClient {
	/**
	 * Any navigation URL that contains this string is treated as a sign that the ad script failed
	 * to load, not as a tap.
	 */
	private final String DGC_URL = "dgc.vendor.example";
	private Activity activity;
	/**
	 * Error callbacks set this to false; onPageFinished reports the failure and resets it to true.
	 */
	private boolean isSuccess = true;
	/**
	 * Once a clean first finish has set this, later clean finishes skip the block below, but
	 * failures are still reported every time.
	 */
	private boolean isInitFinished = false;
	private WebAdView adview;
	
	/**
	 * コンストラクタ
	 * @param c 実行Activity
	 * @param view クライアントを設定するWebAdView
	 */
	public WebAdViewClient(Context c, WebAdView view) {
		this.activity = (Activity)c;
		this.adview = view;
	}
	
	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		Log.e("", "[" + error.getPrimaryError() + "] " + error.toString());
		isSuccess = false;
		// Cancelling ends the load instead of going on over the failing certificate.
		handler.cancel();
	}
	
	@Override
	public void onReceivedError(WebView vw, int errorCode, String description, String failingUrl) {
		Log.e("", "[" + errorCode + "] " + description);
		// Replaces the failed content with a blank page; the error itself is reported on the next
		// onPageFinished.
		adview.loadUrl("about:blank");
		isSuccess = false;
	}
	
	@Override
	public void onPageFinished(WebView view, String url) {
		// ページ読み込み完了
		if (!isInitFinished || !isSuccess) {
			// On a clean first finish, the only lasting state change is marking init as finished.
			if (isSuccess) {
				WindowManager wm = (WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE);
				Display disp = wm.getDefaultDisplay();
				DisplayMetrics displayMetrics = new DisplayMetrics();
				disp.getMetrics(displayMetrics);
				isInitFinished = true;
			} else {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						final boolean ret = adview.mListener.onLoadAdError();
						// 読み込み失敗時は非表示に
						if (ret) {
							adview.setVisibility(View.INVISIBLE);	
						}
					}
				});
				isSuccess = true;
			}
		}
		// Runs on every finish, success or error, so that loadAd can be called again.
		adview.setLoading(false);
    }
	
	@Override
	public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
		boolean ret = false;
		// A null or empty URL keeps ret false and lets the WebView handle it.
		if (url == null || url.isEmpty()) {
			// np-op
		} else if (url.indexOf(DGC_URL) >= 0) {
			// ADWindowの読み込みエラーを検知
			Log.e("", "JS load failed.");
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					final boolean ret = adview.mListener.onLoadAdError();
					// 読み込み失敗時は非表示に
					if (ret) {
						adview.setVisibility(View.INVISIBLE);	
					}
				}
			});
		} else {
			// Returning true stops the WebView from navigating; the ad page stays, and the URL
			// goes to the listener or to an external app.
			ret = true;
			if (this.adview.mListener == null) {
				// リスナーの設定がない場合は通常の通信と同じ
				pageTransition(view, url);
			} else {
				// 通常の遷移
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The listener decides: true opens the URL outside the app, false drops
						// it.
						boolean landingFlg = adview.mListener.onAdTapped(url);
						if (landingFlg) {
							pageTransition(view, url);
						}
					}
				});
			}
		}
		return ret;
	}
	
	/**
	 * ページ遷移<br>
	 * shouldOverrideUrlLoadingで飛ばす
	 * @param view
	 * @param url
	 */
	private void pageTransition(WebView view, String url) {
		Uri uri = Uri.parse(url);
		Intent i = new Intent(Intent.ACTION_VIEW, uri);
		try {
			view.getContext().startActivity(i);
		} catch (ActivityNotFoundException e) {
			// If no app can open the URL, the tap is only logged.
			Log.e("", "No activity for " + url);
		}
	}
}
