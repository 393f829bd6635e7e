/*
 * TextView capped at one line as soon as it is built; attributes and the default style attribute
 * pass straight through to TextView.
 */
package com.draratro.pmo.pmoa.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 1行で表示し、収まらない文字列を省略するTextView。
 */
public class EllipsizeTextView extends TextView {

    public EllipsizeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setMaxLines(1);
    }
}
