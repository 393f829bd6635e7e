/*
 * Shows the open-source license page. The activity has an action bar with a title and an
 * up-navigation icon, and its whole content is a WebView that loads license.html from the app's
 * assets.
 */
package com.draratro.pmo.pmoa.settings.license;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.draratro.pmo.pmoa.activity.actionbar.ActionBar;
import com.draratro.pmo.pmoa.activity.actionbar.ActionBarActivity;
import com.draratro.pmo.pmoa.application.PmoBaseActivity;
import com.draratro.pmo.pmoa.application.PmoWebConnect;

import jp.co.draratro.tablet.PersonalSpace.R;

public class LicenseActivity extends ActionBarActivity {
    /**
     * Created in onCreate and null until it runs.
     */
    private WebView mWebView = null;

    public LicenseActivity() {
        super("UI-VIEW-SETTING_OSL");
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
        mActionBar.setMainTitleAndIcon(getResources().getString(R.string.str_list_settings_opensourcelicenses), getResources().getDrawable(R.drawable.img_appicon_actionbar_withindicator), ActionBar.IconAction.ICON_ACTION_UP_NAVIGATION);

        mWebView = new WebView(this);
        mWebView.loadUrl("file:///android_asset/license.html");
        // Draws scrollbars over the content inside its padding, so they take no layout width.
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // The WebView becomes the entire content view, and no layout resource is inflated.
        setContentView(mWebView);
    }
}
