package com.draratro.pmo.pmoa.sscollection.model;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;

/**
 * 更新日時の降順.
 */
class SsCollectionComparatorModifiedDateDesc implements Serializable, Comparator<SsCollection> {

    private static final long serialVersionUID = 1L;

    @Override
    public int compare(SsCollection lColl, SsCollection rColl) {

        int result = 0;
        // Dated entries come first, most recently modified first, because the natural order is
        // negated. Undated and null entries sort last and compare as 0 with each other.
        if ((lColl != null && lColl.getModifiedDate() != null) ||
            (rColl != null && rColl.getModifiedDate() != null)) {

            if (lColl != null && lColl.getModifiedDate() != null) {
                if (rColl != null && rColl.getModifiedDate() != null) {
                    Date lDate = lColl.getModifiedDate();
                    Date rDate = rColl.getModifiedDate();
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
