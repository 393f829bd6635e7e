/*
 * Keeps a custom ActionBar in step with the system UI auto-hide. Hiding makes the bar invisible
 * along with the system bars, and showing makes it visible again and restarts the hide timer.
 * While the bar is visible, the UI counts as shown. setAutoHide must run first, because the base
 * class creates its handler there.
 */
package com.draratro.pmo.pmoa.util.autohider;

import android.app.Activity;
import android.view.View;

import com.draratro.pmo.pmoa.activity.actionbar.ActionBar;

/**
 * ActionBar の AutoHide 制御
 */
public class ActionBarAutoHider extends SystemUiAutoHider {

    /**
     * Stays null until setAutoHide runs; every use checks for null, so the base behaviour alone
     * applies until then.
     */
    private ActionBar mActionBar;

    public ActionBarAutoHider(Activity activity) {
        super(activity);
    }

    public void setAutoHide(View mainView, ActionBar actionBar, int hideDelayMsec) {
        mActionBar = actionBar;
        super.setAutoHide(mainView, hideDelayMsec);
    }

    @Override
    public void  hideSystemUi() {
        // ActionBar の OverFlowMenu が表示中は隠さない
        if (mActionBar != null && mActionBar.isOverflowMenuShowing()) {
            // Reposting instead of hiding retries after each delay until the overflow menu closes.
            hideSystemUiAfterDelay();
        } else {
            super.hideSystemUi();
            if (mActionBar != null) {
                mActionBar.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void showSystemUi() {
        super.showSystemUi();
        if (mActionBar != null) {
            mActionBar.setVisibility(View.VISIBLE);
        }
        hideSystemUiAfterDelay();
    }

    @Override
    public boolean isSystemUiVisible() {
        boolean visible = false;
        if ((mActionBar != null) && (mActionBar.getVisibility() == View.VISIBLE)) {
            visible = true;
        } else {
            visible = super.isSystemUiVisible();
        }
        return visible;
    }
}
