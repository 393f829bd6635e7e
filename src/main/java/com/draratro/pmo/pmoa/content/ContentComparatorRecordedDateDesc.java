/*
 * Orders contents by recorded date from newest to oldest by negating the natural compareTo of the
 * dates. Null contents and those without a date sort after all dated ones and tie with each other.
 * For example, with dates d1 before d2, the list [undated, d1, d2] sorts to [d2, d1, undated].
 */
package com.draratro.pmo.pmoa.content;

import java.io.Serializable;
import java.util.Comparator;

public class ContentComparatorRecordedDateDesc implements Serializable,
        Comparator<ContentDto> {

    private static final long serialVersionUID = 1L;

    @Override
    public int compare(ContentDto content1, ContentDto content2) {
        if (content1 == null && content2 == null) {
            return 0;
        }
        if ((content1 == null || content1.mRecordedDate == null)
                && (content2 == null || content2.mRecordedDate == null)) {
            return 0;
        }

        // if no recorded date, set the back of list
        if (content1 == null || content1.mRecordedDate == null) {
            return 1;
        }
        // if no recorded date, set the back of list
        if (content2 == null || content2.mRecordedDate == null) {
            return -1;
        }
        // compareTo may return any int, not just -1, 0 or 1; multiplying by -1 only flips its
        // sign.
        int result = content1.mRecordedDate.compareTo(content2.mRecordedDate) * -1;
        return result;
    }

}
