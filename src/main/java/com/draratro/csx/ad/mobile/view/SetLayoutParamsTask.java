/*
 * Wraps a setLayoutParams call on the ad view as a Runnable, so a call from the JavaScript
 * interface can run it as a separate task rather than inline.
 */
package com.draratro.csx.ad.mobile.view;

import android.view.ViewGroup;

/**
 * JavaScriptインターフェースから処理を呼び出すために使用するクラス<br>
 */
final class SetLayoutParamsTask implements Runnable {

    private WebAdJavaScriptInterface javaScriptInterface;
    private final ViewGroup.LayoutParams layoutParams;

    SetLayoutParamsTask(final WebAdJavaScriptInterface javaScriptInterface,
            final ViewGroup.LayoutParams layoutParams) {
        this.javaScriptInterface = javaScriptInterface;
        this.layoutParams = layoutParams;
    }

    @Override
    public final void run() {
        // Applies the params object exactly as it was passed to the constructor.
        javaScriptInterface.webView.setLayoutParams(layoutParams);
    }
}
