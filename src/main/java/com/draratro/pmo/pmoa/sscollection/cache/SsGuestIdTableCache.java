/*
 * Stores a map from member ID to a list of guest IDs, together with the modified date it was last
 * checked against, in serializable form. Both the constructor and the getter build new maps and
 * new inner lists, so neither the caller's map nor a returned map shares list objects with the
 * cached copy. Entries with an empty member ID or a null guest list are logged and dropped on the
 * way in and again on the way out.
 */
package com.draratro.pmo.pmoa.sscollection.cache;

import android.text.TextUtils;

import com.draratro.pmo.pmoa.pmolib.util.PmoLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SsGuestIdTableCache implements Serializable {

    private static final String TAG = "SsGuestIdTableCache";

    private static final long serialVersionUID = -3592946012360644754L;

    private Date mLastCheckedModifiedDate;

    private HashMap<String,ArrayList<String>> mMemberIdToGuestId;

    /**
     * Both arguments are required; a null date or a null map throws before any copying starts.
     */
    public SsGuestIdTableCache(Date lastCheckedModifiedDate,
                               HashMap<String,ArrayList<String>> memberIdToGuestId)
            throws IllegalArgumentException {
        if (lastCheckedModifiedDate == null) {
            throw new IllegalArgumentException("lastCheckedModifiedDate == null");
        }
        if (memberIdToGuestId == null) {
            throw new IllegalArgumentException("memberIdToGuestId == null");
        }

        // Copies the date by its millisecond value, so later changes to the caller's Date do not
        // reach the cache.
        mLastCheckedModifiedDate = new Date(lastCheckedModifiedDate.getTime());
        mMemberIdToGuestId = new HashMap<String,ArrayList<String>>(memberIdToGuestId.size());
        // For {"m1": [g1], "": [g2], "m2": null} only "m1" is kept, with two error logs; the guest
        // ID strings inside a kept list are copied without checks.
        for (Map.Entry<String,ArrayList<String>> entry : memberIdToGuestId.entrySet()) {
            String memberId = entry.getKey();
            if (TextUtils.isEmpty(memberId)) {
                PmoLog.e(TAG, "memberId == empty");
                continue;
            }
            ArrayList<String> guestIdList = entry.getValue();
            if (guestIdList == null) {
                PmoLog.e(TAG, "guestIdList == null");
                continue;
            }
            mMemberIdToGuestId.put(memberId, new ArrayList<String>(guestIdList));
        }
    }

    /**
     * Returns the stored Date object itself rather than a copy.
     */
    public Date getLastCheckedModifiedDate() {
        return mLastCheckedModifiedDate;
    }

    /**
     * Applies the same filtering as the constructor and returns a new map with new lists on each
     * call.
     */
    public HashMap<String,ArrayList<String>> getMemberIdToGuestIdTable() {
        HashMap<String,ArrayList<String>> memberIdToGuestId;
        if (mMemberIdToGuestId == null) {
            memberIdToGuestId = null;
        } else {
            memberIdToGuestId = new HashMap<String,ArrayList<String>>(mMemberIdToGuestId.size());
            for (Map.Entry<String,ArrayList<String>> entry : mMemberIdToGuestId.entrySet()) {
                String memberId = entry.getKey();
                if (TextUtils.isEmpty(memberId)) {
                    PmoLog.e(TAG, "memberId == empty");
                    continue;
                }
                ArrayList<String> guestIdList = entry.getValue();
                if (guestIdList == null) {
                    PmoLog.e(TAG, "guestIdList == null");
                    continue;
                }
                memberIdToGuestId.put(memberId, new ArrayList<String>(guestIdList));
            }
        }
        return memberIdToGuestId;
    }
}
