/*
 * Orders participants by modification date, most recent first, as a Serializable comparator. A
 * null participant and one with no modification date both count as undated. Undated entries sort
 * after dated ones and are equal to each other.
 */
package com.draratro.pmo.pmoa.sscollection.model;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;

/**
 * 更新日時降順ソート用コンパレータ
 */
class SsParticipantComparatorModifiedDateDesc implements Serializable, Comparator<SsParticipant> {
    private static final long serialVersionUID = 1L;
    
    @Override
    public int compare(SsParticipant lhs, SsParticipant rhs) {
        int ret = 0;

        // Example: a dated lhs at 1000 ms and a dated rhs at 2000 ms give compareTo -1, which is
        // negated to 1, so the more recently modified rhs sorts first; an undated rhs returns -1
        // and moves to the end.
        if ((lhs == null) && (rhs == null)) {
            ret = 0;
        } else if (((lhs == null) || (lhs.getModifiedDate() == null)) && ((rhs == null) || (rhs.getModifiedDate() == null))) {
            ret = 0;
        } else if ((lhs == null) || (lhs.getModifiedDate() == null)) {
            ret = 1;
        } else if ((rhs == null) || (rhs.getModifiedDate() == null)) {
            ret = -1;
        } else {
            Date lDate = lhs.getModifiedDate();
            Date rDate = rhs.getModifiedDate();

            ret = lDate.compareTo(rDate);
            // 昇順なのでソートのために降順にするため-1で反転させる
            ret = -1 * ret;
        }

        return ret;
    }
    
}
