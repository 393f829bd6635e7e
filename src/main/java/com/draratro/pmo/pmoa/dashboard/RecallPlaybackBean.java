/*
 * Carries a recall type, a description and a list of ContentDto between Android components as a
 * Parcelable. The public constructor converts each LibraryItem into a ContentDto. The Parcel
 * constructor, reached through CREATOR, reads the fields back in the order writeToParcel wrote
 * them.
 */
package com.draratro.pmo.pmoa.dashboard;

import android.os.Parcel;
import android.os.Parcelable;

import com.draratro.pmo.pmoa.content.ContentDto;
import com.draratro.pmo.pmoa.pmolib.api.result.data.LibraryItem;

import java.util.ArrayList;
import java.util.List;

public class RecallPlaybackBean implements Parcelable {

	private Integer				mRecallType      = null;
	private String				mDescription     = null;
	private ArrayList<ContentDto>	mRecallItems     = null;

	private RecallPlaybackBean(Parcel source) {
		// Reads must keep the same order and types as writeToParcel: value, string, list.
		// readValue keeps a null type as null.
		mRecallType    = (Integer)source.readValue(null);
		mDescription   = source.readString();

		mRecallItems   = new ArrayList<ContentDto>();
	    // This class's class loader is used to rebuild the list elements.
	    source.readList(mRecallItems, getClass().getClassLoader());
	}

	public RecallPlaybackBean(Integer recallType, String description, List<LibraryItem> recallItems) {
		mRecallType      = recallType;
		mDescription     = description;

		// A null input list leaves mRecallItems null; an empty one gives an empty list.
		if ( recallItems != null ) {
			int len = recallItems.size();

			mRecallItems     = new ArrayList<ContentDto>(len);

			for ( int ii = 0; ii < len; ii++ ) {
				mRecallItems.add(new ContentDto(recallItems.get(ii)));
			}
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeValue(mRecallType);
		dest.writeString(mDescription);
		dest.writeList(mRecallItems);
	}

	public static final Creator<RecallPlaybackBean> CREATOR = new Creator<RecallPlaybackBean>() {
		@Override
		public RecallPlaybackBean createFromParcel(Parcel source) {
			return new RecallPlaybackBean(source);
		}

		@Override
		public RecallPlaybackBean[] newArray(int size) {
			return new RecallPlaybackBean[size];
		}
	};

	public void setRecallType(Integer recallType) {
		mRecallType = recallType;
	}

	public Integer getRecallType() {
		return mRecallType;
	}

	public void setDescription(String description) {
		mDescription = description;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setRecallItems(ArrayList<ContentDto> recallItems) {
		mRecallItems = recallItems;
	}

	public ArrayList<ContentDto> getRecallItems() {
		return mRecallItems;
	}
}
