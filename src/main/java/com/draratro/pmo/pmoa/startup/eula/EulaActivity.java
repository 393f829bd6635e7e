/*
 * Shows the license agreement in a web view loaded from a URL chosen by LocaleUtil for the current
 * context. The back button closes the screen with RESULT_CANCELED. The screen passes its page name
 * to the base class, supplies no web connection object and asks for a white status bar.
 */
package com.draratro.pmo.pmoa.startup.eula;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.draratro.pmo.pmoa.application.PmoBaseActivity;
import com.draratro.pmo.pmoa.application.PmoWebConnect;
import com.draratro.pmo.pmoa.application.locale.LocaleUtil;

import jp.co.draratro.tablet.PersonalSpace.R;

public class EulaActivity extends PmoBaseActivity {

    public EulaActivity() {
        super("UI-OOBE-EULA");
    }

    @Override
    protected PmoWebConnect createPmoWebConnect(PmoBaseActivity activity) {
        // No web connection is needed, since the page loads directly from the locale-specific URL.
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.eula_activity);

        WebView eulaWebView = (WebView) findViewById(R.id.webview_eula);
        // Inside-overlay scroll bars are drawn over the content, so they take no layout width from
        // the agreement text.
        eulaWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        String url = LocaleUtil.getEulaFileUrl(this);
        eulaWebView.loadUrl(url);

        Button btnBack = (Button) findViewById((R.id.btn_back));
        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // RESULT_CANCELED is set on every exit through this button, so a caller waiting
                // for a result gets a cancel.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    @Override
    protected void updateStatusBarColorIfLollipop() {
        setStatusBarColorIfLollipop(R.color.status_bar_white);
    }
}
