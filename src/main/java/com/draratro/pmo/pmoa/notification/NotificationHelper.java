/*
 * Supplies the parts of a notification: the app name, icon resources, the accent color, images,
 * the current hour and a launching PendingIntent. Large icons are sized to the
 * notification_large_icon_size dimension. Big pictures are as wide as the display and as tall as
 * the notification_big_picture_height dimension. Server images are fetched as thumbnails at a size
 * string derived from those pixels, decoded within the same bounds, and then rotated by the item's
 * stored EXIF orientation. Local photos go through ThumbnailUtil instead. fetchLargeIcon throws on
 * any failed step, while fetchBigPicture logs the failure and returns null.
 */
package com.draratro.pmo.pmoa.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.draratro.pmo.pmoa.content.ContentDto;
import com.draratro.pmo.pmoa.localphoto.LocalPhoto;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmowebimagecache.FetchFileResult;
import com.draratro.pmo.pmoa.pmowebimagecache.FetchImageSize;
import com.draratro.pmo.pmoa.pmowebimagecache.PmoImageFetcher;
import com.draratro.pmo.pmoa.util.BitmapUtil;
import com.draratro.pmo.pmoa.util.DeviceUtil;
import com.draratro.pmo.pmoa.util.DisplayUtil;
import com.draratro.pmo.pmoa.util.PmoLog;
import com.draratro.pmo.pmoa.util.ThumbnailUtil;

import java.util.Calendar;

import jp.co.draratro.tablet.PersonalSpace.R;

public class NotificationHelper {

    private static final String TAG = "NotificationHelper";

    /**
     * The text is read through the application context, so it comes from the app's own string
     * resources.
     */
    public static CharSequence getAppName(Context context) {
        return context.getApplicationContext().getText(R.string.str_common_pm_playmemoriesonline);
    }

    public static int getSmallAppIconResId() {
        return R.drawable.img_appicon_status;
    }

    /**
     * The color is meant for the notification's icon background and is later passed to the
     * builder's setColor.
     */
    public static int getLargeIconBgColor(Context context) {
        Context appContext = context.getApplicationContext();
        return appContext.getResources().getColor(R.color.notification_icon_background);
    }

    /**
     * This throws NullPointerException for a null context, which comes from the
     * getApplicationContext call in getLargeIcon.
     */
    public static Bitmap getLargeAppIcon(Context context) throws NullPointerException {
        return getLargeIcon(context, R.drawable.img_appicon_notificationbar);
    }

    public static Bitmap getLargeIcon(Context context, int drawableId) {
        Context appContext = context.getApplicationContext();
        // BitmapFactory.decodeResource returns null when the resource cannot be decoded, and that
        // null is passed straight back to the caller.
        return BitmapFactory.decodeResource(appContext.getResources(), drawableId);
    }

    /**
     * Each step is checked in order: fetch result, fetch status, payload, decode, rotation. The
     * first one that fails throws IllegalStateException, so callers must catch it. A null item
     * fails earlier, on item.mId.
     */
    public static Bitmap fetchLargeIcon(Context context, WebRequestManager manager, ContentDto item) throws IllegalStateException {
        PmoLog.v(TAG);
        Bitmap iconImage;
        Context appContext = context.getApplicationContext();
        int iconSize = appContext.getResources().getDimensionPixelSize(R.dimen.notification_large_icon_size);
        // The same pixel size is used both to choose the server thumbnail size and, below, to
        // bound the decode, so the bitmap fits the icon slot.
        String requestSize = FetchImageSize.getRequestSizeForSquareThumbnail(iconSize);
        FetchFileResult result = PmoImageFetcher.fetchThumbnailImage(manager, item.mId, requestSize);
        if (result == null) {
            throw new IllegalStateException("result == null");
        }
        if (result.fetchStatus != FetchFileResult.FetchStatus.SUCCEEDED) {
            throw new IllegalStateException("result.fetchStatus == " + result.fetchStatus);
        }
        if (result.binary == null) {
            throw new IllegalStateException("result.binary == null");
        }
        Bitmap decodedImage = BitmapUtil.decodeByteArray(result.binary, iconSize, iconSize);
        if (decodedImage == null) {
            throw new IllegalStateException("decodedImage == null");
        }
        // Rotation is applied only after decoding, using the orientation stored with the item
        // rather than anything read from the bytes.
        iconImage = BitmapUtil.applyExifOrientation(decodedImage, item.mThumbnailOrientation);
        if (iconImage == null) {
            throw new IllegalStateException("iconImage == null");
        }
        return iconImage;
    }

    /**
     * Unlike fetchLargeIcon, this method catches and logs every failure, including a null item, an
     * empty id or a failed fetch, and then returns null. Callers must check for null before
     * attaching the result to a notification.
     */
    public static Bitmap fetchBigPicture(Context context, WebRequestManager manager, ContentDto item) {
        Bitmap picImage = null;
        try {
            if (item == null) {
                throw new NullPointerException("item == null");
            }
            if (TextUtils.isEmpty(item.mId)) {
                throw new IllegalArgumentException("item.mId == empty");
            }
            // The width comes from the display and the height from a fixed dimension. For example,
            // a 1080-pixel-wide display asks for a 1080-wide rectangle that is as tall as that
            // dimension.
            int picPxWidth = DisplayUtil.getDisplayMetrics(context).widthPixels;
            int picPxHeight = context.getResources().getDimensionPixelSize(
                    R.dimen.notification_big_picture_height);
            String requestSize = FetchImageSize.getRequestSizeForRectangularImage(picPxWidth, picPxHeight);
            FetchFileResult result = PmoImageFetcher.fetchThumbnailImage(manager, item.mId, requestSize);
            // The three fetch checks are combined into one condition, and any exception raised
            // here ends in the catch below, which leaves picImage null.
            if (result == null || result.fetchStatus != FetchFileResult.FetchStatus.SUCCEEDED
                    || result.binary == null) {
                throw new IllegalStateException("PmoImageFetcher.fetchThumbnailImage() failed. status:"
                        + result.fetchStatus);
            }
            Bitmap decodedImage = BitmapUtil.decodeByteArray(result.binary, picPxWidth, picPxHeight);
            if (decodedImage == null) {
                throw new IllegalStateException("BitmapUtil.decodeByteArray() failed.");
            }
            picImage = BitmapUtil.applyExifOrientation(decodedImage, item.mThumbnailOrientation);
            if (picImage == null) {
                throw new IllegalStateException("BitmapUtil.applyExifOrientation() failed.");
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
        return picImage;
    }

    /**
     * This gives a local photo the same target size as fetchBigPicture. Argument errors are thrown
     * here rather than caught, so callers see NullPointerException or IllegalArgumentException.
     */
    public static Bitmap createBigPicture(Context context, LocalPhoto photo) {
        PmoLog.v(TAG);
        if (context == null) {
            throw new NullPointerException("context == null");
        }
        if (photo == null) {
            throw new NullPointerException("photo == null");
        }
        if (TextUtils.isEmpty(photo.mFilePath)) {
            throw new IllegalArgumentException("photo.filePath == empty");
        }
        Context ascontext = context.getApplicationContext();
        int dstWidth = DisplayUtil.getDisplayMetrics(ascontext).widthPixels;
        int dstHeight = ascontext.getResources().getDimensionPixelSize(R.dimen.notification_big_picture_height);
        return ThumbnailUtil.createRectBitmapFromImageFile(
                ascontext, photo.mContentId, photo.mFilePath, dstWidth, dstHeight, false, false);
    }

    /**
     * This builds a square bitmap from a local photo at the large-icon size, with the same checks
     * and thrown exceptions as createBigPicture.
     */
    public static Bitmap createLargeIcon(Context context, LocalPhoto photo) {
        PmoLog.v(TAG);
        if (context == null) {
            throw new NullPointerException("context == null");
        }
        if (photo == null) {
            throw new NullPointerException("photo == null");
        }
        if (TextUtils.isEmpty(photo.mFilePath)) {
            throw new IllegalArgumentException("photo.filePath == empty");
        }
        Context ascontext = context.getApplicationContext();
        int largeIconSize = ascontext.getResources().getDimensionPixelSize(R.dimen.notification_large_icon_size);
        return ThumbnailUtil.createRectBitmapFromImageFile(
                ascontext, photo.mContentId, photo.mFilePath, largeIconSize, largeIconSize, false, false);
    }

    /**
     * This derives a square icon by cropping a bitmap that already exists, instead of decoding the
     * photo file a second time.
     */
    public static Bitmap createLargeIconFromBigPicture(Context context, Bitmap bmpBigPicture) {
        PmoLog.v(TAG);
        int largeIconSize = context.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.notification_large_icon_size);
        return BitmapUtil.cropBitmapToRect(bmpBigPicture, largeIconSize, largeIconSize);
    }

    /**
     * Returns the hour of day, from 0 to 23, in the device's default time zone; for example, 18:45
     * gives 18. Pull notifications put this value in the launch intent, and it is sent with both
     * the show event and the tap event.
     */
    public static int getCurrentHour() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * PendingIntents that share a requestCode and an equivalent intent refer to the same entry.
     * FLAG_CANCEL_CURRENT discards the old entry and creates a new one, while FLAG_UPDATE_CURRENT
     * keeps the old entry but replaces its extras. Either way, a tap delivers the newest extras.
     */
    public static PendingIntent getPendingIntentForActivity(Context context, int requestCode, Intent activityIntent) {
        // Intentに対応するPendingIntentを生成.
        // KitKat以降は FLAG_CANCEL_CURRENT, それ以前は FLAG_UPDATE_CURRENT を使用する.
        return PendingIntent.getActivity(
                context,
                requestCode,
                activityIntent,
                DeviceUtil.hasKitKat() ? PendingIntent.FLAG_CANCEL_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
