/*
 * Defines int codes for the SsCollection code: how a screen was launched, collection and
 * participant roles, and sort orders. SsSiteCatalystHelper switches on the launch codes.
 */
package com.draratro.pmo.pmoa.sscollection;

/**
 * Holds constants only, and nothing here checks that a stored int is one of these values.
 */
public class SsConstants {

    // Event Notification type
    public static final int LAUNCH_FROM_UNKNOWN = 0;
    /**
     * SsSiteCatalystHelper maps only 1 and 2; 0 or any other value falls to its default branch and
     * is logged.
     */
    public static final int LAUNCH_FROM_EVENT_DETECTION = 1;
    public static final int LAUNCH_FROM_SHORTCUT = 2;

    // CollectionType
    public static final int COLLECTION_TYPE_UNKNOWN = 0;
    public static final int COLLECTION_TYPE_HOST = 1;
    public static final int COLLECTION_TYPE_GUEST = 2;

    // ParticipantType
    public static final int PARTICIPANT_TYPE_UNKNOWN = 0;
    /**
     * MEMBER sits between HOST and GUEST here, so GUEST is 3 in this group but 2 in the collection
     * codes, and the two groups can't be compared by number.
     */
    public static final int PARTICIPANT_TYPE_HOST = 1;
    public static final int PARTICIPANT_TYPE_MEMBER = 2;
    public static final int PARTICIPANT_TYPE_GUEST = 3;

    // SsCollection Sort type
    public static final int SORT_CREATED_DATE_ASC = 1;
    /**
     * Sort codes come in pairs starting at 1, with odd for ascending and even for descending; for
     * example, joined date is the sixth key, so it gets 11 and 12, and no sort code is 0.
     */
    public static final int SORT_CREATED_DATE_DESC = 2;
    public static final int SORT_UPLOADED_DATE_ASC = 3;
    public static final int SORT_UPLOADED_DATE_DESC = 4;
    public static final int SORT_MODIFIED_DATE_ASC = 5;
    public static final int SORT_MODIFIED_DATE_DESC = 6;
    public static final int SORT_RECORDED_DATE_ASC = 7;
    public static final int SORT_RECORDED_DATE_DESC = 8;
    public static final int SORT_ADDED_DATE_ASC = 9;
    public static final int SORT_ADDED_DATE_DESC = 10;
    public static final int SORT_JOINED_DATE_ASC = 11;
    public static final int SORT_JOINED_DATE_DESC = 12;
    public static final int SORT_DIGEST_SCORE_ASC = 13;
    public static final int SORT_DIGEST_SCORE_DESC = 14;
}
