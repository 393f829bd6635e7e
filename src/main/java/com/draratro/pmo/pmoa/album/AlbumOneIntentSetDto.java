/*
 * Serializable set of values for opening the album view: the album, how many items may be
 * selected, a refresh flag and the shared-album owner id. The back and next button label resource
 * ids default to standard strings.
 */
package com.draratro.pmo.pmoa.album;

import com.draratro.pmo.pmoa.content.ContentDto;

import java.io.Serializable;

import jp.co.draratro.tablet.PersonalSpace.R;

public class AlbumOneIntentSetDto implements Serializable
{
    /**
     * Fixed id so serialized instances keep matching this class.
     */
    private static final long serialVersionUID = 629455534234535860L;

    public AlbumDto mAlbumData = null;
    /**
     * Not set by the constructor; it stays null until assigned.
     */
    public ContentDto mTopItemDto = null;
    public int mSelectableCount = 0;
    public boolean mRefreshView = false;
    // オーナーからの共有アルバムの場合ID、その他はnull
    public String mSharedAlbumOwnerId = null;
    public int mBackBtnResId = R.string.str_btn_back;
    public int mNextBtnResId = R.string.str_btn_next;

    public AlbumOneIntentSetDto(AlbumDto albumData, int selectableCount, boolean refreshView,
                                String sharedAlbumOwnerId)
    {
        mAlbumData = albumData;
        mSelectableCount = selectableCount;
        mRefreshView = refreshView;
        mSharedAlbumOwnerId = sharedAlbumOwnerId;
    }
}
