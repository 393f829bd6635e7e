/*
 * Static helpers that turn image bytes, files, streams and Android resources into Bitmaps, then
 * reshape them: square and circular crops, fit-inside and fill-then-crop rectangles, a two-piece
 * vertical split, EXIF orientation correction and centered placement on a fixed canvas. Decoders
 * that take a maximum size decode twice: a bounds-only pass gives the stored size, an inSampleSize
 * is derived from its ratio to the maximum, and a second pass decodes at that reduced size. Most
 * methods catch their own IllegalArgumentException and IllegalStateException, log them through
 * PmoLog under TAG and return null, so callers must null-check; applyExifOrientation and
 * toRectBitmap throw to the caller instead. No state is kept between calls beyond the constant
 * TAG.
 */
package com.draratro.pmo.pmoa.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.text.TextUtils;
import android.util.Pair;

import com.draratro.pmo.pmoa.content.FramingInfoDto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtil {

    /**
     * Tag given to every PmoLog.e call in this class.
     */
    private static final String TAG = "BitmapUtil";

    /**
     * <p>画像を正方形にクロップします。(cropBitmapToSquare)</p>
     * @param srcBmp
     * @return クロップされたBitmapイメージ
     */
    public static Bitmap cropBitmapToSquare(Bitmap srcBmp)
    {
        // Keeps the centered square whose side is the shorter edge; any failure, including a null
        // source, is logged and yields null rather than an exception.
        Bitmap croppedBitmap = null;

        try {
            if (srcBmp == null) {
                throw new IllegalArgumentException("srcBmp == null");
            }

            int srcWidth = srcBmp.getWidth();
            int srcHeight = srcBmp.getHeight();

            // 短い方を取得
            int length = Math.min(srcWidth, srcHeight);

            // 短い方を一辺とした正方形を切り取り
            int startX = (srcWidth - length) / 2;
            int startY = (srcHeight - length) / 2;
            // Centering offsets, e.g. a 300x200 source gives length 200, startX (300-200)/2 = 50
            // and startY 0, so columns 50..249 are kept.
            croppedBitmap = Bitmap.createBitmap(srcBmp, startX, startY, length, length, null, true);
            // catch (Exception) covers anything the checks or createBitmap throw, so the method
            // only ever returns a bitmap or null.
            if (croppedBitmap == null) {
                throw new IllegalStateException("tmpBmp == null");
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }

        return croppedBitmap;
    }

    /**
     * <p>画像を円形にクロップします。(cropBitmapToCircle)</p>
     * @param srcBmp
     * @return クロップされたBitmapイメージ
     */
    public static Bitmap cropBitmapToCircle(Bitmap srcBmp)
    {
        // Builds a transparent square canvas with the shorter side as its edge, paints an opaque
        // disc as a mask, then composites the source through it so the corners stay transparent.
        Bitmap croppedBitmap = null;

        try {
            if (srcBmp == null) {
                throw new IllegalArgumentException("srcBmp == null");
            }

            int srcWidth = srcBmp.getWidth();
            int srcHeight = srcBmp.getHeight();

            // 短い方を取得
            int srcLen = Math.min(srcWidth, srcHeight);

            // ARGB_8888 is needed because the corners outside the circle must keep a zero alpha.
            croppedBitmap = Bitmap.createBitmap(srcLen, srcLen, Bitmap.Config.ARGB_8888);
            if (croppedBitmap == null) {
                throw new IllegalStateException("croppedBitmap == null");
            }

            // 半径
            int radius = srcLen / 2;

            Canvas canvas = new Canvas(croppedBitmap);

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The disc is drawn first with a default paint; only its alpha matters, since SRC_IN
            // in the next step keeps source pixels just where this disc has coverage.
            canvas.drawCircle(radius, radius, radius, paint);

            paint = new Paint();
            paint.setAntiAlias(true);
            // SRC_IN takes the source colour scaled by the destination alpha, so the order
            // matters: drawing the bitmap before the disc would leave no mask to clip against.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            // The source is drawn unscaled at the origin, so the circle covers its top-left srcLen
            // square; e.g. a 300x200 source yields a 200x200 result whose disc of radius 100 shows
            // source columns 0..199.
            canvas.drawBitmap(srcBmp, 0, 0, paint);

        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }

        return croppedBitmap;
    }

    /**
     * <p>Exif情報(Orientation)から画像の向きを修正します。</p>
     * @param srcBitmap
     * @param orientation
     * @exception NullPointerException,IllegalArgumentException
     * @return Orientation修正後のBitmapイメージ
     *
     *     <p>
     *     Orientationは以下の様なEnum値となります。
     *     1 表が上、左が左
     *     2 表が上、右が左
     *     3 表が下、右が左
     *     4 表が下、左が左
     *     5 表が左、表が下
     *     6 表が右、表が下
     *     7 表が右、裏が下
     *     8 表が左、裏が下
     *     </p>
     */
    public static Bitmap applyExifOrientation(Bitmap srcBitmap, int orientation) throws NullPointerException, IllegalArgumentException {

        // Unlike the crop helpers this throws instead of returning null: NullPointerException for
        // a null bitmap and IllegalArgumentException for any orientation outside 1..8, including
        // 0.
        if (srcBitmap == null)
            throw new NullPointerException("srcBitmap == null");

        Matrix orientationMatrix = new Matrix();

        // Mirrors use preScale so they act on the source before the postRotate turn; cases 5 to 8
        // turn by 90 or 270 degrees and so swap width and height in the result.
        switch (orientation) {
            case 1: // 表が上、左が左(何もしない)
                break;
            case 2: // 表が上、右が左
                // Negative x scale mirrors horizontally.
                orientationMatrix.preScale(-1, 1);
                break;
            case 3: // 表が下、右が左
                orientationMatrix.postRotate(180);
                break;
            case 4: // 表が下、左が左
                orientationMatrix.preScale(1, -1);
                break;
            case 5: // 表が左、表が下
                // Case 5 mirrors and then turns 270 degrees; case 7 mirrors and turns 90 degrees.
                orientationMatrix.preScale(-1, 1);
                orientationMatrix.postRotate(270);
                break;
            case 6: // 表が右、表が下
                orientationMatrix.postRotate(90);
                break;
            case 7: // 表が右、裏が下
                orientationMatrix.preScale(-1, 1);
                orientationMatrix.postRotate(90);
                break;
            case 8: // 表が左、裏が下
                orientationMatrix.postRotate(270);
                break;
            // Any value not listed, such as 0 or 9, is rejected here before any bitmap is
            // allocated.
            default:
                throw new IllegalArgumentException("invalid orientation: " + orientation);
        }

        // createBitmap applies the matrix to the whole source and sizes the output to the
        // transformed bounds, so the rotation about the origin does not push pixels off-canvas.
        return Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(), orientationMatrix, true);
    }

    /**
     * <p>画像を長方形にクロップします。(resizeBitmapIntoRect)</p>
     * <p>OutOfMemoryErrorを発生させないよう、大画像だと何度も実行しないよう注意してください。</p>
     * @param srcBmp
     * @param rectWidthPx 長方形の幅
     * @param rectHeightPx 長方形の高さ
     * @return クロップされたBitmapイメージ
     */
    public static Bitmap resizeBitmapIntoRect(Bitmap srcBmp, int rectWidthPx, int rectHeightPx) {

        // Scales the whole image to fit inside the rectangle (the smaller ratio wins), so the
        // result can be smaller than the rectangle on one axis rather than being padded to it.
        Bitmap croppedBitmap = null;

        try {
            if (srcBmp == null) {
                throw new IllegalArgumentException("srcBmp == null");
            }

            // Example: a 400x200 source into 100x100 gives ratio min(0.25, 0.5) = 0.25, so the
            // scaled image is 100x50.
            float srcWidth = srcBmp.getWidth();
            float srcHeight = srcBmp.getHeight();

            // 短い方の比率を取得
            float ratio = Math.min(rectWidthPx / srcWidth, rectHeightPx / srcHeight);

            // この時点でのバンドルイメージの幅
            float imgWidth = ratio * srcWidth;
            // この時点でのバンドルイメージの高さ
            float imgHeight = ratio * srcHeight;

            // 短い方一辺を基準に縮小し切れ込みを入れる
            Matrix imgMatrix = new Matrix();
            imgMatrix.preScale(ratio, ratio);
            // This full-size scaled copy is a second bitmap alongside the source, which is why
            // repeated calls on large images risk running out of memory.
            Bitmap tmpBmp = Bitmap.createBitmap(srcBmp, 0, 0, srcBmp.getWidth(), srcBmp.getHeight(), imgMatrix, true);
            if (tmpBmp == null) {
                throw new IllegalStateException("Bitmap#createBitmap() failed.");
            }

            // 縮小後のバンドルイメージの切り込み部分の計算
            int cutWidthStart = (int) ((imgWidth - rectWidthPx) / 2);
            // With a fit-inside ratio the scaled size never exceeds the rectangle, so these
            // offsets are zero or negative; in the 400x200 example cutHeightStart is (50-100)/2 =
            // -25 and is clamped to 0.
            int cutHeightStart = (int) ((imgHeight - rectHeightPx) / 2);

            // 切り込みの位置が負の時は０にするように修正
            if (cutWidthStart < 0)
                cutWidthStart = 0;
            if (cutHeightStart < 0)
                cutHeightStart = 0;

            // 縮小したバンドルイメージに切込みを入れる
            croppedBitmap = Bitmap.createBitmap(tmpBmp, cutWidthStart, cutHeightStart,
                    Math.min(rectWidthPx, tmpBmp.getWidth() - cutWidthStart), Math.min(rectHeightPx, tmpBmp.getHeight() - cutHeightStart), null, true);
            // The crop size is the rectangle clamped to what remains of the scaled image, so the
            // example yields 100 by min(100, 50) = 50, that is a 100x50 bitmap.
            if (croppedBitmap == null) {
                throw new IllegalStateException("Bitmap#createBitmap() failed.");
            }
        } catch (IllegalArgumentException e) {
            PmoLog.e(TAG, e);

        } catch (IllegalStateException e) {
            PmoLog.e(TAG, e);
        }

        return croppedBitmap;
    }

    /**
     * <p>画像を長方形にクロップします。(cropBitmapToRect)</p>
     * <p>OutOfMemoryErrorを発生させないよう、大画像だと何度も実行しないよう注意してください。</p>
     * @param srcBmp
     * @param rectWidthPx 長方形の幅
     * @param rectHeightPx 長方形の高さ
     * @return クロップされたBitmapイメージ
     */
    public static Bitmap cropBitmapToRect(Bitmap srcBmp, int rectWidthPx, int rectHeightPx) {
        // Fill-then-crop: scales so the image covers the whole rectangle (the larger ratio wins)
        // and cuts the centered rectangle out of it, giving exactly rectWidthPx by rectHeightPx on
        // success.
        Bitmap tmpBmp;
        Bitmap croppedBitmap = null;

        try {
            if (srcBmp == null) {
                PmoLog.e(TAG, "srcBmp == null");
                throw new IllegalArgumentException();
            }

            float srcWidth = srcBmp.getWidth();
            float srcHeight = srcBmp.getHeight();
            // Example: a 400x200 source into 100x100 gives ratio max(0.25, 0.5) = 0.5, a 200x100
            // scaled image, and offsets (200-100)/2 = 50 and 0.
            float ratio = Math.max(rectWidthPx / srcWidth, rectHeightPx / srcHeight);
            // この時点でのバンドルイメージの幅
            float imgWidth = ratio * srcWidth;
            // この時点でのバンドルイメージの高さ
            float imgHeight = ratio * srcHeight;

            // 短い方一辺を基準に縮小し切れ込みを入れる
            Matrix imgMatrix = new Matrix();
            imgMatrix.preScale(ratio, ratio);
            tmpBmp = Bitmap.createBitmap(srcBmp, 0, 0, srcBmp.getWidth(), srcBmp.getHeight(), imgMatrix, true);
            if (tmpBmp == null) {
                PmoLog.e(TAG, "Bitmap#createBitmap() failed.");
                throw new IllegalStateException();
            }

            // 縮小後のバンドルイメージの切り込み部分の計算
            int cutWidthStart = (int) ((imgWidth - rectWidthPx) / 2);
            // Offsets are computed from the float product imgWidth and imgHeight, not from the
            // scaled bitmap's actual size.
            int cutHeightStart = (int) ((imgHeight - rectHeightPx) / 2);
            // 縮小したバンドルイメージに切込みを入れる
            croppedBitmap = Bitmap.createBitmap(tmpBmp, cutWidthStart, cutHeightStart, rectWidthPx, rectHeightPx, null, true);
            // If the requested region does not fit inside tmpBmp, createBitmap throws
            // IllegalArgumentException, which the catch below logs, leaving null as the result.
            if (croppedBitmap == null) {
                PmoLog.e(TAG, "Bitmap#createBitmap() failed.");
                throw new IllegalStateException();
            }
        } catch (IllegalArgumentException e) {
            PmoLog.e(TAG, e);
        } catch (IllegalStateException e) {
            PmoLog.e(TAG, e);
        }

        return croppedBitmap;
    }

    /**
     * <p>画像を長方形にクロップします。(cropBitmapToRectUp)</p>
     * <p>OutOfMemoryErrorを発生させないよう、大画像だと何度も実行しないよう注意してください。</p>
     * @param srcBmp
     * @param rectWidthPx 長方形の幅
     * @param rectHeightPx 長方形の高さ
     * @return クロップされたBitmapイメージ
     */
    public static Bitmap cropBitmapToRectUp(Bitmap srcBmp, int rectWidthPx, int rectHeightPx) {
        // Same fill-then-crop as cropBitmapToRect, except the crop window is raised by 10% of the
        // scaled height, keeping more of the upper part of the image.
        Bitmap tmpBmp;
        Bitmap croppedBitmap = null;

        try {
            if (srcBmp == null) {
                PmoLog.e(TAG, "srcBmp == null");
                throw new IllegalArgumentException();
            }

            float srcWidth = srcBmp.getWidth();
            float srcHeight = srcBmp.getHeight();
            float resizeRatio = Math.max(rectWidthPx / srcWidth, rectHeightPx / srcHeight);
            // この時点でのバンドルイメージの幅
            float imgWidth = resizeRatio * srcWidth;
            // この時点でのバンドルイメージの高さ
            float imgHeight = resizeRatio * srcHeight;

            // 短い方一辺を基準に縮小し切れ込みを入れる
            Matrix imgMatrix = new Matrix();
            imgMatrix.preScale(resizeRatio, resizeRatio);
            tmpBmp = Bitmap.createBitmap(srcBmp, 0, 0, srcBmp.getWidth(), srcBmp.getHeight(), imgMatrix, true);
            if (tmpBmp == null) {
                PmoLog.e(TAG, "Bitmap#createBitmap() failed.");
                throw new IllegalStateException();
            }

            // 縮小後のバンドルイメージの切り込み部分の計算
            int cutWidthStart = (int) ((imgWidth - rectWidthPx) / 2);
            // p is the upward shift as a percentage of the scaled height.
            float p = 10;
            // Example: a 200x400 source into 100x100 gives ratio max(0.5, 0.25) = 0.5, a 100x200
            // image, and cutHeightStart (200-100)/2 - 200*10/100 = 50 - 20 = 30.
            int cutHeightStart = (int) ((imgHeight - rectHeightPx) / 2 - imgHeight * p / 100);
            // When the shift passes the top edge the window is pinned to row 0 instead of starting
            // at a negative row.
            if (cutHeightStart < 0) {
                cutHeightStart = 0;
            }
            // 縮小したバンドルイメージに切込みを入れる
            croppedBitmap = Bitmap.createBitmap(tmpBmp, cutWidthStart, cutHeightStart, rectWidthPx, rectHeightPx, null, true);
            if (croppedBitmap == null) {
                PmoLog.e(TAG, "Bitmap#createBitmap() failed.");
                throw new IllegalStateException();
            }
        } catch (IllegalArgumentException e) {
            PmoLog.e(TAG, e);
        } catch (IllegalStateException e) {
            PmoLog.e(TAG, e);
        }

        return croppedBitmap;
    }

    /**
     * <p>画像を長方形にクロップします。(cropBitmapToRect2)</p>
     * <p>OutOfMemoryErrorを発生させないよう、大画像だと何度も実行しないよう注意してください。</p>
     * @param srcBmp
     * @param firstRectWidthPx 長方形の幅
     * @param firstRectHeightPx 長方形の高さ
     * @param nextRectHeightPx 続きの長方形の高さ
     * @return クロップされたBitmapイメージのペア
     */
    public static Pair<Bitmap,Bitmap> cropBitmapToRect2(Bitmap srcBmp, int firstRectWidthPx, int firstRectHeightPx,
            int nextRectHeightPx, FramingInfoDto framingInfo) {
        // Cuts two vertically adjacent pieces of the same width from one scaled image: the first
        // sized by firstRect, raised 10% like cropBitmapToRectUp, and the second directly below
        // it.
        Bitmap tmpBmp;
        Bitmap firstCroppedBmp = null;
        Bitmap nextCroppedBmp = null;

        try {
            if (srcBmp == null) {
                PmoLog.e(TAG, "srcBmp == null");
                throw new IllegalArgumentException();
            }

            float srcWidth = srcBmp.getWidth();
            float srcHeight = srcBmp.getHeight();
            // Scaling only considers the first rectangle, so the second piece gets whatever rows
            // are left below it.
            float resizeRatio = Math.max(firstRectWidthPx / srcWidth, firstRectHeightPx / srcHeight);
            // この時点でのバンドルイメージの幅
            int imgWidth = (int) (resizeRatio * srcWidth);
            // この時点でのバンドルイメージの高さ
            int imgHeight = (int) (resizeRatio * srcHeight);

            // 短い方一辺を基準に縮小し切れ込みを入れる
            Matrix imgMatrix = new Matrix();
            imgMatrix.preScale(resizeRatio, resizeRatio);
            tmpBmp = Bitmap.createBitmap(srcBmp, 0, 0, srcBmp.getWidth(), srcBmp.getHeight(), imgMatrix, true);
            if (tmpBmp == null) {
                PmoLog.e(TAG, "Bitmap#createBitmap() failed.");
                throw new IllegalStateException();
            }

            // 縮小後のバンドルイメージの切り込み部分の計算
            int firstCutWidthStart = (imgWidth - firstRectWidthPx) / 2;
            int p = 10;
            // All integer arithmetic here, with imgHeight*p/100 truncated. Example: a 200x600
            // source, first 100x100, next 150: ratio max(0.5, 0.1667) = 0.5, image 100x300, first
            // start (300-100)/2 - 30 = 70.
            int firstCutHeightStart = (imgHeight - firstRectHeightPx) / 2 - imgHeight * p / 100;
            if (firstCutHeightStart < 0) {
                firstCutHeightStart = 0;
            }
            // 縮小したバンドルイメージに切込みを入れる
            firstCroppedBmp = Bitmap.createBitmap(tmpBmp, firstCutWidthStart, firstCutHeightStart, firstRectWidthPx, firstRectHeightPx, null, true);
            if (firstCroppedBmp == null) {
                PmoLog.e(TAG, "Bitmap#createBitmap() failed.");
                throw new IllegalStateException();
            }

            int nextCutWidthStart = firstCutWidthStart;
            // The second piece starts on the row just after the first, so together they read as
            // one continuous strip.
            int nextCutHeightStart = firstCutHeightStart + firstRectHeightPx;
            // Its height is cut back to the rows remaining; in the example min(150, 300-170) =
            // 130.
            int nextRectHeightPxCalc = Math.min(nextRectHeightPx, imgHeight - nextCutHeightStart);
            // Zero or negative means no rows remain below the first piece, and the second element
            // stays null.
            if (nextRectHeightPxCalc > 0) {
                // 縮小したバンドルイメージに切込みを入れる
                nextCroppedBmp = Bitmap.createBitmap(tmpBmp, nextCutWidthStart, nextCutHeightStart, firstRectWidthPx, nextRectHeightPxCalc, null, true);
                if (nextCroppedBmp == null) {
                    PmoLog.e(TAG, "Bitmap#createBitmap() failed.");
                    throw new IllegalStateException();
                }
            }
        } catch (IllegalArgumentException e) {
            PmoLog.e(TAG, e);
        } catch (IllegalStateException e) {
            PmoLog.e(TAG, e);
        }

        // A Pair is returned even on failure, so either or both elements may be null; if the
        // second crop fails after the first succeeded, the first piece is still returned.
        return new Pair<Bitmap,Bitmap>(firstCroppedBmp, nextCroppedBmp);
    }

    /**
     * <p>月フォト画像をクロップします。(cropBitmapForMonthImage)</p>
     * <p>OutOfMemoryErrorを発生させないよう、大画像だと何度も実行しないよう注意してください。</p>
     * @param isFirstImage
     * @param srcBmp
     * @param firstRectWidthPx 長方形の幅
     * @param firstRectHeightPx 長方形の高さ
     * @param nextRectHeightPx 続きの長方形の高さ
     * @return クロップされたBitmapイメージ
     */
    public static Bitmap cropBitmapForMonthImage(boolean isFirstImage, Bitmap srcBmp, int firstRectWidthPx, int firstRectHeightPx, int nextRectHeightPx, FramingInfoDto framingInfo) {
        // Computes the same two-piece layout as cropBitmapToRect2 but returns only one piece,
        // chosen by isFirstImage; calling it twice with the same arguments and opposite flags
        // yields two adjacent slices.
        Bitmap tmpBmp;
        Bitmap firstCroppedBmp = null;
        Bitmap nextCroppedBmp = null;

        try {
            if (srcBmp == null) {
                PmoLog.e(TAG, "srcBmp == null");
                throw new IllegalArgumentException();
            }

            // Unlike cropBitmapToRect2 the scale covers the combined height of both pieces, so the
            // second piece is more likely to get its full height.
            int rectHeightPx = firstRectHeightPx + nextRectHeightPx;

            float srcWidth = srcBmp.getWidth();
            float srcHeight = srcBmp.getHeight();
            // Example: a 200x600 source, first 100x100, next 150: combined height 250, ratio
            // max(0.5, 250/600 = 0.4167) = 0.5, image 100x300, first start 70, second start 170,
            // second height min(150, 130) = 130.
            float resizeRatio = Math.max(firstRectWidthPx / srcWidth, rectHeightPx / srcHeight);
            // この時点でのバンドルイメージの幅
            int imgWidth = (int) (resizeRatio * srcWidth);
            // この時点でのバンドルイメージの高さ
            int imgHeight = (int) (resizeRatio * srcHeight);

            // 短い方一辺を基準に縮小し切れ込みを入れる
            Matrix imgMatrix = new Matrix();
            imgMatrix.preScale(resizeRatio, resizeRatio);
            tmpBmp = Bitmap.createBitmap(srcBmp, 0, 0, srcBmp.getWidth(), srcBmp.getHeight(), imgMatrix, true);
            if (tmpBmp == null) {
                PmoLog.e(TAG, "Bitmap#createBitmap() failed.");
                throw new IllegalStateException();
            }

            // 縮小後のバンドルイメージの切り込み部分の計算
            int firstCutWidthStart = (imgWidth - firstRectWidthPx) / 2;
            int p = 10;
            int firstCutHeightStart = (imgHeight - firstRectHeightPx) / 2 - imgHeight * p / 100;
            if (firstCutHeightStart < 0) {
                firstCutHeightStart = 0;
            }

            // Both pieces derive from the same offsets, so only the requested one is allocated.
            if (isFirstImage) {
                // 縮小したバンドルイメージに切込みを入れる
                firstCroppedBmp = Bitmap.createBitmap(tmpBmp, firstCutWidthStart, firstCutHeightStart, firstRectWidthPx, firstRectHeightPx, null, true);
                if (firstCroppedBmp == null) {
                    PmoLog.e(TAG, "Bitmap#createBitmap() failed.");
                    throw new IllegalStateException();
                }
            } else {
                int nextCutWidthStart = firstCutWidthStart;
                int nextCutHeightStart = firstCutHeightStart + firstRectHeightPx;
                int nextRectHeightPxCalc = Math.min(nextRectHeightPx, imgHeight - nextCutHeightStart);
                if (nextRectHeightPxCalc > 0) {
                    // 縮小したバンドルイメージに切込みを入れる
                    nextCroppedBmp = Bitmap.createBitmap(tmpBmp, nextCutWidthStart, nextCutHeightStart, firstRectWidthPx, nextRectHeightPxCalc, null, true);
                    if (nextCroppedBmp == null) {
                        PmoLog.e(TAG, "Bitmap#createBitmap() failed.");
                        throw new IllegalStateException();
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            PmoLog.e(TAG, e);
        } catch (IllegalStateException e) {
            PmoLog.e(TAG, e);
        }
        // The piece not requested is never created and stays null, so the flag alone decides which
        // variable is returned.
        if (isFirstImage) {
            return firstCroppedBmp;
        } else {
            return nextCroppedBmp;
        }
    }


    /**
     * Bitmapを取得します（画像データを読み込む）
     *
     * @param imgData
     * @param maxPixelWidth
     * @param maxPixelHeight
     * @return Bitmapイメージ
     */
    public static Bitmap decodeByteArray(byte[] imgData, int maxPixelWidth, int maxPixelHeight) {

        // Decodes at a reduced size: a bounds-only pass reads the stored dimensions, a sample size
        // is derived from them, and a second pass decodes the pixels.
        Bitmap bmpImage = null;
        try {
            if (imgData == null) {
                PmoLog.e(TAG, "imgData == null");
                throw new IllegalArgumentException();
            }

            // Zero maxima are rejected before they are used as divisors below.
            if (maxPixelWidth == 0 || maxPixelHeight == 0) {
                PmoLog.e(TAG, "maxPixelWidth == 0 || maxPixelHeight == 0)");
                throw new IllegalArgumentException();
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds the decoder fills only outWidth and outHeight and allocates
            // no pixels.
            options.inJustDecodeBounds = true;

            BitmapFactory.decodeByteArray(imgData, 0, imgData.length, options);
            int ratioWidth = Math.round((float) options.outWidth / maxPixelWidth);
            int ratioHeight = Math.round((float) options.outHeight / maxPixelHeight);
            // Each ratio is rounded to the nearest integer and the larger one is used, floored at
            // 1. Example: 4000x3000 into 1000x1000 gives round(4.0) = 4 and round(3.0) = 3, so
            // sample 4 and about 1000x750; 1400 into 1000 rounds 1.4 to 1, so the result can
            // exceed the maximum.
            options.inSampleSize = Math.max(Math.max(ratioWidth, ratioHeight), 1);
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inJustDecodeBounds = false;
            // Bounds mode must be switched off, or this second call would again return no bitmap.
            bmpImage = BitmapFactory.decodeByteArray(imgData, 0, imgData.length, options);

            if (bmpImage == null) {
                PmoLog.e(TAG, "BitmapFactory#decodeByteArray() failed.");
                throw new IllegalStateException();
            }
        } catch (IllegalArgumentException e) {
            PmoLog.e(TAG, e);

        } catch (IllegalStateException e) {
            PmoLog.e(TAG, e);
        }

        return bmpImage;
    }


    /**
     * Bitmapを取得します（画像データを読み込む）
     *
     * @param imgData
     * @return Bitmapイメージ
     */
    public static Bitmap decodeByteArray(byte[] imgData) {

        // Full-size decode with no sampling; memory use grows with the stored image dimensions.
        Bitmap bmpImage = null;
        try {
            if (imgData == null) {
                PmoLog.e(TAG, "imgData == null");
                throw new IllegalArgumentException();
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            bmpImage = BitmapFactory.decodeByteArray(imgData, 0, imgData.length,options);

            if (bmpImage == null) {
                PmoLog.e(TAG, "BitmapFactory#decodeByteArray() failed.");
                throw new IllegalStateException();
            }
        } catch (IllegalArgumentException e) {
            PmoLog.e(TAG, e);

        } catch (IllegalStateException e) {
            PmoLog.e(TAG, e);
        }

        return bmpImage;
    }

    /**
     * 画像サイズを取得します
     *
     * @param imgData
     * @return 画像サイズ（幅, 高さ）
     */
    public static Pair<Integer, Integer> getImageSize(byte[] imgData) {
        // Returns (width, height), or null when the bytes are null or cannot be decoded.
        Pair<Integer, Integer> imgSize = null;
        try {
            if (imgData == null) {
                PmoLog.e(TAG, "imgData == null");
                throw new IllegalArgumentException();
            }

            // This decodes all pixels just to read the size, unlike the bounds-only pass used by
            // the sized decoders.
            final Bitmap tmpBmp = BitmapFactory.decodeByteArray(imgData, 0, imgData.length);
            if (tmpBmp == null) {
                PmoLog.e(TAG, "BitmapFactory#decodeByteArray() failed.");
                throw new IllegalStateException();
            }
            imgSize = new Pair<Integer, Integer>(tmpBmp.getWidth(), tmpBmp.getHeight());
        } catch (IllegalArgumentException e) {
            PmoLog.e(TAG, e);

        } catch (IllegalStateException e) {
            PmoLog.e(TAG, e);
        }
        return imgSize;
    }
    /**
     * <p>Bitmapを取得します（画像ファイルを読み込む）<br>
     *    結果的に画像サイズがmaxPixelWidth,maxPixelHeightよりも大きくなることがあります。</p>
     * @param filePath
     * @param maxPixelWidth
     * @param maxPixelHeight
     * @return Bitmapイメージ
     */
    public static Bitmap decodeFile(String filePath, int maxPixelWidth, int maxPixelHeight) throws IllegalArgumentException, IllegalStateException {

        // Same two-pass sampled decode as decodeByteArray with a maximum, reading from a file
        // path; null, empty path or a zero maximum is logged and gives null.
        Bitmap bmpImage = null;
        try {
            if (filePath == null || filePath.isEmpty()) {
                PmoLog.e(TAG, "filePath == null || filePath.isEmpty()");
                throw new IllegalArgumentException();
            }

            if (maxPixelWidth == 0 || maxPixelHeight == 0) {
                PmoLog.e(TAG, "maxPixelWidth == 0 || maxPixelHeight == 0)");
                throw new IllegalArgumentException();
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            // The file is opened and read twice: once for bounds, once for pixels.
            BitmapFactory.decodeFile(filePath, options);
            int ratioWidth = Math.round((float)options.outWidth / maxPixelWidth);
            int ratioHeight = Math.round((float)options.outHeight / maxPixelHeight);
            options.inSampleSize = Math.max(Math.max(ratioWidth, ratioHeight), 1);
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inJustDecodeBounds = false;
            bmpImage = BitmapFactory.decodeFile(filePath, options);

            if (bmpImage == null) {
                PmoLog.e(TAG, "BitmapFactory#decodeByteArray() failed. FILE: " + filePath);
                throw new IllegalStateException();
            }
        } catch (IllegalArgumentException e) {
            PmoLog.e(TAG, e);

        } catch (IllegalStateException e) {
            PmoLog.e(TAG, e);
        }

        return bmpImage;
    }

    /**
     * <p>Bitmapを取得します（GIFのフレーム画像ファイルを読み込む）<br>
     *    結果的に画像サイズがmaxPixelWidth,maxPixelHeightよりも大きくなることがあります。</p>
     * @param filePath
     * @param maxPixelWidth
     * @param maxPixelHeight
     * @return Bitmapイメージ
     */
    public static Bitmap decodeGifFrameFile(String filePath, int maxPixelWidth, int maxPixelHeight) throws IllegalArgumentException, IllegalStateException {

        // Same sampled file decode as decodeFile, but with a 16-bit pixel format that halves the
        // memory per pixel compared with ARGB_8888.
        Bitmap bmpImage = null;
        try {
            // TextUtils.isEmpty treats both null and "" as empty.
            if (TextUtils.isEmpty(filePath)) {
                throw new IllegalArgumentException("filePath == empty");
            }

            if (maxPixelWidth == 0 || maxPixelHeight == 0) {
                throw new IllegalArgumentException("maxPixelWidth == 0 || maxPixelHeight == 0)");
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            BitmapFactory.decodeFile(filePath, options);
            int ratioWidth = Math.round((float)options.outWidth / maxPixelWidth);
            int ratioHeight = Math.round((float)options.outHeight / maxPixelHeight);
            options.inSampleSize = Math.max(Math.max(ratioWidth, ratioHeight), 1);
            // ARGB_4444 keeps an alpha channel but only 4 bits per channel, so colour depth is
            // lower than in the other decoders.
            options.inPreferredConfig = Bitmap.Config.ARGB_4444;
            options.inJustDecodeBounds = false;
            bmpImage = BitmapFactory.decodeFile(filePath, options);

            if (bmpImage == null) {
                throw new IllegalStateException("BitmapFactory#decodeFile() failed. FILE: " + filePath);
            }
        } catch (IllegalArgumentException e) {
            PmoLog.e(TAG, e);

        } catch (IllegalStateException e) {
            PmoLog.e(TAG, e);
        }

        return bmpImage;
    }

    /**
     * Bitmapを取得します（画像ファイルから読み込む）
     *
     * @param filePath
     * @return Bitmapイメージ
     */
    public static Bitmap decodeFile(String filePath) throws IllegalArgumentException, IllegalStateException {

        // Full-size decode from a path; a missing or unreadable file makes the decoder return
        // null, which is logged and returned as null.
        Bitmap bmpImage = null;
        try {
            if (filePath == null || filePath.isEmpty()) {
                PmoLog.e(TAG, "filePath == null || filePath.isEmpty()");
                throw new IllegalArgumentException();
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            bmpImage = BitmapFactory.decodeFile(filePath, options);

            if (bmpImage == null) {
                PmoLog.e(TAG, "BitmapFactory#decodeFile() failed. FILE: " + filePath);
                throw new IllegalStateException();
            }
        } catch (IllegalArgumentException e) {
            PmoLog.e(TAG, e);

        } catch (IllegalStateException e) {
            PmoLog.e(TAG, e);
        }

        return bmpImage;
    }

    /**
     * <p>Bitmapを取得します（ストリームから読み込む）<br>
     *    結果的に画像サイズがmaxPixelWidth,maxPixelHeightよりも大きくなることがあります。</p>
     * @param inputStream
     * @param maxPixelWidth
     * @param maxPixelHeight
     * @return Bitmapイメージ
     */
    public static Bitmap decodeStream(InputStream inputStream, int maxPixelWidth, int maxPixelHeight) throws IllegalArgumentException, IllegalStateException {

        // The stream is read completely into memory first, because the two-pass sampled decode
        // needs the data twice and a stream can be consumed only once.
        Bitmap bmpImage = null;
        try {
            if (inputStream == null) {
                PmoLog.e(TAG, "inputStream == null");
                throw new IllegalArgumentException();
            }

            if (maxPixelWidth == 0 || maxPixelHeight == 0) {
                PmoLog.e(TAG, "maxPixelWidth == 0 || maxPixelHeight == 0)");
                throw new IllegalArgumentException();
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            // An IOException while reading arrives here as IllegalStateException and is caught
            // below, so a failing stream gives null; the stream is read to its end and is not
            // closed here.
            final byte[] imgData = readAllBytes(inputStream);
            BitmapFactory.decodeByteArray(imgData, 0, imgData.length, options);
            int ratioWidth = Math.round((float)options.outWidth / maxPixelWidth);
            int ratioHeight = Math.round((float)options.outHeight / maxPixelHeight);
            options.inSampleSize = Math.max(Math.max(ratioWidth, ratioHeight), 1);
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inJustDecodeBounds = false;
            bmpImage = BitmapFactory.decodeByteArray(imgData, 0, imgData.length, options);

            if (bmpImage == null) {
                PmoLog.e(TAG, "BitmapFactory#decodeStream() failed. ");
                throw new IllegalStateException();
            }
        } catch (IllegalArgumentException e) {
            PmoLog.e(TAG, e);

        } catch (IllegalStateException e) {
            PmoLog.e(TAG, e);
        }

        return bmpImage;
    }

    /**
     * <p>Bitmapを取得します（ストリームから読み込む）</p>
     * @param inputStream
     * @return Bitmapイメージ
     */
    public static Bitmap decodeStream(InputStream inputStream) throws IllegalArgumentException, IllegalStateException {

        // Single-pass decode straight from the stream at full size; the stream is consumed but not
        // closed here.
        Bitmap bmpImage = null;
        try {
            if (inputStream == null) {
                PmoLog.e(TAG, "inputStream == null");
                throw new IllegalArgumentException();
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            bmpImage = BitmapFactory.decodeStream(inputStream, null, options);

            if (bmpImage == null) {
                PmoLog.e(TAG, "BitmapFactory#decodeStream() failed. ");
                throw new IllegalStateException();
            }
        } catch (IllegalArgumentException e) {
            PmoLog.e(TAG, e);

        } catch (IllegalStateException e) {
            PmoLog.e(TAG, e);
        }

        return bmpImage;
    }

    /**
     * <p>Bitmapを取得します（リソースから読み込む）<br>
     *    システム側で指定されたスクリーンのDensityを元に画像サイズを変換してリソースを読み込みます。<br>
     *    その為、結果的に画像サイズが変更されたり、maxPixelWidth,maxPixelHeightよりも大きくなることがあります。</p>
     * @param res
     * @param resourceId
     * @param maxPixelWidth
     * @param maxPixelHeight
     * @return Bitmapイメージ
     */
    public static Bitmap decodeResource(Resources res, int resourceId, int maxPixelWidth, int maxPixelHeight) {

        // Two-pass sampled decode of a drawable resource; the decoder applies density scaling, so
        // the sample size is computed from the bounds it reports rather than the raw file.
        Bitmap bmpImage = null;
        try {
            if (res == null) {
                PmoLog.e(TAG, "resources == null");
                throw new IllegalArgumentException();
            }

            if (maxPixelWidth == 0 || maxPixelHeight == 0) {
                PmoLog.e(TAG, "maxPixelWidth == 0 || maxPixelHeight == 0)");
                throw new IllegalArgumentException();
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            // The resourceId is not checked here; an id the decoder cannot read simply yields null
            // on the second pass.
            BitmapFactory.decodeResource(res, resourceId, options);
            int ratioWidth = Math.round((float)options.outWidth / maxPixelWidth);
            int ratioHeight = Math.round((float)options.outHeight / maxPixelHeight);
            options.inSampleSize = Math.max(Math.max(ratioWidth, ratioHeight), 1);
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inJustDecodeBounds = false;
            bmpImage = BitmapFactory.decodeResource(res, resourceId, options);

            if (bmpImage == null) {
                PmoLog.e(TAG, "BitmapFactory#decodeResource() failed. RESOURCE: " + resourceId);
                throw new IllegalStateException();
            }
        } catch (IllegalArgumentException e) {
            PmoLog.e(TAG, e);

        } catch (IllegalStateException e) {
            PmoLog.e(TAG, e);

        }

        return bmpImage;
    }

    /**
     * Full-size decode of a resource with density scaling; a null Resources or a failed decode is
     * logged and returns null.
     */
    public static Bitmap decodeResource(Resources res, int resourceId) {

        Bitmap bmpImage = null;
        try {
            if (res == null) {
                PmoLog.e(TAG, "resources == null");
                throw new IllegalArgumentException();
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            bmpImage = BitmapFactory.decodeResource(res, resourceId, options);

            if (bmpImage == null) {
                PmoLog.e(TAG, "BitmapFactory#decodeResource() failed. RESOURCE: " + resourceId);
                throw new IllegalStateException();
            }
        } catch (IllegalArgumentException e) {
            PmoLog.e(TAG, e);

        } catch (IllegalStateException e) {
            PmoLog.e(TAG, e);

        }

        return bmpImage;
    }

    /**
     * 指定の大きさのBitmapを作成します
     *
     * @param path
     * @param maxPixelWidth
     * @param maxPixelHeight
     * @return Bitmapイメージ
     */
    public static Bitmap createBitmapFromFile(String path, int maxPixelWidth, int maxPixelHeight) throws IllegalArgumentException, IllegalStateException {
        // Two-stage resize: decodeFile samples down by an integer factor, then this scales by the
        // fit-inside ratio so the result fits the maximum box.
        Bitmap bmpImage = null;

        try {
            // decodeFile already logs its own failures; the null check turns them into one more
            // logged IllegalStateException so this method also returns null.
            final Bitmap tmpBmp = BitmapUtil.decodeFile(path, maxPixelWidth, maxPixelHeight);
            if (tmpBmp == null) {
                PmoLog.e(TAG, "BitmapFactory#decodeFile() failed. file: " + path);
                throw new IllegalStateException();
            }

            // 読み込んだ画像と縮小後の比率を算出
            float rateX = (float) maxPixelWidth / tmpBmp.getWidth();
            float rateY = (float) maxPixelHeight / tmpBmp.getHeight();
            // The smaller ratio keeps the aspect ratio and fits both limits. Example: a 1400x700
            // file into 1000x1000 samples at 1, then ratio min(0.714, 1.43) = 0.714 gives
            // 1000x500; a 500x250 file gets ratio 2 and is enlarged to 1000x500.
            float ratio = Math.min(rateX, rateY);

            // 読み込んだ画像を縮小
            Matrix imgMatrix = new Matrix();
            imgMatrix.preScale(ratio, ratio);

            // The matrix scales the whole sampled bitmap; when the ratio is 1 the size stays the
            // same.
            bmpImage = Bitmap.createBitmap(tmpBmp, 0, 0, tmpBmp.getWidth(), tmpBmp.getHeight(), imgMatrix, true);

            if (bmpImage == null) {
                PmoLog.e(TAG, "Bitmap#createBitmap() failed. file: " + path);
                throw new IllegalStateException();
            }
        } catch (IllegalArgumentException e) {
            PmoLog.e(TAG, e);

        } catch (IllegalStateException e) {
            PmoLog.e(TAG, e);
        }

        return bmpImage;
    }

    /**
     * Places the source centered on a new transparent canvas of exactly dstWidthPx by dstHeightPx;
     * inscribed keeps the whole image with empty margins, otherwise it fills the canvas and the
     * overflow is clipped. Bad input throws instead of returning null.
     */
    public static Bitmap toRectBitmap(Bitmap srcBitmap, int dstWidthPx, int dstHeightPx, boolean isInscribed) throws NullPointerException, IllegalArgumentException, IllegalStateException {
        validateBitmap(srcBitmap);
        validateWidth(dstWidthPx);
        validateHeight(dstHeightPx);

        final float srcWidth = srcBitmap.getWidth();
        final float srcHeight = srcBitmap.getHeight();
        // The float overloads of the validators are picked here because srcWidth and srcHeight are
        // floats; a zero-sized source is rejected before it becomes a divisor.
        validateWidth(srcWidth);
        validateHeight(srcHeight);

        final float widthRatio = dstWidthPx / srcWidth;
        final float heightRatio = dstHeightPx / srcHeight;
        final float resizeRatio;
        // Example, source 400x200 into 100x100: inscribed takes min(0.25, 0.5) = 0.25, giving
        // 100x50; otherwise max gives 0.5 and 200x100.
        if (isInscribed)
            resizeRatio = Math.min(widthRatio, heightRatio);
        else
            resizeRatio = Math.max(widthRatio, heightRatio);

        final int resizedWidth = (int)(srcWidth * resizeRatio);
        final int resizedHeight = (int)(srcHeight * resizeRatio);

        // バイリニアフィルタによるリサイズ、センタリング配置
        final Matrix scaleMatrix = new Matrix();
        // Scale first, then translate, so the offset is in destination pixels; with
        // pre-translation the offset would itself be scaled.
        scaleMatrix.postScale(resizeRatio, resizeRatio);
        // Integer division centers the image: inscribed 100x50 moves by (0, 25); filled 200x100
        // moves by (-50, 0), so columns outside the canvas are clipped.
        scaleMatrix.postTranslate((dstWidthPx - resizedWidth) / 2, (dstHeightPx - resizedHeight) / 2);

        final Bitmap dstBitmap = Bitmap.createBitmap(dstWidthPx, dstHeightPx, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(dstBitmap);

        // 背景（透過）の描画
        final Paint canvasPaint = new Paint();
        canvasPaint.setColor(Color.TRANSPARENT);
        // The canvas is covered in transparent colour; areas the image does not reach show through
        // as transparent.
        canvas.drawRect(0, 0, dstWidthPx, dstHeightPx, canvasPaint);

        // 画像の描画
        final Paint imgPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        // FILTER_BITMAP_FLAG applies bilinear filtering while scaling, which smooths the resized
        // image.
        canvas.drawBitmap(srcBitmap, scaleMatrix, imgPaint);

        return dstBitmap;
    }

    /**
     * Used by toRectBitmap only; a null bitmap is reported as NullPointerException.
     */
    private static void validateBitmap(Bitmap bitmap) throws NullPointerException, IllegalArgumentException {
        if (bitmap == null)
            throw new NullPointerException("bitmap == null");
    }

    /**
     * Width and height must be positive; zero and negatives are rejected with the offending value
     * in the message.
     */
    private static void validateWidth(int width) throws IllegalArgumentException {
        if (width <= 0)
            throw new IllegalArgumentException("width == " + width);
    }

    private static void validateHeight(int height) throws IllegalArgumentException {
        if (height <= 0)
            throw new IllegalArgumentException("height == " + height);
    }

    /**
     * Float overloads for dimensions read from a bitmap and held as float.
     */
    private static void validateWidth(float width) throws IllegalArgumentException {
        if (width <= 0)
            throw new IllegalArgumentException("width == " + width);
    }

    /**
     * Copies the stream into a byte array in 8192-byte chunks until read returns -1; an empty
     * stream yields an empty array.
     */
    private static byte[] readAllBytes(InputStream in) throws IllegalStateException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            // read may return fewer bytes than the buffer holds, so only len bytes are written
            // each time.
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toByteArray();
        } catch (IOException e) {
            // IOException is wrapped as unchecked IllegalStateException so callers can handle it
            // in the same catch as decode failures.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Same positive-value rule as the int height check, for float heights.
     */
    private static void validateHeight(float height) throws IllegalArgumentException {
        if (height <= 0)
            throw new IllegalArgumentException("height == " + height);
    }
}
