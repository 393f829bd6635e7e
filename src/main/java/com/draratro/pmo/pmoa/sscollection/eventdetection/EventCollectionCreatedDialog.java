/*
 * Shows a dialog with only an OK button, whose body image combines the user's avatar with a
 * bundled picture. createDialog builds that image at once from whatever avatar the cache returns,
 * or from the default avatar when it returns none. It also registers a listener so that a later
 * fetch result regenerates the image in the same ImageView. show builds a new dialog only when
 * none is showing, and sends a page-name report after showing it. Any failure while building is
 * logged and gives null, and then nothing is shown.
 */
package com.draratro.pmo.pmoa.sscollection.eventdetection;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.draratro.pmo.pmoa.pmowebimagecache.FetchImageListener;
import com.draratro.pmo.pmoa.pmowebimagecache.PmoWebImageCache;
import com.draratro.pmo.pmoa.pmowebimagecache.request.AvatarImageResult;
import com.draratro.pmo.pmoa.util.PmoLog;
import com.draratro.pmo.pmoa.util.sitecatalyst.SiteCatalystHelper;

import jp.co.draratro.tablet.PersonalSpace.R;

public class EventCollectionCreatedDialog {

    private static final String TAG = EventCollectionCreatedDialog.class.getSimpleName();

    /**
     * The last dialog built by show, or null before the first show or after a failed build.
     */
    private AlertDialog mDialog;

    public void show(final Context context, final PmoWebImageCache pmoConnect) {
        if (!isShowing()) {
            // A failed build returns null and overwrites the previous dialog reference, so dismiss
            // and isShowing then act on nothing.
            mDialog = createDialog(context, pmoConnect);
            if(mDialog != null) {
                mDialog.show();
                // Reported only after the dialog was actually built and shown.
                SiteCatalystHelper.sendPageName("UI-DLG-1SS_CREATED_BY_EVENT");
            }
        }
    }

    public void dismiss() {
        if(mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    public boolean isShowing() {
        return mDialog != null && mDialog.isShowing();
    }

    @SuppressLint("InflateParams")
    private static AlertDialog createDialog(final Context context, final PmoWebImageCache pmoConnect) {
        AlertDialog dialog = null;
        try {
            LayoutInflater inflater = LayoutInflater.from(context);
            View bodyView = inflater.inflate(R.layout.event_collection_created_dialog_body, null);
            final ImageView imageView = (ImageView) bodyView.findViewById(R.id.img_event_colleciton_created);

            // Bound to the calling thread, which must have a Looper; otherwise the constructor
            // throws, the catch logs it and no dialog is returned.
            final Handler handler = new Handler();
            // Gives a cached avatar now or null; the listener is passed through to the cache for a
            // later result.
            final Bitmap avater = EventCollectionCreatedImage.requestAvatarImageIfNotCached(context, pmoConnect, new FetchImageListener.OnFetchAvatarImageListener() {
                @Override
                public void onAvatarImageFetched(AvatarImageResult result) {
                    updateAvatarImage(handler, context, result, imageView);
                }
            });

            // A null avatar makes the composer draw the default avatar, so the dialog always
            // starts with a picture.
            Bitmap image = EventCollectionCreatedImage.genEventCollectionCreatedImage(context, avater);
            imageView.setImageBitmap(image);

            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setTitle(R.string.str_label_photo_album_created)
                    .setView(bodyView)
                    .setPositiveButton(R.string.str_btn_ok, null);

            dialog = builder.create();
            // Together with setCancelable(false), OK is the only way to close the dialog: back key
            // and outside touches are ignored.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
        } catch(Exception e) {
            PmoLog.e(TAG, e);
        }

        return dialog;
    }

    private static void updateAvatarImage(Handler handler, final Context context, AvatarImageResult result, final ImageView imageView) {
        PmoLog.e(TAG);

        // A missing result or avatar leaves the image already shown untouched.
        if(result != null && result.avatar != null && imageView != null) {
            Bitmap image = EventCollectionCreatedImage.genEventCollectionCreatedImage(context, result.avatar);
            imageView.setImageBitmap(image);
        }
    }
}
