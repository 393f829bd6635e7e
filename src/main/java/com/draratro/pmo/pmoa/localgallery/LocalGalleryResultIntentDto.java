/*
 * Returns the gallery's selection to the caller as a Parcelable: an int telling where the
 * selection came from, and the list of selected items. The Parcel constructor reads the int and
 * then the typed list through CommonItemDto.CREATOR, in the order writeToParcel writes them.
 */
package com.draratro.pmo.pmoa.localgallery;

import android.os.Parcel;
import android.os.Parcelable;

import com.draratro.pmo.pmoa.common.CommonItemDto;

import java.util.ArrayList;

/**
 * ローカルギャラリーでの内部遷移で使用する、
 * ローカルギャラリー終了時に返す選択情報を持つIntent
 */
public class LocalGalleryResultIntentDto implements Parcelable {

    public int mSelectedItemFrom = 0;
    /**
     * May be null; a null list is written as a typed-list null and read back as null.
     */
    public ArrayList<CommonItemDto> mSelectedItemList = null;

    /**
     * コンストラクタ
     * 
     * @param selectedItemFrom
     * @param selectedItemList
     */
    public LocalGalleryResultIntentDto(int selectedItemFrom, ArrayList<CommonItemDto> selectedItemList) {
        this.mSelectedItemFrom = selectedItemFrom;
        this.mSelectedItemList = selectedItemList;
    }

    private LocalGalleryResultIntentDto(Parcel in) {
        this.mSelectedItemFrom = in.readInt();
        // createTypedArrayList builds a new list of newly created items, so the receiver gets its
        // own objects.
        this.mSelectedItemList = in.createTypedArrayList(CommonItemDto.CREATOR);
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(this.mSelectedItemFrom);
        out.writeTypedList(this.mSelectedItemList);
    }

    public static final Creator<LocalGalleryResultIntentDto> CREATOR = new Creator<LocalGalleryResultIntentDto>() {
        @Override
        public LocalGalleryResultIntentDto createFromParcel(Parcel in) {
            return new LocalGalleryResultIntentDto(in);
        }

        @Override
        public LocalGalleryResultIntentDto[] newArray(int size) {
            return new LocalGalleryResultIntentDto[size];
        }
    };
}
