/*
 * Tells the view's listener that an ad has loaded, with the width and height held in the
 * JavaScript interface's property, the ad index and the progress type.
 */
package com.draratro.csx.ad.mobile.view;

import com.draratro.csx.ad.mobile.common.AdProperty;

/**
 * JavaScriptインターフェースクラスで使用される、通知処理<br>
 */
final class NotifyAdLoadedTask implements Runnable {

    private WebAdJavaScriptInterface javaScriptInterface;
    private final int adIndex;
    /**
     * The progress type is kept as an ordinal and turned back into the enum by
     * AdProperty.ProgressType.valueOf in run.
     */
    private final int progressOrdinal;

    NotifyAdLoadedTask(final WebAdJavaScriptInterface javaScriptInterface,
            final int adIndex,
            final int progressOrdinal) {
        this.javaScriptInterface = javaScriptInterface;
        this.adIndex = adIndex;
        this.progressOrdinal = progressOrdinal;
    }

    @Override
    public final void run() {
        // Width and height are read when the task runs, not when it is built.
        javaScriptInterface.webView.listener.onAdLoaded(javaScriptInterface.property.width,
                javaScriptInterface.property.height, adIndex, AdProperty.ProgressType.valueOf(progressOrdinal));
    }
}
