/*
 * Extracts the ssId path segment and the token query value from an invitation URL string. Both
 * methods log and return null for any input they cannot use, so callers must check for null.
 */
package com.draratro.pmo.pmoa.pmolib.util;

import android.net.Uri;
import android.text.TextUtils;

public class SsCollectionUtil {
    private static final String TAG = "SsCollectionUtil";

    /**
     * 招待URLからssIdを取り出す
     *
     * @param invitationUrl
     *          招待URL
     * @return ssId
     */
    public static String getSsIdFromInvitationUrl(String invitationUrl) {
        if (TextUtils.isEmpty(invitationUrl)) {
            PmoLog.e(TAG, "invitationUrl is null.");
            return null;
        }

        String ssId = null;
        try {
            Uri uri = Uri.parse(invitationUrl);
            if (null == uri) {
                PmoLog.e(TAG, "null == uri");
                return null;
            }

            final String uriStr = uri.toString();
            if (TextUtils.isEmpty(uriStr)) {
                PmoLog.e(TAG, "null == uriStr");
                return null;
            }

            final String targetHead = "/s/";
            // indexOf returns -1 when the marker is absent, and a match at index 0 leaves nothing
            // before it, so both cases count as invalid.
            int iStart = uriStr.indexOf(targetHead);
            if (iStart <= 0) {
                PmoLog.e(TAG, "iStart <= 0");
                return null;
            }

            int iEnd = uriStr.indexOf("?");
            if (iEnd <= 0) {
                PmoLog.e(TAG, "iEnd <= 0");
                return null;
            }

            int startIndex = iStart + targetHead.length();
            // Takes the text between "/s/" and the first "?". For x/s/abc?token=t, iStart is 1,
            // startIndex is 4 and iEnd is 7, giving abc.
            ssId = uriStr.substring(startIndex, iEnd);
            if (TextUtils.isEmpty(ssId)) {
                // An empty id, as in x/s/?token=t, is routed through the catch below, so it also
                // yields null.
                throw new IllegalStateException("ssId is empty");
            }

        } catch (IllegalStateException e) {
            PmoLog.e(TAG, e);
            ssId = null;
        }

        return ssId;
    }

    /**
     * 招待URLに含まれるLATを取り出す
     *
     * @param invitationUrl
     *          招待URL
     * @return lat
     */
    public static String getLatFromInvitationUrl(String invitationUrl) {
        if (TextUtils.isEmpty(invitationUrl)) {
            PmoLog.e(TAG, "invitationUrl is null.");
            return null;
        }

        String lat = null;
        try {
            Uri uri = Uri.parse(invitationUrl);
            if (null == uri) {
                PmoLog.e(TAG, "null == uri");
                return null;
            }

            // The token parameter is the only source of the value; a missing or empty one becomes
            // null through the catch.
            lat = uri.getQueryParameter("token");
            if (TextUtils.isEmpty(lat)) {
                throw new IllegalStateException("token(lat) is empty");
            }

        } catch (IllegalStateException e) {
            PmoLog.e(TAG, e);
            lat = null;
        }

        return lat;
    }
}
