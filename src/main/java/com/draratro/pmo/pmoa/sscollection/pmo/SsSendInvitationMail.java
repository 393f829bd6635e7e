/*
 * Sends collection invitations by e-mail and reports which of the requested addresses the server
 * accepted. requestToSendSsInvitationMail validates its inputs and posts the address list with the
 * caller's listener as user data. onInviteSsCollectionByMailResponse starts from the requested
 * list as the failed set and moves each address the server reports as invited into the succeeded
 * list. It then passes both lists to the listener. findMailAddressIgnoreCase matches server
 * addresses to the requested ones regardless of case, so the caller gets back its own spelling.
 */
package com.draratro.pmo.pmoa.sscollection.pmo;

import android.text.TextUtils;

import com.draratro.pmo.pmoa.pmolib.api.context.InviteSsCollectionByMailContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.InviteSsCollectionByMailListener;
import com.draratro.pmo.pmoa.pmolib.api.result.InviteSsCollectionByMailResult;
import com.draratro.pmo.pmoa.pmolib.api.result.data.SsRecipientItem;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;

import java.util.ArrayList;
import java.util.List;

class SsSendInvitationMail extends SsCommand implements InviteSsCollectionByMailListener {

    private static final String TAG = "SsSendInvitationMail";

    public void requestToSendSsInvitationMail(
                                    final PmoSsConnect pmoSsConnect,
                                    final String ssCollectionId,
                                    final ArrayList<String> emailList,
                                    final PmoSsConnect.SsSendInvitationMailListener ssSendInvitationMailListener)
                                    throws IllegalArgumentException, IllegalStateException {

        PmoLog.v(TAG);

        WebRequestManager wrm = super.getVerifiedRequestManager(pmoSsConnect);

        PmoSsVerifier.verifyCollectionId(ssCollectionId);
        PmoSsVerifier.verifySsListener(ssSendInvitationMailListener);
        
        // A null or empty list is rejected before anything is posted. There is no mRequestSet
        // guard here, so repeated sends for one collection each go out.
        if (emailList == null || emailList.isEmpty()) {
            throw new IllegalStateException("emailList == empty");
        }

        wrm.postInviteSsCollectionByMailRequest(ssCollectionId, emailList, ssSendInvitationMailListener, this);

    }

    /***********************************
     * Callback
     ***********************************/

    @Override
    public void onInviteSsCollectionByMailResponse(
                                    final InviteSsCollectionByMailContext requestContext,
                                    final WebRequestManager.ResponseStatus responseStatus,
                                    final InviteSsCollectionByMailResult requestResult) {

        PmoLog.d(TAG, "ResponseStatus:" + responseStatus);

        PmoSsConnect.SsSendInvitationMailListener userListener = null;
        WebRequestManager.ResponseStatus ssResStt = responseStatus;
        String ssCollectionId = null;
        ArrayList<String> mailListSucceeded = null;
        ArrayList<String> mailListFailed = null;

        try {

            PmoSsVerifier.verifyRequestContext(requestContext);

            Object userData = requestContext.getUserData();
            if (userData == null || !(userData instanceof PmoSsConnect.SsSendInvitationMailListener)) {
                throw new IllegalStateException("invalid userData");
            }
            userListener = (PmoSsConnect.SsSendInvitationMailListener)userData;
            ssCollectionId = requestContext.getSsCollectionId();
            /* Every requested address counts as failed until the server confirms it */
            mailListFailed = requestContext.getEmailList();

            // If the status or result check fails here, the succeeded list stays null and the
            // failed list still holds every requested address.
            PmoSsVerifier.verifyResponseStatus(responseStatus);
            PmoSsVerifier.verifyRequestResult(requestResult);

            List<SsRecipientItem> invitedRecipientList = requestResult.mInvitedRecipients;
            if (invitedRecipientList == null) {
                throw new IllegalStateException("invitedRecipientList == empty");
            }

            mailListSucceeded = new ArrayList<String>(invitedRecipientList.size());
            for (SsRecipientItem recipientItem : invitedRecipientList) {
                String recipientMailUsedApp = null;
                if (recipientItem == null) {
                    PmoLog.e(TAG, "recipient == null");
                } else if (TextUtils.isEmpty(recipientItem.mEmail)) {
                    PmoLog.e(TAG, "recipient.mEmail == empty");
                } else if (!TextUtils.isEmpty((recipientMailUsedApp = findMailAddressIgnoreCase(recipientItem.mEmail, mailListFailed)))) {
                    /* Set succeeded mail address using app-side  */
                    mailListSucceeded.add(recipientMailUsedApp);
                    /* Remove the address from the failed list */
                    mailListFailed.remove(recipientMailUsedApp);
                }
            }

        } catch (Exception e) {
            PmoLog.e(TAG, e);
            // A SUCCEEDED response that failed a check is reported as UNKNOWN, with whatever the
            // two lists held at that point.
            if (responseStatus != WebRequestManager.ResponseStatus.SUCCEEDED) {
                ssResStt = responseStatus;
            } else {
                ssResStt = WebRequestManager.ResponseStatus.UNKNOWN;
            }
        }

        if (userListener != null) {
            // On failure either list may be null, depending on how far the response handling got.
            userListener.onSsInvitationMailSent(ssResStt, ssCollectionId, mailListSucceeded, mailListFailed);
        }

    }

    /**
     * Returns the first entry of mailList that equals baseMail ignoring case. It returns null when
     * baseMail is empty, mailList is null or nothing matches. Its own exceptions are caught and
     * logged, so callers get null rather than an exception.
     */
    private static String findMailAddressIgnoreCase(final String baseMail, final ArrayList<String> mailList) {
        String foundMail = null; /* This selects same as app-side mail */
        try {

            if (TextUtils.isEmpty(baseMail)) {
                throw new IllegalStateException("mailAddress == empty");
            }

            if (mailList == null) {
                throw new IllegalStateException("mailAddressList == null");
            }

            for (String mail : mailList) {
                // Empty entries are logged and passed over, so they can never be matched.
                if (TextUtils.isEmpty(mail)) {
                    PmoLog.e(TAG, "address == empty");
                } else if (baseMail.equalsIgnoreCase(mail)) {
                    foundMail = mail;
                    break;
                }
            }

        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
        return foundMail;
    }

}
