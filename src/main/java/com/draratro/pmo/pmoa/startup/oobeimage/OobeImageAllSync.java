/*
 * Renders a 960×636 ARGB image by fitting one source bitmap into each of three slots and drawing a
 * frame resource over them. The two overloads differ only in the source: a media-store thumbnail
 * of the given photo, corrected by its orientation when that is valid, or a bundled sample
 * drawable. For each slot the same source is fitted to the slot size through
 * BitmapUtil.toRectBitmap and then placed through a shared Matrix. The frame is drawn last so it
 * lies over every slot, and bad input or missing resources throw instead of returning null.
 */
package com.draratro.pmo.pmoa.startup.oobeimage;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.provider.MediaStore;

import com.draratro.pmo.pmoa.content.OrientationUtil;
import com.draratro.pmo.pmoa.util.BitmapUtil;

import jp.co.draratro.tablet.PersonalSpace.R;

class OobeImageAllSync {

    private static final int SAMPLE_PHOTO_RES_ID = R.drawable.img_oobe_multi_client_and_all_sync;

    /**
     * Slots are drawn in array order, so a later slot covers an earlier one wherever they overlap.
     */
    private static final OobePhotoPos PHOTO_POS[] = {
        new OobePhotoPos(164, 292, 130, 384, 0.0f),
        new OobePhotoPos(120, 180, 406, 243, -9.0f),
        new OobePhotoPos(304, 200, 735, 417, 0.0f),
    };

    public static Bitmap genOobeImage(Context context, LocalPhotoDto photo) throws NullPointerException, IllegalArgumentException, IllegalStateException {
        if (context == null) {
            throw new NullPointerException("context == null");
        }

        if (photo == null) {
            throw new NullPointerException("photo == null");
        }

        Bitmap dest = Bitmap.createBitmap(960, 636, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dest);

        Paint paint = new Paint();
        paint.setColor(Color.TRANSPARENT);
        canvas.drawRect(0.0f, 0.0f, 960.0f, 960.0f, paint);

        ContentResolver resolver = context.getContentResolver();

        Matrix matrix = new Matrix();

        Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // MINI_KIND asks the media store for its small thumbnail of photo.contentId; a null result
        // aborts with IllegalStateException, which this class never catches.
        Bitmap thumbnail = MediaStore.Images.Thumbnails.getThumbnail(resolver, photo.contentId, MediaStore.Images.Thumbnails.MINI_KIND, null);
        if (thumbnail == null) {
            throw new IllegalStateException("thumbnail == null");
        }

        // Orientation is corrected once, before the loop, so every slot is cut from the already
        // corrected source.
        if (OrientationUtil.isValidOrientation(photo.orientation)) {
            thumbnail = BitmapUtil.applyExifOrientation(thumbnail, photo.orientation);
        }

        for (int photoSlot = 0; photoSlot < PHOTO_POS.length; ++photoSlot) {
            OobePhotoPos point = PHOTO_POS[photoSlot];
            if (point == null) {
                throw new IllegalStateException("point == null");
            }

            // Each slot is fitted from the same source, so the drawn size comes from the slot
            // rather than the photo.
            Bitmap croppedThumbnail = BitmapUtil.toRectBitmap(thumbnail, point.width, point.height, false);
            if (croppedThumbnail == null) {
                throw new IllegalStateException("croppedThumbnail == null");
            }

            // The Matrix is shared across slots, so reset clears the previous slot's transform
            // before the next one is built.
            matrix.reset();
            // Rotation pivots on the bitmap's own centre, then the translation moves that centre
            // onto the slot centre; e.g. width 100 and centerX 300 put the unrotated left edge at
            // x = 250.
            matrix.postRotate(point.rotation, point.width / 2, point.height / 2);
            matrix.postTranslate(point.centerX - point.width / 2, point.centerY - point.height / 2);
            canvas.drawBitmap(croppedThumbnail, matrix, thumbPaint);
        }

        // フレームの描画
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // ARGB_8888 is requested so the decoded frame keeps an alpha channel when drawn over
            // the slots.
            Bitmap resImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.img_oobe_frame_all_sync, options);
            if (resImage == null) {
                throw new IllegalStateException("resImage == null");
            }

            canvas.drawBitmap(resImage, 0.0f, 0.0f, thumbPaint);
        }
        return dest;
    }

    /**
     * Same layout and frame, but the source is the bundled sample drawable, so there is no
     * media-store lookup and no orientation step.
     */
    public static Bitmap genOobeImage(Context context) throws NullPointerException, IllegalArgumentException, IllegalStateException {
        if (context == null) {
            throw new NullPointerException("context == null");
        }

        Bitmap dest = Bitmap.createBitmap(960, 636, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dest);

        Paint paint = new Paint();
        paint.setColor(Color.TRANSPARENT);
        canvas.drawRect(0.0f, 0.0f, 960.0f, 960.0f, paint);

        // This options object is reused for both the sample and the frame decode, so both are
        // requested as ARGB_8888.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Matrix matrix = new Matrix();
        Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        Bitmap thumbnail = BitmapFactory.decodeResource(context.getResources(), R.drawable.img_oobe_multi_client_and_all_sync, options);
        if (thumbnail == null) {
            throw new IllegalStateException("thumbnail == null");
        }

        for (int photoSlot = 0; photoSlot < PHOTO_POS.length; ++photoSlot) {
            OobePhotoPos point = PHOTO_POS[photoSlot];
            if (point == null) {
                throw new IllegalStateException("point == null");
            }

            Bitmap croppedThumbnail = BitmapUtil.toRectBitmap(thumbnail, point.width, point.height, false);
            if (croppedThumbnail == null) {
                throw new IllegalStateException("croppedThumbnail == null");
            }

            matrix.reset();
            matrix.postRotate(point.rotation, point.width / 2, point.height / 2);
            matrix.postTranslate(point.centerX - point.width / 2, point.centerY - point.height / 2);
            canvas.drawBitmap(croppedThumbnail, matrix, thumbPaint);
        }

        // フレームの描画
        {
            Bitmap resImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.img_oobe_frame_all_sync, options);
            if (resImage == null) {
                throw new IllegalStateException("resImage == null");
            }

            canvas.drawBitmap(resImage, 0.0f, 0.0f, thumbPaint);
        }
        return dest;
    }

}
