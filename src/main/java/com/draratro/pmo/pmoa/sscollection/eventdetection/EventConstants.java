/*
 * Two hour values, both 3, for event-detection code to share.
 */
package com.draratro.pmo.pmoa.sscollection.eventdetection;

public class EventConstants {

    public static final int HOUR_OF_DETECTION_START_TIME = 3;

    public static final int BEGIN_HOUR_RENOTIFY_ALLOWED = 3;
}
