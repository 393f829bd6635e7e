/*
 * Serializable holder for one fetched announcement feed: its entries, when it was checked, and the
 * locale it was fetched for. The manager compares that locale with the current one before it uses
 * the entries.
 */
package com.draratro.pmo.pmoa.util.announcement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * お知らせ機能で取得するフィードのデータ保持クラス
 */
public class PmoAnnouncementDto implements Serializable {

    private static final long serialVersionUID = -3018660043242107917L;

    // お知らせフィードEntryのリスト
    public ArrayList<PmoAnnouncementEntryDto> mEntryList;
    // お知らせフィードの取得日時
    public Date mCheckDate;
    // Locale
    public Locale mLocale;

    /**
     * The entry list always starts empty but not null.
     */
    public PmoAnnouncementDto(Date date, Locale lacale) {
        mEntryList = new ArrayList<PmoAnnouncementEntryDto>();
        mCheckDate = date;
        mLocale = lacale;
    }
}
