/*
 * Turns a content-type bit filter and a sort choice into the list of media-store queries the
 * loader runs. The constructor decodes the filter once into image and video flags, and
 * setSortOrder may change the order later. Each call to getQueryDataList builds a fresh list with
 * the image query ahead of the video query. Both queries use the loader's shared column list and
 * the sort clause for the current order.
 */
package com.draratro.pmo.pmoa.localgallery;

import android.net.Uri;
import android.provider.MediaStore;

import com.draratro.pmo.pmoa.util.PmoLog;

import java.util.ArrayList;

/**
 * ローカルギャラリーロード時のオプション情報
 */
class LocalGalleryLoadOption {

    // Log Tag
    private static final String TAG = "LocalGalleryLoadOption";

    /**
     * Both flags are overwritten by the constructor from the filter bits.
     */
    private boolean mLoadImage = true;

    private boolean mLoadVideo = true;

    // 2: 撮影日時の降順
    private int mSortOrder = 2;

    /**
     * コンストラクタ
     *
     * @param queryContentTypeFilter
     */
    public LocalGalleryLoadOption(int queryContentTypeFilter) {
        mSortOrder = 2;
        initQueryContentTypeFilter(queryContentTypeFilter);
    }

    /**
     * ソート順をセット
     *
     * @param sortOrder
     * @return 設定前と値が異なる場合はTrueを返す
     */
    public boolean setSortOrder(int sortOrder) {
        // Only 1 to 4 are accepted; any other value is logged, leaves the order unchanged and
        // returns false. Setting the same value again also returns false, so true means the order
        // really changed.
        boolean ret = false;
        if (sortOrder > 0 && sortOrder < 5) {
            if (mSortOrder != sortOrder) {
                ret = true;
            }
            mSortOrder = sortOrder;
        } else {
            PmoLog.e(TAG, "setSortOrder() : invalid arg.");
        }
        return ret;
    }

    /**
     * ロードオプション情報からQueryDataを生成する
     * 
     * @return ArrayList<QueryData>を返す
     */
    public final ArrayList<QueryData> getQueryDataList() {
        // Holds zero, one or two entries; with a filter of 0 it stays empty, and the loader treats
        // that as an error.
        ArrayList<QueryData> ret = new ArrayList<QueryData>();

        // 画像クエリ
        if (mLoadImage) {
            // The clause is passed as the sort argument of ContentResolver.query.
            String strSortOrder = getImageSortOrder(this.mSortOrder);
            QueryData queryData = new QueryData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, LocalGalleryLoader.DB_QUERYCOLUMN_FOR_DISPLAYITEM,
                    strSortOrder);
            ret.add(queryData);
        }

        // 動画クエリ
        if (mLoadVideo) {
            String strSortOrder = getVideoSortOrder(this.mSortOrder);
            QueryData queryData = new QueryData(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, LocalGalleryLoader.DB_QUERYCOLUMN_FOR_DISPLAYITEM,
                    strSortOrder);
            ret.add(queryData);
        }

        return ret;
    }

    /**
     * クエリコンテントタイプを設定する
     *
     * @param queryContentTypeFilter
     */
    private void initQueryContentTypeFilter(int queryContentTypeFilter) {

        // Bit 1 selects images and bit 2 selects videos, so a filter of 3 loads both and a filter
        // of 2 loads videos only.
        if (1 == (queryContentTypeFilter & 1)) {
            // 画像を読み込む
            mLoadImage = true;
        } else {
            mLoadImage = false;
        }

        if (2 == (queryContentTypeFilter & 2)) {
            // 動画を読み込む
            mLoadVideo = true;
        } else {
            mLoadVideo = false;
        }
    }

    /**
     * ソート順を返す
     * 
     * @param sortOrder
     * @return
     */
    private String getImageSortOrder(int sortOrder) {
        String ret = null;

        // 1 and 2 sort by taken date ascending and descending, and 3 and 4 sort by bucket name;
        // any other value yields null, which gives the provider's default order.
        switch (sortOrder) {
        case 1:
            ret = "datetaken ASC";
            break;
        case 2:
            ret = "datetaken DESC";
            break;
        case 3:
            ret = "bucket_display_name ASC";
            break;
        case 4:
            ret = "bucket_display_name DESC";
            break;
        default:
            PmoLog.e(TAG, "getImageSortOrder() : sortOrder is invalid.");
            break;
        }
        return ret;
    }

    /**
     * 動画時のソート順を返す
     * 
     * @param sortOrder
     * @return
     */
    private String getVideoSortOrder(int sortOrder) {
        String ret = null;

        // Uses the same four clauses as the image query, so both result sets are ordered the same
        // way.
        switch (sortOrder) {
        case 1:
            ret = "datetaken ASC";
            break;
        case 2:
            ret = "datetaken DESC";
            break;
        case 3:
            ret = "bucket_display_name ASC";
            break;
        case 4:
            ret = "bucket_display_name DESC";
            break;
        default:
            PmoLog.e(TAG, "getImageSortOrder() : sortOrder is invalid.");
            break;
        }
        return ret;
    }

    /**
     * Everything one ContentResolver.query call needs: the content URI, the columns to return and
     * the sort clause.
     */
    public static class QueryData {

        public Uri mUri;

        public String[] mQueryColumn;

        public String mSortColumn;

        public QueryData(Uri uri, String[] queryColumn, String sortColumn) {
            this.mUri = uri;
            this.mQueryColumn = queryColumn;
            this.mSortColumn = sortColumn;
        }
    }
}
