/*
 * Orders LocalPhoto instances by mRecordedDate ascending, with two nulls treated as equal.
 */
package com.draratro.pmo.pmoa.localphoto;

import java.io.Serializable;
import java.util.Comparator;

public class RecordedDateAscComparator implements Serializable, Comparator<LocalPhoto> {

    private static final long serialVersionUID = 1L;

    @Override
    public int compare(LocalPhoto lhs, LocalPhoto rhs) {

        if (lhs == null && rhs == null) {
            return 0;
        }
        if (lhs == null) {
            // A null left side counts as smaller, so nulls sort before every photo.
            return -1;
        }
        if (rhs == null) {
            return 1;
        }

        return Long.compare(lhs.mRecordedDate, rhs.mRecordedDate);
    }

}
