/*
 * Holds an ordered, serializable list of ContentDto items for an album. The constructor starts it
 * empty, and resetAlbumItemDataList swaps in a caller's list as the stored reference.
 */
package com.draratro.pmo.pmoa.album;

import com.draratro.pmo.pmoa.content.ContentDto;
import com.draratro.pmo.pmoa.util.PmoLog;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * アルバムアイテムリストDTOクラス
 *
 */
public class AlbumItemDtoList implements Serializable {

    /**
     * Tag.
     */
    private static final String TAG = "AlbumItemDtoList";

    /**
     * シリアルバージョンUID
     */
    private static final long serialVersionUID = 8750495466240383538L;

    /**
     * 画像/動画リスト
     */
    public ArrayList<ContentDto> mItemList = null;

    /**
     * コンストラクタ
     */
    public AlbumItemDtoList() {
        super();
        mItemList = new ArrayList<ContentDto>();
    }

    /**
     * アルバムアイテムリスト全体をリセット
     * @param dataList (ArrayList<ContentDto>)
     */
    public void resetAlbumItemDataList(ArrayList<ContentDto> dataList) {
        // Stores the reference, null included; after a null reset, adds are logged and dropped and
        // the size reads 0.
        mItemList = dataList;
    }

    /**
     * アルバムアイテムを追加
     * @param data (ContentDto)
     */
    public void addAlbumItemData(ContentDto data) {
        if (mItemList == null) {
            PmoLog.e(TAG, "addItem() : ");
            return;
        }
        mItemList.add(data);
    }

    /**
     * アルバムアイテムリストのサイズを取得
     * @return アルバムアイテムリストのサイズ(int)
     */
    public int getAlbumItemDataListSize() {

        // A result of 0 covers both an empty list and a missing list, so callers cannot tell the
        // two apart.
        int ret = 0; // エラー時は0。

        if (mItemList == null) {
            PmoLog.e(TAG, "addItem() : ");
        } else {
            ret = mItemList.size();
        }
        return ret;
    }
}
