/*
 * Describes one month-calendar image request: the content, target width and height, a request type
 * given by one of the two constants below, and caller data that is returned with the result.
 */
package com.draratro.pmo.pmoa.calendar.pmo;

import com.draratro.pmo.pmoa.content.ContentDto;

public class RequestMonthImage {

    public ContentDto content = null;
    public int dstWidth = 0;
    public int dstHeight = 0;
    public int requestType = 0;
    public Object userData = null;

    public static final int REQUEST_MONTH_BACK_IMAGE    = 1;
    public static final int REQUEST_FIRST_DAY_BACK_IMAGE = 2;

    public RequestMonthImage(final ContentDto content,
            final int dstWidth, final int dstHeight,
            final int requestType, final Object userData) {
        this.content = content;
        this.dstWidth = dstWidth;
        this.dstHeight = dstHeight;
        this.requestType = requestType;
        this.userData = userData;
    }
}
