/*
 * Draws a vertical linear gradient across the whole view, running from the top color at y=0 to the
 * bottom color at the view's laid-out height. The shader is rebuilt whenever setGradient changes
 * the colors or onLayout reports a new size. onDraw paints with the last shader built and draws
 * nothing until the first one exists.
 */
package com.draratro.pmo.pmoa.dashboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

public class AdGradient extends View {

    private Paint mPaint = new Paint();

    private LinearGradient mGradient;

    private int mTopColor     = 0;
    private int mBottomColor  = 0;

    private int mHeight = 0;
    private int mWidth = 0;

    public AdGradient(Context context) {
        super(context);
    }

    public AdGradient(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdGradient(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setGradient(int top, int bottom) {
        mTopColor = top;
        mBottomColor = bottom;

        // Uses the last laid-out height. Before the first layout this is 0, and onLayout rebuilds
        // the gradient once the view has a real size.
        updateGradient(mHeight, mTopColor, mBottomColor);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        int height = bottom - top;
        int width = right - left;

        // Returns early when the size is unchanged, so repeated layout passes don't allocate a new
        // shader every time.
        if ( mWidth == width && mHeight == height) {
            return;
        }

        mHeight = height;
        mWidth = width;

        updateGradient(mHeight, mTopColor, mBottomColor);
    }

    private void updateGradient(int height, int top, int bottom) {
        // CLAMP fills any area below the given height with the bottom color, since drawPaint
        // covers the whole canvas.
        mGradient = new LinearGradient(0, 0, 0, height, top, bottom, Shader.TileMode.CLAMP);

        invalidate();
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if ( mGradient == null ) {
            return;
        }

        mPaint.setShader(mGradient);
        canvas.drawPaint(mPaint);
    }
}
