/*
 * Shared values for the content viewer: intent extra keys, timing constants for auto-hide and
 * slide-show stepping, and the sound-photo icon status codes that ContentViewPagerAdapter stores
 * per index in the resolver and maps to drawables.
 */
package com.draratro.pmo.pmoa.contentviewer;

public class ContentViewerConst
{
    public static final String INTENT_CONTENT_LIST = "content_list";
    public static final String INTENT_CONTENT_VIDEO = "content_video";
    public static final String INTENT_CONTENT_GIF = "content_gif";
    public static final String INTENT_CALENDAR_DATE = "calendar_date";
    public static final String INTENT_SLIDE_SHOW_INDEX = "slide_show_index";
    public static final String INTENT_SLIDE_SHOW_REVERSE = "slide_show_reverse";
    public static final String INTENT_SLIDE_SHOW_ZOOM_OUT = "slide_show_zoom_out";

    public static final int CONTENT_AUTO_HIDE_DELAY = 3000;
    public static final int CONTENT_SLIDE_INTERVAL = 5000;
    public static final int CONTENT_SLIDE_RETRY_INTERVAL = 1000;

    /**
     * The adapter treats 0 like a missing status, showing the icon as invisible, and
     * setSoundPhotoIconStatus leaves the view unchanged for it.
     */
    public static final int SOUND_PHOTO_ICON_UNKNOWN = 0;
    public static final int SOUND_PHOTO_ICON_INVISIBLE = 1;
    public static final int SOUND_PHOTO_ICON_PLAY = 2;
    public static final int SOUND_PHOTO_ICON_PAUSE = 3;
}
