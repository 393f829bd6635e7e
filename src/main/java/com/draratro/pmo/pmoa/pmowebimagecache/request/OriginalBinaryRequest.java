/*
 * Names the content item whose original data is wanted as bytes, plus an opaque userData object
 * carried for the caller.
 */
package com.draratro.pmo.pmoa.pmowebimagecache.request;

import com.draratro.pmo.pmoa.content.ContentDto;

public class OriginalBinaryRequest {

    public ContentDto content     = null;
    public Object     userData    = null;

    public OriginalBinaryRequest(ContentDto content, Object userData) {
        this.content  = content;
        this.userData = userData;
    }
}
