/*
 * Carries an id, a file size and an output File as public fields beside the requestResult handed
 * to WebRequestContext.
 */
package com.draratro.pmo.pmoa.pmolib.api.context;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestContext;

import java.io.File;

// 「アイテムソースを取得する」に関するクラス
public class ItemSourceContext extends WebRequestContext {

    public String mId = null;
    /**
     * Stored as a long so sizes above the int range fit; the value is not checked here.
     */
    public long mFileSize = 0;
    public File mOutputFile = null;

    public ItemSourceContext(Object requestResult, String id, long fileSize, File outputFile) {
        super(requestResult);
        mId = id;
        mFileSize = fileSize;
        mOutputFile = outputFile;
    }
}
