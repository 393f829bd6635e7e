package com.draratro.pmo.pmoa.common;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Comparator for sorting CommonItemDto list
 */
public class DateCreatedAscComparator implements Serializable, Comparator<CommonItemDto> {

    private static final long serialVersionUID = 1L;

    /**
     * Compares 2 CommonItemDtos by mDateCreated
     *
     * @param lhs CommonItemDto left hand side of compare
     * @param rhs CommonItemDto right hand side of compare
     * @return 0 if lhs = rhs, less than 0 if lhs &lt; rhs, and greater than 0 if lhs &gt; rhs
     */
    @Override
    public int compare(CommonItemDto lhs, CommonItemDto rhs) {
        // Nulls sort first, and two nulls are equal. Long.compare avoids the overflow of
        // subtracting two long dates into an int.
        int result = 0;
        if (null == lhs && null == rhs) {
            result = 0;
        } else if (null == lhs) {
            result = -1;
        } else if (null == rhs) {
            result = 1;
        } else {
            result = Long.compare(lhs.mDateCreated, rhs.mDateCreated);
        }
        return result;
    }

}
