/*
 * An ImageView whose height depends on the current display shape rather than on the height spec or
 * the drawable. The width must be given exactly, or measuring throws. When the display is at least
 * as wide as tall, the height is the display height minus the status bar and avatar list dimens.
 * Otherwise the view is square.
 */
package com.draratro.pmo.pmoa.sscollection.detail;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;

import jp.co.draratro.tablet.PersonalSpace.R;

public class SsHeaderImageView extends ImageView {

    private int             mStatusBarHeight;
    private int             mAvatarListHeight;
    private DisplayMetrics  mDisplayMetrics = new DisplayMetrics();

    public SsHeaderImageView(Context context) {
        this(context, null, 0);
    }

    public SsHeaderImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SsHeaderImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final Resources resources = context.getResources();
        this.mStatusBarHeight = resources.getDimensionPixelSize(R.dimen.default_status_bar_height);
        this.mAvatarListHeight = resources.getDimensionPixelSize(R.dimen.collection_detail_avatar_list_height);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        if (widthMode != MeasureSpec.EXACTLY) {
            throw new IllegalStateException("widthMode != MeasureSpec.EXACTLY");
        }
        final int widthMeasureSize = MeasureSpec.getSize(widthMeasureSpec);

        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Metrics are read again on each pass, so a rotation is picked up on the next measure.
        display.getMetrics(this.mDisplayMetrics);

        if (this.mDisplayMetrics.widthPixels >= this.mDisplayMetrics.heightPixels) {
            // Landscape
            final int height = this.mDisplayMetrics.heightPixels - this.mStatusBarHeight - this.mAvatarListHeight;
            setMeasuredDimension(widthMeasureSize, height);
        } else {
            // Portrait
            setMeasuredDimension(widthMeasureSize, widthMeasureSize);
        }
    }
}
