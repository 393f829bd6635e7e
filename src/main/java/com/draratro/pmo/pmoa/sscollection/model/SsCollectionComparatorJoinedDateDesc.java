package com.draratro.pmo.pmoa.sscollection.model;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;

/**
 * 参加日時の降順.
 */
class SsCollectionComparatorJoinedDateDesc implements Serializable, Comparator<SsCollection> {

    private static final long serialVersionUID = 1L;

    @Override
    public int compare(SsCollection lColl, SsCollection rColl) {

        int result = 0;
        // Dated entries come first, latest joined first, because the natural order is negated.
        // Undated and null entries sort last and compare as 0 with each other.
        if ((lColl != null && lColl.getJoinedDate() != null) ||
            (rColl != null && rColl.getJoinedDate() != null)) {

            if (lColl != null && lColl.getJoinedDate() != null) {
                if (rColl != null && rColl.getJoinedDate() != null) {
                    Date lDate = lColl.getJoinedDate();
                    Date rDate = rColl.getJoinedDate();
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
