/*
 * Sends an update of an SS collection's title, description and representative image, then passes
 * the outcome to the caller's listener. requestToUpdateCollectionInfo checks its inputs and posts
 * the request, with this object registered to receive the raw response.
 * onUpdateSsCollectionInfoResponse reads the caller's listener back from the request context,
 * verifies the response, and reports one final status together with the collection ID.
 */
package com.draratro.pmo.pmoa.sscollection.pmo;

import com.draratro.pmo.pmoa.pmolib.api.context.UpdateSsCollectionInfoContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.UpdateSsCollectionInfoListener;
import com.draratro.pmo.pmoa.pmolib.api.result.UpdateSsCollectionInfoResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;

/**
 * 指定したSSコレクションのメタ情報を更新
 */
class SsUpdateCollectionInfo extends SsCommand implements UpdateSsCollectionInfoListener {

    private final static String TAG = "SsPutCollectionInfoSsPutCollectionInfo";

    /**
     * SSコレクションのメタ情報の更新API
     *
     * @param pmo            接続情報
     * @param ssCollectionId SSコレクションID
     * @param title          SSコレクションのタイトル
     * @param description    SSコレクションの説明
     * @param thumbnailId    代表画像のアイテムID
     * @param listener       リスナー
     * @throws IllegalArgumentException, IllegalStateException
     */
    public void requestToUpdateCollectionInfo(final PmoSsConnect pmo, final String ssCollectionId, final String title,
            final String description, final String thumbnailId,
            final PmoSsConnect.SsCollecitonInfoUpdateListener listener) throws IllegalArgumentException, IllegalStateException {

        PmoLog.v(TAG);

        // Each check runs before the post, so one that throws leaves no request sent; title,
        // description and thumbnail ID are passed on unchecked.
        WebRequestManager wrm = getVerifiedRequestManager(pmo);
        PmoSsVerifier.verifyCollectionId(ssCollectionId);
        PmoSsVerifier.verifySsListener(listener);
        // The caller's listener travels with the request while this object takes the raw response;
        // the response handler expects to find that listener as the context's user data.
        wrm.postUpdateSsCollectionInfoRequest(ssCollectionId, title, description, thumbnailId, listener, this);
    }

    // ******************************
    // ***** 結果取得 *****************
    // ******************************

    @Override
    public void onUpdateSsCollectionInfoResponse(final UpdateSsCollectionInfoContext context,
            final WebRequestManager.ResponseStatus responseStatus, final UpdateSsCollectionInfoResult result) {

        PmoLog.d(TAG, "ResponseStatus:" + responseStatus);

        // Keeps the reported status unless one of the checks below fails.
        WebRequestManager.ResponseStatus resultTmpStatus = responseStatus; // set initial value
        String ssCollectionId = null;
        PmoSsConnect.SsCollecitonInfoUpdateListener userData = null;
        try {
            PmoSsVerifier.verifyRequestContext(context);
            ssCollectionId = context.getSsCollectionId();
            Object tmpObj = context.getUserData();
            // A missing or wrongly typed user data object leaves userData null, so no listener is
            // called at the end.
            if (tmpObj != null && tmpObj instanceof PmoSsConnect.SsCollecitonInfoUpdateListener) {
                userData = (PmoSsConnect.SsCollecitonInfoUpdateListener) tmpObj;
            } else {
                throw new IllegalStateException("userData != SsCollecitonInfoUpdateListener");
            }

            PmoSsVerifier.verifyResponseStatus(responseStatus);
            PmoSsVerifier.verifyRequestResult(result);
        } catch (final Exception e) {
            PmoLog.e(TAG, e);
            // A failure status is passed through unchanged, but a SUCCEEDED response whose
            // context, status or result fails verification is reported as UNKNOWN, so the listener
            // never sees SUCCEEDED with an unusable result.
            if (responseStatus != WebRequestManager.ResponseStatus.SUCCEEDED) {
                resultTmpStatus = responseStatus;
            } else {
                resultTmpStatus = WebRequestManager.ResponseStatus.UNKNOWN;
            }

        }

        // When the context or its user data could not be read there is no one to notify, and the
        // response is only logged.
        if (userData != null) {
            userData.onSsCollectionInfoUpdated(resultTmpStatus, ssCollectionId);
        }
    }

}
