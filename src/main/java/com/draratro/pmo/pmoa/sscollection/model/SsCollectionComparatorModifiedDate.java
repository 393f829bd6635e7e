package com.draratro.pmo.pmoa.sscollection.model;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;

/**
 * 更新日時の昇順.
 */
class SsCollectionComparatorModifiedDate implements Serializable, Comparator<SsCollection> {

    private static final long serialVersionUID = 1L;

    @Override
    public int compare(SsCollection lColl, SsCollection rColl) {

        int result = 0;
        // Null entries and entries with no modified date compare as 0 with each other. Null entries and
        // undated entries sort before dated ones, and dated ones go oldest first.
        if ((lColl != null && lColl.getModifiedDate() != null) ||
            (rColl != null && rColl.getModifiedDate() != null)) {

            if (lColl != null && lColl.getModifiedDate() != null) {
                if (rColl != null && rColl.getModifiedDate() != null) {
                    Date lDate = lColl.getModifiedDate();
                    Date rDate = rColl.getModifiedDate();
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
