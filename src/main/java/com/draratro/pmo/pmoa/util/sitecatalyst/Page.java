/*
 * Holds the fixed string IDs for Site Catalyst measurement as public static final constants,
 * grouped by screen area: first run, sign-in, menus, viewers, player, editor, transfer, dialogs,
 * events, notifications, errors and launches from other apps. The class has no state and no
 * methods. The string value, not the constant name, is what gets reported. Java inlines
 * compile-time String constants into the classes that read them, so a changed value reaches a
 * caller only after that caller is recompiled.
 */
package com.draratro.pmo.pmoa.util.sitecatalyst;

/**
 * Site Catalyst に送信する際に使用する Page name ID をこのクラスで一括管理します。
 */
public class Page {

    // OOBE
    public static final String OOBE_STARTED = "UI-OOBE_STARTED";
    /**
     * Renaming a constant is invisible in reports, but editing its value makes it count as a
     * different page, so existing values should be kept exactly as they are.
     */
    public static final String OOBE_AUL = "UI-OOBE_AUL";
    public static final String OOBE_EULA = "UI-OOBE-EULA";
    public static final String OOBE_STEP1 = "UI-OOBE-STEP1";
    public static final String OOBE_STEP2 = "UI-OOBE-STEP2";
    public static final String OOBE_STEP3 = "UI-OOBE-STEP3";
    /**
     * The SS_STEP values run parallel to STEP1 to STEP3 and are reported as separate pages from
     * them.
     */
    public static final String OOBE_SS_STEP1 = "UI-OOBE_SS_STEP1";
    public static final String OOBE_SS_STEP2 = "UI-OOBE_SS_STEP2";
    public static final String OOBE_SS_STEP3 = "UI-OOBE_SS_STEP3";

    // SIGN IN
    public static final String SIGN_IN = "UI-SIGNIN";
    /**
     * Nested holder for key strings rather than page IDs, referenced as Page.Key.NAME so they stay
     * apart from the page constants.
     */
    public static class Key {
        /**
         * A key, not a page ID: its value is a plain word without the UI- prefix that the page
         * values use.
         */
        public static final String SIGN_IN_WEB_VIEW_URL = "SigninWebViewURL";
        public static final String RECEIVED_URI = "ReceivedUri";
    }

    // GLOBAL MENU
    public static final String GMENU = "UI-GMENU";
    /**
     * A _NO value is its own page ID, distinct from the base value it sits beside, so each pair is
     * reported as two pages.
     */
    public static final String GMENU_NO = "UI-GMENU_NO";

    // VIEWER
    public static final String VIEW_ALB = "UI-VIEW-ALB";
    /**
     * The viewer section repeats the base and _NO pairing for albums, SS, calendar and friends.
     */
    public static final String VIEW_ALB_NO = "UI-VIEW-ALB_NO";
    public static final String VIEW_SS = "UI-VIEW-SS";
    public static final String VIEW_SS_NO = "UI-VIEW-SS_NO";
    public static final String VIEW_CAL = "UI-VIEW-CAL";
    public static final String VIEW_CAL_NO = "UI-VIEW-CAL_NO";
    public static final String VIEW_FRD = "UI-VIEW-FRD";
    public static final String VIEW_FRD_NO = "UI-VIEW-FRD_NO";
    public static final String VIEW_CAL_SELECT = "UI-VIEW-CAL_SELECT";
    /**
     * Values with 1ITEM, 1ALB, 1FRD or 1SS name screens for a single item, album, friend or SS, as
     * opposed to the list values above.
     */
    public static final String VIEW_1ITEM_CAL = "UI-VIEW-1ITEM_CAL";
    public static final String VIEW_1ITEM_RECALL = "UI-VIEW-1ITEM_RECALL";
    public static final String VIEW_1FRD = "UI-VIEW-1FRD";
    public static final String VIEW_1ALB = "UI-VIEW-1ALB";
    public static final String VIEW_1ALB_SELECT = "UI-VIEW-1ALB_SELECT";
    public static final String VIEW_1ITEM_1FRD = "UI-VIEW-1ITEM_1FRD";
    public static final String VIEW_1ITEM_1ALB = "UI-VIEW-1ITEM_1ALB";
    public static final String VIEW_1ITEM_1SS = "UI-VIEW-1ITEM_1SS";
    /**
     * The dialog IDs keep a lowercase segment in their value, and that text is sent exactly as
     * written.
     */
    public static final String VIEW_1ALB_RENAME_DIALOG = "UI-VIEW-1ALB_dialog-rename";
    public static final String VIEW_1FRD_NAME_DIALOG = "UI-VIEW-1FRD_dialog-name";
    /**
     * Host and guest each have three values, NO, SELECT and a plain one, and each of the six is a
     * separate ID.
     */
    public static final String VIEW_1SS_HOST_NO = "UI-VIEW-1SS_HOST_NO";
    public static final String VIEW_1SS_HOST_SELECT = "UI-VIEW-1SS_HOST_SELECT";
    public static final String VIEW_1SS_HOST = "UI-VIEW-1SS_HOST";
    public static final String VIEW_1SS_GUEST_NO = "UI-VIEW-1SS_GUEST_NO";
    public static final String VIEW_1SS_GUEST_SELECT = "UI-VIEW-1SS_GUEST_SELECT";
    public static final String VIEW_1SS_GUEST = "UI-VIEW-1SS_GUEST";
    public static final String VIEW_1SS_INFO = "UI-VIEW-1SS_INFO";
    /**
     * Setting sub-screens share the UI-VIEW-SETTING prefix and add a suffix.
     */
    public static final String VIEW_SETTING = "UI-VIEW-SETTING";
    public static final String VIEW_SETTING_AUL = "UI-VIEW-SETTING_AUL";
    public static final String VIEW_SETTING_MUL = "UI-VIEW-SETTING_MUL";
    public static final String VIEW_SETTING_NOTIFICATION = "UI-VIEW-SETTING_NOTIFICATION";
    public static final String VIEW_SETTING_LISENCE = "UI-VIEW-SETTING_LISENCE";
    public static final String VIEW_SETTING_OSL = "UI-VIEW-SETTING_OSL";

    // PLAYER
    public static final String PLY_VIDEO = "UI-PLY-VIDEO";
    /**
     * Player IDs differ only in their media suffix.
     */
    public static final String PLY_SSW = "UI-PLY-SSW";
    public static final String PLY_GIF = "UI-PLY-GIF";

    // EDITOR
    public static final String EDT_1ITEM_INFO = "UI-EDT-1ITEM_INFO";
    /**
     * The editor IDs use the UI-EDT- prefix, so they are reported apart from the matching UI-VIEW-
     * screens.
     */
    public static final String EDT_1ALB_INFO = "UI-EDT-1ALB_INFO";
    public static final String EDT_1ALB_SHARE = "UI-EDT-1ALB_SHARE";
    public static final String EDT_1ALB_ITEM_FROM = "UI-EDT-1ALB_ITEM_FROM";
    public static final String EDT_1SS_INFO = "UI-EDT-1SS_INFO";
    public static final String EDT_1SS_INVITE = "UI-EDT-1SS_INVITE";
    public static final String EDT_SETTING_ACCOUNT = "UI-EDT-SETTING_ACCOUNT";

    // DOWNLOAD
    public static final String DL_ITEM_PROGRESS = "UI-DL-ITEM_PROGRESS";

    // UPLOAD
    public static final String UL_ITEM_TOALB = "UI-UL-ITEM_TOALB";
    /**
     * The upload IDs split by destination (TOALB, TOSS, TO), by source (FROM, CAMERA, DEVICE) and
     * by progress.
     */
    public static final String UL_ITEM_TOSS = "UI-UL-ITEM_TOSS";
    public static final String UL_ITEM_FROM = "UI-UL-ITEM_FROM";
    public static final String UL_ITEM_TO = "UI-UL-ITEM_TO";
    public static final String UL_ITEM_CAMERA = "UI-UL-ITEM_CAMERA";
    public static final String UL_ITEM_DEVICE = "UI-UL-ITEM_DEVICE";
    public static final String UL_ITEM_PROGRESS = "UI-UL-ITEM_PROGRESS";

    // RECALL
    public static final String RECALL = "UI-RECALL";

    // UI | DIALOG | CREATE NEW ALBUM
    public static final String NEW_ALB_ITEM_FROM = "UI-NEW-ALB_ITEM_FROM";
    public static final String NEW_ALB_INFO = "UI-NEW-ALB_INFO";

    // UI | DIALOG | CREATE NEW SHOWCASE
    public static final String NEW_SS_INFO = "UI-NEW-SS_INFO";
    public static final String NEW_SS_INVITE = "UI-NEW-SS_INVITE";

    // UI | EVENT | CREATE NEW EVENT
    public static final String NEW_EVENT_STEP1 = "UI-NEW_EVENT_STEP1";
    /**
     * The BY_BADGE values are separate IDs for the same two steps, which lets the badge entry be
     * counted apart from the normal one.
     */
    public static final String NEW_EVENT_STEP2 = "UI-NEW_EVENT_STEP2";
    public static final String NEW_EVENT_STEP1_BY_BADGE = "UI-NEW_EVENT_STEP1_BY_BADGE";
    public static final String NEW_EVENT_STEP2_BY_BADGE = "UI-NEW_EVENT_STEP2_BY_BADGE";

    // UI | EVENT | APPEND MEMBER
    public static final String ADD_RCPT_RECENT = "UI-ADD-RCPT_RECENT";
    /**
     * One value for each way of adding a recipient: recent, pick, manual entry, NFC with its hint,
     * QR and mail.
     */
    public static final String ADD_RCPT_FROM = "UI-ADD-RCPT_FROM";
    public static final String ADD_RCPT_ENTER = "UI-ADD-RCPT_ENTER";
    public static final String ADD_RCPT_NFC = "UI-ADD-RCPT_NFC";
    public static final String ADD_RCPT_NFC_HINT = "UI-ADD-RCPT_NFC_HINT";
    public static final String ADD_RCPT_QR = "UI-ADD-RCPT_QR";
    public static final String ADD_RCPT_MAIL = "UI-ADD-RCPT_MAIL";

    // UI | EVENT | APPEND ALBUM ITEM
    public static final String ADD_ITEM_FROMALB = "UI-ADD-ITEM_FROMALB";
    public static final String ADD_ITEM_FROM1ALB = "UI-ADD-ITEM_FROM1ALB";
    public static final String DLG_1SS_HOST_TITLE = "UI-DLG-1SS_HOST_TITLE";
    public static final String DLG_1SS_HOST_DESCRIPTION = "UI-DLG-1SS_HOST_DESCRIPTION";
    public static final String DLG_1SS_CREATED_BY_EVENT = "UI-DLG-1SS_CREATED_BY_EVENT";
    public static final String DLG_1SS_UPLOAD_SHORTCUT = "UI-DLG-1SS_UPLOAD_SHORTCUT";
    /**
     * Two prefixes appear among the notify values, UI_NOTIFY- and UI-NOTIFY-. They are different
     * strings and are reported as separate IDs.
     */
    public static final String NOTIFY_SS_UPLOAD_SHORTCUT = "UI_NOTIFY-SS_UPLOAD_SHORTCUT";

    //Notification
    public static final String NOTIFY_EVENT_DETECTED = "UI_NOTIFY-EVENT_DETECTED";
    public static final String NOTIFY_INDIVIDUAL = "UI_NOTIFY-INDIVIDUAL";
    public static final String NOTIFY_APPEAL_DOWNLOADS = "UI-NOTIFY-APPEAL_DOWNLOADS";
    public static final String NOTIFY_APPEAL_UNLIMITED = "UI-NOTIFY-APPEAL_UNLIMITED";
    public static final String NOTIFY_RECALL_PLAYBACK = "UI-NOTIFY-RECALL_PLAYBACK";

    // Error Message
    public static final String ERR_NEEDUPDATE = "UI-ERR-NEEDUPDATE";
    /**
     * The error screen IDs share the UI-ERR- prefix.
     */
    public static final String ERR_NOLIB_LAUNCH = "UI-ERR-NOLIB_LAUNCH";
    public static final String ERR_NOLIB_UPLOAD = "UI-ERR-NOLIB_UPLOAD";

    //LaunchByOtherApps
    public static final String LAUNCH_BY_OTHERAPP = "LAUNCH-BY-OTHERAPP";
    /**
     * The two launch values have no UI- prefix.
     */
    public static final String OTHERAPP_CONTACTS = "OTHERAPP_CONTACTS";
}
