/*
 * Returns an invitation URL for a collection, using a copy stored on the device by
 * SsInvitationUrlStore when there is one. With a stored URL, the listener receives SUCCEEDED
 * through a Handler post, so the callback arrives after requestSsInvitationUrl returns, as a
 * network response would. Otherwise the request is posted once per collection ID. The response
 * handler takes the URL from the first invited recipient, saves it to the store using the
 * application context held in mAppContext, and reports it.
 */
package com.draratro.pmo.pmoa.sscollection.pmo;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.draratro.pmo.pmoa.pmolib.api.context.InvitationUrlSsCollectionContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.InvitationUrlSsCollectionListener;
import com.draratro.pmo.pmoa.pmolib.api.result.InvitationUrlSsCollectionResult;
import com.draratro.pmo.pmoa.pmolib.api.result.data.SsRecipientItem;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager.ResponseStatus;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;
import com.draratro.pmo.pmoa.sscollection.pmo.PmoSsConnect.SsInvitationUrlListener;

import java.util.List;

/**
 * コレクションの招待用URLを取得するタスク(Web APIラッパー)クラス.
 * 
 *
 */
class SsGetInvitationUrl extends SsCommand implements InvitationUrlSsCollectionListener {

	/**
	 * Logging tag.<br>
	 * 
	 */
	private static final String TAG = "SsGetInvitationUrl";
	
	/**
	 * Application context.<br>
	 * 
	 */
	private Context mAppContext;
	
	/**
	 * コレクションの招待用URLを取得する.
	 * <p>Web API、「InvitationUrlSsCollectionRequest」のラッパー</p>
	 * 
	 * @param context アプリケーションコンテキスト
	 * @param pmoSsConnect シェアのステートを管理するオブジェクト
	 * @param ssCollectionId 対象コレクションID
	 * @param listener
	 * @throws IllegalArgumentException, IllegalStateException
	 */
	public void requestSsInvitationUrl(Context context, PmoSsConnect pmoSsConnect,
			final String ssCollectionId, final SsInvitationUrlListener listener)
			throws IllegalArgumentException, IllegalStateException {
		PmoLog.v(TAG);
		
		// The application context lives as long as the process, so keeping it in the field does
		// not hold on to the caller's shorter-lived context.
		mAppContext = context.getApplicationContext();
		
		// Verify
		WebRequestManager requestManager = getVerifiedRequestManager(pmoSsConnect);
		PmoSsVerifier.verifyCollectionId(ssCollectionId);
		PmoSsVerifier.verifySsListener(listener);

		// 自端末で保持している招待URLを取得する。
		SsInvitationUrlStore invitationUrlStore = SsInvitationUrlStore.getVerifiedInvitationUrlStore();
		final String invitationUrl = invitationUrlStore.getSsInvitationUrl(context, ssCollectionId);

		// A null or empty stored URL sends the request to the network; any other value is returned
		// without a request.
		if (TextUtils.isEmpty(invitationUrl)) {
			// While a network request for this collection is pending, further calls post nothing
			// and their listeners get no callback.
			if (!mRequestSet.contains(ssCollectionId)) {
				mRequestSet.add(ssCollectionId);

				SsInvitationUrlListener userData = listener;
				requestManager.postInvitationUrlSsCollectionRequest(ssCollectionId, userData, this);
			}
		} else {
			// 端末内に保持している場合は、その招待URLをコールバックする。
			Handler handler = new Handler();
			// Handler() with no arguments binds to the calling thread's Looper, so this method
			// must run on a thread that has one; the posted Runnable then runs later on that same
			// thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onSsInvitationUrlFetched(
							ResponseStatus.SUCCEEDED, ssCollectionId, invitationUrl);
				}
			});
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onInvitationUrlSsCollectionResponse(InvitationUrlSsCollectionContext context,
			ResponseStatus responseStatus, InvitationUrlSsCollectionResult result) {
		PmoLog.d(TAG, "ResponseStatus:" + responseStatus);

		// Finish table.
		String ssCollectionId = null;

		// Callback.
		SsInvitationUrlListener listener = null;
		String invitationUrl = null;

		try {
			// Verify
			PmoSsVerifier.verifyRequestContext(context);

			Object o = context.getUserData();
			if (o == null || !(o instanceof SsInvitationUrlListener)) {
				throw new IllegalStateException("invalid userData");
			}
			listener = (SsInvitationUrlListener) o;

			ssCollectionId = context.getSsCollectionId();
			// Freed before the status check so a failed response does not block later requests for
			// the collection.
			mRequestSet.remove(ssCollectionId);

			PmoSsVerifier.verifyResponseStatus(responseStatus);
			PmoSsVerifier.verifyRequestResult(result);

			// mInvitedRecipientsの中身がカラの場合は招待URLがないためエラーとする。
			List<SsRecipientItem> invitationUrlList = result.mSsInvitedRecipients;
			// A missing or empty recipient list, or a null first entry, means there is no URL; it
			// is treated as an error, so the listener gets a null URL.
			if (invitationUrlList == null || invitationUrlList.isEmpty() || invitationUrlList.get(0) == null) {
				throw new IllegalStateException("invitationUrlList == empty");
			}

			// 先頭の招待URLを返す。
			invitationUrl = invitationUrlList.get(0).mInvitaionUrl;

			// APIから取得した招待URLを端末内に保存する。
			SsInvitationUrlStore invitationUrlStore = SsInvitationUrlStore.getVerifiedInvitationUrlStore();
			// Once saved, later requests for this collection are answered from the device without
			// a network call.
			invitationUrlStore.setSsInvitationUrl(mAppContext, ssCollectionId, invitationUrl);

		} catch (Exception e) {
			PmoLog.e(TAG, e);

			// An exception under SUCCEEDED is reported as UNKNOWN, so a null URL never comes with
			// success.
			if (responseStatus == ResponseStatus.SUCCEEDED) {
				responseStatus = ResponseStatus.UNKNOWN;
			}
		}

		if (listener != null) {
			listener.onSsInvitationUrlFetched(
					responseStatus, ssCollectionId, invitationUrl);
		}
	}

}
