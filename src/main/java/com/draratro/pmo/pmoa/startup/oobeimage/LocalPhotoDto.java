/*
 * Holds one media-store photo's ID, path and date taken plus a derived year-month key; the
 * constructor always sets orientation to 0.
 */
package com.draratro.pmo.pmoa.startup.oobeimage;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

class LocalPhotoDto {

    public long contentId;
    public String filePath;
    public int recordedYearMonth;
    public long recordedDate;
    public int orientation;

    public LocalPhotoDto(long contentId, String filePath, long recordedDate) {
        this.contentId = contentId;
        this.filePath = filePath;
        this.recordedDate = recordedDate;

        this.orientation = 0;

        Calendar probedDate = GregorianCalendar.getInstance(TimeZone.getTimeZone("GMT"));
        probedDate.setTimeInMillis(this.recordedDate);
        // Calendar months are zero-based, hence the +1; a date of 0 read in GMT is January 1970,
        // giving 197001.
        this.recordedYearMonth = probedDate.get(Calendar.YEAR) * 100 + probedDate.get(Calendar.MONTH) + 1;

    }

}
