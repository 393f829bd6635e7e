package com.draratro.pmo.pmoa.content;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Sorts ascending by recorded date. Null contents and contents without a date go before all dated
 * ones.
 */
public class ContentComparatorRecordedDate implements Serializable, Comparator<ContentDto> {

    private static final long serialVersionUID = 1L;

    @Override
    public int compare(ContentDto content1, ContentDto content2) {
        if (content1 == null && content2 == null) {
            return 0;
        }

        // Null and undated contents compare equal, so a stable sort keeps their relative order.
        if ((content1 == null || content1.mRecordedDate == null)
                && (content2 == null || content2.mRecordedDate == null)) {
            return 0;   // neither has a recorded date
        }

        if (content1 == null || content1.mRecordedDate == null) {
            return -1;  // if no recorded date, set the front of list
        }
        if (content2 == null || content2.mRecordedDate == null) {
            return 1;   // if no recorded date, set the front of list
        }

        int result = content1.mRecordedDate.compareTo(content2.mRecordedDate);
        return result;
    }

}
