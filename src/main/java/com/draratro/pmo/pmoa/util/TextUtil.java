/*
 * Replaces a TextView's text with a string resource underlined across its whole length.
 */
package com.draratro.pmo.pmoa.util;

import android.content.res.Resources;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.widget.TextView;

public class TextUtil {

    /**
     * Throws IllegalArgumentException for null resources or a null view; an unknown id makes
     * getString throw Resources.NotFoundException.
     */
    public static void setUnderlineText(Resources resources, TextView textView, int id)
            throws IllegalArgumentException {

        if (resources == null) {
            throw new IllegalArgumentException("resources == null");
        }
        if (textView == null) {
            throw new IllegalArgumentException("textView == null");
        }

        final String s = resources.getString(id);

        SpannableStringBuilder spannableMsgBuilder = new SpannableStringBuilder(s);
        // The span covers 0 to length, and with EXCLUSIVE_EXCLUSIVE any text later inserted at
        // either edge is not underlined.
        spannableMsgBuilder.setSpan(new UnderlineSpan(), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        textView.setText(spannableMsgBuilder);
    }
}
