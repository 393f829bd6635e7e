/*
 * Maps the last character of the signed-in user's id to per-group thresholds: the minimum photo
 * count for one hour, the hour at which a renotification fires, and the hour from which no
 * renotification is scheduled. Each public getter reads the character through getLastCharOfUserId
 * and passes it to a private lookup. Each lookup starts from a default and overrides it for two
 * pairs of characters.
 */
package com.draratro.pmo.pmoa.sscollection.eventdetection;

import android.content.Context;
import android.text.TextUtils;

import com.draratro.pmo.pmoa.application.account.AccountManager;
import com.draratro.pmo.pmoa.util.PmoLog;

public class EventDetectionHelper {
    static final String TAG = EventDetectionHelper.class.getSimpleName();

    public static int getMinPhotoInHour(Context context) {
        return getMinNumTakePhoto(getLastCharOfUserId(context));
    }

    public static int getHourRenotifyTime(Context context) {
        return getRenotifyTime(getLastCharOfUserId(context));
    }

    public static int getEndHourRenotifyAllow(Context context) {
        return getEndRenotifyAllow(getLastCharOfUserId(context));
    }

    /**
     * Returns null, after logging, when the id is empty or cannot be read, and the lookups then
     * fall back to their defaults. For the id "u123" the result is "3".
     */
    public static String getLastCharOfUserId(Context context) {

        String lastUserId = null;
        try {
            String userId = AccountManager.getMyUserId(context);
            if (TextUtils.isEmpty(userId)) {
                throw new IllegalStateException("userId is empty.");
            }

            int userIdLength = userId.length();
            lastUserId = userId.substring(userIdLength - 1, userIdLength);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }

        return lastUserId;
    }

    // Thresholds are split into groups by the last character of the user id
    private static int getMinNumTakePhoto(String userId) {
        // Characters "0" and "1" need 8 photos and "2" and "3" need 9. Every other character, or a
        // missing one, needs 10.
        int min = 10;
        if (TextUtils.isEmpty(userId)) {
            return min;
        }
        if (userId.equals("0") || userId.equals("1")) {
            min = 8;
        } else if (userId.equals("2") || userId.equals("3")) {
            min = 9;
        } 
       return min;
    }


    private static int getRenotifyTime(String userId) {
        int hour = 21;
        if (TextUtils.isEmpty(userId)) {
            return hour;
        }
        if (userId.equals("4") || userId.equals("5")) {
            hour = 19;
        } else if (userId.equals("6") || userId.equals("7")) {
            hour = 20;
        } 
       return hour;
    }

    /**
     * Each group's end hour is one hour before its hour from getRenotifyTime: 18 and 19 for "4"
     * and "5", 19 and 20 for "6" and "7", and 20 and 21 otherwise. A detection before the end hour
     * therefore always leaves its renotification later on the same day.
     */
    private static int getEndRenotifyAllow(String userId) {
        int hour = 20;

        if (TextUtils.isEmpty(userId)) {
            return hour;
        }

        if (userId.equals("4") || userId.equals("5")) {
            hour = 18;
        } else if (userId.equals("6") || userId.equals("7")) {
            hour = 19;
        } 
       return hour;
    }

}
