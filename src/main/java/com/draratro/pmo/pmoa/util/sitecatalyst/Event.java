/*
 * Holds string constants in three groups: event names at the top level, values in Val and keys in
 * Key. Nothing here computes or validates anything. Every field is a static final String
 * initialised with a literal, so Java treats each as a compile-time constant and inlines the
 * literal into the classes that use it. Editing a literal therefore takes effect in those classes
 * only after they are recompiled. Many Key constants carry the same name and literal as an Event
 * constant. For example, Key.CREATE_COLLECTION and CREATE_COLLECTION are both "CreateCollection",
 * so either yields the same string.
 */
package com.draratro.pmo.pmoa.util.sitecatalyst;

public class Event {
    /**
     * Literals use upper camel case with no separators. The field name is only a Java handle; the
     * literal is the value every caller receives.
     */
    public static final String SIGN_UP                        = "SignUp";
    public static final String SIGN_IN                        = "SignIn";
    public static final String AGREE_TO_EULA_PP               = "AgreeToEulaPp";
    public static final String UPDATE_ALL_SYNC_SETTING        = "UpdateAllSyncSetting";
    /**
     * The field name says EVENT_DETECTION but the literal uses the short form "Ed".
     * Key.UPDATE_EVENT_DETECTION_SETTING holds the identical literal.
     */
    public static final String UPDATE_EVENT_DETECTION_SETTING = "UpdateEdNotificationSetting";
    public static final String UPDATE_SS_UPLOAD_SHORTCUT_SETTING = "UpdateSsUploadShortcutSetting";
    public static final String UPDATE_RECALL_NOTIFICATION_SETTING = "UpdateRecallNotificationSetting";
    public static final String CREATE_COLLECTION              = "CreateCollection";
    public static final String SHARE_COLLECTION               = "ShareCollection";
    public static final String CREATE_SS_COLLECTION           = "CreateSsCollection";
    public static final String PLAY_SIMPLE_SLIDE_SHOW         = "PlaySimpleSlideShow";
    public static final String UPLOAD_MANUALLY                = "UploadManually";
    public static final String SHOW_NOTIFICATION              = "ShowNotification";
    public static final String TAP_NOTIFICATION               = "TapNotification";
    public static final String ERROR_GCM_REGISTRATION         = "ErrorGcmRegistration";
    public static final String SHOW_GCM_NOTIFICATION          = "ShowGcmNotification";
    /**
     * These three literals share the prefix "AddItem…ToSsCollection" and differ only by the middle
     * or trailing word. A mistyped literal would produce a separate, unrelated string rather than
     * an error.
     */
    public static final String ADD_ITEM_TO_SS_COLLECTION      = "AddItemToSsCollection";
    public static final String ADD_ITEM_TO_SS_COLLECTION_FROM = "AddItemToSsCollectionFrom";
    public static final String ADD_ITEM_COUNT_TO_SS_COLLECTION = "AddItemCountToSsCollection";
    /**
     * Same pattern as the AddItem group above: a base name, a "By" variant and a "Count" variant.
     */
    public static final String INVITE_TO_SS_COLLECTION        = "InviteToSsCollection";
    public static final String INVITE_TO_SS_COLLECTION_BY     = "InviteToSsCollectionBy";
    public static final String INVITE_COUNT_TO_SS_COLLECTION  = "InviteCountToSsCollection";
    public static final String SHARE_ITEM_TO_OTHER_APP       = "ShareItemToOtherApp";
    public static final String ERROR_SS_CAMERA                = "ErrorSsCamera";
    public static final String SHOW_ALL_SYNC_SOLICITATION     = "ShowAllSyncSolicitation";
    /**
     * The field names use EVENT but the literals use "Ed". Key.SHOW_EVENT_NOTIFICATION_HOUR and
     * its relatives follow the same naming.
     */
    public static final String SHOW_EVENT_NOTIFICATION        = "ShowEdNotification";
    public static final String TAP_EVENT_NOTIFICATION         = "TapEdNotification";
    /**
     * Key.SHOW_INFO_BLOG holds exactly this literal, character for character, so a change to one
     * must be copied to the other to keep them equal.
     */
    public static final String SHOW_INFO_BLOG                 = "ShowInfomationBlog";
    public static final String SHOW_WEB_HELP                  = "ShowWebHelp";
    public static final String SHOW_SS_UPLOAD_SHORTCUT        = "ShowSsUploadShortcut";
    public static final String TAP_SS_UPLOAD_SHORTCUT         = "TapSsUploadShortcut";
    public static final String ADD_WIDGET                     = "AddWidget";
    public static final String REFRESH_WIDGET                 = "RefreshWidget";
    public static final String TAP_WIDGET                     = "TapWidget";
    /**
     * Written without the column alignment used above, but it is an ordinary constant like the
     * rest.
     */
    public static final String DELETE_WIDGET = "DeleteWidget";

    /**
     * Value strings, kept apart from the event names and keys. Several are short generic words
     * such as "On", "Off" and "All", so the same value can be used with more than one key.
     */
    public static class Val {
        public static final String APP_APPEAL_UNLIMITED = "AppApealUnlimited";
        public static final String APP_APPEAL_DOWNLOADS = "AppApealDownloads";
        /**
         * Four literals combining "Auto" or "Manual" with "On" or "Off", separate from the plain
         * ON and OFF below.
         */
        public static final String AUTO_ON    = "AutoOn";
        public static final String AUTO_OFF   = "AutoOff";
        public static final String MANUAL_ON  = "ManualOn";
        public static final String MANUAL_OFF = "ManualOff";
        public static final String ON              = "On";
        public static final String OFF             = "Off";
        public static final String INDIVIDUAL      = "Individual";
        public static final String SIMULTANEOUS    = "Simultaneous";
        public static final String ALL             = "All";
        public static final String START           = "Start";
        public static final String FINISH          = "Finish";
        public static final String TAKE_PHOTO      = "TakePhoto";
        public static final String GALLERY         = "Gallery";
        public static final String LOCAL_STORAGE   = "LocalStorage";
        /**
         * These four literals are all lower case, unlike most values here. String comparison in
         * Java is case-sensitive, so "qrcode" and "QrCode" are different values.
         */
        public static final String QRCODE          = "qrcode";
        public static final String EMAIL           = "email";
        public static final String NFC             = "nfc";
        public static final String CAMERA          = "camera";
        public static final String TAP             = "Tap";
        /**
         * The recall values differ in form: RECALL_PLAYBACK contains an underscore
         * ("Recall_Playback") while its neighbours have none. Each literal is used exactly as
         * written.
         */
        public static final String RECALL_AUTO     = "RecallAuto";
        public static final String RECALL_MANUAL   = "RecallManual";
        public static final String RECALL_PLAYBACK = "Recall_Playback";
        public static final String RECALL_WIDGET   = "RecallWidget";
        public static final String SS_UPLOAD_SHORTCUT = "SsUploadShortcut";
        /**
         * The field names say EVENT_DETECTED but the literals begin with "Ed" and name different
         * sources: "EdNotifDetection", "EdLaunchFromBadge" and "EdNotifRemind".
         */
        public static final String EVENT_DETECTED   = "EdNotifDetection";
        public static final String EVENT_DETECTED_BADGE = "EdLaunchFromBadge";
        public static final String EVENT_DETECTED_REMIND = "EdNotifRemind";
        public static final String OTHERS    = "Others";
        public static final String COLLECTION = "Collection";
    }

    /**
     * Key strings. Some repeat an Event literal exactly, for example SHARE_ITEM_TO_OTHER_APP,
     * SHOW_ALL_SYNC_SOLICITATION, SHOW_WEB_HELP and INVITE_TO_SS_COLLECTION. Others add a suffix
     * such as "Hour", "Type" or "MsgId" to an event name.
     */
    public static class Key {
        public static final String SIGN_UP_MSG_ID = "SignUpMsgId";
        public static final String SIGN_UP_HOUR = "SignUpHour";
        /**
         * Six keys grouped under the INSTALL_REFERRER_PARAM prefix. Five literals start with "Utm"
         * and the last is "Gclid".
         */
        public static final String INSTALL_REFERRER_PARAM_SOURCE = "UtmSource";
        public static final String INSTALL_REFERRER_PARAM_MEDIUM = "UtmMedium";
        public static final String INSTALL_REFERRER_PARAM_CAMPAIGN = "UtmCampaign";
        public static final String INSTALL_REFERRER_PARAM_TERM = "UtmTerm";
        public static final String INSTALL_REFERRER_PARAM_CONTENT = "UtmContent";
        public static final String INSTALL_REFERRER_PARAM_GCLID = "Gclid";
        public static final String SIGN_UP_FROM_LAUNCHED_BY = "SignUpLaunchBy";
        /**
         * These CREATE_SS_COLLECTION_* keys and the UPLOAD_MANUALLY_* and CREATE_COLLECTION_*
         * groups below append a "From…" or "By…" source to the matching event name, e.g.
         * "CreateSsCollection" + "ByOobeButton".
         */
        public static final String CREATE_SS_COLLECTION_FROM_DASHBOARD = "CreateSsCollectionFromDashboard";
        public static final String CREATE_SS_COLLECTION_BY_OOBE_BUTTON = "CreateSsCollectionByOobeButton";
        public static final String CREATE_SS_COLLECTION_BY_OOBE_ACTION_BAR = "CreateSsCollectionByOobeActionbar";
        public static final String UPLOAD_MANUALLY_BY_OOBE_BUTTON = "UploadManuallyByOobeButton";
        public static final String UPLOAD_MANUALLY_BY_OOBE_ACTION_BAR = "UploadManuallyByOobeActionbar";
        public static final String UPLOAD_MANUALLY_BY_OOBE_IMAGE = "UploadManuallyByOobeImage";
        public static final String CREATE_COLLECTION_BY_OOBE_BUTTON = "CreateCollectionByOobeButton" ;
        public static final String CREATE_COLLECTION_BY_OOBE_ACTION_BAR = "CreateCollectionByOobeActionbar";
        public static final String CREATE_COLLECTION_BY_OOBE_IMAGE = "CreateCollectionByOobeImage";
        /**
         * Keys for the SHOW_NOTIFICATION and TAP_NOTIFICATION events. Each literal is the event
         * name followed by MsgId, Hour, Date or Type; only the Show group has a Date key.
         */
        public static final String SHOW_NOTIFICATION_MSG_ID = "ShowNotificationMsgId";
        public static final String SHOW_NOTIFICATION_HOUR   = "ShowNotificationHour";
        public static final String SHOW_NOTIFICATION_DATE   = "ShowNotificationDate";
        public static final String SHOW_NOTIFICATION_TYPE   = "ShowNotificationType";
        public static final String TAP_NOTIFICATION_MSG_ID  = "TapNotificationMsgId";
        public static final String TAP_NOTIFICATION_HOUR    = "TapNotificationHour";
        public static final String TAP_NOTIFICATION_TYPE    = "TapNotificationType";
        /**
         * Same literal as Event.ADD_ITEM_TO_SS_COLLECTION. By contrast, ADD_ITEM_FROM and
         * ADD_COUNT below differ from the Event constants ADD_ITEM_TO_SS_COLLECTION_FROM and
         * ADD_ITEM_COUNT_TO_SS_COLLECTION.
         */
        public static final String ADD_ITEM_TO_SS_COLLECTION = "AddItemToSsCollection";
        public static final String ADD_ITEM_FROM   = "AddItemFrom";
        public static final String ADD_COUNT   = "AddCount";
        public static final String INVITE_TO_SS_COLLECTION = "InviteToSsCollection";
        /**
         * The existing and new variants add "Existing" or "New" inside the base literal
         * "InviteToSsCollection" instead of appending a suffix.
         */
        public static final String INVITE_TO_EXISTING_SS_COLLECTION = "InviteToExistingSsCollection";
        public static final String INVITE_TO_NEW_SS_COLLECTION = "InviteToNewSsCollection";
        public static final String INVITE_COUNT = "InviteCount";
        public static final String INVITE_BY = "InviteBy";
        public static final String SHARE_ITEM_TO_OTHER_APP = "ShareItemToOtherApp";
        public static final String ERROR_SS_CAMERA_CATEGORY = "ErrorSsCameraCategory";
        public static final String SHOW_ALL_SYNC_SOLICITATION = "ShowAllSyncSolicitation";
        public static final String UPDATE_ALL_SYNC_SETTING_BY_OTHER = "UpdateAllSyncSettingByOther";
        public static final String SHOW_EVENT_NOTIFICATION_HOUR = "ShowEdNotificationHour";
        public static final String TAP_EVENT_NOTIFICATION_HOUR = "TapEdNotificationHour";
        public static final String SHOW_INFO_BLOG = "ShowInfomationBlog";
        public static final String SHOW_WEB_HELP = "ShowWebHelp";
        public static final String SHOW_SS_UPLOAD_SHORTCUT_HOUR = "ShowSsUploadShortcutHour";
        public static final String SHOW_SS_UPLOAD_SHORTCUT_TYPE = "ShowSsUploadShortcutType";
        /**
         * Unlike its neighbours, this literal has no "Show" or "Tap" prefix; it ends in
         * "ShownTime" rather than "Hour" or "Type".
         */
        public static final String SS_UPLOAD_SHORTCUT_SHOWN_TIME = "SsUploadShortcutShownTime";
        public static final String TAP_SS_UPLOAD_SHORTCUT_TYPE = "TapSsUploadShortcutType";
        public static final String TAP_SS_UPLOAD_SHORTCUT_HOUR = "TapSsUploadShortcutHour";
        public static final String SHOW_EVENT_NOTIFICATION_TYPE = "ShowEdNotificationType";
        public static final String TAP_EVENT_NOTIFICATION_TYPE = "TapEdNotificationType";
        /**
         * The numeric suffixes 1, 2 and 3 appear only in the field names. The literals end in
         * "EdNotifFirst", "EdNotifRemind" and "EdBadge".
         */
        public static final String CREATE_SS_COLLECTION_BY_EVENT_DETECTED_1 = "CreateSsCollectionFromEdNotifFirst";
        public static final String CREATE_SS_COLLECTION_BY_EVENT_DETECTED_2 = "CreateSsCollectionFromEdNotifRemind";
        public static final String CREATE_SS_COLLECTION_BY_EVENT_DETECTED_3 = "CreateSsCollectionFromEdBadge";

        /**
         * Every key from here through UPDATE_RECALL_NOTIFICATION_SETTING has an Event constant
         * with the same name and the same literal. Changing a literal on one side breaks that
         * pairing unless the other side is changed too.
         */
        public static final String ERROR_GCM_REGISTRATION = "ErrorGcmRegistration";
        public static final String CREATE_COLLECTION = "CreateCollection";
        public static final String SHARE_COLLECTION = "ShareCollection";
        public static final String CREATE_SS_COLLECTION = "CreateSsCollection";
        public static final String PLAY_SIMPLE_SLIDE_SHOW = "PlaySimpleSlideShow";
        public static final String UPDATE_ALL_SYNC_SETTING = "UpdateAllSyncSetting";
        public static final String UPDATE_EVENT_DETECTION_SETTING = "UpdateEdNotificationSetting";
        public static final String UPDATE_SS_UPLOAD_SHORTCUT_SETTING = "UpdateSsUploadShortcutSetting";
        public static final String UPLOAD_MANUALLY = "UploadManually";
        public static final String ADD_WIDGET = "AddWidget";
        public static final String TAP_WIDGET = "TapWidget";
        public static final String REFRESH_WIDGET = "RefreshWidget";
        public static final String DELETE_WIDGET = "DeleteWidget";
        public static final String UPDATE_RECALL_NOTIFICATION_SETTING = "UpdateRecallNotificationSetting";
        /**
         * The only key written in lower case with an underscore ("recall_type"), unlike the
         * camel-case literals above it.
         */
        public static final String RECALL_TYPE = "recall_type";
    }
}
