/*
 * Turns album records from server results into serializable AlbumDto objects and compares two
 * snapshots of one album. The two static converters map each list entry through the AlbumItem or
 * SharedAlbumItem constructor. They drop null entries, entries without an ID and repeated IDs,
 * using containsAlbumId against the IDs already kept. Content items are attached later through
 * addAlbumItem or addAlbumItems, which create the list on first use. isAlbumModified decides
 * whether a fresh copy differs from a cached one.
 */
package com.draratro.pmo.pmoa.album;

import com.draratro.pmo.pmoa.content.ContentDto;
import com.draratro.pmo.pmoa.pmolib.api.result.FriendsAlbumsResult;
import com.draratro.pmo.pmoa.pmolib.api.result.UserAlbumsResult;
import com.draratro.pmo.pmoa.pmolib.api.result.data.AlbumItem;
import com.draratro.pmo.pmoa.pmolib.api.result.data.RecipientItem;
import com.draratro.pmo.pmoa.pmolib.api.result.data.SharedAlbumItem;
import com.draratro.pmo.pmoa.util.PmoLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * アルバムのDTOクラス
 *
 */
public class AlbumDto implements Serializable {

    /**
     * Tag.
     */
    private static final String TAG = "AlbumDto";
    
    /**
     * シリアルバージョンUID
     */
    private static final long serialVersionUID = -7454533246107195311L;

    /**
     * Public mutable fields that callers read and write directly; the String fields start empty,
     * but the AlbumItem constructor may overwrite them with null.
     */
    public String mId = "";
    public String mOwnerId = "";
    public String mTitle = "";
    public String mDescription = "";
    /**
     * The count fields hold the totals reported by the source record, not the size of mAlbumItems;
     * a missing count is stored as 0.
     */
    public int mTotalImages = 0;
    public int mTotalVideos = 0;
    public int mTotalItems = 0;
    public int mTotalRecipients = 0;
    public Date mCreatedDate = null;
    public Date mModifiedDate = null;
    public Date mSharedDate = null;
    
    /**
     * Stays null until the first addAlbumItem call; getAlbumItemCount reports 0 in that state.
     */
    public ArrayList<ContentDto> mAlbumItems = null;
    public ArrayList<RecipientItem> mRecipients = null;

    /**
     * コンストラクタ
     */
    public AlbumDto() {
        super();
    }
    
    /**
     * コンストラクタ
     * @param album (AlbumItem)
     */
    public AlbumDto(AlbumItem album) {
        //
        // セルフのアルバムの場合。
        //
        mId = album.mId;
        mOwnerId = album.mOwnerId;
        mTitle = album.mTitle;
        mDescription = album.mDescription;
        // Null counts in the source become 0, so the int fields never need a null check.
        mTotalImages = 
                (null != album.mTotalImages)? album.mTotalImages : 0;
        mTotalVideos = 
                (null != album.mTotalVideos)? album.mTotalVideos : 0;
        mTotalItems = 
                (null != album.mTotalItems)? album.mTotalItems : 0;
        mTotalRecipients = 
                (null != album.mTotalRecipients)? album.mTotalRecipients : 0;
        mCreatedDate = album.mCreatedDate;
        mModifiedDate = album.mModifiedDate;
    }
    
    /**
     * コンストラクタ
     * @param album (SharedAlbumItem)
     */
    AlbumDto(SharedAlbumItem album) {
        // Fills every common field through the AlbumItem constructor, then adds the date the album
        // was shared, which only this path sets.
        this((AlbumItem)album);
        //
        // 友達のアルバムの場合。
        //
        mSharedDate = album.mSharedDate;
    }

    /**
     * UserAlbumsResultリストをAlbumDtoリストに変換。
     * @param result (UserAlbumsResult)
     * @return AlbumDtoリスト(ArrayList<AlbumDto>)
     */
    public static ArrayList<AlbumDto> convertFromUserAlbumsResult(UserAlbumsResult result) {
        // Returns null only when result itself is null; otherwise it returns a list in source
        // order, which may be empty.
        ArrayList<AlbumDto> ret = null;
        
        if (null == result) {
            PmoLog.e(TAG, "convertFromUserAlbumsResult() : invalid arg.");
            return ret;
        }

        ret = new ArrayList<AlbumDto>();
        
        for (int i = 0; i < result.mAlbumList.size(); i++) {
            AlbumItem item = result.mAlbumList.get(i);
            
            if (null == item) {
                PmoLog.e(TAG, "convertFromUserAlbumsResult() : null == item.");
                continue;
            }
            
            AlbumDto albumData = new AlbumDto(item);
        
            String albumId = albumData.mId; 
            // Entries whose ID is null or empty are logged and skipped, because the ID is the key
            // used to detect duplicates.
            if (null == albumId || albumId.equals("")) {
                PmoLog.e(TAG, "convertFromUserAlbumsResult(): null == albumId || albumId is empty");
                continue;
            }
        
            // The first entry with a given ID wins; for example, IDs [a, b, a] yield two DTOs, a
            // and b, and the second a is logged and dropped.
            if (! containsAlbumId(ret, albumId)) {
                ret.add(albumData);
            } else {
                PmoLog.e(TAG, "convertFromUserAlbumsResult() : ret.contains(albumData); ");
            }
        }
        return ret;
    }

    /**
     * Linear scan by mId, so each converter does quadratic work over its input; albumId must be
     * non-null, which both callers check first.
     */
    private static boolean containsAlbumId(List<AlbumDto> list, String albumId) {
        for (AlbumDto album : list) {
            if (albumId.equals(album.mId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * FriendsAlbumsResultリストをAlbumDtoリストに変換。
     * @param result (FriendsAlbumsResult)
     * @return AlbumDtoリスト(ArrayList<AlbumDto>)
     */
    public static ArrayList<AlbumDto> convertFromFriendsAlbumsResult(FriendsAlbumsResult result) {
        ArrayList<AlbumDto> ret = null;
        
        if (null == result) {
            PmoLog.e(TAG, "convertFromFriendsAlbumsResult() : invalid arg.");
            return ret;
        }

        ret = new ArrayList<AlbumDto>();
        
        for (int i = 0; i < result.mAlbumList.size(); i++) {
            SharedAlbumItem item = result.mAlbumList.get(i);
            
            if (null == item) {
                PmoLog.e(TAG, "convertFromFriendsAlbumsResult() : null == item.");
                continue;
            }
            
            // Same filtering as convertFromUserAlbumsResult, but each DTO also carries
            // mSharedDate.
            AlbumDto albumData = new AlbumDto(item);
        
            String albumId = albumData.mId; 
            if (null == albumId || albumId.equals("")) {
                PmoLog.e(TAG, "convertFromFriendsAlbumsResult(): null == albumId || albumId is empty");
                continue;
            }
        
            if (! containsAlbumId(ret, albumId)) {
                ret.add(albumData);
            } else {
                PmoLog.e(TAG, "convertFromFriendsAlbumsResult() : ret.contains(albumData); ");
            }
        }
        return ret;
    }
    
    /**
     * アルバムアイテムの総数を取得。
     * @return アルバムアイテムの総数(int)
     */
    public int getTotalItemCount() {
        // Returns the total reported by the source record, independent of how many ContentDto
        // objects have been added.
        return mTotalItems;
    }
    
    /**
     * アルバムアイテムリストのサイズを取得。
     * @return アルバムアイテムリストのサイズ(int)
     */
    public int getAlbumItemCount() {
        return (null == mAlbumItems)? 0 : mAlbumItems.size();
    }
    
    /**
     * アルバムアイテムリストを全て追加。
     * @param items 追加リスト(List<ContentDto>)
     */
    public void addAlbumItems(List<ContentDto> items) {
        
        if (null == items) {
            PmoLog.e(TAG, "addAlbumItems() : items is invalid.");
            return;
        }

        // Items are appended in list order; null elements inside the list are not filtered out.
        for (ContentDto item : items) {
            addAlbumItem(item);
        }
    }

    /**
     * アルバムアイテムを追加。
     * @param item 追加（ContentDto）
     */
    public void addAlbumItem(ContentDto item) {
        
        // Because the list is created lazily, a DTO that never receives content keeps mAlbumItems
        // as null.
        if (null == mAlbumItems) {
            mAlbumItems = new ArrayList<ContentDto>();
        }

        mAlbumItems.add(item);
    }
    
    /**
     * 変更があったかチェック。
     * @param oldOne 旧データ
     * @param newOne 新データ
     * @return アルバムに変化があったか(boolean)
     */
    public static boolean isAlbumModified(AlbumDto oldOne, AlbumDto newOne)
    {
        boolean isModified = false;

        // Two nulls count as unchanged; if exactly one side is null, its ID is null, so the checks
        // below leave isModified true.
        if ( oldOne != null || newOne != null )
        {
            isModified = true;

            String  oldId = (oldOne != null ? oldOne.mId : null);
            String  newId = (newOne != null ? newOne.mId : null);

            // A null or different ID means a different album, which is reported as modified.
            if ( newId != null && newId.equals( oldId ) )
            {
                Date    oldModifiedDate = (oldOne != null ? oldOne.mModifiedDate : null);
                Date    newModifiedDate = (newOne != null ? newOne.mModifiedDate : null);

                // The ID variables are reused to hold each modified date's toString text, so the
                // dates are compared as printed strings; a null date on either side keeps the
                // result true.
                oldId = (oldModifiedDate != null ? oldModifiedDate.toString() : null);
                newId = (newModifiedDate != null ? newModifiedDate.toString() : null);

                if ( newId != null && newId.equals( oldId ) )
                {
                    int oldTotalItems = (oldOne != null ? oldOne.mTotalItems : -1);
                    int newTotalItems = (newOne != null ? newOne.mTotalItems : -1);

                    // Reached only when the IDs and date strings match; for example, totals 5 and
                    // 6 give true, while 5 and 5 give false.
                    isModified = (oldTotalItems != newTotalItems);
                }
            }
        }
        return isModified;
    }
}
