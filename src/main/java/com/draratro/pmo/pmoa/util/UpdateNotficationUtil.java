/*
 * Inflates update_notification_view and adds it to the activity's RelativeLayout with id
 * baseLayout, pinned to the top and centered horizontally. The view is returned so the caller can
 * later change or remove it.
 */
package com.draratro.pmo.pmoa.util;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

import jp.co.draratro.tablet.PersonalSpace.R;

public class UpdateNotficationUtil {
	
    private static final String TAG = UpdateNotficationUtil.class.getSimpleName();

    /**
     * Requires a non-null activity whose current layout contains a RelativeLayout with id
     * baseLayout; otherwise IllegalArgumentException is thrown.
     */
    public static View addNotificationView(Activity activity) throws IllegalArgumentException, IllegalStateException {

    	PmoLog.v(TAG);

        if (activity == null) {
    		throw new IllegalArgumentException("activity == null");
    	}

    	RelativeLayout baseLayout = (RelativeLayout) activity.findViewById(R.id.baseLayout);
    	if (baseLayout == null) {
    		throw new IllegalArgumentException("R.id.baseLayout not found");
    	}

    	// Inflating against baseLayout without attaching lets the XML attributes resolve, but the
    	// params passed to addView below replace them.
    	View baseView = activity.getLayoutInflater().inflate(R.layout.update_notification_view, baseLayout, false);
    	if (baseView == null) {
    		throw new IllegalStateException("baseView == null");
    	}
    	
    	RelativeLayout.LayoutParams layoutParms = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    	layoutParms.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    	layoutParms.addRule(RelativeLayout.CENTER_HORIZONTAL);
    	baseLayout.addView(baseView, layoutParms);

    	return baseView;
    }

}
