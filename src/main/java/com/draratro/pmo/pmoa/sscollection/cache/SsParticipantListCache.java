/*
 * Pairs a modified date with a list of participants, each stored as an SsParticipantCache, so one
 * collection's participants serialize as a single object. getParticipantList rebuilds new
 * SsParticipant instances from the snapshots, and null elements are logged and skipped in both
 * directions, so the count can drop across a round trip.
 */
package com.draratro.pmo.pmoa.sscollection.cache;

import com.draratro.pmo.pmoa.pmolib.util.PmoLog;
import com.draratro.pmo.pmoa.sscollection.model.SsParticipant;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class SsParticipantListCache implements Serializable {

    private static final String TAG = "SsParticipantListCache";

    private static final long serialVersionUID = 6112101770534274252L;

    public Date mModifiedDate;

    public ArrayList<SsParticipantCache> mParticipantCacheList;

    /**
     * Both the date and the list must be non-null; the date is kept as the caller's own object,
     * not copied.
     */
    public SsParticipantListCache(Date modifiedDate, ArrayList<SsParticipant> participantList)
            throws IllegalArgumentException {
        if (modifiedDate == null) {
            throw new IllegalArgumentException("modifiedDate == null");
        }
        if (participantList == null) {
            throw new IllegalArgumentException("participantList == null");
        }

        mModifiedDate = modifiedDate;
        mParticipantCacheList = new ArrayList<SsParticipantCache>(participantList.size());
        // Keeps the input order and skips nulls, so [p1, null, p2] yields two entries and one
        // error log.
        for (SsParticipant participant : participantList) {
            if (participant == null) {
                PmoLog.e(TAG, "participant == null");
                continue;
            }
            mParticipantCacheList.add(new SsParticipantCache(participant));
        }
    }

    /**
     * Builds new SsParticipant objects on each call, so changes to the result do not touch the
     * cache; it returns null only when the public list field is null.
     */
    public ArrayList<SsParticipant> getParticipantList() {
        ArrayList<SsParticipant> participantList;
        if (mParticipantCacheList == null) {
            participantList = null;
        } else {
            participantList = new ArrayList<SsParticipant>(mParticipantCacheList.size());
            for (SsParticipantCache cache : mParticipantCacheList) {
                if (cache == null) {
                    PmoLog.e(TAG, "cache == null");
                    continue;
                }
                participantList.add(new SsParticipant(cache));
            }
        }
        return participantList;
    }
}
