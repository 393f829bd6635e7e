/*
 * A clickable vertical row that inflates ss_invite_list_item into itself and fills its icon and
 * text from the first two attributes of the SsInviteListItemView styleable.
 */
package com.draratro.pmo.pmoa.sscollection.member;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.draratro.tablet.PersonalSpace.R;

/**
 * リストの1行分に相当するView。
 */
public class SsInviteListItemView
        extends LinearLayout
{
    /** コンストラクタ */
    public SsInviteListItemView(Context context)
    {
        // Both shorter constructors chain down to the three-argument one, which does all the
        // set-up.
        this(context, null);
    }

    /** コンストラクタ(インフレータから呼ばれる) */
    public SsInviteListItemView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    /** コンストラクタ */
    public SsInviteListItemView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        setOrientation(VERTICAL);
        setClickable(true);
        setBackgroundResource(R.drawable.light_button_transparent);

        // XMLの値を読む (0: アイコン, 1: テキスト)
        TypedArray array = context.obtainStyledAttributes(
                attrs, R.styleable.SsInviteListItemView, defStyle, 0);
        Drawable icon;
        String description;
        try {
            icon = array.getDrawable(0);
            description = array.getString(1);
        } finally {
            // Recycled in finally, so the array is released even if reading a value throws.
            array.recycle();
        }

        // 子viewを追加する
        LayoutInflater.from(context).inflate(R.layout.ss_invite_list_item, this, true);

        // 子viewに値を設定する
        ((ImageView) SsInviteListItemView.this.findViewById(R.id.icon)).setImageDrawable(icon);
        ((TextView) SsInviteListItemView.this.findViewById(R.id.text)).setText(description);
    }
}
