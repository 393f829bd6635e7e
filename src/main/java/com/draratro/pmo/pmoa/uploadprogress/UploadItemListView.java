package com.draratro.pmo.pmoa.uploadprogress;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/*
 * define upload item list view
 */
public class UploadItemListView extends ListView {

    /**
     * 
     * constructor
     *
     * @param context : Context
     * @param attrs : AttributeSet
     */
    public UploadItemListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
