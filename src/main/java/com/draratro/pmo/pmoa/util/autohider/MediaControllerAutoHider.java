/*
 * Hides a custom ActionBar and a MediaController together with the system UI, with the same
 * overflow-menu postponement as the other hiders. Both views are stored in setAutoHide. The UI
 * counts as visible only when the bar is visible and the controller is showing; otherwise the base
 * flag check decides.
 */
package com.draratro.pmo.pmoa.util.autohider;

import android.app.Activity;
import android.view.View;
import android.widget.MediaController;

import com.draratro.pmo.pmoa.activity.actionbar.ActionBar;

public class MediaControllerAutoHider extends SystemUiAutoHider {

    private ActionBar mActionBar = null;
    private MediaController mMediaController = null;

    public MediaControllerAutoHider(Activity activity) {
        super(activity);
    }

    public void setAutoHide(View mainView, ActionBar actionBar, MediaController mediaController, int hideDelayMsec) {
        mActionBar = actionBar;
        mMediaController = mediaController;
        super.setAutoHide(mainView, hideDelayMsec);
    }

    @Override
    public void  hideSystemUi() {
        // ActionBar の OverFlowMenu が表示中は隠さない
        if (mActionBar != null && mActionBar.isOverflowMenuShowing()) {
            hideSystemUiAfterDelay();
        } else {
            super.hideSystemUi();
            if (mActionBar != null) {
                // GONE rather than INVISIBLE, so the bar also gives up its layout space while
                // hidden.
                mActionBar.setVisibility(View.GONE);
            }
            if (mMediaController != null) {
                mMediaController.hide();
            }
        }
    }

    @Override
    public void showSystemUi() {
        super.showSystemUi();
        if (mActionBar != null) {
            mActionBar.setVisibility(View.VISIBLE);
        }
        if (mMediaController != null) {
            // A timeout of 0 keeps the controller up until hide() is called, so the delayed hide
            // here decides when it disappears.
            mMediaController.show(0);
        }
        hideSystemUiAfterDelay();
    }

    @Override
    public boolean isSystemUiVisible() {
        boolean visible = false;
        if (   (mActionBar != null) && (mActionBar.getVisibility() == View.VISIBLE)
            && (mMediaController != null) && mMediaController.isShowing() ) {
            visible = true;
        } else {
            visible = super.isSystemUiVisible();
        }
        return visible;
    }

}
