/*
 * Shows a QR code that encodes an invitation link for one shared collection, whose ID comes from
 * the launching intent. onResume asks the server for a link unless one is already held or a
 * request is under way, which it judges from the loading spinner's visibility. The new-code button
 * asks again. Each request fades out the current code and shows the spinner. The callback hides
 * the spinner; on success it draws the code, fades it in and keeps the link, which is also saved
 * with the instance state. A full invitee list or a missing collection closes the screen as
 * cancelled.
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

import com.draratro.pmo.pmoa.activity.actionbar.ActionBarActivity;
import com.draratro.pmo.pmoa.application.PmoBaseActivity;
import com.draratro.pmo.pmoa.application.PmoWebConnect;
import com.draratro.pmo.pmoa.pmolib.api.result.InviteSsCollectionResultBase;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.sscollection.pmo.PmoSsConnect;
import com.draratro.pmo.pmoa.util.PmoLog;
import com.draratro.pmo.pmoa.util.sitecatalyst.SiteCatalystHelper;

import jp.co.draratro.tablet.PersonalSpace.R;

public class SsInviteViaQrCodeActivity extends ActionBarActivity 
                                       implements PmoSsConnect.SsInvitationUrlListener {
    private static final String TAG = "SsInviteViaQrCodeActivity";
    private PmoSsConnect mPmoSsConnect;
    private ProgressBar  mLoadingSpinner;
    private ImageView    mQrCodeImage;
    private String       mSsCollecitonId;
    /**
     * Current invitation link; null while a request is outstanding or before one succeeds, which
     * makes onResume request one.
     */
    private String       mInvitationUrl;
    
    public SsInviteViaQrCodeActivity() {
        super("UI-ADD-RCPT_QR");
    }    
    
    @Override
    protected PmoWebConnect createPmoWebConnect(PmoBaseActivity activity) {
        if (mPmoSsConnect == null) {
            mPmoSsConnect = new PmoSsConnect(activity);
        }
        return mPmoSsConnect;
    }
    
    @Override
    protected void onCreate(final Bundle savedInstanceState) {        
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.ss_invite_via_qr_code_activity);
    
            /* set actionbar */
            final Resources res = getResources();            
            mActionBar.setMainTitleAndIcon(res.getString(R.string.str_action_ss_invitebyqrcode),
                    res.getDrawable(R.drawable.img_appicon_actionbar_withindicator), 1);

            /* init widgets */
            mLoadingSpinner = (ProgressBar) findViewById(R.id.loading_spinner);
            mLoadingSpinner.setVisibility(View.INVISIBLE);
            
            mQrCodeImage = (ImageView) findViewById(R.id.img_qr_code);            
            
            final Button btn = (Button) findViewById(R.id.btn_new_qr_code);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Asks for a fresh link for the ID that onResume read from the intent.
                    requestInvitationUrl(mSsCollecitonId);                 
                }
            });
            
            final Button doneBtn = (Button) findViewById(R.id.btn_done);
            doneBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishActivityBySucceeded();
                }
            });
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        try {         
            // The ID is read here rather than in onCreate, so each return to the screen checks it
            // again; a missing ID closes the screen as cancelled.
            final Intent intent = getIntent();
            if (intent != null) {                
                mSsCollecitonId = intent.getStringExtra("jp.co.draratro.tablet.PersonalSpace.KEY_SS_COLLECTION_ID");
            }
            
            if (TextUtils.isEmpty(mSsCollecitonId)) {
                throw new IllegalStateException("KEY_SS_COLLECTION_ID == empty");        
            } else {
                // A request already in flight delivers its own result to the callback, so no
                // second request is sent.
                if(isLoadingSpinnerVisible()) {
                    return;  // don't request if the loading spinner is visible.
                } else {
                    if (TextUtils.isEmpty(mInvitationUrl)) {
                        requestInvitationUrl(mSsCollecitonId);
                    }
                }
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            showToast(R.string.str_error_general_tryagainlater);
            finishActivityByCancelled();
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a non-empty link is saved; when none was stored, restoring yields null and onResume
        // requests a new one.
        if (!TextUtils.isEmpty(mInvitationUrl)) {
            outState.putString("mInvitationUrl", mInvitationUrl);
        }
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // onRestoreInstanceState runs before onResume, so a restored link stops onResume from
        // requesting again.
        mInvitationUrl = savedInstanceState.getString("mInvitationUrl");
    }
    
    private void finishActivityByCancelled() {
        PmoLog.v(TAG);
        setResult(RESULT_CANCELED);
        finish();
    }

    private void finishActivityBySucceeded() {
        PmoLog.v(TAG);
        setResult(RESULT_OK, null);
        finish();
    }
    
    private void requestInvitationUrl(String ssCollectionId) throws IllegalArgumentException, IllegalStateException {
        PmoLog.v(TAG);
        // The request is sent before the spinner changes. The fade-out runs only when this call
        // made the spinner visible, so pressing the button during a request does not restart the
        // animation. Clearing mInvitationUrl last marks the screen as waiting for a new link.
        mPmoSsConnect.requestSsInvitationUrl(ssCollectionId, this);
        
        // starts animation
        if (showLoadingSpinner()) {
            // hides qr code image
            AlphaAnimation alpha = new AlphaAnimation(1, 0);
            alpha.setDuration(1000);
            // fillAfter keeps the image transparent after the 1000 ms fade until the fade-in on
            // success replaces it.
            alpha.setFillAfter(true);
            mQrCodeImage.startAnimation(alpha);            
        }
        
        mInvitationUrl = null;
    }
    
    // ------------------------------------------
    // # request listener
    // ------------------------------------------
    @Override
    public void onSsInvitationUrlFetched(
            WebRequestManager.ResponseStatus status,
            InviteSsCollectionResultBase.InviteSsCollectionResultStatus inviteStatus,
            String ssCollectionId,
            String invitationUrl
            ) {
        PmoLog.d(TAG, "status: " + status);        
        
        // The spinner is hidden before any branch, so every outcome, errors included, ends the
        // loading state.
        dissmissLoadingSpinner();
        
        // status is the transport outcome; inviteStatus is the server's answer and is read only
        // when the transport succeeded.
        switch (status) {
        case SUCCEEDED:
            switch (inviteStatus) {
            case SUCCEEDED:
                try {
                    if(TextUtils.isEmpty(invitationUrl)) {
                        throw new IllegalStateException("invitationUrl is empty.");
                    } else {
                        final int dimension = 500;
                        // The requested dimension of 500 is handed to QrCodeUtil, which builds the
                        // bitmap from the link text.
                        final Bitmap bitmap = QrCodeUtil.generateQrCode(invitationUrl, dimension);
                        
                        // A null or recycled bitmap cannot be shown, so both cases are handled as
                        // a failure with the retry toast.
                        if (bitmap == null || bitmap.isRecycled()) {
                            throw new IllegalStateException("bitmap == null");
                        }
                        mQrCodeImage.setImageBitmap(bitmap);
                        
                        final AlphaAnimation alphe = new AlphaAnimation(0, 1);
                        alphe.setDuration(1000);
                        alphe.setFillAfter(true);
                        mQrCodeImage.startAnimation(alphe);
                        
                        // Drops the connection's cached link for this collection once the new code
                        // is on screen.
                        mPmoSsConnect.removeCachedSsInvitationUrl(mSsCollecitonId);
                        mInvitationUrl = invitationUrl;
                        
                        // Reports one QR-code invitation through two analytics events.
                        SiteCatalystHelper.sendEvent("InviteToSsCollectionBy", "InviteBy", "qrcode");
                        SiteCatalystHelper.sendEvent("InviteCountToSsCollection", "InviteCount", "1");
                    }
                } catch (Exception e) {
                    PmoLog.e(TAG, e);
                    showToast(R.string.str_error_general_tryagainlater);
                }
                break;                
            // INVITEE_FULL closes without a toast, while ALBUM_NOT_FOUND shows a not-found toast
            // first.
            case INVITEE_FULL:
                finishActivityByCancelled();
                break;
                
            case ALBUM_NOT_FOUND:                
                showToast(R.string.str_error_ss_ssnotfound);
                finishActivityByCancelled();
                break;               
                
            default:
                showToast(R.string.str_error_general_tryagainlater);
            }
            break;
            
        // Connection errors and other statuses only show a toast; the screen stays open so the
        // user can press the new-code button.
        case CONNECTION_ERROR:
            showToast(R.string.str_error_general_nonetwork);
            break;

        default:
            showToast(R.string.str_error_general_tryagainlater);
            break;
        }
    }    

    // ------------------------------------------
    // # loading spinner
    // ------------------------------------------ 
    private boolean showLoadingSpinner() {
        // Returns true only when this call switched the spinner from hidden to visible;
        // requestInvitationUrl uses this to start the fade-out once.
        boolean result = false;
        if (mLoadingSpinner != null && mLoadingSpinner.getVisibility() != ProgressBar.VISIBLE) {
            mLoadingSpinner.setVisibility(ProgressBar.VISIBLE);
            result = true;
        }
        return result;
    }
    
    private void dissmissLoadingSpinner() {
        if (mLoadingSpinner != null && mLoadingSpinner.getVisibility() != ProgressBar.INVISIBLE) {
            mLoadingSpinner.setVisibility(ProgressBar.INVISIBLE);
        }
    }

    private boolean isLoadingSpinnerVisible() {
        // The spinner's visibility doubles as the in-flight flag that onResume checks.
        return (mLoadingSpinner != null &&
                mLoadingSpinner.getVisibility() == ProgressBar.VISIBLE);
        
    }
}
