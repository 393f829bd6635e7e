/*
 * A data holder that carries a list of content items together with the list's title, id, type
 * code, owner id and start index, so the list can travel between Android components as a
 * Parcelable or be stored through Java serialization. writeToParcel and the private Parcel
 * constructor must handle the fields in the same order, because a Parcel keeps no field names.
 * isEmpty treats a missing list and a list with no items the same way.
 */
package com.draratro.pmo.pmoa.contentviewer;

import android.os.Parcel;
import android.os.Parcelable;

import com.draratro.pmo.pmoa.content.ContentDto;

import java.io.Serializable;
import java.util.ArrayList;

public class ContentListDto implements Parcelable, Serializable {
    /**
     * Fixed id that Java serialization checks when a stored instance is read back; if it does not
     * match, deserialization fails.
     */
    private static final long serialVersionUID = -6281165560056109024L;
    
    /**
     * May be null; isEmpty and the resolver's size check both handle that.
     */
    public ArrayList<ContentDto> mList = null;
    public String mTitle = null;
    public String mListId = null;
    public int mListType = 0;
    public String mOwnerId = null;
    /**
     * Starts at -1 unless a value is given; ContentListResolver copies it and hands it back
     * unchanged.
     */
    public int mStartIndex = -1;
	
    /**
     * The list is stored as the same object, not copied, so later removals made through a resolver
     * that shares it also show up here.
     */
    public ContentListDto(final ArrayList<ContentDto> convertList, final String titile,
            final String listId, final int listType, final String ownerId, final int startIndex) {
        this.mList = convertList;
        this.mTitle = titile;
        this.mListId = listId;
        this.mListType = listType;
        this.mOwnerId = ownerId;
        this.mStartIndex = startIndex;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @SuppressWarnings("unchecked")
    private ContentListDto(final Parcel in) {
        this.mList = new ArrayList<ContentDto>();
        in.readList(this.mList , getClass().getClassLoader());
        this.mTitle = in.readString();
        this.mListId = in.readString();
        this.mListType = in.readInt();
        this.mOwnerId = in.readString();
        this.mStartIndex = in.readInt();
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        out.writeList(this.mList);
        out.writeString(this.mTitle);
        out.writeString(this.mListId);
        out.writeInt(this.mListType);
        out.writeString(this.mOwnerId);
        out.writeInt(this.mStartIndex);
    }

    /**
     * Android uses this static CREATOR to rebuild instances from a Parcel and to allocate typed
     * arrays of them.
     */
    public static final Parcelable.Creator<ContentListDto> CREATOR = new Parcelable.Creator<ContentListDto>() {
        @Override
        public ContentListDto createFromParcel(final Parcel in) {
            return new ContentListDto(in);
        }

        @Override
        public ContentListDto[] newArray(final int size) {
            return new ContentListDto[size];
        }
    };

    /**
     * Returns true both when no list is set and when the list has zero items.
     */
    public boolean isEmpty() {
        if (this.mList == null || this.mList.isEmpty()) {
            return true;
        }
        return false;
    }

}
