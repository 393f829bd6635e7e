/*
 * Tells the view's listener that loading an ad failed, with the progress type rebuilt from its
 * ordinal and the given error message.
 */
package com.draratro.csx.ad.mobile.view;

import com.draratro.csx.ad.mobile.common.AdProperty;

/**
 * JavaScriptインターフェースクラスで使用される、通知処理<br>
 */

final class NotifyLoadAdErrorTask implements Runnable {

    private WebAdJavaScriptInterface javaScriptInterface;
    private final int progressOrdinal;
    /**
     * Passed on unchanged; nothing here checks it for null or empty.
     */
    private final String errorMessage;

    NotifyLoadAdErrorTask(final WebAdJavaScriptInterface javaScriptInterface,
            final int progressOrdinal,
            final String errorMessage) {
        this.javaScriptInterface = javaScriptInterface;
        this.progressOrdinal = progressOrdinal;
        this.errorMessage = errorMessage;
    }

    @Override
    public final void run() {
        // The listener is looked up through the interface's webView at run time.
        javaScriptInterface.webView.listener.onLoadAdError(
                AdProperty.ProgressType.valueOf(progressOrdinal), errorMessage);
    }
}
