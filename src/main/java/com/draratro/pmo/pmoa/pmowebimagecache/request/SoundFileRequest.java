/*
 * Wraps the content item whose sound file is to be fetched; unlike the other requests, it carries
 * no userData.
 */
package com.draratro.pmo.pmoa.pmowebimagecache.request;

import com.draratro.pmo.pmoa.content.ContentDto;

public class SoundFileRequest {

    public ContentDto content = null;

    public SoundFileRequest(ContentDto content) {
        this.content = content;
    }

}
