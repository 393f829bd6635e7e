/*
 * Holds one album's cached data: the album's own fields as in AlbumDto, plus its item list, top
 * thumbnail item and the owner's friend information. mergeAlbumDto fills the scalar fields from an
 * AlbumDto, and convertToAlbumDto builds an AlbumDto back. clearAll drops everything except the
 * two IDs, and validateIfThrow checks the minimum needed for a usable entry.
 */
package com.draratro.pmo.pmoa.album.cache;

import android.text.TextUtils;

import com.draratro.pmo.pmoa.album.AlbumDto;
import com.draratro.pmo.pmoa.content.ContentDto;
import com.draratro.pmo.pmoa.util.PmoLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * アルバムキャッシュの構成要素(Element) DTO。
 * アルバムの内容
 *
 */
public class AlbumCacheDtoAlbumInfo implements Serializable {

    private static final long serialVersionUID = -7822861163934618974L;

    /**
     * Log tag
     **/
    private static final String TAG = "AlbumCacheDtoAlbumInfo";

    /**
     * アルバムID
     */
    public String mId = null;
    /**
     * アルバムのオーナID
     */
    public String mOwnerId = null;
    /**
     * アルバムタイトル
     */
    public String mTitle = null;
    /**
     * アルバム説明
     */
    public String mDescription = null;
    /**
     * アルバム内コンテンツの数
     */
    public int mTotalItemsCount = 0;

    /**
     * 共有しているユーザーの数
     */
    public int mTotalRecipientsCount = 0;

    /**
     * 最終更新日時
     */
    public Date mModifiedDate = null;

    /**
     * 共有日時
     */
    public Date mSharedDate = null;

    /**
     * アルバムの構成コンテンツアイテム。
     */
    public ArrayList<ContentDto> mAlbumItems = null;

    /**
     * アルバムの代表サムネイルコンテンツアイテム。
     */
    public ContentDto mTopItemDto = null;

    /**
     * フレンド情報(アバター、画面表示名等)。
     */
    public AlbumCacheDtoFriendInfo mFriendInfo = null;

    /**
     * このクラスのデータをクリアする(ID、オーナIDは残す)
     */
    public void clearAll() {
        // mId and mOwnerId are left unchanged, so a cleared entry still passes the ID check in
        // validateIfThrow.
        mTitle = null;
        mDescription = null;
        mTotalItemsCount = 0;
        mTotalRecipientsCount = 0;
        mModifiedDate = null;
        mSharedDate = null;
        mAlbumItems = null;
        mTopItemDto = null;
        mFriendInfo = null;

        return;
    }

    /**
     * 与えられるAlbumDto型のデータを、このクラスのデータとして設定する。
     *
     * @param albumDto: <AlbumDto>
     */
    public void mergeAlbumDto(AlbumDto albumDto) {

        // A null argument is only logged and leaves every field unchanged.
        if (null == albumDto) {
            PmoLog.e(TAG, "albumDto is null.");
        } else {
            // Only these eight fields are copied; mAlbumItems, mTopItemDto and mFriendInfo keep
            // their current values.
            mId = albumDto.mId;
            mOwnerId = albumDto.mOwnerId;
            mTitle = albumDto.mTitle;
            mDescription = albumDto.mDescription;
            mTotalItemsCount = albumDto.mTotalItems;
            mTotalRecipientsCount = albumDto.mTotalRecipients;
            mModifiedDate = albumDto.mModifiedDate;
            mSharedDate = albumDto.mSharedDate;
        }

        return;
    }

    /**
     * AlbumCacheDTOから、AlbumDTOに変換して返す
     */
    public AlbumDto convertToAlbumDto() {
        AlbumDto ret = new AlbumDto();

        ret.mId = mId;
        ret.mOwnerId = mOwnerId;
        ret.mTitle = mTitle;
        ret.mDescription = mDescription;
        ret.mTotalItems = mTotalItemsCount;
        ret.mTotalRecipients = mTotalRecipientsCount;
        ret.mModifiedDate = mModifiedDate;
        ret.mSharedDate = mSharedDate;
        // The item list is handed over by reference, so changes to the returned DTO's list also
        // change this cache entry's list.
        ret.mAlbumItems = mAlbumItems;
        // Recipients are not cached and come back as null; mTopItemDto and mFriendInfo are not
        // carried over.
        ret.mRecipients = null;

        return ret;
    }

    public static void validateIfThrow(AlbumCacheDtoAlbumInfo dto)
            throws IllegalArgumentException {

        // Requires a non-empty mId and a non-negative item count: mId "a1" with count 0 passes,
        // while count -1 throws; the recipient count and the other fields are not checked.
        if (null == dto) {
            throw new IllegalArgumentException("null == dto");
        } else if (TextUtils.isEmpty(dto.mId)) {
            throw new IllegalArgumentException("dto.mId is invalid.");
        } else if (dto.mTotalItemsCount < 0) {
            throw new IllegalArgumentException("dto.mTotalItemsCount is invalid.");
        }

        return;
    }

}
