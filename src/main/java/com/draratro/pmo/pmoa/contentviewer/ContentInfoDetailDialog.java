/*
 * A full-screen dialog without a title bar and with a transparent background, showing a content
 * item's recorded date, title, optional description and a voice-note icon. Both constructors build
 * the layout and the close button, so setContentInfo can fill the views at any time after
 * construction.
 */
package com.draratro.pmo.pmoa.contentviewer;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.draratro.pmo.pmoa.application.locale.LocaleUtil;

import java.util.Date;

import jp.co.draratro.tablet.PersonalSpace.R;

class ContentInfoDetailDialog extends Dialog {

    public ContentInfoDetailDialog(Context context) {
        super(context);
        initialize(context);
    }

    public ContentInfoDetailDialog(Context context, int theme) {
        super(context, theme);
        initialize(context);
    }

    /**
     * Both constructors call this. requestWindowFeature has to come before setContentView,
     * otherwise Android throws.
     */
    protected void initialize(Context context) {

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.content_info_dialog);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The window fills the screen with a transparent background, so only the layout's own
        // views are drawn.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        ImageButton closeBtn = (ImageButton)findViewById(R.id.content_info_close_button);
        closeBtn.setImageResource(R.drawable.img_btn_expand_down);

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContentInfoDetailDialog.this.dismiss();
            }
        });
    }

    public void setContentInfo(Date recordedDate, String title, String descText, boolean isSoundPhoto) {
        // isSoundPhoto
        View noteIconVoice = findViewById(R.id.content_info_note_icon);
        // INVISIBLE rather than GONE keeps the icon's space, so the rest of the layout doesn't
        // shift.
        noteIconVoice.setVisibility(isSoundPhoto ? View.VISIBLE : View.INVISIBLE);

        // recordedDate
        TextView txCreated = (TextView)findViewById(R.id.content_info_date);
        txCreated.setText(LocaleUtil.getDateTimeText(getContext(), recordedDate));

        // title
        TextView txTitle = (TextView)findViewById(R.id.content_info_title);
        txTitle.setText(title);

        // descText
        if(!TextUtils.isEmpty(descText)) {
            // The description view is only ever made visible here. Empty text leaves its current
            // visibility and text as they are, so a second call with empty text does not clear an
            // earlier description.
            TextView txDesc = (TextView)findViewById(R.id.content_info_desc_text);
            txDesc.setVisibility(View.VISIBLE);
            txDesc.setText(descText);
        }
    }
}
