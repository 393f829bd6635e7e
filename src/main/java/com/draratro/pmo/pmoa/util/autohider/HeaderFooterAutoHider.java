/*
 * Hides a custom ActionBar and a footer view together with the system UI. setAutoHide stores both
 * views before the base class registers its listener. hideSystemUi makes both invisible, except
 * that an open overflow menu only reschedules the hide. showSystemUi makes both visible and
 * restarts the timer.
 */
package com.draratro.pmo.pmoa.util.autohider;

import android.app.Activity;
import android.view.View;

import com.draratro.pmo.pmoa.activity.actionbar.ActionBar;

/**
 * ActionBar / フッター View の AutoHide 制御
 */
public class HeaderFooterAutoHider extends SystemUiAutoHider {

    private ActionBar mActionBar = null;
    private View mFooterView = null;

    public HeaderFooterAutoHider(Activity activity) {
        super(activity);
    }

    public void setAutoHide(View mainView, ActionBar actionBar, View footerView, int hideDelayMsec) {
        mActionBar = actionBar;
        mFooterView = footerView;
        super.setAutoHide(mainView, hideDelayMsec);
    }

    @Override
    public void  hideSystemUi() {
        // ActionBar の OverFlowMenu が表示中は隠さない
        if (mActionBar != null && mActionBar.isOverflowMenuShowing()) {
            // The hide is posted again after the delay, so it retries at each interval until the
            // menu closes.
            hideSystemUiAfterDelay();
        } else {
            super.hideSystemUi();
            if (mActionBar != null) {
                mActionBar.setVisibility(View.INVISIBLE);
            }
            if (mFooterView != null) {
                mFooterView.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void showSystemUi() {
        super.showSystemUi();
        if (mActionBar != null) {
            mActionBar.setVisibility(View.VISIBLE);
        }
        if (mFooterView != null) {
            mFooterView.setVisibility(View.VISIBLE);
        }
        hideSystemUiAfterDelay();
    }

    @Override
    public boolean isSystemUiVisible() {
        boolean visible = false;
        // Both views must be non-null and visible to count as shown; if either is missing or
        // hidden, the base flag check decides, e.g. a null footer always defers to the flags.
        if (    (mActionBar != null) && (mActionBar.getVisibility() == View.VISIBLE)
             && (mFooterView != null) && (mFooterView.getVisibility() == View.VISIBLE) ) {
            visible = true;
        } else {
            visible = super.isSystemUiVisible();
        }
        return visible;
    }
}
