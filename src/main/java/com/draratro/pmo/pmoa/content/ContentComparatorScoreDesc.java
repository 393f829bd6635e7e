/*
 * Orders contents by score from highest to lowest by negating the natural compareTo of the scores.
 * Null or unscored contents sort after all scored ones and tie with each other. For example,
 * scores [null, 3, 7] sort to [7, 3, null].
 */
package com.draratro.pmo.pmoa.content;

import java.io.Serializable;
import java.util.Comparator;

public class ContentComparatorScoreDesc implements Serializable, Comparator<ContentDto> {

    private static final long serialVersionUID = 1L;

    @Override
    public int compare(ContentDto content1, ContentDto content2) {
        if (content1 == null && content2 == null) {
            return 0;
        }
        if ((content1 == null || content1.mScore == null)
                && (content2 == null || content2.mScore == null)) {
            return 0;
        }

        // if no score, set the back of list
        if (content1 == null || content1.mScore == null) {
            return 1;
        }
        // if no score, set the back of list
        if (content2 == null || content2.mScore == null) {
            return -1;
        }
        // Negating reverses the ascending order, so a higher score comes first.
        int result = content1.mScore.compareTo(content2.mScore) * -1;
        return result;
    }

}
