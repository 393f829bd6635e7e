/*
 * Carries an id and an output File as public fields beside the requestResult handed to
 * WebRequestContext.
 */
package com.draratro.pmo.pmoa.pmolib.api.context;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestContext;

import java.io.File;

// 「アイテムサウンドを取得する」に関するクラス
public class ItemSoundContext extends WebRequestContext {

    /**
     * This class has no getters, so callers read these public fields directly, and the fields can
     * also be reassigned.
     */
    public String mId = null;
    public File mOutputFile = null;

    public ItemSoundContext(Object requestResult, String id, File outputFile) {
        super(requestResult);
        mId = id;
        mOutputFile = outputFile;
    }
}
