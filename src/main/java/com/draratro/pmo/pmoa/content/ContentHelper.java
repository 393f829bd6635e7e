/*
 * Defines three separate int code sets, content status, content type and sound-photo status, and
 * converts between them and text. The String-taking overloads parse status text case-insensitively
 * into codes, and the Integer-taking overloads turn codes back into labels, as used by
 * ContentDto.getCsvString. canFetchThumbnail combines these codes with a ContentDto's id and size.
 */
package com.draratro.pmo.pmoa.content;

import android.text.TextUtils;

public class ContentHelper {
    /**
     * Content-status codes; UNKNOWN is also the result for any unrecognized text.
     */
    public static final int UNKNOWN = 0;
    public static final int COMPLETE = 1;
    public static final int FAIL = 2;
    public static final int PENDING = 3;

    /**
     * Content-type codes; their values overlap the status codes, so a bare int only has meaning
     * together with the field it came from.
     */
    public static final int UNDEFINED = 0;
    public static final int IMAGE = 1;
    public static final int VIDEO = 2;

    /**
     * Sound-photo codes; getSoundPhotoStatus(String) never returns NOT_FETCHED.
     */
    public static final int NOT_FETCHED = 0;

    public static final int NOT_FOUND = 1;
    public static final int FETCHED = 2;
    public static final int FAILED = 3;
    public static final int PROCESSING = 4;

    /**
     * Case-insensitive exact match on complete, pending or fail; null, empty or other text, for
     * example failed, gives UNKNOWN.
     */
    public static int getContentStatus(String status) {
        int result = ContentHelper.UNKNOWN;
        if (!TextUtils.isEmpty(status)){
            if (status.equalsIgnoreCase("complete")) {
                result = ContentHelper.COMPLETE;
            } else if (status.equalsIgnoreCase("pending")) {
                result = ContentHelper.PENDING;
            } else if (status.equalsIgnoreCase("fail")) {
                result = ContentHelper.FAIL;
            }
        }
        return result;
    }

    /**
     * UNKNOWN (0) has no case and falls to the default, printing unknown [0]; null prints null.
     */
    public static String getContentStatus(Integer status) {
        String result;
        if (status == null) {
            result = "null";
        } else {
            switch (status) {
                case PENDING:
                    result = "pending";
                    break;
                case COMPLETE:
                    result = "complete";
                    break;
                case FAIL:
                    result = "fail";
                    break;
                default:
                    result = "unknown [" + status + "]";
                    break;
            }
        }
        return result;
    }

    /**
     * Same codes as getContentStatus but expects the spellings completed and failed; complete or
     * fail give UNKNOWN here.
     */
    public static int getVideoStatus(String videoStatus) {
        int status = UNKNOWN;
        if (videoStatus != null && !videoStatus.isEmpty()) {
            if (videoStatus.compareToIgnoreCase("completed") == 0) {
                status = COMPLETE;
            } else if (videoStatus.compareToIgnoreCase("pending") == 0) {
                status = PENDING;
            } else if (videoStatus.compareToIgnoreCase("failed") == 0) {
                status = FAIL;
            }
        }
        return status;
    }

    /**
     * Reverse of getVideoStatus(String), so COMPLETE round-trips as completed.
     */
    public static String getVideoStatus(Integer videoStatus) {
        String result;
        if (videoStatus == null) {
            result = "null";
        } else {
            switch (videoStatus) {
                case PENDING:
                    result = "pending";
                    break;
                case COMPLETE:
                    result = "completed";
                    break;
                case FAIL:
                    result = "failed";
                    break;
                default:
                    result = "unknown [" + videoStatus + "]";
                    break;
            }
        }
        return result;
    }

    /**
     * Null or empty text means NOT_FOUND; complete, pending and failed map to FETCHED, PROCESSING
     * and FAILED; any other text leaves -1, which matches no constant. The text does not
     * round-trip: complete parses to FETCHED, which the Integer overload prints as completed.
     */
    public static int getSoundPhotoStatus(String soundPhotoStatus) {
        int status = -1;
        if (TextUtils.isEmpty(soundPhotoStatus)) {
        	status = NOT_FOUND;
        } else if (soundPhotoStatus.compareToIgnoreCase("complete") == 0) {
            status = FETCHED;
        } else if (soundPhotoStatus.compareToIgnoreCase("pending") == 0) {
            status = PROCESSING;
        } else if (soundPhotoStatus.compareToIgnoreCase("failed") == 0) {
            status = FAILED;
        }
        return status;
    }

    /**
     * The -1 from an unrecognized parse prints unknown [-1].
     */
    public static String getSoundPhotoStatus(Integer soundPhotoStatus) {
        String result;
        if (soundPhotoStatus == null) {
            result = "null";
        } else {
            switch (soundPhotoStatus) {
                case NOT_FOUND:
                    result = "not found";
                    break;
                case NOT_FETCHED:
                    result = "unrequested";
                    break;
                case FETCHED:
                    result = "completed";
                    break;
                case FAILED:
                    result = "failed";
                    break;
                case PROCESSING:
                    result = "pending";
                    break;
                default:
                    result = "unknown [" + soundPhotoStatus + "]";
                    break;
            }
        }
        return result;
    }

    /**
     * Needs a non-null content with a non-empty id and positive width and height, then either
     * COMPLETE status or VIDEO type; a video qualifies even while PENDING or FAIL, an image only
     * once COMPLETE.
     */
    public static boolean canFetchThumbnail(ContentDto content) {
        if (content != null) {
            if (!TextUtils.isEmpty(content.mId)) {
                if (content.mWidth != null && content.mWidth.intValue() > 0) {
                    if (content.mHeight != null && content.mHeight.intValue() > 0) {
                        if (content.mStatus == ContentHelper.COMPLETE) {
                            return true;
                        } else if (content.mType == ContentHelper.VIDEO) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * UNDEFINED (0) has no case and prints UNKNOWN [0].
     */
    public static String getContentType(Integer contentType) {
        String result;
        if (contentType == null) {
            result = "null";
        } else {
            switch (contentType) {
            case IMAGE:
                result = "IMAGE";
                break;
            case VIDEO:
                result = "VIDEO";
                break;
            default:
                result = "UNKNOWN [" + contentType + "]";
                break;
            }
        }
        return result;
    }
}
