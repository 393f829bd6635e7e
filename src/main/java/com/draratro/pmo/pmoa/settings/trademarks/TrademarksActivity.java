/*
 * Shows a settings page in a full-screen WebView under an action bar titled with the
 * license-information string. Unlike LicenseActivity, it gets the page URL from
 * LocaleUtil.getTrademarksFile instead of a fixed asset path.
 */
package com.draratro.pmo.pmoa.settings.trademarks;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.draratro.pmo.pmoa.activity.actionbar.ActionBar;
import com.draratro.pmo.pmoa.activity.actionbar.ActionBarActivity;
import com.draratro.pmo.pmoa.application.PmoBaseActivity;
import com.draratro.pmo.pmoa.application.PmoWebConnect;
import com.draratro.pmo.pmoa.application.locale.LocaleUtil;

import jp.co.draratro.tablet.PersonalSpace.R;

public class TrademarksActivity extends ActionBarActivity {
    /**
     * Created in onCreate and null until it runs.
     */
    private WebView mWebView = null;

    public TrademarksActivity() {
        super("UI-VIEW-SETTING_LISENCE");
    }

    @Override
    protected PmoWebConnect createPmoWebConnect(PmoBaseActivity aActivity){
        // This screen supplies no PmoWebConnect.
        return null;
    }

    /*******************************************************************************
     Activity override methods
     *******************************************************************************/
    /*--------------------------------------------
     Activity.onCreate
     ---------------------------------------------*/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The superclass setup runs before mActionBar is used below.
        super.onCreate(savedInstanceState);

        // ActionBar
        mActionBar.setMainTitleAndIcon(getResources().getString(R.string.str_list_settings_licenseinformation), getResources().getDrawable(R.drawable.img_appicon_actionbar_withindicator), ActionBar.IconAction.ICON_ACTION_UP_NAVIGATION);

        mWebView = new WebView(this);
        // The returned string goes straight to loadUrl without a check, so it must be a complete
        // URL that the WebView can load.
        mWebView.loadUrl(LocaleUtil.getTrademarksFile(this));
        // Draws scrollbars over the content inside its padding, so they take no layout width.
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // The WebView becomes the entire content view, and no layout resource is inflated.
        setContentView(mWebView);
    }
}
