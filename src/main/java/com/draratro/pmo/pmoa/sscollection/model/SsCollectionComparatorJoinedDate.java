package com.draratro.pmo.pmoa.sscollection.model;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;

/**
 * 参加日時の昇順.
 */
class SsCollectionComparatorJoinedDate implements Serializable, Comparator<SsCollection> {

    private static final long serialVersionUID = 1L;

    @Override
    public int compare(SsCollection lColl, SsCollection rColl) {

        int result = 0;
        // Null entries and entries with no joined date compare as 0 with each other. Null entries and
        // undated entries sort before dated ones, and dated ones go earliest first.
        if ((lColl != null && lColl.getJoinedDate() != null) ||
            (rColl != null && rColl.getJoinedDate() != null)) {

            if (lColl != null && lColl.getJoinedDate() != null) {
                if (rColl != null && rColl.getJoinedDate() != null) {
                    Date lDate = lColl.getJoinedDate();
                    Date rDate = rColl.getJoinedDate();
                    result = lDate.compareTo(rDate);
                } else {
                    result = 1;
                }
            } else {
                result = -1;
            }
        }

        return result;
    }
}
