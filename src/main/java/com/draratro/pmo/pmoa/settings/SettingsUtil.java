/*
 * Holds static helpers shared by the settings screens: choosing an error toast from a web response
 * status, checking whether auto-upload is both running and allowed, choosing enabled or disabled
 * text colors, and showing or hiding a spinning progress icon. The methods keep no state and are
 * independent of one another.
 */
package com.draratro.pmo.pmoa.settings;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.upload.model.UploadModelHelper;
import com.draratro.pmo.pmoa.util.PmoLog;

import jp.co.draratro.tablet.PersonalSpace.R;

class SettingsUtil {

    private static final String TAG = SettingsUtil.class.getSimpleName();
    
    public static void showErrorToast(Context context, WebRequestManager.ResponseStatus status) {
        // Only CONNECTION_ERROR yields the no-network message; every other status, including null,
        // shows the try-again-later text.
        int resId = (status == WebRequestManager.ResponseStatus.CONNECTION_ERROR) ? R.string.str_error_general_nonetwork
                : R.string.str_error_general_tryagainlater;
        String errDetailMsg = context.getString(resId);
        Toast.makeText(context, errDetailMsg, Toast.LENGTH_LONG).show();
    }
    
    public static boolean doingAndCanExecuteAllSync(Context context) {
        boolean doing = UploadModelHelper.isAutoUploading(context);
        boolean canExe = UploadModelHelper.canAutoUploadBySetting(context);
        // Both checks are always evaluated; the result is true only when an auto upload is running
        // and the settings permit auto-upload.
        return doing && canExe;
    }

    public static int getLargeTextColor(boolean isEnabled, Activity app) {
        // Picks between two color resources; the caller passes the enabled state of the row it is
        // drawing.
        return (isEnabled) ?  app.getResources().getColor(R.color.settings_line_primary_text) 
                                    : app.getResources().getColor(R.color.settings_line_primary_text_diabled);
    
    }
    
    public static int getSmallTextColor(boolean isEnabled, Activity app) {
        return (isEnabled) ? app.getResources().getColor(R.color.settings_line_secondary_text)
                                  : app.getResources().getColor(R.color.settings_line_secondary_text_disabled);
    
    }

    /**
     * Returns the same ImageView, or null when given null, which is logged. The spinner animation
     * starts only on the change to VISIBLE, so repeated calls while syncing do not restart it. A
     * view that is INVISIBLE or VISIBLE is cleared and set to GONE when not syncing.
     */
    public static ImageView setAllSyncProgress(boolean doingAllSync, Activity app, ImageView allSyncSpinProgress) {
        if (allSyncSpinProgress == null) {
            PmoLog.e(TAG, "mAllSyncProgress == null");
            return null;
        } else if (doingAllSync) {
            if (allSyncSpinProgress.getVisibility() != View.VISIBLE) {
                allSyncSpinProgress.setVisibility(View.VISIBLE);
                Animation animAllSyncSpinProgress = AnimationUtils.loadAnimation(app,
                        R.anim.settings_sync_progress);
                allSyncSpinProgress.startAnimation(animAllSyncSpinProgress);
            }
        }
        else if (View.GONE != allSyncSpinProgress.getVisibility()) {
            allSyncSpinProgress.clearAnimation();
            allSyncSpinProgress.setVisibility(View.GONE);
        }
        return allSyncSpinProgress;
    }
}
