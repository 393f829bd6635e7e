package com.draratro.pmo.pmoa.content;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Sorts ascending by score. Null contents and unscored contents go before all scored ones.
 */
public class ContentComparatorScore implements Serializable, Comparator<ContentDto> {

    private static final long serialVersionUID = 1L;

    @Override
    public int compare(ContentDto content1, ContentDto content2) {
        if (content1 == null && content2 == null) {
            return 0;
        }
        // Null and unscored contents compare equal, so a stable sort keeps their order.
        if ((content1 == null || content1.mScore == null)
                && (content2 == null || content2.mScore == null)) {
            return 0;
        }

        // if no score, set the front of list
        if (content1 == null || content1.mScore == null) {
            return -1;
        }
        // if no score, set the front of list
        if (content2 == null || content2.mScore == null) {
            return 1;
        }
        int result = content1.mScore.compareTo(content2.mScore);
        return result;
    }

}
