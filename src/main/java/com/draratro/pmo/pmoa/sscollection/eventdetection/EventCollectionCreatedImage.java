/*
 * Composes an 834x600 ARGB picture by drawing an avatar bitmap placed around a fixed centre point,
 * then drawing the bundled overlay over it from the origin. When no avatar is given, a default one
 * is made by cutting a drawable to a 150-pixel square and cropping that to a circle. The two
 * request methods look up the signed-in account and ask the image cache for its 150-pixel avatar.
 * One returns any bitmap the cache yields synchronously, with a listener for later; the other just
 * posts the request. The request methods and the default-avatar builder log failures and give
 * null, while the composer throws.
 */
package com.draratro.pmo.pmoa.sscollection.eventdetection;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.text.TextUtils;

import com.draratro.pmo.pmoa.application.account.AccountInfoDto;
import com.draratro.pmo.pmoa.application.account.AccountManager;
import com.draratro.pmo.pmoa.pmowebimagecache.FetchImageListener;
import com.draratro.pmo.pmoa.pmowebimagecache.PmoWebImageCache;
import com.draratro.pmo.pmoa.pmowebimagecache.request.AvatarImageRequest;
import com.draratro.pmo.pmoa.util.BitmapUtil;
import com.draratro.pmo.pmoa.util.PmoLog;
import com.draratro.pmo.pmoa.util.ThumbnailUtil;

import jp.co.draratro.tablet.PersonalSpace.R;

public class EventCollectionCreatedImage {

    private static final String TAG = EventCollectionCreatedImage.class.getSimpleName();

    public static final int BASE_IMAGE_WIDTH = 834;
    public static final int BASE_IMAGE_HEIGHT = 600;

    public static final int AVATAR_IMAGE_SIZE = 150;
    public static final int AVATAR_IMAGE_CENTER_X = 417;
    public static final int AVATAR_IMAGE_CENTER_Y = 465;

    private static final int DEFAULT_AVATAR_RES_ID = R.drawable.img_thm_avater;

    /**
     * Throws NullPointerException for a null context and IllegalStateException when the overlay
     * drawable cannot be decoded; the avatar argument may be null.
     */
    public static Bitmap genEventCollectionCreatedImage(final Context context, Bitmap circleAvatarImage) throws NullPointerException, IllegalArgumentException, IllegalStateException {

        if(context == null) {
            throw new NullPointerException("context == null");
        }

        if(circleAvatarImage == null) {
            circleAvatarImage = createDefaultAvatarImage(context);
        }

        Bitmap oobeImage = Bitmap.createBitmap(BASE_IMAGE_WIDTH, BASE_IMAGE_HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(oobeImage);

        Paint paint = new Paint();
        paint.setColor(Color.TRANSPARENT);
        canvas.drawRect(0, 0, BASE_IMAGE_WIDTH, BASE_IMAGE_WIDTH, paint);

        // place the avatar so that it is centered on the given point
        Matrix matrix = new Matrix();
        // Offsets the top-left corner by half the size. 417 - 75 = 342 and 465 - 75 = 390, so a
        // 150x150 avatar covers (342, 390) to (492, 540), centred on (417, 465).
        matrix.postTranslate(AVATAR_IMAGE_CENTER_X - AVATAR_IMAGE_SIZE/2, AVATAR_IMAGE_CENTER_Y - AVATAR_IMAGE_SIZE/2);
        Paint filteredPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        // avatar
        canvas.drawBitmap(circleAvatarImage, matrix, filteredPaint);

        BitmapFactory.Options options = new BitmapFactory.Options();
        // ARGB_8888 keeps the overlay's alpha, so the avatar below shows through the overlay's
        // transparent areas.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap resImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.img_event_collection_created, options);

        if (resImage == null) {
            throw new IllegalStateException("resImage == null");
        }

        // event_collection_created
        canvas.drawBitmap(resImage, 0, 0, filteredPaint);

        return oobeImage;
    }

    /**
     * Returns null, after logging, if the square thumbnail cannot be made or the circle crop
     * throws.
     */
    private static Bitmap createDefaultAvatarImage(final Context context) {

        Bitmap avatarImage = null;
        try {
            Bitmap squareImage = ThumbnailUtil.createSquareThumbnailFromResource(context, DEFAULT_AVATAR_RES_ID, AVATAR_IMAGE_SIZE, false, false);
            if(squareImage == null) {
                throw new IllegalStateException("squareImage == null");
            }

            avatarImage = BitmapUtil.cropBitmapToCircle(squareImage);
        } catch(Exception e) {
            PmoLog.e(TAG, e);
        }

        return avatarImage;
    }

    /**
     * Returns the cache's immediate bitmap, or null when the account is missing, its user id is
     * empty, or any step throws.
     */
    public static Bitmap requestAvatarImageIfNotCached(final Context context, final PmoWebImageCache pmoConnect, FetchImageListener.OnFetchAvatarImageListener listener) {

        Bitmap avatar = null;

        try {
            AccountInfoDto account = AccountManager.getMyAccountInfo(context);
            if(account == null) {
                throw new IllegalStateException("account == null");
            }

            if(TextUtils.isEmpty(account.mUserId)) {
                throw new IllegalStateException("account.mUserId == empty");
            }

            // The request holds the user id, the account's avatar-updated date and the same
            // 150-pixel size that the composer positions.
            AvatarImageRequest request = new AvatarImageRequest(account.mUserId, AVATAR_IMAGE_SIZE, account.mAvatarUpdatedDate, true, false, null);
            avatar = pmoConnect.requestAvatarImageIfNotCached(request, listener, 6);

        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }

        return avatar;
    }

    /**
     * Makes the same account checks and request as requestAvatarImageIfNotCached, but posts it
     * without a listener and returns nothing; failures are only logged.
     */
    public static void requestAvatarImage(final Context context, final PmoWebImageCache pmoConnect) {

        try {
            AccountInfoDto account = AccountManager.getMyAccountInfo(context);
            if(account == null) {
                throw new IllegalStateException("account == null");
            }

            if(TextUtils.isEmpty(account.mUserId)) {
                throw new IllegalStateException("account.mUserId == empty");
            }

            AvatarImageRequest request = new AvatarImageRequest(account.mUserId, AVATAR_IMAGE_SIZE, account.mAvatarUpdatedDate, true, false, null);
            pmoConnect.postAvatarImageRequest(request, null, 6);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }
}
