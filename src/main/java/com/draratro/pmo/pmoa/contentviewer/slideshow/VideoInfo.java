/*
 * Holds a status code, a URL and a duration, each set through the constructor and kept in public
 * fields.
 */
package com.draratro.pmo.pmoa.contentviewer.slideshow;

class VideoInfo {
    public int mStatus = 0;
    public String mUrl = null;
    public int mDuration = 0;

    public VideoInfo(int status, String url, int duration) {
        mStatus = status;
        mUrl = url;
        mDuration = duration;
    }
}
