/*
 * Builds image transitions for ImageView. It swaps the shown bitmap or drawable with a cross-fade,
 * reads the current bitmap back out, and returns alpha, translate and scale animation sets for
 * fading in or out and for zooming in from a smaller size. The cross-fade methods share
 * getBitmapDrawableFromImageView to find what is shown now, so a swap started during an earlier
 * fade fades from that fade's newer layer. The animation sets keep their end state after
 * finishing, and starting them is left to the caller.
 */
package com.draratro.pmo.pmoa.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

public class AnimationHelper {
    /**
     * A null resources object or bitmap becomes a null drawable, which clears the view with no
     * fade.
     */
    public static void replaceImageBitmapWithCrossFade(Resources res,
            ImageView imageView, Bitmap newBitmap, int animDuration) {

        BitmapDrawable bmpDrawable = null;

        if (res != null && newBitmap != null) {
            bmpDrawable = new BitmapDrawable(res, newBitmap);
        }

        replaceImageDrawableWithCrossFade(imageView, bmpDrawable, animDuration);
    }

    /**
     * Clears the view; with a null drawable, the shared method skips the fade and sets null at
     * once.
     */
    public static void removeImageBitmapWithCrossFade(ImageView imageView,
            int animDuration) {
        replaceImageDrawableWithCrossFade(imageView, null, animDuration);
    }

    /**
     * Fades only when the old image is a bitmap and a new drawable exists. Otherwise it sets the
     * new drawable directly, so a null clears the view and a non-bitmap old image is replaced
     * without a fade.
     */
    public static void replaceImageDrawableWithCrossFade(ImageView imageView,
            Drawable newDrawable, int animDuration) {
        BitmapDrawable oldBitmapDrawable = AnimationHelper
                .getBitmapDrawableFromImageView(imageView);

        if (oldBitmapDrawable == null || newDrawable == null) {
            imageView.setImageDrawable(newDrawable);
            return;
        }

        Drawable[] drawableArray = { oldBitmapDrawable, newDrawable };

        TransitionDrawable transitionDrawable = new TransitionDrawable(
                drawableArray);

        // With cross-fade on, the old layer fades out while the new one fades in, instead of the
        // new one being drawn over a still-opaque old one.
        transitionDrawable.setCrossFadeEnabled(true);
        transitionDrawable.startTransition(animDuration);

        imageView.setImageDrawable(transitionDrawable);
    }

    /**
     * Returns the bitmap drawable shown by the view, or null when there is none or it is another
     * kind.
     */
    public static BitmapDrawable getBitmapDrawableFromImageView(
            ImageView imageView) {
        Drawable drawable = imageView.getDrawable();
        BitmapDrawable bitmapDrawable = null;

        if (drawable != null) {
            if (drawable instanceof TransitionDrawable) {
                TransitionDrawable transitionDrawable = (TransitionDrawable) drawable;

                // Layer 1 is the target of a cross-fade built by
                // replaceImageDrawableWithCrossFade, so a swap made during a running fade starts
                // from the image that fade was heading to.
                Drawable topLayer = transitionDrawable.getDrawable(1);
                if (topLayer instanceof BitmapDrawable) {
                    bitmapDrawable = (BitmapDrawable) topLayer;
                }
            } else if (drawable instanceof BitmapDrawable) {
                bitmapDrawable = (BitmapDrawable) drawable;
            }
        }

        return bitmapDrawable;
    }

    /**
     * Same lookup as above, unwrapped to the Bitmap; it is null when the view shows no bitmap
     * drawable.
     */
    public static Bitmap getBitmapFromImageView(ImageView imageView) {

        BitmapDrawable bitmapDrawable = AnimationHelper
                .getBitmapDrawableFromImageView(imageView);

        Bitmap bmp = null;

        if (bitmapDrawable != null) {
            bmp = bitmapDrawable.getBitmap();
        }

        return bmp;
    }

    public static AnimationSet getFadeInAnimation(int animDuration,
            int animStartOffset) {

        // Passing true makes the children share the set's interpolator. The duration and
        // fill-after set on the set are pushed down to the child, and fill-after keeps the view
        // fully shown once the animation ends.
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.setStartOffset(animStartOffset);
        animationSet.setDuration(animDuration);
        animationSet.setFillEnabled(true);
        animationSet.setFillAfter(true);

        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);

        alphaAnimation.setFillEnabled(true);
        alphaAnimation.setFillAfter(true);

        animationSet.addAnimation(alphaAnimation);

        return animationSet;
    }

    /**
     * Mirror of the fade-in: alpha goes from 1 to 0, and fill-after keeps the view invisible once
     * it ends.
     */
    public static AnimationSet getFadeOutAnimation(int animDuration,
            int animStartOffset) {

        AnimationSet animationSet = new AnimationSet(true);
        animationSet.setStartOffset(animStartOffset);
        animationSet.setDuration(animDuration);
        animationSet.setFillEnabled(true);
        animationSet.setFillAfter(true);

        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);

        alphaAnimation.setFillEnabled(true);
        alphaAnimation.setFillAfter(true);

        animationSet.addAnimation(alphaAnimation);

        return animationSet;
    }

    /**
     * Grows the image from animStartScale to full size while fading it in. Scaling pivots on the
     * top-left corner, so shifting x by half the lost width keeps the image centred horizontally
     * while its top edge stays fixed.
     */
    public static AnimationSet getFadeInZoomTopAnimation(int imageWidth,
            int imageHeight, int animDuration, int animStartOffset,
            float animStartScale) {

        AnimationSet animationSet = new AnimationSet(true);
        animationSet.setStartOffset(animStartOffset);
        animationSet.setDuration(animDuration);
        animationSet.setFillEnabled(true);
        animationSet.setFillAfter(true);

        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);

        alphaAnimation.setFillEnabled(true);
        alphaAnimation.setFillAfter(true);

        animationSet.addAnimation(alphaAnimation);

        // For width 400 and start scale 0.5: (400 - 200) / 2 = 100, so the image starts 100 pixels
        // to the right and slides to 0 as it grows.
        float translateStart = (imageWidth - imageWidth * animStartScale) / 2;
        float translateEnd = 0.0f;

        TranslateAnimation translateAnimation = new TranslateAnimation(
                translateStart, translateEnd, translateEnd, translateEnd);

        translateAnimation.setFillEnabled(true);
        translateAnimation.setFillAfter(true);

        animationSet.addAnimation(translateAnimation);

        ScaleAnimation scaleAnimation = new ScaleAnimation(animStartScale,
                1.0f, animStartScale, 1.0f);

        scaleAnimation.setFillEnabled(true);
        scaleAnimation.setFillAfter(true);

        animationSet.addAnimation(scaleAnimation);

        return animationSet;
    }

    /**
     * Same as the top zoom, but it also shifts y, so the image grows from its centre.
     */
    public static AnimationSet getFadeInZoomCenterAnimation(int imageWidth,
            int imageHeight, int animDuration, int animStartOffset,
            float animStartScale) {

        AnimationSet animationSet = new AnimationSet(true);
        animationSet.setStartOffset(animStartOffset);
        animationSet.setDuration(animDuration);
        animationSet.setFillEnabled(true);
        animationSet.setFillAfter(true);

        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);

        alphaAnimation.setFillEnabled(true);
        alphaAnimation.setFillAfter(true);

        animationSet.addAnimation(alphaAnimation);

        // For a 400 by 300 image at scale 0.5, the start offset is (100, 75), the point where a
        // half-size image sits centred.
        float translateStartX = (imageWidth - imageWidth * animStartScale) / 2;
        float translateStartY = (imageHeight - imageHeight * animStartScale) / 2;
        float translateEnd = 0.0f;

        TranslateAnimation translateAnimation = new TranslateAnimation(
                translateStartX, translateEnd, translateStartY, translateEnd);

        translateAnimation.setFillEnabled(true);
        translateAnimation.setFillAfter(true);

        animationSet.addAnimation(translateAnimation);

        ScaleAnimation scaleAnimation = new ScaleAnimation(animStartScale,
                1.0f, animStartScale, 1.0f);

        scaleAnimation.setFillEnabled(true);
        scaleAnimation.setFillAfter(true);

        animationSet.addAnimation(scaleAnimation);

        return animationSet;
    }
}
