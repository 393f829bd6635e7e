package com.draratro.pmo.pmoa.sscollection.model;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;

/**
 * 作成日時の降順.
 */
class SsCollectionComparatorCreatedDateDesc implements Serializable, Comparator<SsCollection> {

    private static final long serialVersionUID = 1L;

    @Override
    public int compare(SsCollection lColl, SsCollection rColl) {

        int result = 0;
        // Dated entries come first, newest first, because the natural order is negated. Undated
        // and null entries sort last and compare as 0 with each other.
        if ((lColl != null && lColl.getCreatedDate() != null) ||
            (rColl != null && rColl.getCreatedDate() != null)) {

            if (lColl != null && lColl.getCreatedDate() != null) {
                if (rColl != null && rColl.getCreatedDate() != null) {
                    Date lDate = lColl.getCreatedDate();
                    Date rDate = rColl.getCreatedDate();
                    result = lDate.compareTo(rDate) * (-1);
                } else {
                    result = -1;
                }
            } else {
                result = 1;
            }
        }

        return result;
    }
}
