/*
 * Holds one participant's user id, names, join and modification dates and a type code from 0 to 3,
 * filled either from an API result item or from a cached entry. Both filling constructors go
 * through the validating setters, so an empty user id, a null date or an unknown type throws
 * IllegalArgumentException before construction finishes. The no-argument constructor leaves the id
 * and dates null and the type at 0.
 */
package com.draratro.pmo.pmoa.sscollection.model;

import android.text.TextUtils;

import com.draratro.pmo.pmoa.pmolib.api.result.data.SsParticipantItem;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;
import com.draratro.pmo.pmoa.sscollection.cache.SsParticipantCache;

import java.util.Date;

public class SsParticipant {
    private static final String TAG = "SsParticipant";

    private String  mUserId;
    private String  mFirstName;
    private String  mLastName;
    private Date    mJoinedDate;
    private Date    mModifiedDate;
    /**
     * 0 is the value when no type was set; the enum overload below stores 1 for HOST, 2 for MEMBER
     * and 3 for GUEST.
     */
    private int     mParticipantType            = 0;

    public SsParticipant() {
    	PmoLog.v(TAG);
    }

    /**
     * Fields are copied in order through the setters, so the first invalid field aborts the
     * constructor with its exception.
     */
    public SsParticipant(SsParticipantItem participant) throws IllegalArgumentException {
    	PmoLog.v(TAG);

        if (participant == null) {
            throw new IllegalArgumentException("participant == null");
        }

        this.setUserId(participant.mUserId);
        this.setFirstName(participant.mFirstName);
        this.setLastName(participant.mLastName);
        this.setJoinedDate(participant.mJoinedDate);
        this.setModifiedDate(participant.mModifiedDate);
        this.setParticipantType(participant.mParticipantType);
    }

    public SsParticipant(SsParticipantCache participant) throws IllegalArgumentException {
    	PmoLog.v(TAG);

        if (participant == null) {
            throw new IllegalArgumentException("participant == null");
        }

        this.setUserId(participant.mUserId);
        this.setFirstName(participant.mFirstName);
        this.setLastName(participant.mLastName);
        this.setJoinedDate(participant.mJoinedDate);
        this.setModifiedDate(participant.mModifiedDate);
        this.setParticipantType(participant.mParticipantType);
    }

    /**
     * Rejects both null and a zero-length id; on rejection the previous value is kept.
     */
    public void setUserId(String userId) throws IllegalArgumentException {
        if (TextUtils.isEmpty(userId)) {
            throw new IllegalArgumentException("userId == empty");
        }
        this.mUserId = userId;
    }

    public String getUserId() {
        return this.mUserId;
    }

    /**
     * Names are stored as given, with no check, so they can be null.
     */
    public void setFirstName(String fistName) {
        this.mFirstName = fistName;
    }

    public String getFirstName() {
        return this.mFirstName;
    }

    public void setLastName(String lastName) {
        this.mLastName = lastName;
    }

    public String getLastName() {
        return this.mLastName;
    }

    public void setJoinedDate(Date joinedDate) throws IllegalArgumentException {
        if (joinedDate == null) {
            throw new IllegalArgumentException("joinedDate == null");
        }
        this.mJoinedDate = joinedDate;
    }

    public Date getJoinedDate() {
        return this.mJoinedDate;
    }

    public void setModifiedDate(Date modifiedDate) throws IllegalArgumentException {
        if (modifiedDate == null) {
            throw new IllegalArgumentException("modifiedDate == null");
        }
        this.mModifiedDate = modifiedDate;
    }

    public Date getModifiedDate() {
        return this.mModifiedDate;
    }

    /**
     * Accepts a raw stored code from 0 to 3; any other value throws and leaves the current type
     * unchanged.
     */
    public void setParticipantType(int type) throws IllegalArgumentException {
        switch (type) {
        case 0:
        case 1:
        case 2:
        case 3:
            this.mParticipantType = type;
            break;
        default:
            throw new IllegalArgumentException("illegal type: " + type);
        }
    }

    /**
     * Maps the enum to codes 1–3, so 0 can only be set through the int overload; a null argument
     * makes the switch throw NullPointerException.
     */
    public void setParticipantType(SsParticipantItem.ParticipantType type) throws IllegalArgumentException {
        switch (type) {
        case HOST:
            this.mParticipantType = 1;
            break;
        case MEMBER:
            this.mParticipantType = 2;
            break;
        case GUEST:
            this.mParticipantType = 3;
            break;
        default:
            throw new IllegalArgumentException("illegal type: " + type);
        }
    }

    public int getParticipantType() {
        return this.mParticipantType;
    }
}
