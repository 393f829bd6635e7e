package com.draratro.csx.ad.mobile.view;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.draratro.csx.ad.mobile.common.AdProperty.LoadStatus;

import java.util.Locale;

/**
 * Reports page failures and turns link navigations into tap callbacks.
 */
public class WebAdViewClient extends WebViewClient {
    private static final String dgcHost = "adserver.example";
    private Activity activity = null;
    WebAdView webAdView;
    private boolean loadSucceeded = true;
    private boolean metricsReported = false;

    /**
     * Constructs this object.
     * @param context Context
     * @param webAdView WebAdView
     */
    public WebAdViewClient(Context context, WebAdView webAdView) {
        this.activity = (Activity) context;
        this.webAdView = webAdView;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        DisplayMetrics metrics;

        // Only the first successful finish is handled. After an error, the failure is reported and
        // the status returns to INIT_FINISHED so loadAd can run again.
        if (!metricsReported || !loadSucceeded) {
            if (loadSucceeded) {
                WindowManager windowManager = (WindowManager) (view.getContext().getSystemService(Context.WINDOW_SERVICE));
                metrics = new DisplayMetrics();
                windowManager.getDefaultDisplay().getMetrics(metrics);
                metricsReported = true;

            } else {
                this.activity.runOnUiThread(new NotifyLoadErrorTask(this));
                webAdView.loadStatus = LoadStatus.INIT_FINISHED;
                loadSucceeded = true;
            }
        }
    }

    /**
     * Notifies the error identifies prior to loading of ads itself.
     * @param view WebView
     * @param errorCode Error code
     * @param description Description of the error
     * @param failingUrl URL
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Loading about:blank ends in onPageFinished, where loadSucceeded being false causes the
        // error to be reported.
        StringBuilder builder = new StringBuilder();
        builder.append("[").append(errorCode).append("] ").append(description);

        // Blanking the screen.
        webAdView.loadUrl("about:blank");

        // Marks the load as failed.
        this.loadSucceeded = false;
    }

    /**
     * Notifies the occurrence of an SSL error.
     * @param view WebView
     * @param handler SslErrorHandler
     * @param error SslError
     */
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        StringBuilder builder = new StringBuilder();
        builder.append("[").append(error.getPrimaryError()).append("] ");
        builder.append(error.toString());

        // Marks the load as failed.
        this.loadSucceeded = false;
        // Cancelling aborts the request; the failure is reported when the page finishes.
        handler.cancel();
    }

    /**
     * Notifies stopping and load a new page.
     * @param view WebView
     * @param url URL
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning false lets the WebView load the URL itself. Returning true means the URL was
        // handed to the listener or to an external app.
        if (url == null || url.isEmpty()) {
            return false;
        } else if (isDgcHost(url)) {
            this.activity.runOnUiThread(new NotifyLoadErrorSecondTask(this));
            return false;
        } else {
            // Callbacks in case of click.
            if (webAdView.listener == null) {
                openExternal(view, url);
            } else {
                activity.runOnUiThread(new AdTapTask(this, url, view));
            }
            return true;
        }
    }

    private static boolean isDgcHost(String url) {
        // Matches the host itself or any subdomain; requiring the dot keeps a host that merely
        // ends in the same letters from matching. Locale.US avoids locale-specific case rules.
        String urlHost = Uri.parse(url).getHost();
        if (urlHost == null) {
            return false;
        }
        urlHost = urlHost.toLowerCase(Locale.US);
        return urlHost.equals(dgcHost) || urlHost.endsWith("." + dgcHost);
    }

    static void openExternal(WebView view, String urlStr) {
        Intent intent = null;
        Uri uri = Uri.parse(urlStr);
        // startActivity throws ActivityNotFoundException when no app handles the URI.
        intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            view.getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No app can open this link; the tap is ignored.
        }
    }

}
