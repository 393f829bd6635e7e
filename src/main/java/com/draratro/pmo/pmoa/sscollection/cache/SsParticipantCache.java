/*
 * Holds a serializable copy of one participant's user ID, names, joined and modified dates and
 * participant type, read through the participant's getters.
 */
package com.draratro.pmo.pmoa.sscollection.cache;

import com.draratro.pmo.pmoa.sscollection.model.SsParticipant;

import java.io.Serializable;
import java.util.Date;

public class SsParticipantCache implements Serializable {

    private static final long serialVersionUID = 139669202188208558L;

    public String mUserId;

    public String mFirstName;

    public String mLastName;

    public Date mJoinedDate;

    public Date mModifiedDate;

    public int mParticipantType;

    /**
     * A null participant throws; the dates keep the objects the getters returned.
     */
    public SsParticipantCache(SsParticipant participant) throws IllegalArgumentException {
        if (participant == null) {
            throw new IllegalArgumentException("participant == null");
        }

        mUserId = participant.getUserId();
        mFirstName = participant.getFirstName();
        mLastName = participant.getLastName();
        mJoinedDate = participant.getJoinedDate();
        mModifiedDate = participant.getModifiedDate();
        mParticipantType = participant.getParticipantType();
    }
}
