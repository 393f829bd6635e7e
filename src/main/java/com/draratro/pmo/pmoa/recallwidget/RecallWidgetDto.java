/*
 * Carries the recall data that the widget passes to the app on launch, with a static check that
 * the fields needed for playback are present.
 */
package com.draratro.pmo.pmoa.recallwidget;

import com.draratro.pmo.pmoa.content.ContentDto;
import com.draratro.pmo.pmoa.util.PmoLog;

import java.io.Serializable;
import java.util.ArrayList;

public class RecallWidgetDto implements Serializable {

    private static final String TAG = "RecallWidgetDto";
    /**
     * Kept fixed so serialized copies stay compatible across builds.
     */
    private static final long serialVersionUID = 2464145198711261845L;

    public Integer mType = null;
    public String mDescription = null;
    public ArrayList<ContentDto> mItemList = null;

    /**
     * Checks in order: the DTO itself, then mType, then mItemList, logging only the first problem;
     * mDescription may be null, and an empty item list passes.
     */
    public static boolean validate(RecallWidgetDto recallWidgetDto) {

        boolean validate = true;
        if(recallWidgetDto == null) {
            validate = false;
            PmoLog.e(TAG, "recallWidgetDto is null.");
        }
        else if(recallWidgetDto.mType == null) {
            validate = false;
            PmoLog.e(TAG, "mType is null.");
        }
        else if(recallWidgetDto.mItemList == null) {
            validate = false;
            PmoLog.e(TAG, "mItemList is null.");
        }
        return validate;
    }

}
