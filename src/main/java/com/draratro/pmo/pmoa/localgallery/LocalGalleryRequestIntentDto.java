/*
 * Carries the gallery's start options between screens as a Parcelable: how many items may be
 * selected, which content types to show, and the avatar flag. writeToParcel and the Parcel
 * constructor must handle the three values in the same order. The boolean travels as the int 1 or
 * 0.
 */
package com.draratro.pmo.pmoa.localgallery;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * ローカルギャラリーでの内部遷移で使用する、
 * ローカルギャラリー呼び出し時に渡すリクエストIntent情報
 */
public class LocalGalleryRequestIntentDto implements Parcelable {

    public int mSelectableCount = 0;

    // 3: 画像と動画
    public int mDisplayContentTypeFilter = 3;

    public boolean mFilterForAvator = false;

    /**
     * コンストラクタ
     * 
     * @param selectableCount
     * @param displayContentTypeFilter
     * @param forAvator
     */
    public LocalGalleryRequestIntentDto(int selectableCount, int displayContentTypeFilter, boolean forAvator) {
        this.mSelectableCount = selectableCount;
        this.mDisplayContentTypeFilter = displayContentTypeFilter;
        this.mFilterForAvator = forAvator;
    }

    private LocalGalleryRequestIntentDto(Parcel in) {
        this.mSelectableCount = in.readInt();
        this.mDisplayContentTypeFilter = in.readInt();
        // Any value other than 1 reads back as false.
        this.mFilterForAvator = (in.readInt() == 1); // intからbooleanへの変換
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(this.mSelectableCount);
        out.writeInt(this.mDisplayContentTypeFilter);
        out.writeInt(this.mFilterForAvator ? 1 : 0); // booleanからintへの変換
    }

    public LocalGalleryRequestIntentDto() {
        // Sets -1 selectable and filter 3, the value the field comment calls images and videos.
        this(-1, 3, false);
    }

    public LocalGalleryRequestIntentDto(boolean forAvator) {
        // Same defaults as the no-argument constructor, with only the avatar flag chosen.
        this(-1, 3, forAvator);
    }

    public static final Creator<LocalGalleryRequestIntentDto> CREATOR = new Creator<LocalGalleryRequestIntentDto>() {
        @Override
        public LocalGalleryRequestIntentDto createFromParcel(Parcel in) {
            return new LocalGalleryRequestIntentDto(in);
        }

        @Override
        public LocalGalleryRequestIntentDto[] newArray(int size) {
            return new LocalGalleryRequestIntentDto[size];
        }
    };
}
