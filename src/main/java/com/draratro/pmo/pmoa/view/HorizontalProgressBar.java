/*
 * A View that draws a horizontal progress bar as a rectangle filled in the foreground color from
 * the left edge, over a background color set on the view. Progress is held in hundredths of a
 * percent and set either from a whole percent or from a current/max pair. Each setter invalidates
 * the view so onDraw redraws the bar at the matching width.
 */
package com.draratro.pmo.pmoa.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import jp.co.draratro.tablet.PersonalSpace.R;

public class HorizontalProgressBar extends View {

    private Paint mPaint;

    /**
     * Progress in hundredths of a percent, 0 to 10000; e.g. 4550 means 45.5%.
     */
    private long mProgressX100;

    public HorizontalProgressBar(Context context) {
        this(context, null);
    }

    public HorizontalProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HorizontalProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        Resources res = context.getResources();
        int foregroundColor = res.getColor(R.color.progress_bar_fore);
        int backgroundColor = res.getColor(R.color.progress_bar_back);
        this.setBackgroundColor(backgroundColor);

        mPaint = new Paint();
        mPaint.setColor(foregroundColor);

        mProgressX100 = 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = this.getWidth();
        int height = this.getHeight();

        // Scales width by progress, e.g. width 300 at 4550 gives 300*4550/10000 = 136 pixels.
        // Nonzero progress shows at least one pixel, and progress short of 100% leaves at least
        // one pixel unfilled.
        long progPixel = width * mProgressX100 / 100 / 100;
        if (progPixel == 0 && mProgressX100 > 0) {
            progPixel = 1;
        } else if (progPixel == width && mProgressX100 < 10000) {
            progPixel = width - 1;
        }
        canvas.drawRect(0, 0, progPixel, height, mPaint);
    }

    /**
     * Out-of-range percents are clamped, e.g. 150 stores 10000 and 42 stores 4200.
     */
    public void setProgress(int progress) {
        if (progress < 0) {
            mProgressX100 = 0;
        } else if (100 < progress) {
            mProgressX100 = 10000;
        } else {
            mProgressX100 = progress * 100;
        }
        this.invalidate();
    }

    public void setProgress(long current, long max) {
        long progressX100;
        // A negative current or non-positive max shows an empty bar and avoids dividing by zero.
        if (current < 0 || max <= 0) {
            progressX100 = 0;
        } else {
            // Multiplies before dividing to keep the fraction, e.g. 1 of 3 gives 10000/3 = 3333. A
            // tiny nonzero ratio is raised to 1, and a value above 10000, from current above max,
            // is capped.
            progressX100 = current * 100 * 100 / max;
            if (progressX100 == 0 && current > 0) {
                progressX100 = 1;
            } else if (progressX100 == 10000 && current < max) {
                progressX100 = 10000;
            } else if (10000 < progressX100) {
                progressX100 = 10000;
            }
        }
        mProgressX100 = progressX100;
        this.invalidate();
    }

}
