/*
 * Carries the owner of a content item, its id, first and last name and a modification date, as
 * public fields that travel by Parcel or Java serialization. Instances are built empty, from
 * explicit values, or from an SsParticipant through its getters.
 */
package com.draratro.pmo.pmoa.content;

import android.os.Parcel;
import android.os.Parcelable;

import com.draratro.pmo.pmoa.sscollection.model.SsParticipant;

import java.io.Serializable;
import java.util.Date;

public class ContentOwnerDto implements Serializable, Parcelable {
    /**
     * Fixed serial id; changing it makes previously serialized owners unreadable.
     */
    private static final long serialVersionUID = 2206674659209527049L;

    public String mOwnerId;
    public String mFirstName;
    public String mLastName;
    public Date mModifiedDate;

    // Parcelable
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads these four back in exactly this order; the date goes
        // through writeValue so a null date survives.
        dest.writeString(mOwnerId);
        dest.writeString(mFirstName);
        dest.writeString(mLastName);
        dest.writeValue(mModifiedDate);
    }

    public static final Parcelable.Creator<ContentOwnerDto> CREATOR = new Parcelable.Creator<ContentOwnerDto>() {
        public ContentOwnerDto createFromParcel(Parcel in) {
            return new ContentOwnerDto(in);
        }
        public ContentOwnerDto[] newArray(int size) {
            return new ContentOwnerDto[size];
        }
    };

    private ContentOwnerDto(Parcel in) {
        mOwnerId = in.readString();
        mFirstName = in.readString();
        mLastName = in.readString();
        mModifiedDate = (Date)in.readValue(null);
    }
    ///////////////////////////

    public ContentOwnerDto() {
    }

    public ContentOwnerDto(String ownerId, String firstName, String lastName, Date modifiedDate) {
        mOwnerId = ownerId;
        mFirstName = firstName;
        mLastName = lastName;
        mModifiedDate = modifiedDate;
    }

    /**
     * Reads the participant's getters without a null check, so a null participant throws
     * NullPointerException.
     */
    public ContentOwnerDto(SsParticipant owner) {
        mOwnerId = owner.getUserId();
        mFirstName = owner.getFirstName();
        mLastName = owner.getLastName();
        mModifiedDate = owner.getModifiedDate();
    }
}
