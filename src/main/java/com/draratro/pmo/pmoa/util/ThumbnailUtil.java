/*
 * Builds Android thumbnail bitmaps from gallery images, videos, app resources and in-memory
 * bitmaps, and can overlay a video play icon, a sound-photo note icon, a red framing rectangle or
 * a broken-file icon. The image and video entry points first ask MediaStore for a mini thumbnail
 * when a content id is given and otherwise decode from the file path. Image thumbnails are then
 * rotated to match their EXIF orientation, and every source is sized by toSquareBitmap or
 * BitmapUtil.toRectBitmap. Icon overlays draw onto a mutable ARGB_8888 copy, so the bitmap passed
 * in is not drawn on. The checked failures are logged through PmoLog and come back to callers as a
 * null return.
 */
package com.draratro.pmo.pmoa.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.draratro.pmo.pmoa.content.FramingInfoDto;

import java.io.IOException;

import jp.co.draratro.tablet.PersonalSpace.R;

/**
 * Stateless holder of static helpers. Every method builds new bitmaps from its arguments, so calls
 * can be made in any order.
 */
public class ThumbnailUtil {

    /**
     * Log tag passed to every PmoLog.e call in this class.
     */
    private static final String TAG = "ThumbnailUtil";

    /**
     * Returns a dstSize × dstSize thumbnail of an image, or null when no bitmap can be obtained or
     * sizing fails. Pass -1 as contentId, or a null context, to skip MediaStore and decode
     * srcFilePath directly.
     */
    public static Bitmap createSquareBitmapFromImageFile(Context context, long contentId, String srcFilePath,
            int dstSize, boolean isSoundPhoto) {
        Bitmap bmpSquareThumbnail = null;
        try {
            Bitmap bmpThumbnail = null;
            // MediaStore is used only when both a context and a real content id exist, because the
            // lookup needs a ContentResolver and -1 marks "no id".
            if ((null != context) && (-1 != contentId)) {
                ContentResolver cr = context.getContentResolver();
                bmpThumbnail = MediaStore.Images.Thumbnails.getThumbnail(cr, contentId, MediaStore.Images.Thumbnails.MINI_KIND, null);
            }
            if (null == bmpThumbnail) {
                // Fallback decode, requested at the target size so that large files are not
                // decoded at full resolution.
                bmpThumbnail = BitmapUtil.decodeFile(srcFilePath, dstSize, dstSize);
            }
            if (null == bmpThumbnail) {
                // Thrown only to reach the catch below, which logs it and leaves the result null.
                throw new IllegalStateException("bmpThumbnail == null");
            }


            Bitmap bmpRotatedThumbnail = null;
            try {
                // EXIF is read from the file path even when the bitmap came from MediaStore,
                // because the mini thumbnail is not rotated for the photo's orientation here.
                final ExifInterface exif = new ExifInterface(srcFilePath);
                final String tag = exif.getAttribute(ExifInterface.TAG_ORIENTATION);

                if (tag != null) {
                    // A non-numeric tag makes parseInt throw NumberFormatException, a subclass of
                    // IllegalArgumentException. It is caught by the outer handler, so the whole
                    // method then returns null rather than an unrotated image.
                    final int orientation = Integer.parseInt(tag);
                    if (orientation >= 0) {
                        final Matrix matrix = new Matrix();

                        // Only the three pure-rotation EXIF values turn the bitmap. The other
                        // orientation values, including the mirrored ones, fall to the identity
                        // rotation in default. For example, orientation 6 (ROTATE_90) turns a
                        // 320×240 thumbnail into a 240×320 one.
                        switch (orientation) {
                            case ExifInterface.ORIENTATION_ROTATE_90:
                                matrix.postRotate(90f);
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_180:
                                matrix.postRotate(180f);
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_270:
                                matrix.postRotate(270f);
                                break;
                            default:
                                matrix.postRotate(0f);
                        }
                        // Filtering is set to true so that any rotation is resampled smoothly. The
                        // result replaces the decoded bitmap only when this line runs.
                        bmpRotatedThumbnail = Bitmap.createBitmap(bmpThumbnail, 0, 0, bmpThumbnail.getWidth(), bmpThumbnail.getHeight(), matrix, true);
                    }
                }
            } catch (IOException e) {
                // An unreadable EXIF block is not fatal. It is logged and the unrotated bitmap is
                // used below.
                PmoLog.e(TAG, "file: " + srcFilePath, e);
            }

            // The rotated copy wins when it exists. No play icon is added here, and isSoundPhoto
            // becomes the note-icon flag when a context is available.
            bmpSquareThumbnail = ThumbnailUtil.toSquareBitmap(context,
                    bmpRotatedThumbnail == null ? bmpThumbnail : bmpRotatedThumbnail, dstSize, false,
                    isSoundPhoto && (null != context));
        } catch (IllegalArgumentException e) {
            PmoLog.e(TAG, "file: " + srcFilePath, e);
        } catch (IllegalStateException e) {
            PmoLog.e(TAG, "file: " + srcFilePath, e);
        }
        return bmpSquareThumbnail;
    }

    /**
     * Rectangular variant of createSquareBitmapFromImageFile. It uses the same
     * MediaStore-then-file lookup and EXIF rotation, but sizes the bitmap with
     * BitmapUtil.toRectBitmap, passing isInscribed through, and can add the note icon in the
     * bottom-right corner.
     */
    public static Bitmap createRectBitmapFromImageFile(Context context, long contentId, String srcFilePath,
            int dstWidth, int dstHeight, boolean isSoundPhoto, boolean isInscribed) {
        Bitmap bmpIconThumbnail = null;
        try {
            Bitmap bmpThumbnail = null;
            if ((null != context) && (-1 != contentId)) {
                ContentResolver cr = context.getContentResolver();
                bmpThumbnail = MediaStore.Images.Thumbnails.getThumbnail(cr, contentId, MediaStore.Images.Thumbnails.MINI_KIND, null);
            }
            if (null == bmpThumbnail) {
                // Decodes at the rectangle's width and height as the target size, not at a square
                // size.
                bmpThumbnail = BitmapUtil.decodeFile(srcFilePath, dstWidth, dstHeight);
            }
            if (null == bmpThumbnail) {
                throw new IllegalStateException("bmpThumbnail == null");
            }

            Bitmap bmpRotatedThumbnail = null;
            try {
                final ExifInterface exif = new ExifInterface(srcFilePath);
                final String tag = exif.getAttribute(ExifInterface.TAG_ORIENTATION);

                if (tag != null) {
                    // As in the square variant, a malformed orientation tag throws
                    // NumberFormatException, and the outer IllegalArgumentException handler turns
                    // that into a null return.
                    final int orientation = Integer.parseInt(tag);
                    if (orientation >= 0) {
                        final Matrix matrix = new Matrix();

                        switch (orientation) {
                            case ExifInterface.ORIENTATION_ROTATE_90:
                                matrix.postRotate(90f);
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_180:
                                matrix.postRotate(180f);
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_270:
                                matrix.postRotate(270f);
                                break;
                            default:
                                matrix.postRotate(0f);
                        }
                        // The rotated copy, when built, is the one sized below. Otherwise the
                        // original thumbnail is used.
                        bmpRotatedThumbnail = Bitmap.createBitmap(bmpThumbnail, 0, 0, bmpThumbnail.getWidth(), bmpThumbnail.getHeight(), matrix, true);
                    }
                }
            } catch (IOException e) {
                PmoLog.e(TAG, "file: " + srcFilePath, e);
            }

            // Sizing happens after rotation, so a portrait photo is fitted using its rotated width
            // and height.
            Bitmap bmpRectThumbnail = BitmapUtil.toRectBitmap(
                    bmpRotatedThumbnail == null ? bmpThumbnail : bmpRotatedThumbnail, dstWidth, dstHeight, isInscribed);
            if (null == bmpRectThumbnail) {
                // Converted into the logged null return below.
                throw new IllegalStateException("bmpRectThumbnail == null");
            }
            // addNoteIcon returns null if its icon cannot be decoded, so a sound photo can come
            // back null even when the base image was built. Without a context no icon is added.
            if (isSoundPhoto && (null != context)) {
                bmpIconThumbnail = ThumbnailUtil.addNoteIcon(context, bmpRectThumbnail);
            } else {
                bmpIconThumbnail = bmpRectThumbnail;
            }
        } catch (IllegalArgumentException e) {
            PmoLog.e(TAG, "file: " + srcFilePath, e);
        } catch (IllegalStateException e) {
            PmoLog.e(TAG, "file: " + srcFilePath, e);
        }
        return bmpIconThumbnail;
    }

    /**
     * Returns a dstSize square video thumbnail with the play icon centred on it. A null context is
     * logged and yields null, because both thumbnail sources and the icon resource need it.
     */
    public static Bitmap createSquareBitmapFromVideoFile(Context context, long contentId, String srcFilePath,
            int dstSize) {
        Bitmap bmpSquareThumbnail = null;
        try {
            if (null == context) {
                throw new IllegalStateException("context == null");
            }
            Bitmap bmpThumbnail = null;
            if (-1 == contentId) {
                // contentIdが無い場合はファイルパスからサムネイルを生成する
                bmpThumbnail = ThumbnailUtils.createVideoThumbnail(srcFilePath, MediaStore.Video.Thumbnails.MINI_KIND);
            } else {
                // Used when a content id is known. MINI_KIND requests MediaStore's smaller
                // thumbnail, which toSquareBitmap then crops and scales.
                bmpThumbnail = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), contentId, MediaStore.Video.Thumbnails.MINI_KIND,
                        null);
            }
            if (null == bmpThumbnail) {
                throw new IllegalStateException("bmpThumbnail == null");
            }
            // The play icon is requested and the note icon never is, so the note branch of
            // toSquareBitmap is never reached from here.
            bmpSquareThumbnail = ThumbnailUtil.toSquareBitmap(context, bmpThumbnail, dstSize, true, false);
        } catch (IllegalStateException e) {
            PmoLog.e(TAG, "file: " + srcFilePath, e);
        }
        return bmpSquareThumbnail;
    }

    /**
     * Rectangular video thumbnail. The frame is fitted to dstWidth × dstHeight by
     * BitmapUtil.toRectBitmap, and then addPlayIcon centres the play icon on it.
     */
    public static Bitmap createRectBitmapFromVideoFile(Context context, long contentId, String srcFilePath,
            int dstWidth, int dstHeight, boolean isInscribed) {
        Bitmap bmpVideoThumbnail = null;
        try {
            if (null == context) {
                throw new IllegalStateException("context == null");
            }
            Bitmap bmpThumbnail = null;
            if (-1 == contentId) {
                // contentIdが無い場合はファイルパスからサムネイルを生成する
                bmpThumbnail = ThumbnailUtils.createVideoThumbnail(srcFilePath, MediaStore.Video.Thumbnails.MINI_KIND);
            } else {
                bmpThumbnail = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), contentId, MediaStore.Video.Thumbnails.MINI_KIND,
                        null);
            }
            if (null == bmpThumbnail) {
                throw new IllegalStateException("bmpThumbnail == null");
            }
            Bitmap bmpRectThumbnail = BitmapUtil.toRectBitmap(bmpThumbnail, dstWidth, dstHeight, isInscribed);
            if (null == bmpRectThumbnail) {
                throw new IllegalStateException("bmpRectThumbnail == null");
            }
            // addPlayIcon returns null if the icon resource cannot be decoded, so this method can
            // return null even after sizing succeeded.
            bmpVideoThumbnail = ThumbnailUtil.addPlayIcon(context, bmpRectThumbnail);
        } catch (IllegalStateException e) {
            PmoLog.e(TAG, "file: " + srcFilePath, e);
        }
        return bmpVideoThumbnail;
    }

    /**
     * Builds a square thumbnail from a drawable resource at targetPixelSize, with optional icons.
     * The context is dereferenced before the try block's checks, so it must be non-null.
     */
    public static Bitmap createSquareThumbnailFromResource(Context context, int resourceId, int targetPixelSize,
            boolean addPlayIcon, boolean addNoteIcon) {
        Bitmap bmpSqThumbnail = null;
        try {
            // Decodes at the final size in both dimensions. The square crop and scale in
            // toSquareBitmap then make it exactly targetPixelSize.
            Bitmap bmpThumbnail = BitmapUtil.decodeResource(context.getApplicationContext().getResources(), resourceId, targetPixelSize,
                    targetPixelSize);
            if (null == bmpThumbnail) {
                throw new IllegalStateException("bmpThumbnail == null");
            }
            // If both icon flags are true, only the play icon is drawn, because toSquareBitmap
            // checks it first.
            bmpSqThumbnail = ThumbnailUtil.toSquareBitmap(context, bmpThumbnail, targetPixelSize, addPlayIcon, addNoteIcon);
        } catch (IllegalStateException e) {
            PmoLog.e(TAG, "resource: " + resourceId, e);
        }
        return bmpSqThumbnail;
    }

    /**
     * Crops srcBitmap to a centre-free square via BitmapUtil.cropBitmapToSquare, scales it to
     * dstSize × dstSize and optionally overlays one icon. Context must be non-null when an icon is
     * requested. Returns null
     * if the crop yields null.
     */
    public static Bitmap toSquareBitmap(Context context, Bitmap srcBitmap, int dstSize, boolean addPlayIcon,
            boolean addNoteIcon) {
        // Stays null if the crop fails, and the IllegalStateException is only logged.
        Bitmap dstBitmap = null;
        try {
            // The output canvas is allocated before cropping, so it is discarded on a crop
            // failure. A non-positive dstSize makes createBitmap throw IllegalArgumentException,
            // which this method does not catch.
            Bitmap baseBmp = Bitmap.createBitmap(dstSize, dstSize, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(baseBmp);

            // 正方形に切り抜いてからdstSizeにスケールする
            Bitmap squareBmp = BitmapUtil.cropBitmapToSquare(srcBitmap);
            if (null == squareBmp) {
                throw new IllegalStateException("squareBmp == null");
            }
            // The scale is derived from the width alone, and the same factor is applied to the
            // height. For example, a 640-pixel crop with dstSize 160 gives 160/640 = 0.25 and a
            // 160-pixel result.
            int bmpPixelSize = squareBmp.getWidth();
            float scaleFactor = (float) dstSize / (float) bmpPixelSize;
            Matrix imgMatrix = new Matrix();
            imgMatrix.preScale(scaleFactor, scaleFactor);
            Bitmap scaledBmp = Bitmap.createBitmap(squareBmp, 0, 0, squareBmp.getWidth(), squareBmp.getHeight(), imgMatrix, true);

            Matrix translateMatrix = new Matrix();
            // The scaled image is drawn at the origin, filling the dstSize square.
            translateMatrix.setTranslate(0, 0);
            Paint imgPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            canvas.drawBitmap(scaledBmp, translateMatrix, imgPaint);
            // Resources are looked up only when an icon is wanted, which is why callers may pass a
            // null context when both flags are false.
            Resources resources = (addPlayIcon || addNoteIcon) ? context.getApplicationContext().getResources() : null;

            // サムネイルに再生ボタンを重ねる
            if (addPlayIcon) {
                // Decoded at its own size, then centred without scaling. addIconToCenterOfImage
                // returns null if this decode fails.
                Bitmap iconBmp = BitmapUtil.decodeResource(resources, R.drawable.img_thm_video);
                dstBitmap = ThumbnailUtil.addIconToCenterOfImage(baseBmp, iconBmp);
            } else if (addNoteIcon) { // サムネイルに音符アイコンを重ねる
                // The note icon size and its margin from the right and bottom edges both come from
                // dimension resources, converted to pixels for the current display.
                int iconSize = resources.getDimensionPixelSize(R.dimen.sound_photo_icon_size);
                int iconMargin = resources.getDimensionPixelSize(R.dimen.sound_photo_icon_margin);
                Bitmap iconBmp = BitmapUtil.decodeResource(resources, R.drawable.img_thm_soundphoto, iconSize, iconSize);
                dstBitmap = ThumbnailUtil.addIconToRightBottomOfImage(baseBmp, iconBmp, iconMargin, iconMargin);
            } else {
                dstBitmap = baseBmp;
            }
        } catch (IllegalStateException e) {
            PmoLog.e(TAG, e);
        }
        return dstBitmap;
    }

    /**
     * リソース画像から長方形サムネイルを生成する。<br>
     * サムネイルの生成はBitmapUtil#toRectBitmap(Bitmap,int,int,boolean)による
     *
     * @param context
     *            コンテキスト
     * @param srcResId
     *            サムネイル生成対象のリソースID
     * @param dstWidth
     *            生成するサムネイルの横幅[pixel]
     * @param dstHeight
     *            生成するサムネイルの縦幅[pixel]
     * @param isInscribed
     *            生成するサムネイルが長方形に内接するか否か
     * @return Bitmap 作成したBitmap
     *
     */
    public static Bitmap createRectBitmapFromResource(Context context, int srcResId, int dstWidth, int dstHeight,
            boolean isInscribed) {
        // Returns null if decoding fails. A null context throws NullPointerException on the next
        // line, which is not caught.
        Bitmap bmpRectThumbnail = null;
        try {
            Bitmap bmpThumbnail = BitmapUtil.decodeResource(context.getApplicationContext().getResources(), srcResId, dstWidth, dstHeight);
            if (null == bmpThumbnail) {
                throw new IllegalStateException("bmpThumbnail == null");
            }
            // BitmapUtil.toRectBitmap may itself return null, and that result is passed straight
            // back to the caller.
            bmpRectThumbnail = BitmapUtil.toRectBitmap(bmpThumbnail, dstWidth, dstHeight, isInscribed);
        } catch (IllegalStateException e) {
            PmoLog.e(TAG, "resource: " + srcResId, e);
        }
        return bmpRectThumbnail;
    }

    /**
     * targetWidth×targetHeightに収まる長方形サムネイルを生成する。<br>
     * アスペクト比は保持される。
     *
     * @param bmpSrcImage
     *            サムネイル生成対象元Bitmap
     * @param targetWidth
     *            サムネイルの最大横幅[pixels]
     * @param targetHeight
     *            サムネイルの最大縦幅[pixels]
     * @return 長方形サムネイル画像
     */
    public static Bitmap createRectThumbnail(Context context, Bitmap bmpSrcImage, int targetWidth, int targetHeight) {
        // Example of the fit: a 1000×500 source into 200×200 gives scale min(0.2, 0.4) = 0.2 and a
        // 200×100 result. The aspect ratio holds, and the output can be smaller than the target on
        // one axis.
        Bitmap thumbnail = null;
        try {
            if (null == bmpSrcImage) {
                throw new IllegalArgumentException("bmpSrcImage == null");
            }
            float srcWidth = bmpSrcImage.getWidth();
            float srcHeight = bmpSrcImage.getHeight();
            // The division is done in float because srcWidth and srcHeight are floats, so the
            // scale is not truncated to zero for sources larger than the target.
            float scale = Math.min(targetWidth / srcWidth, targetHeight / srcHeight);
            // Casting to int truncates, so the result can be one pixel short of the exact scaled
            // size.
            int width = (int) (srcWidth * scale);
            int height = (int) (srcHeight * scale);
            Matrix scaleMatrix = new Matrix();
            scaleMatrix.preScale(scale, scale);

            thumbnail = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = ThumbnailUtil.createThumbnailBaseCanvas(thumbnail, width, height);
            Paint imgPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            // The scale matrix maps the whole source onto the new bitmap, which has exactly the
            // scaled size, so nothing is cropped.
            canvas.drawBitmap(bmpSrcImage, scaleMatrix, imgPaint);
        } catch (IllegalArgumentException e) {
            PmoLog.e(TAG, e);
        }
        return thumbnail;
    }

    /**
     * プレイアイコンが付加されたサムネイルを生成する。
     *
     * @param bmpSrcImage
     *            サムネイル生成対象元Bitmap
     * @return プレイアイコンが付加されたサムネイル画像
     */
    public static Bitmap addPlayIcon(Context context, Bitmap bmpSrcImage) {
        // Returns null when bmpSrcImage is null or the icon cannot be decoded. A null context
        // throws NullPointerException, which is not caught.
        Bitmap thumbnail = null;

        try {
            if (null == bmpSrcImage) {
                throw new IllegalArgumentException("bmpSrcImage == null");
            }
            Bitmap iconBmp = BitmapUtil.decodeResource(context.getApplicationContext().getResources(), R.drawable.img_thm_video);
            // The icon keeps its decoded pixel size and is centred, so on a bitmap smaller than
            // the icon it overhangs equally on each side.
            thumbnail = ThumbnailUtil.addIconToCenterOfImage(bmpSrcImage, iconBmp);

        } catch (IllegalArgumentException e) {
            PmoLog.e(TAG, e);
        }
        return thumbnail;
    }

    /**
     * サウンドフォトアイコンが付加されたサムネイルを生成する。
     *
     * @param bmpSrcImage
     *            サムネイル生成対象元Bitmap
     * @return サウンドフォトアイコンが付加されたサムネイル画像
     */
    public static Bitmap addNoteIcon(Context context, Bitmap bmpSrcImage) {
        // Same contract as addPlayIcon, but for the note icon in the bottom-right corner.
        Bitmap thumbnail = null;

        try {
            if (null == bmpSrcImage) {
                throw new IllegalArgumentException("bmpSrcImage == null");
            }
            // 表示サイズ、マージンを設定する
            Resources resources = context.getApplicationContext().getResources();
            int iconSize = resources.getDimensionPixelSize(R.dimen.sound_photo_icon_size);
            int iconMargin = resources.getDimensionPixelSize(R.dimen.sound_photo_icon_margin);
            // Decoded to the configured icon size so that it appears at the same size whatever the
            // drawable's own resolution.
            Bitmap iconBmp = BitmapUtil.decodeResource(resources, R.drawable.img_thm_soundphoto, iconSize, iconSize);
            thumbnail = ThumbnailUtil.addIconToRightBottomOfImage(bmpSrcImage, iconBmp, iconMargin, iconMargin);

        } catch (IllegalArgumentException e) {
            PmoLog.e(TAG, e);
        }
        return thumbnail;
    }

    /**
     * プレイアイコン、及びフレームが添付されたサムネイルを生成する。<br>
     * ベース画像はアスペクト比を保持してwidthPixelSize×heightPixelSizeに収まるよう縮小される
     *
     * @param bmpSrcImage
     *            サムネイル生成対象元Bitmap
     * @param widthPixelSize
     *            サムネイルの横サイズ[pixel]
     * @param heightPixelSize
     *            サムネイルの縦サイズ[pixel]
     * @param addPlayIcon
     *            プレイアイコンを付加するか否か
     * @param framingInfo
     *            フレーミング情報
     * @return プレイアイコン、及びフレームが添付されたサムネイル画像
     */
    public static Bitmap createRectThumbnailWithFrame(Context context, Bitmap bmpSrcImage, int widthPixelSize,
            int heightPixelSize, boolean addPlayIcon, FramingInfoDto framingInfo) {
        // Stays null if either argument check fails. framingInfo is then not read.
        Bitmap thumbnail = null;
        try {
            if (null == bmpSrcImage) {
                throw new IllegalArgumentException("bmpSrcImage == null");
            }
            if (null == framingInfo) {
                throw new IllegalArgumentException("framingInfo == null");
            }
            float srcWidth = bmpSrcImage.getWidth();
            float srcHeight = bmpSrcImage.getHeight();
            // Fits the source inside widthPixelSize × heightPixelSize with the aspect ratio kept,
            // in the same way as createRectThumbnail.
            float scale = Math.min(widthPixelSize / srcWidth, heightPixelSize / srcHeight);
            int width = (int) (srcWidth * scale);
            int height = (int) (srcHeight * scale);
            Matrix scaleMatrix = new Matrix();
            scaleMatrix.preScale(scale, scale);
            Bitmap baseBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = ThumbnailUtil.createThumbnailBaseCanvas(baseBmp, width, height);
            Paint imgPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            canvas.drawBitmap(bmpSrcImage, scaleMatrix, imgPaint);
            // The framing fields are treated as percentages of the scaled bitmap. For example,
            // width 200, offsetX 10 and framing width 50 give startX 20 and endX 20 + 100 = 120.
            // Multiplying before dividing keeps the integer result from collapsing to zero.
            int startX = framingInfo.offsetX * width / 100;
            int startY = framingInfo.offsetY * height / 100;
            int endX = startX + framingInfo.width * width / 100;
            int endY = startY + framingInfo.height * height / 100;
            Rect frameRect = new Rect(startX, startY, endX, endY);
            Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            framePaint.setStyle(Paint.Style.STROKE);
            // The red stroke is 4 pixels wide and centred on the rectangle's edge, so part of it
            // can fall outside a frame that touches the bitmap border.
            framePaint.setStrokeWidth(4);
            framePaint.setColor(Color.RED);
            canvas.drawRect(frameRect, framePaint);

            // The icon is added after the frame, so it is drawn over any part of the frame under
            // the centre.
            if (addPlayIcon) {
                Bitmap iconBmp = BitmapUtil.decodeResource(context.getApplicationContext().getResources(), R.drawable.img_thm_video);
                thumbnail = ThumbnailUtil.addIconToCenterOfImage(baseBmp, iconBmp);
            } else {
                thumbnail = baseBmp;
            }
        } catch (IllegalArgumentException e) {
            PmoLog.e(TAG, e);
        }
        return thumbnail;
    }

    /**
     * 画像の中心にアイコンを付加したサムネイルを生成する。<br>
     *
     * @param image
     *            アイコンを付加する画像
     * @param icon
     *            アイコン
     *
     * @return アイコンが付加されたサムネイル
     */
    private static Bitmap addIconToCenterOfImage(Bitmap image, Bitmap icon) {
        // Returns null if either bitmap is null. Otherwise it returns a new mutable copy with the
        // icon drawn on it.
        Bitmap imageBmp = null;
        try {
            if (null == image) {
                throw new IllegalArgumentException("image == null");
            }
            if (null == icon) {
                throw new IllegalArgumentException("icon == null");
            }

            // Copying to ARGB_8888 with mutable set to true gives a drawable target even when the
            // input is immutable, and it leaves the input unchanged.
            imageBmp = image.copy(Bitmap.Config.ARGB_8888, true);
            Canvas canvas = new Canvas(imageBmp);

            // 表示サイズは元の画像サイズ(変更しない)
            int imgStartX = (image.getWidth() - icon.getWidth()) / 2;
            int imgStartY = (image.getHeight() - icon.getHeight()) / 2;
            Matrix translateMatrix = new Matrix();
            translateMatrix.setTranslate(imgStartX, imgStartY);
            Paint imgPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            canvas.drawBitmap(icon, translateMatrix, imgPaint);

        } catch (IllegalArgumentException e) {
            PmoLog.e(TAG, e);
        }
        return imageBmp;
    }

    /**
     * 画像の右下にアイコンを付加したサムネイルを生成する。<br>
     *
     * @param image
     *            アイコンを付加する画像
     * @param icon
     *            アイコン
     * @param marginRight
     *            右端からのマージン[pixel]
     * @param marginBottom
     *            下端からのマージン[pixel]
     *
     * @return アイコンが付加されたサムネイル
     */
    public static Bitmap addIconToRightBottomOfImage(Bitmap image, Bitmap icon, int marginRight, int marginBottom) {
        // Places the icon at its own size with its right and bottom edges inset by the margins.
        // Returns null if either bitmap is null.
        Bitmap imageBmp = null;
        try {
            if (null == image) {
                throw new IllegalArgumentException("image == null");
            }
            if (null == icon) {
                throw new IllegalArgumentException("icon == null");
            }

            // 画像、アイコンともにサイズを変更せずに付加する
            imageBmp = image.copy(Bitmap.Config.ARGB_8888, true);
            Canvas canvas = new Canvas(imageBmp);

            // Example: an image width of 160, an icon of 40 and a margin of 8 give x = 160 - 40 -
            // 8 = 112.
            int imgStartX = image.getWidth() - icon.getWidth() - marginRight;
            int imgStartY = image.getHeight() - icon.getHeight() - marginBottom;
            Matrix translateMatrix = new Matrix();
            translateMatrix.setTranslate(imgStartX, imgStartY);
            Paint imgPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            canvas.drawBitmap(icon, translateMatrix, imgPaint);

        } catch (IllegalArgumentException e) {
            PmoLog.e(TAG, e);
        }
        return imageBmp;
    }

    /**
     * 画像の左下にアイコンを付加したサムネイルを生成する。<br>
     *
     * @param image
     *            アイコンを付加する画像
     * @param icon
     *            アイコン
     * @param marginLeft
     *            左端からのマージン[pixel]
     * @param marginBottom
     *            下端からのマージン[pixel]
     *
     * @return アイコンが付加されたサムネイル
     */
    public static Bitmap addIconToLeftBottomOfImage(Bitmap image, Bitmap icon, int marginLeft, int marginBottom) {
        // Mirror of addIconToRightBottomOfImage, measured from the left edge instead of the right.
        Bitmap imageBmp = null;
        try {
            if (null == image) {
                throw new IllegalArgumentException("image == null");
            }
            if (null == icon) {
                throw new IllegalArgumentException("icon == null");
            }

            // 画像、アイコンともにサイズを変更せずに付加する
            imageBmp = image.copy(Bitmap.Config.ARGB_8888, true);
            Canvas canvas = new Canvas(imageBmp);

            // Only the bottom edge needs a size calculation. The left position is the margin
            // itself.
            int imgStartX = marginLeft;
            int imgStartY = image.getHeight() - icon.getHeight() - marginBottom;
            Matrix translateMatrix = new Matrix();
            translateMatrix.setTranslate(imgStartX, imgStartY);
            Paint imgPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            canvas.drawBitmap(icon, translateMatrix, imgPaint);

        } catch (IllegalArgumentException e) {
            PmoLog.e(TAG, e);
        }
        return imageBmp;
    }

    /**
     * 画像の中心にアイコンを付加したサムネイルを生成する。<br>
     * アイコン画像はイメージサイズ分にリサイズされる。<br>
     *
     * @param image
     *            アイコンを付加する画像
     * @param icon
     *            アイコン
     * @param imageSize
     *            アイコン画像のサイズ
     *
     * @return アイコンが付加されたサムネイル
     */
    public static Bitmap addIconToCenterOfImage(Bitmap image, Bitmap icon, int imageSize) {
        // Public overload that scales the icon instead of drawing it at its own size. It returns
        // null for a null input, or when a non-square icon cannot be cropped.
        Bitmap imageBmp = null;
        try {
            if (null == image) {
                throw new IllegalArgumentException("bmpThumbnail == null");
            }
            if (null == icon) {
                throw new IllegalArgumentException("bmpIcon == null");
            }

            // アイコンを付加する画像はサイズを変更しない
            imageBmp = image.copy(Bitmap.Config.ARGB_8888, true);
            Canvas canvas = new Canvas(imageBmp);

            // アイコンのみをリサイズして付加する
            // 正方形でないアイコンのみ正方形に切り抜く
            Bitmap iconBmp = null;
            // imgPixelSize is set equal to imageSize, so the centring offsets computed below are
            // always 0 and the scaled icon is drawn at the top-left origin.
            int imgPixelSize = imageSize;

            // Non-square icons are cropped to a square first, so that scaling by the width gives
            // equal sides. Square icons are just copied.
            if (icon.getWidth() != icon.getHeight())
            {
                iconBmp = BitmapUtil.cropBitmapToSquare(icon);
                if (null == iconBmp) {
                    throw new IllegalStateException("iconBmp == null");
                }
            }
            else
            {
                iconBmp = icon.copy(Bitmap.Config.ARGB_8888,true);
            }
            int bmpPixelSize = iconBmp.getWidth();
            // Example: a 96-pixel icon and an imageSize of 160 give 160/96 ≈ 1.67, which scales
            // the icon to about 160 pixels.
            float scaleFactor = (float) imgPixelSize / (float) bmpPixelSize;
            Matrix imgMatrix = new Matrix();
            imgMatrix.preScale(scaleFactor, scaleFactor);
            Bitmap scaledBmp = Bitmap.createBitmap(iconBmp, 0, 0, iconBmp.getWidth(), iconBmp.getHeight(), imgMatrix, true);
            int imgStartX = (imageSize - imgPixelSize) / 2;
            int imgStartY = (imageSize - imgPixelSize) / 2;
            Matrix translateMatrix = new Matrix();
            translateMatrix.setTranslate(imgStartX, imgStartY);
            Paint imgPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            canvas.drawBitmap(scaledBmp, translateMatrix, imgPaint);
        } catch (IllegalArgumentException e) {
            PmoLog.e(TAG, e);
        } catch (IllegalStateException e) {
            PmoLog.e(TAG, e);
        }
        return imageBmp;
    }

    /**
     * 壊れたファイルのサムネイルを生成する。
     *
     * @param imageWidth
     *            画像の幅
     * @param imageHeight
     *            画像の高さ
     * @param iconSize
     *            アイコンサイズ
     * @return サムネイル
     */
    public static Bitmap createBrokenThumbnail(Context context, int imageWidth, int imageHeight, int iconSize) {
        // Returns null if the bitmap cannot be created or the broken-file icon cannot be decoded.
        // A null context throws NullPointerException, which is not caught.
        Bitmap thumbnail = null;
        try {
            Bitmap baseBmp = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
            if (null == baseBmp) {
                throw new IllegalStateException();
            }
            // The returned Canvas is not kept. The call only paints the transparent rectangle onto
            // baseBmp.
            ThumbnailUtil.createBaseCanvas(baseBmp, imageWidth, imageHeight);
            // The icon is requested at iconSize, but the overload below rescales it to imageWidth.
            Bitmap iconBmp = BitmapUtil.decodeResource(context.getApplicationContext().getResources(), R.drawable.img_thm_broken, iconSize, iconSize);
            if (null == iconBmp) {
                throw new IllegalStateException();
            }
            // Because imageWidth is passed as the icon size, the icon is scaled to the image's
            // width and drawn from the top-left corner.
            thumbnail = ThumbnailUtil.addIconToCenterOfImage(baseBmp, iconBmp, imageWidth);
        } catch (IllegalStateException e) {
            PmoLog.e(TAG, e);
        }
        return thumbnail;
    }

    /**
     * Wraps baseBmp in a Canvas and paints a transparent rectangle over the given area before
     * returning the canvas for further drawing.
     */
    private static Canvas createBaseCanvas(Bitmap baseBmp, int widthPixelSize, int heightPixelSize) {
        Canvas canvas = new Canvas(baseBmp);
        Paint imgPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        imgPaint.setColor(Color.TRANSPARENT);
        canvas.drawRect(0, 0, widthPixelSize, heightPixelSize, imgPaint);
        return canvas;
    }

    /**
     * Same steps as createBaseCanvas. It is used by the rect-thumbnail builders before they draw
     * the scaled source.
     */
    private static Canvas createThumbnailBaseCanvas(Bitmap baseBmp, int widthPixelSize, int heightPixelSize) {
        Canvas canvas = new Canvas(baseBmp);
        Paint imgPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        imgPaint.setColor(Color.TRANSPARENT);
        canvas.drawRect(0, 0, widthPixelSize, heightPixelSize, imgPaint);
        return canvas;
    }

    /**
     * 画像をリサイズして、指定した色のbackgroundを付ける
     *
     * @param iconPixelSize  画像のサイズ
     * @param targetPixelWidth  背景の大きさ(width)
     * @param targetPixelHeight 背景の大きさ(height)
     * @param backgroundColor   背景色
     */
    public static Bitmap createRectImageWithIcon(Bitmap bmpIcon, int iconPixelSize, int targetPixelWidth, int targetPixelHeight, int backgroundColor) {
        // Example of the centring: a 300×200 target with a 64-pixel icon places the icon at ((300
        // - 64) / 2, (200 - 64) / 2) = (118, 68).
        Bitmap thumbnail = null;
        try {

            //背景作成
            thumbnail = Bitmap.createBitmap(targetPixelWidth, targetPixelHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(thumbnail);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            paint.setColor(backgroundColor);
            // The background is painted over the whole target before the icon, so any area the
            // icon leaves uncovered shows backgroundColor.
            canvas.drawRect(0, 0, targetPixelWidth, targetPixelHeight, paint);

            //アイコンサイズ設定
            int bmpPixelSize = bmpIcon.getWidth();

            // The scale comes from the icon's width alone. A non-square icon keeps its aspect
            // ratio, so its height becomes iconPixelSize times height/width.
            float scaleFactor = (float) iconPixelSize / (float) bmpPixelSize;
            Matrix imgMatrix = new Matrix();
            imgMatrix.preScale(scaleFactor, scaleFactor);

            //アイコンサイズをリサイズ
            Bitmap iconBmp = Bitmap.createBitmap(bmpIcon, 0, 0, bmpIcon.getWidth(), bmpIcon.getHeight(), imgMatrix, true);

            //中央配置化
            int imgStartX = (targetPixelWidth - iconPixelSize) / 2;
            // The vertical offset also uses iconPixelSize, so a non-square icon is centred as if
            // it were square.
            int imgStartY = (targetPixelHeight - iconPixelSize) / 2;
            Matrix translateMatrix = new Matrix();
            translateMatrix.setTranslate(imgStartX, imgStartY);

            Paint imgPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

            //背景に描画
            canvas.drawBitmap(iconBmp, translateMatrix, imgPaint);

        } catch (IllegalStateException e) {
            PmoLog.e(TAG, e);
        }
        return thumbnail;
    }

    /**
     * 大きさを指定した長方形画像を作る
     *
     * @param targetPixelWidth  背景の大きさ(width)
     * @param targetPixelHeight 背景の大きさ(height)
     * @param backgroundColor   背景色
     */
    public static Bitmap createRectImage(int targetPixelWidth, int targetPixelHeight, int backgroundColor) {
        // Returns a bitmap of the target size filled with backgroundColor. Invalid sizes throw
        // IllegalArgumentException to the caller, which is not caught here.
        Bitmap thumbnail = null;
        try {

            //背景作成
            thumbnail = Bitmap.createBitmap(targetPixelWidth, targetPixelHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(thumbnail);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            paint.setColor(backgroundColor);
            // With the default fill style, this rectangle covers every pixel, so the colour's
            // alpha carries directly into the result.
            canvas.drawRect(0, 0, targetPixelWidth, targetPixelHeight, paint);

        } catch (IllegalStateException e) {
            PmoLog.e(TAG, e);
        }
        return thumbnail;
    }
}
