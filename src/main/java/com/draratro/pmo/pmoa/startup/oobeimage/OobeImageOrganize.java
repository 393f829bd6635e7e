/*
 * Composes a 960x636 before-and-after illustration. On the left, six small photos are scattered at
 * assorted angles. On the right, photos are laid out as one large photo, a row of four tiles and a
 * wide strip, with a shaded year-month caption over the large photo. One overload takes photos
 * from the media store through PhotosForOobeOrganize and captions the large photo's recorded
 * month; the other uses six bundled sample drawables and today's month. Both draw onto a single
 * canvas in a fixed order, so later layers cover earlier ones: the left group, then the right
 * photos with caption and plus badge interleaved, and finally the frame drawable over everything.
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

class OobeImageOrganize {
    /**
     * Size in pixels of the generated bitmap; every coordinate in the tables below is in this
     * space.
     */
    private static final int IMAGE_WIDTH = 960;
    private static final int IMAGE_HEIGHT = 636;

    /**
     * Caption size before fitting; text wider than MONTH_YEAR_TEXT_WIDTH is scaled down
     * proportionally, never enlarged.
     */
    private static final int MONTH_YEAR_TEXT_SIZE  = 42;
    /**
     * Left end of the caption. START_Y is the line the lowest point of the glyphs rests on,
     * because the drawing step subtracts the font's bottom metric from it to get the baseline.
     */
    private static final int MONTH_YEAR_TEXT_START_X   = 559;
    private static final int MONTH_YEAR_TEXT_START_Y   = 368;
    private static final int MONTH_YEAR_TEXT_WIDTH = 336;

    /**
     * Slots for the left group, read through width, height, centerX, centerY and rotation in
     * degrees. Its length sets the loop count of both groups and, minus one, the minimum size of
     * newestMonthPhotoList.
     */
    private static final OobePhotoPos[] BEFORE_ORGANIZE_PHOTO_POS = {
            new OobePhotoPos(180, 120, 328, 449, 24.5F),
            new OobePhotoPos(180, 120, 330, 186, -21F),
            new OobePhotoPos(180, 120, 152, 322, -31.4F),
            new OobePhotoPos(180, 120, 150, 196, 8.3F),
            new OobePhotoPos(180, 120, 303, 312, 14.5F),
            new OobePhotoPos(180, 120, 149, 466, -10.1F),
    };

    /**
     * Slots for the right group, indexed by the same loop counter: index 0 is the large photo
     * under the caption, 1 to 4 a row of tiles 90 pixels apart, and 5 a wide strip. It must hold
     * at least as many entries as BEFORE_ORGANIZE_PHOTO_POS, since the right loops run to that
     * length.
     */
    private static final OobePhotoPos[] AFTER_ORGANIZE_PHOTO_POS = {
            new OobePhotoPos(360, 264, 727, 331, 0.0F),

            new OobePhotoPos(90, 90, 592, 418, 0.0F),
            new OobePhotoPos(90, 90, 682, 418, 0.0F),
            new OobePhotoPos(90, 90, 772, 418, 0.0F),
            new OobePhotoPos(90, 90, 862, 418, 0.0F),

            new OobePhotoPos(360, 88, 727, 507, 0.0F),
    };

    /**
     * Sample drawables for the no-photo overload; the left loop reads them back to front and the
     * right loop front to back.
     */
    private static final int[] SAMPLE_PHOTO_RES_ID = {
            R.drawable.img_oobe_organize_sample_photo_01,
            R.drawable.img_oobe_organize_sample_photo_02,
            R.drawable.img_oobe_organize_sample_photo_03,
            R.drawable.img_oobe_organize_sample_photo_04,
            R.drawable.img_oobe_organize_sample_photo_05,
            R.drawable.img_oobe_organize_sample_photo_06,
    };

    /**
     * Area darkened behind the caption. It covers the lower part of the large photo and reaches
     * into the tile row, which is drawn later and so sits above the shade.
     */
    private static final Rect MONTH_YEAR_SHADE_RECT = new Rect(547, 284, 907, 464);

    /**
     * Builds the image from the user's photos: at least five entries in newestMonthPhotoList plus
     * nextMonthPhoto, which fills left slot 0 and right slot 5. Bad arguments raise
     * NullPointerException or IllegalArgumentException; a missing thumbnail, failed crop or
     * undecodable drawable raises IllegalStateException, so no partially drawn image is returned.
     */
    public static Bitmap genOobeImage(Context context, PhotosForOobeOrganize oobeOrganize)
            throws NullPointerException, IllegalArgumentException, IllegalStateException {
        if (context == null) {
            throw new NullPointerException("context == null");
        }

        if (oobeOrganize == null) {
            throw new NullPointerException("oobeOrganize == null");
        }

        ArrayList<LocalPhotoDto> newestMonthPhotoList = oobeOrganize.newestMonthPhotoList;
        if (newestMonthPhotoList == null) {
            throw new IllegalArgumentException("newestMonthPhotoList == null");
        }

        // Each group takes five photos from the list and its sixth from nextMonthPhoto, hence the
        // minimum of five; a list of 4 throws with the message "newestMonthPhotoList == 4".
        if (newestMonthPhotoList.size() < BEFORE_ORGANIZE_PHOTO_POS.length - 1) {
            String errorMessage = "newestMonthPhotoList == " + newestMonthPhotoList.size();
            throw new IllegalArgumentException(errorMessage);
        }

        LocalPhotoDto nextMonthPhoto = oobeOrganize.nextMonthPhoto;
        if (nextMonthPhoto == null) {
            throw new IllegalArgumentException("nextMonthPhoto == null");
        }

        // All layers are drawn into this one ARGB bitmap, which is what the method returns.
        Bitmap oobeImage = Bitmap.createBitmap(IMAGE_WIDTH, IMAGE_HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(oobeImage);

        // 透過色で塗りつぶし
        Paint paint = new Paint();
        paint.setColor(Color.TRANSPARENT);
        canvas.drawRect(0.0F, 0.0F, IMAGE_WIDTH, IMAGE_WIDTH, paint);

        // Shared decode options so the plus badge and frame drawables come out as ARGB_8888 like
        // the canvas.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        // 左側の写真郡
        {
            // ANTI_ALIAS and FILTER_BITMAP smooth the edges and resampling of the rotated, scaled
            // photos.
            ContentResolver contentResolver = context.getContentResolver();
            Matrix matrix = new Matrix();
            Paint imgPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

            // Slots are drawn in table order, so a later slot covers an earlier one where they
            // cross.
            for (int i = 0; i < BEFORE_ORGANIZE_PHOTO_POS.length; i++) {
                OobePhotoPos posBefore = BEFORE_ORGANIZE_PHOTO_POS[i];
                if (posBefore == null) {
                    throw new IllegalStateException("posBefore == null");
                }

                LocalPhotoDto photo = null;
                if (i == 0) {
                    photo = nextMonthPhoto; // 枠の最初の写真は、次の月の写真を使う
                }
                else {
                    // Walks the list from its end: i = 1 reads the last entry, i = 5 the fifth
                    // from last. With exactly five entries that is index 4 down to 0, the same
                    // photos the right group shows in order; with more entries the two groups show
                    // different photos.
                    photo = newestMonthPhotoList.get(newestMonthPhotoList.size() - i);
                }

                if (photo == null) {
                    throw new IllegalStateException("photo == null");
                }

                // A MINI_KIND thumbnail is fetched by content id; a null result aborts the whole
                // image rather than leaving an empty slot.
                Bitmap thumbnail = MediaStore.Images.Thumbnails
                        .getThumbnail(contentResolver, photo.contentId, MediaStore.Images.Thumbnails.MINI_KIND, null);
                if (thumbnail == null) {
                    throw new IllegalStateException("thumbnail == null");
                }

                if (OrientationUtil.isValidOrientation(photo.orientation)) {
                    thumbnail = BitmapUtil.applyExifOrientation(thumbnail, photo.orientation);
                }

                // The slot's width and height are passed only after orientation has been applied,
                // so the fitted result matches the photo as it is shown.
                thumbnail = BitmapUtil.toRectBitmap(thumbnail, posBefore.width, posBefore.height, false);
                if (thumbnail == null) {
                    throw new IllegalStateException("thumbnail == null");
                }

                // One matrix is reused for every slot, so it must be cleared before building the
                // next transform.
                matrix.reset();
                // Rotating about the bitmap's own centre and then shifting by centre minus half
                // size puts the rotated photo's centre exactly on (centerX, centerY). For a
                // 180x120 slot centred at (328, 449), the turn is about (90, 60) and the shift is
                // (238, 389).
                matrix.postRotate(posBefore.rotation, posBefore.width / 2, posBefore.height / 2);
                matrix.postTranslate(posBefore.centerX - posBefore.width / 2, posBefore.centerY - posBefore.height / 2);

                canvas.drawBitmap(thumbnail, matrix, imgPaint);
            }
        }

        // 右側の写真郡
        {
            ContentResolver contentResolver = context.getContentResolver();
            Matrix matrix = new Matrix();
            Paint imgPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

            for (int i = 0; i < BEFORE_ORGANIZE_PHOTO_POS.length; i++) {
                // The loop bound comes from the left table, so each index here must exist in
                // AFTER_ORGANIZE_PHOTO_POS.
                OobePhotoPos posAfter = AFTER_ORGANIZE_PHOTO_POS[i];
                if (posAfter == null) {
                    throw new IllegalStateException("posAfter == null");
                }

                LocalPhotoDto photo = null;
                // The right group reads the list from the front, indices 0 to 4, and puts
                // nextMonthPhoto last, in the strip.
                if (i == BEFORE_ORGANIZE_PHOTO_POS.length - 1) {
                    photo = nextMonthPhoto; // 配列の最後の写真は、次の月の写真を使う
                }
                else {
                    photo = newestMonthPhotoList.get(i);
                }

                if (photo == null) {
                    throw new IllegalStateException("photo == null");
                }

                Bitmap thumbnail = MediaStore.Images.Thumbnails
                        .getThumbnail(contentResolver, photo.contentId, MediaStore.Images.Thumbnails.MINI_KIND, null);
                if (thumbnail == null) {
                    throw new IllegalStateException("thumbnail == null");
                }

                // EXIF orientation is applied here, as in the left group, before cropping.
                if (OrientationUtil.isValidOrientation(photo.orientation)) {
                    thumbnail = BitmapUtil.applyExifOrientation(thumbnail, photo.orientation);
                }

                thumbnail = BitmapUtil.toRectBitmap(thumbnail, posAfter.width, posAfter.height, false);
                if (thumbnail == null) {
                    throw new IllegalStateException("thumbnail == null");
                }

                matrix.reset();
                matrix.postRotate(posAfter.rotation, posAfter.width / 2, posAfter.height / 2);
                matrix.postTranslate(posAfter.centerX - posAfter.width / 2, posAfter.centerY - posAfter.height / 2);

                canvas.drawBitmap(thumbnail, matrix, imgPaint);

                // The caption is drawn right after the large photo and before the tiles, so tiles
                // overlapping the shade's lower edge cover it instead of being darkened.
                if (i == 0) {
                    // 月と年のテキストを配置する
                    Paint shadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    // Vertical gradient from fully transparent at the shade's top to black at
                    // alpha 0xB2, about 70 percent, at its bottom; CLAMP holds the end colours,
                    // and the rect never extends past those ends.
                    LinearGradient shade
                            = new LinearGradient(0, MONTH_YEAR_SHADE_RECT.top, 0, MONTH_YEAR_SHADE_RECT.bottom,
                                    0x00000000, 0xB2000000, Shader.TileMode.CLAMP);
                    shadePaint.setShader(shade);
                    canvas.drawRect(MONTH_YEAR_SHADE_RECT, shadePaint);

                    // The caption names the month of the large photo, which is the first list
                    // entry; a null or empty text skips the caption but leaves the shade in place.
                    String yearMonthText = LocaleUtil.getYearMonthText(context, photo.recordedDate);
                    if (!TextUtils.isEmpty(yearMonthText)) {
                        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                        textPaint.setColor(Color.WHITE);
                        textPaint.setTextSize(MONTH_YEAR_TEXT_SIZE);

                        // 文字列の幅を取得
                        float[] widths = new float[yearMonthText.length()];
                        // getTextWidths reports how many widths it filled, so only that many are
                        // summed; one slot per char is enough room.
                        int widthsResult = textPaint.getTextWidths(yearMonthText, widths);
                        float textWidth = 0.0F;
                        for (int j = 0; j < widthsResult; j++) {
                            textWidth += widths[j];
                        }

                        // テキストが指定サイズに収まるように文字の大きさを調整
                        if (textWidth > MONTH_YEAR_TEXT_WIDTH) {
                            // Scaling the size by the overflow ratio brings the width down to
                            // about 336 pixels: a 420-pixel string gives ratio 0.8 and size 33.6.
                            float ratio = MONTH_YEAR_TEXT_WIDTH / textWidth;
                            textPaint.setTextSize(MONTH_YEAR_TEXT_SIZE * ratio);
                        }

                        // 文字の高さを取得
                        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();

                        // テキスト描画
                        canvas.drawText(yearMonthText, MONTH_YEAR_TEXT_START_X,
                                MONTH_YEAR_TEXT_START_Y - fontMetrics.bottom, textPaint);

                    }
                }
                else if (i == 4) {
                    // Index 4 is the last tile of the row. The badge reuses that tile's matrix, so
                    // its top-left lands on the tile's top-left corner and it takes the tile's
                    // rotation.
                    Bitmap resImage = BitmapFactory
                            .decodeResource(context.getResources(), R.drawable.img_oobe_plus, options);
                    if (resImage == null) {
                        throw new IllegalStateException("resImage == null");
                    }

                    canvas.drawBitmap(resImage, matrix, imgPaint);
                }
            }

            // The frame is drawn last, at the origin, over both groups and the caption.
            Bitmap resImage = BitmapFactory
                    .decodeResource(context.getResources(), R.drawable.img_oobe_frame_organize, options);
            if (resImage == null) {
                throw new IllegalStateException("resImage == null");
            }
            canvas.drawBitmap(resImage, 0.0F, 0.0F, imgPaint);
        }

        return oobeImage;
    }

    /**
     * Preview variant for when no user photos are supplied: the same layout, filled with the
     * bundled samples and captioned with the current year and month. No orientation step is
     * applied, and only a null context, a null slot or a failed decode or crop can throw.
     */
    public static Bitmap genOobeImage(Context context)
            throws NullPointerException, IllegalArgumentException, IllegalStateException {
        if (context == null) {
            throw new NullPointerException("context == null");
        }

        Bitmap oobeImage = Bitmap.createBitmap(IMAGE_WIDTH, IMAGE_HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(oobeImage);

        // 透過色で塗りつぶし
        Paint paint = new Paint();
        paint.setColor(Color.TRANSPARENT);
        canvas.drawRect(0.0F, 0.0F, IMAGE_WIDTH, IMAGE_WIDTH, paint);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        // 左側の写真郡
        {
            Matrix matrix = new Matrix();
            Paint imgPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

            for (int i = 0; i < BEFORE_ORGANIZE_PHOTO_POS.length; i++) {
                OobePhotoPos pos = BEFORE_ORGANIZE_PHOTO_POS[i];
                if (pos == null) {
                    throw new IllegalStateException("pos == null");
                }

                // Back to front, so slot 0 gets the sixth sample. The right group's strip also
                // gets the sixth, mirroring how nextMonthPhoto appears in both groups in the other
                // overload.
                int resId = SAMPLE_PHOTO_RES_ID[SAMPLE_PHOTO_RES_ID.length - i - 1];
                Bitmap thumbnail = BitmapFactory.decodeResource(context.getResources(), resId, options);
                if (thumbnail == null) {
                    throw new IllegalStateException("thumbnail == null");
                }

                thumbnail = BitmapUtil.toRectBitmap(thumbnail, pos.width, pos.height, false);
                if (thumbnail == null) {
                    throw new IllegalStateException("thumbnail == null");
                }

                matrix.reset();
                matrix.postRotate(pos.rotation, pos.width / 2, pos.height / 2);
                matrix.postTranslate(pos.centerX - pos.width / 2, pos.centerY - pos.height / 2);

                canvas.drawBitmap(thumbnail, matrix, imgPaint);
            }
        }

        // 右側の写真郡
        {
            Matrix matrix = new Matrix();
            Paint imgPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

            for (int i = 0; i < BEFORE_ORGANIZE_PHOTO_POS.length; i++) {
                OobePhotoPos posAfter = AFTER_ORGANIZE_PHOTO_POS[i];
                if (posAfter == null) {
                    throw new IllegalStateException("posAfter == null");
                }

                // Front to back, so right slots 0 to 5 show samples 1 to 6 and the left group
                // shows the same six pictures in reverse.
                int resId = SAMPLE_PHOTO_RES_ID[i];
                Bitmap thumbnail = BitmapFactory.decodeResource(context.getResources(), resId, options);
                if (thumbnail == null) {
                    throw new IllegalStateException("thumbnail == null");
                }

                thumbnail = BitmapUtil.toRectBitmap(thumbnail, posAfter.width, posAfter.height, false);
                if (thumbnail == null) {
                    throw new IllegalStateException("thumbnail == null");
                }

                matrix.reset();
                matrix.postRotate(posAfter.rotation, posAfter.width / 2, posAfter.height / 2);
                matrix.postTranslate(posAfter.centerX - posAfter.width / 2, posAfter.centerY - posAfter.height / 2);

                canvas.drawBitmap(thumbnail, matrix, imgPaint);

                // Same ordering as in the photo overload: shade and caption go over the large
                // photo and under the tiles.
                if (i == 0) {
                    // 月と年のテキストを配置する
                    Paint shadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    LinearGradient shade
                            = new LinearGradient(0, MONTH_YEAR_SHADE_RECT.top, 0, MONTH_YEAR_SHADE_RECT.bottom,
                                    0x00000000, 0xB2000000, Shader.TileMode.CLAMP);
                    shadePaint.setShader(shade);
                    canvas.drawRect(MONTH_YEAR_SHADE_RECT, shadePaint);

                    // The caption uses today's date, since the samples carry no recorded date.
                    String yearMonthText = LocaleUtil.getYearMonthTextOfToday(context);
                    if (!TextUtils.isEmpty(yearMonthText)) {
                        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                        textPaint.setColor(Color.WHITE);
                        textPaint.setTextSize(MONTH_YEAR_TEXT_SIZE);

                        // 文字列の幅を取得
                        float[] widths = new float[yearMonthText.length()];
                        int widthsResult = textPaint.getTextWidths(yearMonthText, widths);
                        float textWidth = 0.0F;
                        for (int j = 0; j < widthsResult; j++) {
                            textWidth += widths[j];
                        }

                        // テキストが指定サイズに収まるように文字の大きさを調整
                        if (textWidth > MONTH_YEAR_TEXT_WIDTH) {
                            float ratio = MONTH_YEAR_TEXT_WIDTH / textWidth;
                            textPaint.setTextSize(MONTH_YEAR_TEXT_SIZE * ratio);
                        }

                        // 文字の高さを取得
                        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();

                        // テキスト描画
                        canvas.drawText(yearMonthText, MONTH_YEAR_TEXT_START_X,
                                MONTH_YEAR_TEXT_START_Y - fontMetrics.bottom, textPaint);

                    }
                }
                else if (i == 4) {
                    // The badge is placed with the last tile's matrix, as in the photo overload.
                    Bitmap resImage = BitmapFactory
                            .decodeResource(context.getResources(), R.drawable.img_oobe_plus, options);
                    if (resImage == null) {
                        throw new IllegalStateException("resImage == null");
                    }

                    canvas.drawBitmap(resImage, matrix, imgPaint);
                }
            }

            // The frame covers everything drawn so far and is the final layer.
            Bitmap resImage = BitmapFactory
                    .decodeResource(context.getResources(), R.drawable.img_oobe_frame_organize, options);
            if (resImage == null) {
                throw new IllegalStateException("resImage == null");
            }
            canvas.drawBitmap(resImage, 0.0F, 0.0F, imgPaint);
        }

        return oobeImage;
    }
}
