/*
 * Serializable holder for one feed entry's link URL and its category strings.
 */
package com.draratro.pmo.pmoa.util.announcement;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * お知らせ機能で取得するEntryのデータ保持クラス
 */
public class PmoAnnouncementEntryDto implements Serializable {

    private static final long serialVersionUID = 8968879186322324264L;

    // エントリのリンク先URL
    public String mLinkUrl;
    // エントリのカテゴリ情報リスト
    public ArrayList<String> mCategoryList;

    /**
     * Both fields start null; the manager skips entries whose category list is null or empty.
     */
    public PmoAnnouncementEntryDto() {
        mLinkUrl = null;
        mCategoryList = null;
    }
}
