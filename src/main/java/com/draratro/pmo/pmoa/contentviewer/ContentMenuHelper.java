/*
 * Picks the options menu for the item shown at a position and installs it in the action bar. The
 * choice depends on the list's type code and whether the item is playable. If the resolver is
 * missing or the index is invalid, the error is logged and the calendar video menu is used, so the
 * action bar always gets a menu.
 */
package com.draratro.pmo.pmoa.contentviewer;

import android.app.Activity;

import com.draratro.pmo.pmoa.activity.actionbar.ActionBar;
import com.draratro.pmo.pmoa.activity.actionbar.SimpleMenu;
import com.draratro.pmo.pmoa.activity.actionbar.SimpleMenuItem;
import com.draratro.pmo.pmoa.content.ContentDto;
import com.draratro.pmo.pmoa.util.PmoLog;

import jp.co.draratro.tablet.PersonalSpace.R;

/**
 *  PMO Content Viewer menu helper class
 *
 */
class ContentMenuHelper {
    private static final String TAG = "ContentMenuHelper";

    public static void updateMenuList(final Activity activity, final ActionBar actionBar,
            final ContentListResolver resolver, final int index) {
        // Default kept when the resolver is null or getContent throws.
        int menuResId = R.menu.content_viewer_from_calendar_video;
        try {
            if (resolver == null) {
                throw new IllegalStateException("contentListResolver == null");
            }
            final ContentDto content = resolver.getContent(index);
            final int listType = resolver.getContentListType();
            menuResId = getMenuResourceId(listType, content.isPlayable());
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
        // Runs even after a logged error, so the bar never keeps a menu from a previous item.
        actionBar.replaceOptionsMenu(menuResId);
    }

    @SuppressWarnings("unused")
    private static void addOverflowMenu(final Activity activity, final ActionBar actionBar,
            final SimpleMenu parent, final int option, final int itemId, final int resId) {
        actionBar.addOverflowMenuItem(
                new SimpleMenuItem(parent, itemId, option, activity.getString(resId)));
    }

    /**
     * Types 1 and 2 choose a video or still-image menu from isPlayable; types 3, 4 and 5 use one
     * menu each; any other type is logged and gets the calendar video menu. For example, type 2
     * with a non-playable item gives the album menu.
     */
    private static int getMenuResourceId(final int listType, final boolean isPlayable) {
        int menuResId = R.menu.content_viewer_from_calendar_video;
        switch (listType) {
            case 1:
                menuResId = isPlayable ? R.menu.content_viewer_from_calendar_video : R.menu.content_viewer_from_calendar;
                break;
            case 2:
                menuResId = isPlayable ? R.menu.content_viewer_from_album_video : R.menu.content_viewer_from_album;
                break;
            case 3:
                menuResId = R.menu.content_viewer_from_shared_album;
                break;
            case 4:
                menuResId = R.menu.content_viewer_from_ss_collection;
                break;
            case 5:
                menuResId = R.menu.content_viewer_from_recall_playback;
                break;
            default:
                PmoLog.e(TAG, "invalid listType:" + listType);
                menuResId = R.menu.content_viewer_from_calendar_video;
                break;
        }
        return menuResId;
    }

}
