package com.draratro.pmo.pmoa.sscollection.model;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;

/**
 * 作成日時の昇順.
 */
class SsCollectionComparatorCreatedDate implements Serializable, Comparator<SsCollection> {

    private static final long serialVersionUID = 1L;

    @Override
    public int compare(SsCollection lColl, SsCollection rColl) {

        int result = 0;
        // Null entries and entries with no created date compare as 0 with each other. Null entries and
        // undated entries sort before dated ones, and dated ones go oldest first.
        if ((lColl != null && lColl.getCreatedDate() != null) ||
            (rColl != null && rColl.getCreatedDate() != null)) {

            if (lColl != null && lColl.getCreatedDate() != null) {
                if (rColl != null && rColl.getCreatedDate() != null) {
                    Date lDate = lColl.getCreatedDate();
                    Date rDate = rColl.getCreatedDate();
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
