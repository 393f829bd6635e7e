/*
 * Builds the 960-by-636 rediscover picture by drawing nine fitted photos onto a transparent canvas
 * and then drawing a frame resource over them. One genOobeImage takes device photos from a
 * PhotosForOobeRediscover list, reading each one's MediaStore mini thumbnail and correcting its
 * EXIF orientation. The other uses bundled sample drawables and a fixed date. Both walk PHOTO_POS
 * in order, and for the last slot they paint a shade and a locale-formatted taken-on date before
 * rotating it into place. Any missing input, thumbnail, fitted bitmap or frame throws rather than
 * returning a partial image.
 */
package com.draratro.pmo.pmoa.startup.oobeimage;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.draratro.pmo.pmoa.application.locale.LocaleUtil;
import com.draratro.pmo.pmoa.content.OrientationUtil;
import com.draratro.pmo.pmoa.util.BitmapUtil;

import java.util.ArrayList;

import jp.co.draratro.tablet.PersonalSpace.R;

public class OobeImageRediscover {
    /**
     * Index in the input list of the photo shown large. genOobeImage moves it to index 8 of the
     * list so it is drawn in the last, rotated slot.
     */
    public static final int LARGE_PHOTO_INDEX = 5;
    /**
     * Nine slots, each giving the size an image is fitted to, the centre it is drawn at, and a
     * rotation. Only the loops' last index applies a rotation, so the tilted large entry must stay
     * last.
     */
    private static final OobePhotoPos[] PHOTO_POS = {
            new OobePhotoPos(180, 120, 156, 126, 0.0f), new OobePhotoPos(180, 120, 372, 126, 0.0f), new OobePhotoPos(180, 120, 588, 126, 0.0f),
            new OobePhotoPos(180, 120, 804, 126, 0.0f), new OobePhotoPos(180, 120, 156, 282, 0.0f), new OobePhotoPos(180, 120, 804, 282, 0.0f),
            new OobePhotoPos(180, 120, 156, 438, 0.0f), new OobePhotoPos(180, 120, 804, 438, 0.0f), new OobePhotoPos(486, 324, 436, 405, -4.9f)
    };
    /**
     * Band in the large slot's fitted bitmap, rows 192 to 324 across the full 486 width, where the
     * vertical gradient is painted behind the date text.
     */
    private static final Rect RECORDED_DATE_SHADE_RECT = new Rect(0, 192, 486, 324);
    private static final int RECORDED_DATE_TEXT_START_X = 16;
    private static final int RECORDED_DATE_TEXT_START_Y = 312;
    /**
     * Text starting at x 16 and limited to 454 pixels ends at x 470, which leaves a matching
     * 16-pixel margin inside the 486-wide band.
     */
    private static final int RECORDED_DATE_TEXT_WIDTH = 454;
    private static final int RECORDED_DATE_TEXT_SIZE = 42;
    /**
     * Indexed by slot, so drawable i is drawn at PHOTO_POS[i] and the ninth is the one shown
     * large. The array needs at least as many entries as PHOTO_POS.
     */
    private static final int[] SAMPLE_PHOTO_RES_ID = {
            R.drawable.img_oobe_rediscover_sample_photo_01, R.drawable.img_oobe_rediscover_sample_photo_02, R.drawable.img_oobe_rediscover_sample_photo_03,
            R.drawable.img_oobe_rediscover_sample_photo_04, R.drawable.img_oobe_rediscover_sample_photo_05, R.drawable.img_oobe_rediscover_sample_photo_06,
            R.drawable.img_oobe_rediscover_sample_photo_07, R.drawable.img_oobe_rediscover_sample_photo_08, R.drawable.img_oobe_rediscover_sample_photo_09
    };

    /**
     * Requires at least nine photos, and entries after the ninth are ignored. The list inside
     * oobeRediscover is reordered in place, so a second call on the same object moves a different
     * photo into the large slot.
     */
    public static Bitmap genOobeImage(Context context, PhotosForOobeRediscover oobeRediscover) throws NullPointerException, IllegalArgumentException, IllegalStateException {
        if (context == null) {
            throw new NullPointerException("context == null");
        }
        if (oobeRediscover == null) {
            throw new NullPointerException("oobeRediscover == null");
        }
        ArrayList<LocalPhotoDto> oldestPhotoList = oobeRediscover.oldestPhotoList;
        if (oldestPhotoList == null) {
            throw new IllegalArgumentException("oldestPhotoList == null");
        }
        if (oldestPhotoList.size() < PHOTO_POS.length) {
            throw new IllegalArgumentException("oldestPhotoList == " + oldestPhotoList.size());
        }
        LocalPhotoDto largePhoto = oldestPhotoList.get(LARGE_PHOTO_INDEX);
        if (largePhoto == null) {
            throw new IllegalArgumentException("largePhoto == null");
        }
        // The moved photo lands at index 8, the large rotated slot.
        oldestPhotoList.remove(LARGE_PHOTO_INDEX);
        // With photos p0 to p8, the remove gives p0..p4, p6, p7, p8, and the insert gives p0..p4,
        // p6, p7, p8, p5. A tenth photo would sit at index 9 and never be drawn.
        oldestPhotoList.add(PHOTO_POS.length - 1, largePhoto);

        // The size comes from OobeImgCache, so the bitmap matches the size that is built into its
        // cache key.
        Bitmap oobeImage = Bitmap.createBitmap(OobeImgCache.OOBE_IMAGE_WIDTH, OobeImgCache.OOBE_IMAGE_HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(oobeImage);
        Paint paint = new Paint();
        paint.setColor(Color.TRANSPARENT);
        canvas.drawRect(0.0f, 0.0f, 960.0f, 960.0f, paint);
        ContentResolver cr = context.getContentResolver();
        Matrix matrix = new Matrix();
        Paint imgPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        for (int i = 0; i < PHOTO_POS.length; i++) {
            OobePhotoPos pos = PHOTO_POS[i];
            if (pos == null) {
                throw new IllegalStateException("pos == null");
            }
            LocalPhotoDto photo = oldestPhotoList.get(i);
            if (photo == null) {
                throw new IllegalStateException("photo == null");
            }
            // A null result for the photo's content id aborts the whole picture instead of leaving
            // an empty slot.
            Bitmap thumbnail = MediaStore.Images.Thumbnails.getThumbnail(cr, photo.contentId, MediaStore.Images.Thumbnails.MINI_KIND, null);
            if (thumbnail == null) {
                throw new IllegalStateException("thumbnail == null");
            }
            // Orientation is applied before fitting so the slot image is cut from the upright
            // picture. Invalid orientation values leave the thumbnail as stored.
            if (OrientationUtil.isValidOrientation(photo.orientation)) {
                thumbnail = BitmapUtil.applyExifOrientation(thumbnail, photo.orientation);
            }
            Bitmap croppedThumbnail = BitmapUtil.toRectBitmap(thumbnail, pos.width, pos.height, false);
            if (croppedThumbnail == null) {
                throw new IllegalStateException("croppedThumbnail == null");
            }
            // The matrix is shared by all iterations. Without the reset, each slot would add the
            // previous slot's translation and rotation.
            matrix.reset();
            if (i == PHOTO_POS.length - 1) {
                // Rotates about the fitted bitmap's own centre before the translation below, so
                // the tile turns in place around the slot centre and not around the canvas origin.
                matrix.postRotate(pos.rotation, pos.width / 2, pos.height / 2);
                // Shade and date are painted into the fitted bitmap itself, so they rotate
                // together with the photo.
                Canvas tmpCanvas = new Canvas(croppedThumbnail);
                Paint shadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                LinearGradient shade = new LinearGradient(0.0f, RECORDED_DATE_SHADE_RECT.top, 0.0f, RECORDED_DATE_SHADE_RECT.bottom, Color.TRANSPARENT, 0x7f000000, Shader.TileMode.CLAMP);
                shadePaint.setShader(shade);
                tmpCanvas.drawRect(RECORDED_DATE_SHADE_RECT, shadePaint);
                String dateText = context.getResources().getString(R.string.str_oobe_step2_taken_on, LocaleUtil.getYearMonthDayText(context, photo.recordedDate));
                if (!TextUtils.isEmpty(dateText)) {
                    Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    textPaint.setColor(Color.WHITE);
                    textPaint.setTextSize(RECORDED_DATE_TEXT_SIZE);
                    // getTextWidths writes one width per char and returns how many it wrote, so
                    // only that many entries are summed.
                    float[] widthArray = new float[dateText.length()];
                    int charCount = textPaint.getTextWidths(dateText, widthArray);
                    float sum = 0.0f;
                    for (int j = 0; j < charCount; j++) {
                        sum += widthArray[j];
                    }
                    // Shrinks the size in proportion. A date 500 pixels wide at size 42 gives
                    // scale 454 / 500 = 0.908 and a new size of about 38.1, which brings the width
                    // back to about 454.
                    if (sum > RECORDED_DATE_TEXT_WIDTH) {
                        float scale = RECORDED_DATE_TEXT_WIDTH / sum;
                        textPaint.setTextSize(RECORDED_DATE_TEXT_SIZE * scale);
                    }
                    Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
                    // Subtracting fontMetrics.bottom lifts the baseline so the lowest glyph pixels
                    // end at y 312, 12 pixels above the band's bottom edge.
                    tmpCanvas.drawText(dateText, RECORDED_DATE_TEXT_START_X, RECORDED_DATE_TEXT_START_Y - fontMetrics.bottom, textPaint);
                }
            }
            // Places the bitmap so its centre sits on the slot centre. For a slot 180 wide and 120
            // high centred at (156, 126), the top-left corner goes to (66, 66).
            matrix.postTranslate(pos.centerX - (pos.width / 2), pos.centerY - (pos.height / 2));
            canvas.drawBitmap(croppedThumbnail, matrix, imgPaint);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap resImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.img_oobe_frame_rediscover, options);
        if (resImage == null) {
            throw new IllegalStateException("resImage == null");
        }
        canvas.drawBitmap(resImage, 0.0f, 0.0f, imgPaint);
        return oobeImage;
    }

    /**
     * Same layout drawn from the sample drawables, with no reordering, no EXIF step, and a fixed
     * date in the caption.
     */
    public static Bitmap genOobeImage(Context context)
            throws NullPointerException, IllegalArgumentException, IllegalStateException {
        if (context == null) {
            throw new NullPointerException("context == null");
        }

        Bitmap oobeImage = Bitmap.createBitmap(OobeImgCache.OOBE_IMAGE_WIDTH, OobeImgCache.OOBE_IMAGE_HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(oobeImage);
        Paint paint = new Paint();
        paint.setColor(Color.TRANSPARENT);
        canvas.drawRect(0.0f, 0.0f, 960.0f, 960.0f, paint);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Matrix matrix = new Matrix();
        Paint imgPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        for (int i = 0; i < PHOTO_POS.length; i++) {
            OobePhotoPos pos = PHOTO_POS[i];
            if (pos == null) {
                throw new IllegalStateException("pos == null");
            }
            // Sample i goes straight to slot i, with no move of a chosen photo into the large
            // slot.
            int resId = SAMPLE_PHOTO_RES_ID[i];
            Bitmap thumbnail = BitmapFactory.decodeResource(context.getResources(), resId, options);
            if (thumbnail == null) {
                throw new IllegalStateException("thumbnail == null");
            }
            Bitmap croppedThumbnail = BitmapUtil.toRectBitmap(thumbnail, pos.width, pos.height, false);
            if (croppedThumbnail == null) {
                throw new IllegalStateException("croppedThumbnail == null");
            }
            matrix.reset();
            if (i == PHOTO_POS.length - 1) {
                matrix.postRotate(pos.rotation, pos.width / 2, pos.height / 2);
                Canvas tmpCanvas = new Canvas(croppedThumbnail);
                Paint shadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                LinearGradient shade = new LinearGradient(0.0f, RECORDED_DATE_SHADE_RECT.top, 0.0f, RECORDED_DATE_SHADE_RECT.bottom, Color.TRANSPARENT, 0x7f000000, Shader.TileMode.CLAMP);
                shadePaint.setShader(shade);
                tmpCanvas.drawRect(RECORDED_DATE_SHADE_RECT, shadePaint);
                String dateText = context.getResources().getString(R.string.str_oobe_step2_taken_on, LocaleUtil.getYearMonthDayText(context, 2013, 3, 6));
                if (!TextUtils.isEmpty(dateText)) {
                    Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    textPaint.setColor(Color.WHITE);
                    textPaint.setTextSize(RECORDED_DATE_TEXT_SIZE);
                    float[] widthArray = new float[dateText.length()];
                    int charCount = textPaint.getTextWidths(dateText, widthArray);
                    float sum = 0.0f;
                    for (int j = 0; j < charCount; j++) {
                        sum += widthArray[j];
                    }
                    if (sum > RECORDED_DATE_TEXT_WIDTH) {
                        float scale = RECORDED_DATE_TEXT_WIDTH / sum;
                        textPaint.setTextSize(RECORDED_DATE_TEXT_SIZE * scale);
                    }
                    Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
                    tmpCanvas.drawText(dateText, RECORDED_DATE_TEXT_START_X, RECORDED_DATE_TEXT_START_Y - fontMetrics.bottom, textPaint);
                }
            }
            matrix.postTranslate(pos.centerX - (pos.width / 2), pos.centerY - (pos.height / 2));
            canvas.drawBitmap(croppedThumbnail, matrix, imgPaint);
        }
        Bitmap resImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.img_oobe_frame_rediscover, options);
        if (resImage == null) {
            throw new IllegalStateException("resImage == null");
        }
        canvas.drawBitmap(resImage, 0.0f, 0.0f, imgPaint);
        return oobeImage;
    }
}
