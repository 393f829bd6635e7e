/*
 * Renders the multi-client 960×636 image: one source bitmap is fitted into each of four slots and
 * a frame resource is drawn over them. The photo overload takes a media-store thumbnail of the
 * given photo and applies its orientation when valid; the other overload decodes the bundled
 * sample drawable, the same one OobeImageAllSync uses. Unlike OobeImageAllSync, slots are placed
 * by translation alone, so a rotation value stored in a slot is not used. Failures throw to the
 * caller instead of returning null.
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

public class OobeImageMultiClient {

    private static final int SAMPLE_PHOTO_RES_ID = R.drawable.img_oobe_multi_client_and_all_sync;

    /**
     * Four slots drawn in array order; where slots overlap, later ones cover earlier ones.
     */
    private static final OobePhotoPos PHOTO_POS[] = {
        new OobePhotoPos(524, 298, 478, 259, 0.0f),
        new OobePhotoPos(234, 154, 206, 437, 0.0f),
        new OobePhotoPos(210, 138, 793, 463, 0.0f),
        new OobePhotoPos(80,  142, 577, 461, 0.0f),
    };

    /**
     * OOBE 画面 (マルチクライアント) の {@link Bitmap} を生成して返します。
     *
     * @param context コンテキスト
     * @param photo 配置する写真
     * @return OOBE 画面 (マルチクライアント) の {@link Bitmap}
     * @throws NullPointerException {@code context == null} または {@code photo == null} の場合
     * @throws IllegalArgumentException 想定外の画像を生成しようとした場合
     * @throws IllegalStateException 参照しているリソースにあるべき値が null など、リソースが不正な場合
     */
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

        // A null thumbnail for photo.contentId throws IllegalStateException straight to the
        // caller, since this class catches nothing.
        Bitmap thumbnail = MediaStore.Images.Thumbnails.getThumbnail(resolver, photo.contentId, MediaStore.Images.Thumbnails.MINI_KIND, null);
        if (thumbnail == null) {
            throw new IllegalStateException("thumbnail == null");
        }

        // Orientation is applied once to the source, so every slot shares the corrected image.
        if (OrientationUtil.isValidOrientation(photo.orientation)) {
            thumbnail = BitmapUtil.applyExifOrientation(thumbnail, photo.orientation);
        }

        // Each pass fits the same source to the slot's width and height, then places it so its
        // centre lands on the slot centre.
        for (int photoSlot = 0; photoSlot < PHOTO_POS.length; ++photoSlot) {
            OobePhotoPos point = PHOTO_POS[photoSlot];
            if (point == null) {
                throw new IllegalStateException("point == null");
            }

            Bitmap croppedThumbnail = BitmapUtil.toRectBitmap(thumbnail, point.width, point.height, false);
            if (croppedThumbnail == null) {
                throw new IllegalStateException("croppedThumbnail == null");
            }

            // The shared Matrix must be reset, or each slot's translation would add onto the
            // previous one.
            matrix.reset();
            // Moves the top-left corner to the slot centre minus half the slot size; e.g. a slot
            // 200 wide centred at x = 500 starts at x = 400.
            matrix.postTranslate(point.centerX - point.width / 2, point.centerY - point.height / 2);
            canvas.drawBitmap(croppedThumbnail, matrix, thumbPaint);
        }

        // フレームの描画
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // The frame decode requests ARGB_8888 and is drawn at the origin after all slots, so
            // it covers them.
            Bitmap resImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.img_oobe_frame_multi_client, options);
            if (resImage == null) {
                throw new IllegalStateException("resImage == null");
            }

            canvas.drawBitmap(resImage, 0.0f, 0.0f, thumbPaint);
        }
        return dest;
    }

    /**
     * OOBE 画面 (マルチクライアント) の {@link Bitmap} を生成して返します。
     * 写真の代わりにサンプル画像を使用します。
     *
     * @param context コンテキスト
     * @return OOBE 画面 (マルチクライアント) の {@link Bitmap}
     * @throws NullPointerException {@code context == null} の場合
     * @throws IllegalArgumentException 想定外の画像を生成しようとした場合
     * @throws IllegalStateException 参照しているリソースにあるべき値が null など、リソースが不正な場合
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

        // One options object serves both the sample decode and the frame decode.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Matrix matrix = new Matrix();
        Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        // Decodes the bundled sample image as the source, so no media-store access or orientation
        // step happens here.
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
            // Same centre placement as the photo overload, with no rotation.
            matrix.postTranslate(point.centerX - point.width / 2, point.centerY - point.height / 2);
            canvas.drawBitmap(croppedThumbnail, matrix, thumbPaint);
        }

        // フレームの描画
        {
            Bitmap resImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.img_oobe_frame_multi_client, options);
            if (resImage == null) {
                throw new IllegalStateException("resImage == null");
            }

            // Drawn last at the origin so it lies over all four slots.
            canvas.drawBitmap(resImage, 0.0f, 0.0f, thumbPaint);
        }
        return dest;
    }
}
