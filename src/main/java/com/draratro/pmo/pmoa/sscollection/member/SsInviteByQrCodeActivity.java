/*
 * Shows a QR code that encodes an invitation URL for the collection whose ID comes in the intent,
 * and lets the user replace it with a freshly requested one. onResume reads the ID and, unless a
 * request is pending or a URL is already held, asks PmoSsConnect for a URL. The reply arrives in
 * onSsInvitationUrlFetched, which hides the spinner and either draws the code through
 * replaceQrCode or reports the status. The drawn URL lives in mInvitationUrl and goes through
 * saved instance state, so a recreated screen can redraw the code without a new request. A visible
 * spinner is what marks a request as pending.
 */
package com.draratro.pmo.pmoa.sscollection.member;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.draratro.pmo.pmoa.activity.actionbar.ActionBar;
import com.draratro.pmo.pmoa.activity.actionbar.ActionBarActivity;
import com.draratro.pmo.pmoa.application.PmoBaseActivity;
import com.draratro.pmo.pmoa.application.PmoWebConnect;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.sscollection.pmo.PmoSsConnect;
import com.draratro.pmo.pmoa.util.PmoLog;
import com.draratro.pmo.pmoa.util.sitecatalyst.SiteCatalystHelper;
import com.google.zxing.WriterException;

import jp.co.draratro.tablet.PersonalSpace.R;

public class SsInviteByQrCodeActivity
        extends ActionBarActivity
        implements PmoSsConnect.SsInvitationUrlListener
{
    private static final String TAG = "SsInviteByQrCodeActivity";

    private ImageView mQrCodeImage;
    /**
     * Re-read from the intent on every onResume; the "New QR code" button also sends it.
     */
    private String mSsCollecitonId;
    private PmoSsConnect mPmoSsConnect;
    private ProgressBar mLoadingSpinner;
    /**
     * URL behind the code on screen; it is null while a request is pending or after a failed draw,
     * and an empty value makes onResume request one.
     */
    private String mInvitationUrl;



    public SsInviteByQrCodeActivity()
    {
        // The screen name here is fixed, so it is handed to the base class at construction instead
        // of being set later in onCreate.
        super("UI-ADD-RCPT_QR");
    }

    /**
     * (非 Javadoc)
     *
     * @see com.draratro.pmo.pmoa.application.PmoBaseActivity#createPmoWebConnect(
     * com.draratro.pmo.pmoa.application.PmoBaseActivity)
     */
    @Override
    protected PmoWebConnect createPmoWebConnect(PmoBaseActivity activity)
    {
        // Built once and then reused, so requests and cache removal go through the same connection
        // object.
        if (mPmoSsConnect == null) {
            mPmoSsConnect = new PmoSsConnect(activity);
        }
        return mPmoSsConnect;
    }

    /*****************************************
     *  Override Methods by Activity/Fragment 
     *****************************************/

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        try {
            // Any set-up failure is only logged, so the activity stays open with whatever views
            // were bound before the exception.
            super.onCreate(savedInstanceState);

            setContentView(R.layout.ss_invite_by_qr_code_activity);

            /*--------------------------*
             * Action Bar
             *--------------------------*/
            Resources resources = getResources();
            mActionBar.setMainTitleAndIcon(
                    resources.getString(R.string.str_action_ss_invitebyqrcode),
                    resources.getDrawable(R.drawable.img_appicon_actionbar_withindicator),
                    ActionBar.IconAction.ICON_ACTION_UP_NAVIGATION);
            mActionBar.setBackgroundSsDefault();

            mLoadingSpinner = (ProgressBar) super.findViewById(R.id.loading_spinner);
            // Starting hidden lets the first onResume see "no request pending" and send one.
            mLoadingSpinner.setVisibility(View.INVISIBLE);

            /*--------------------------*
             * QR code image view
             *--------------------------*/
            mQrCodeImage = (ImageView) super.findViewById(R.id.img_qr_code);

            /*--------------------------*
             * Button "New QR code"
             *--------------------------*/
            Button newQrBtn = (Button) super.findViewById(R.id.btn_new_qr_code);
            newQrBtn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // requestInvitationUrl clears mInvitationUrl, so the old code is gone from
                    // saved state even before the new one arrives.
                    requestInvitationUrl(mSsCollecitonId);
                }
            });

            /*--------------------------*
             * Button "Done"
             *--------------------------*/
            Button doneBtn = (Button) super.findViewById(R.id.btn_done);
            doneBtn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Finishes with RESULT_OK; SsInviteGuestsActivity treats that as an invitation
                    // sent and closes too.
                    finishActivityBySucceeded();
                }
            });
        }
        catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        try {
            // SS collection ID
            Intent intent = super.getIntent();
            if (intent != null) {
                // Read on each resume instead of once in onCreate; an intent with no extra leaves
                // the previous value in place.
                mSsCollecitonId = intent.getStringExtra(
                        "jp.co.draratro.tablet.PersonalSpace.KEY_SS_COLLECTION_ID");
            }
            if (TextUtils.isEmpty(mSsCollecitonId)) {
                // Caught below, which shows a toast and finishes with RESULT_CANCELED.
                throw new IllegalStateException(
                        "KEY_SS_COLLECTION_ID == empty");
            }

            // Request SS invitation URL if there is no cached one
            if (!isLoadingSpinnerVisible() && TextUtils.isEmpty(mInvitationUrl)) {
                // Skipped when a reply is pending or a URL is held, e.g. after
                // onRestoreInstanceState, which runs before onResume, has redrawn the code; so
                // recreating the screen does not request a new URL.
                requestInvitationUrl(mSsCollecitonId);
            }
        }
        catch (Exception e) {
            PmoLog.e(TAG, e);
            super.showToast(R.string.str_error_general_tryagainlater);
            finishActivityByCancelled();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (!TextUtils.isEmpty(mInvitationUrl)) {
            // Only a non-empty URL is stored, so an absent key means nothing was on screen.
            outState.putString("mInvitationUrl", mInvitationUrl);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // getString gives null when the key is absent, leaving mInvitationUrl empty so onResume
        // requests a URL.
        mInvitationUrl = savedInstanceState.getString("mInvitationUrl");
        if (!TextUtils.isEmpty(mInvitationUrl)) {
            try {
                // Uses the same suffix and size argument as replaceQrCode, so the redrawn code
                // matches the one shown before.
                Bitmap bitmap = QrCodeUtil.generateQrCode(mInvitationUrl + "&mf=invitedbyqr", 500);
                if (bitmap != null) {
                    mQrCodeImage.setImageBitmap(bitmap);
                } else {
                    // Clearing the URL makes the next onResume fetch one instead of leaving a
                    // blank image.
                    mInvitationUrl = null;
                }
            } catch (WriterException e) {
                PmoLog.e(TAG, e);
                mInvitationUrl = null;
            }
        }
    }

    /*****************************************
     *  Private methods
     *****************************************/

    /**
     * Finish this activity by cancelled.
     */
    private void finishActivityByCancelled()
    {
        PmoLog.v(TAG);
        super.setResult(RESULT_CANCELED);
        super.finish();
    }

    /**
     * Finish this activity by succeeded.
     */
    private void finishActivityBySucceeded()
    {
        PmoLog.v(TAG);
        // OK is returned with no data intent.
        super.setResult(RESULT_OK, null);
        super.finish();
    }

    /**
     * Request a new SS invitation URL.
     *
     * @param ssCollectionId SS collection ID
     */
    private void requestInvitationUrl(String ssCollectionId)
            throws IllegalArgumentException, IllegalStateException
    {
        PmoLog.v(TAG);
        // The reply is delivered to this activity through onSsInvitationUrlFetched, since it is
        // passed as the listener.
        mPmoSsConnect.requestSsInvitationUrl(this, ssCollectionId, this);
        // showLoadingSpinner returns true only when it made the spinner visible, so a tap while a
        // reply is pending does not restart the fade-out.
        if (showLoadingSpinner()) {
            // Start "fade out" animation
            AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
            anim.setDuration(1000);
            // Fill-after keeps the old image transparent until replaceQrCode fades the new one in.
            anim.setFillAfter(true);
            mQrCodeImage.startAnimation(anim);
        }
        mInvitationUrl = null;
    }

    /**
     * Called when SS invitation URL of <code>ssCollectionID</code> is fetched.
     *
     * @param status       Status of the fetched URL
     * @param ssCollectionId   SSコレクションID
     * @param invitationUrl SSコレクションへの招待URL
     */
    @Override
    public void onSsInvitationUrlFetched(
            WebRequestManager.ResponseStatus status, String ssCollectionId, String invitationUrl)
    {
        // The spinner is hidden for every status, so a later resume or button tap can send another
        // request.
        PmoLog.d(TAG, "status: " + status);

        // Stop "loading" spinner
        dismissLoadingSpinner();

        /*--------------------------*
         * Error handling
         *--------------------------*/
        switch (status) {
        case SUCCEEDED:
            // replaceQrCode rejects an empty URL itself, so no check is needed here.
            replaceQrCode(invitationUrl);
            break;
        case NOT_FOUND:
            super.showToast(R.string.str_error_ss_ssnotfound);
            // The collection is gone, so there is nothing to invite to and the screen closes
            // cancelled.
            finishActivityByCancelled();
            break;
        case CONNECTION_ERROR:
            super.showToast(R.string.str_error_general_nonetwork);
            // The screen stays open with the old code faded out; the user can retry with "New QR
            // code".
            break;
        case LIMIT_REACHED:
            // Closes cancelled without a message.
            finishActivityByCancelled();
            break;
        default:
            super.showToast(R.string.str_error_general_tryagainlater);
            break;
        }
    }
    /**
     * Generate new QR code based on the new <code>invitationUrl</code> and put it to the image view.
     *
     * @param invitationUrl SS invitation URL
     */
    private void replaceQrCode(String invitationUrl)
    {
        try {
            if (TextUtils.isEmpty(invitationUrl)) {
                // Thrown to the local catch, which shows a toast; mInvitationUrl stays null, so
                // the next onResume retries.
                throw new IllegalStateException("invitationUrl is empty.");
            }

            // The fixed suffix goes only into the encoded text; mInvitationUrl keeps the bare URL,
            // and the restore path appends it again.
            Bitmap bitmap = QrCodeUtil.generateQrCode(invitationUrl + "&mf=invitedbyqr", 500);

            if (bitmap == null) {
                throw new IllegalStateException("bitmap == null");
            }

            // The image starts at alpha 0 and fades to full over one second, undoing the fade-out
            // left by requestInvitationUrl.
            mQrCodeImage.setImageBitmap(bitmap);

            // Start "fade in" animation
            AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
            anim.setDuration(1000);
            anim.setFillAfter(true);
            mQrCodeImage.startAnimation(anim);

            // Remove outdated invitation URL from SS memory cache
            mPmoSsConnect.removeCachedSsInvitationUrl(mSsCollecitonId);

            // Set only after the code is drawn, so any failure above leaves it null. The cached
            // URL removed just before is keyed by mSsCollecitonId, not by the ID the callback
            // received.
            mInvitationUrl = invitationUrl;

            // These events fire for each newly drawn code, including "New QR code" taps, but not
            // when the restore path redraws a saved code.
            SiteCatalystHelper.sendEvent("InviteToSsCollectionBy","InviteBy","qrcode");
            SiteCatalystHelper.sendEvent("InviteCountToSsCollection","InviteCount","1");
        }
        catch (Exception e) {
            PmoLog.e(TAG, e);
            super.showToast(R.string.str_error_general_tryagainlater);
        }
    }

    private boolean showLoadingSpinner()
    {
        boolean isStarted = false;
        // A missing spinner or one already showing leaves it unchanged and returns false.
        if (mLoadingSpinner != null &&
                mLoadingSpinner.getVisibility() != View.VISIBLE) {
            mLoadingSpinner.setVisibility(View.VISIBLE);
            isStarted = true;
        }
        return isStarted;
    }

    private void dismissLoadingSpinner()
    {
        // The visibility check keeps repeated calls harmless.
        if (mLoadingSpinner != null &&
                mLoadingSpinner.getVisibility() != View.INVISIBLE) {
            mLoadingSpinner.setVisibility(View.INVISIBLE);
        }
    }

    private boolean isLoadingSpinnerVisible()
    {
        // A missing spinner counts as "not loading", so onResume may still send a request.
        return (mLoadingSpinner != null && mLoadingSpinner.getVisibility() == View.VISIBLE);
    }

}
