/*
 * Maps a list type code from 1 to 5 to a fixed view name string; any other code is logged as an
 * error and gives null.
 */
package com.draratro.pmo.pmoa.contentviewer;

import com.draratro.pmo.pmoa.util.PmoLog;

/**
 *  PMO Content Viewer view name helper class
 *
 */
class ContentViewNameHelper {
    private static final String TAG = "ContentViewNameHelper";
    public static String getViewName(final int listType) {
        // Stays null for unknown types, so callers must handle a null name.
        String viewName = null;
        switch (listType) {
            case 1:
                viewName = "UI-VIEW-1ITEM_CAL";
                break;
            case 2:
                viewName = "UI-VIEW-1ITEM_1ALB";
                break;
            case 3:
                viewName = "UI-VIEW-1ITEM_1FRD";
                break;
            case 4:
                viewName = "UI-VIEW-1ITEM_1SS";
                break;
            case 5:
                viewName = "UI-VIEW-1ITEM_RECALL";
                break;
			default:
                PmoLog.e(TAG, "invalid list type: " + listType);
                break;
        }
        return viewName;
    }
}
