/*
 * Entry screen for inviting guests to a collection. It first requests an invitation URL to confirm
 * invitations are possible, then offers NFC, QR code and email options, each opening a child
 * activity that receives the collection ID. Three areas (progress, method list, error) are
 * switched by showLoadingProgress, showInviteMethodList and showErrorView, each of which sets all
 * three so that one area shows. The intent action selects the new-collection variant, which
 * changes the screen name, icon, banner, "Not now" button and analytics label. When a child
 * returns RESULT_OK this screen also finishes with RESULT_OK. Any other return makes onResume
 * request the URL again.
 */
package com.draratro.pmo.pmoa.sscollection.member;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.draratro.pmo.pmoa.activity.actionbar.ActionBar;
import com.draratro.pmo.pmoa.activity.actionbar.ActionBarActivity;
import com.draratro.pmo.pmoa.application.ActivityResultDto;
import com.draratro.pmo.pmoa.application.PmoBaseActivity;
import com.draratro.pmo.pmoa.application.PmoWebConnect;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.sscollection.pmo.PmoSsConnect;
import com.draratro.pmo.pmoa.util.PmoLog;
import com.draratro.pmo.pmoa.util.sitecatalyst.SiteCatalystHelper;

import jp.co.draratro.tablet.PersonalSpace.R;

public class SsInviteGuestsActivity
        extends ActionBarActivity
        implements PmoSsConnect.SsInvitationUrlListener
{
    /*****************************************
     * 定数
     *****************************************/
    private static final String TAG = "SsInviteGuestsActivity";

    /**
     * Request codes given to startActivityForResult and matched in onResume; any other code there
     * counts as an error and closes the screen.
     */
    private static final int INTENT_REQUEST_INVITE_BY_NFC = 1;
    private static final int INTENT_REQUEST_INVITE_BY_QR_CODE = 2;
    private static final int INTENT_REQUEST_INVITE_BY_EMAIL = 3;

    /*****************************************
     * 変数
     *****************************************/
    /**
     * SSコレクションID。
     */
    private String mSsCollectionId;

    /**
     * 新規作成SSコレクションフラグ
     */
    private boolean mIsNewCollection;

    /**
     * ユーザーが招待を送信したかどうかを表すフラグ
     */
    private boolean mIsInvited;

    /**
     * PMOサーバーへのリクエストを担当する。
     */
    private PmoSsConnect mPmoSsConnect;

    /**
     * ローディングプログレスバーを表示するVIEW
     */
    private View mLoadingProgress;

    /**
     * 招待方法を表示するリストのVIEW
     */
    private View mInviteMethodList;

    /**
     * エラーを表示するVIEW
     */
    private View mErrorView;

    /**
     * エラーメッセージを表示するテキストVIEW
     */
    private TextView mErrorText;
    /**
     * リトライボタン
     */
    private Button mRetryButton;

    /*****************************************
     * 抽象メソッドの実装
     *****************************************/
    /**
     * コンストラクタ
     */
    public SsInviteGuestsActivity()
    {
        super(null); // At this point, mIsNewCollection has not yet set.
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
        // Built once and then reused, so every request in this screen goes through the same
        // connection object.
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
            // Any exception in set-up is only logged, so the activity stays open even with a
            // partly built UI.
            super.onCreate(savedInstanceState);

            setContentView(R.layout.ss_invite_guests_activity);

            // SS collection ID
            Intent intent = super.getIntent();
            if (intent == null) {
                // A null intent or empty ID ends set-up early. mSsCollectionId stays empty, so
                // onResume then shows a toast and finishes cancelled.
                throw new IllegalStateException("intent == null");
            }
            mSsCollectionId = intent.getStringExtra(
                    "jp.co.draratro.tablet.PersonalSpace.KEY_SS_COLLECTION_ID");
            if (TextUtils.isEmpty(mSsCollectionId)) {
                throw new IllegalStateException("KEY_SS_COLLECTION_ID == empty");
            }

            // ソーシャルコレクション作成後に招待画面起動するかどうかの判定
            mIsNewCollection = "jp.co.draratro.tablet.PersonalSpace.ACTION_INVITE_TO_NEW_SS_COLLECTION".equalsIgnoreCase(intent.getAction());

            /*--------------------------*
             * ViewName by SiteCatalyst
             *--------------------------*/
            super.setViewName(mIsNewCollection ?
                    "UI-NEW-SS_INVITE" : "UI-EDT-1SS_INVITE");
            /*--------------------------*
             * Action Bar
             *--------------------------*/
            Resources resources = getResources();
            // Hide UP icon in creating a new collection
            mActionBar.setMainTitleAndIcon(
                    resources.getString(R.string.str_action_ss_inviteguests),
                    resources.getDrawable(mIsNewCollection ?
                            R.drawable.img_appicon_actionbar_noindicator :
                            R.drawable.img_appicon_actionbar_withindicator), ActionBar.IconAction.ICON_ACTION_UP_NAVIGATION);
            // The icon without an indicator is chosen for a new collection, even though the UP
            // navigation action is still passed.
            mActionBar.setBackgroundSsDefault();

            /*--------------------------*
             * Views
             *--------------------------*/
            mLoadingProgress = super.findViewById(R.id.loading_progress);
            mErrorView = super.findViewById(R.id.ss_invite_error);
            mErrorText = (TextView) super.findViewById(R.id.ss_invite_error_message);
            mRetryButton = (Button) super.findViewById(R.id.ss_invite_error_retry_btn);
            // Retry sends the request again, which switches back to the progress area.
            mRetryButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    requestInvitationUrl(mSsCollectionId);
                }
            });

            mInviteMethodList = super.findViewById(R.id.ss_invite_body_layout);

            View inviteByNfcBtn = super.findViewById(R.id.ss_invite_by_nfc);
            inviteByNfcBtn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    inviteByNfc();
                }
            });

            View inviteByEmail  = super.findViewById(R.id.ss_invite_by_email);
            inviteByEmail.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                inviteByEmail();
                }
            });

            View inviteByQrCode = super.findViewById(R.id.ss_invite_by_qrcode);
            inviteByQrCode.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    inviteByQrCode();
                }
            });

            // NFC未サポート時は、NFC招待ボタンを非表示にする
            SsNfcHelper ssNfcHelper = new SsNfcHelper(this, null);
            // The helper is built with a null second argument just to ask about NFC support; on
            // devices without it the NFC row is removed from the layout.
            if (!ssNfcHelper.isNfcSupported()) {
                inviteByNfcBtn.setVisibility(View.GONE);
            }

            // ソーシャルコレクション作成完了メッセージ表示
            final int visibility = mIsNewCollection ? View.VISIBLE : View.GONE;
            // mIsNewCollection is also false when the intent has no action, because
            // equalsIgnoreCase(null) returns false, so a plain launch shows no banner.
            View view = findViewById(R.id.txt_new_collection);
            View bar = findViewById(R.id.bar_new_collection);
            view.setVisibility(visibility);
            bar.setVisibility(visibility);

            // 「後で」ボタンはソーシャルコレクション作成後のみ表示
            Button notNowBtn = (Button) findViewById(R.id.btn_not_now);
            // "Not now" finishes with RESULT_OK, like a sent invitation, but leaves mIsInvited
            // false, so onDestroy sends no "Finish" event.
            notNowBtn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    finishActivityBySucceeded();
                }
            });
            // The button is hidden for an existing collection, leaving the UP icon as the only way
            // back.
            notNowBtn.setVisibility(mIsNewCollection ? View.VISIBLE : View.GONE);

            // ソーシャルコレクション 招待 (経路:新規作成時or既存コレクションからの招待)
            SiteCatalystHelper.sendEvent("InviteToSsCollection", mIsNewCollection ? "InviteToNewSsCollection" : "InviteToExistingSsCollection", "Start");
        }
        catch (Exception e) {
            // Only logged; onResume still runs and fails on an empty ID.
            PmoLog.e(TAG, e);
        }
    }

    @Override
    protected void onResume() 
    {
        super.onResume();

        try {
            // NFC招待 / QR招待 / メール招待の完了通知を受けとる
            ActivityResultDto result = mActivityResult;
            // Cleared before it is examined, so each result is handled once; later resumes without
            // a new result skip the switch.
            mActivityResult = null;
            if (result != null) {
                switch (result.mRequestCode) {
                case INTENT_REQUEST_INVITE_BY_NFC:
                    // RESULT_OK from any of the three children sets mIsInvited and closes this
                    // screen; the return skips the URL request below.
                    if (result.mResultCode == RESULT_OK) {
                        mIsInvited = true;
                        finishActivityBySucceeded();
                        return;
                    }
                    // A cancelled child falls through to request the URL again, which refreshes
                    // the method list.
                    break;
                case INTENT_REQUEST_INVITE_BY_QR_CODE:
                    if (result.mResultCode == RESULT_OK) {
                        mIsInvited = true;
                        finishActivityBySucceeded();
                        return;
                    }
                    break;
                case INTENT_REQUEST_INVITE_BY_EMAIL:
                    if (result.mResultCode == RESULT_OK) {
                        mIsInvited = true;
                        finishActivityBySucceeded();
                        return;
                    }
                    break;
                default:
                    // Caught below: a toast is shown and the screen finishes cancelled.
                    throw new IllegalStateException(
                            "RequestCode: " + result.mRequestCode);
                }
            }

            if (TextUtils.isEmpty(mSsCollectionId)) {
                throw new IllegalStateException(
                        "mSsCollectionId == empty");
            }
            // Runs on each resume that does not finish the screen, including the first one and
            // every return from a cancelled child.
            requestInvitationUrl(mSsCollectionId);
        }
        catch (Exception e) {
            PmoLog.e(TAG, e);
            super.showToast(R.string.str_error_general_tryagainlater);
            finishActivityByCancelled();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onDestroy() 
    {
        super.onDestroy();
        if (mIsInvited) {
            // ソーシャルコレクションへの招待終了 (招待通知ON)
            SiteCatalystHelper.sendEvent("InviteToSsCollection", "InviteToSsCollection", "Finish");
        }
    }

    /*****************************************
     *  Private methods
     *****************************************/

    /**
     * SSコレクションへの招待URLのリクエストを開始する。
     * サーバーからのレスポンスは onSsInvitationUrlFetched() を介して通知される。
     */
    private void requestInvitationUrl(String ssCollectionId)
    {
        // Errors here are shown as a toast instead of being thrown, so button handlers and
        // onResume do not close the screen because of them.
        PmoLog.v(TAG);
        try {
            // show loading progress
            showLoadingProgress();

            // The reply comes back to this activity through onSsInvitationUrlFetched, since it is
            // passed as the listener.
            mPmoSsConnect.requestSsInvitationUrl(this, ssCollectionId, this);
        }
        catch (Exception e) {
            PmoLog.e(TAG, e);
            super.showToast(R.string.str_error_general_tryagainlater);
        }
    }

    /**
     * 成功・失敗の照覧を受け取る
     *
     * @param status        Status of the fetched URL
     * @param ssCollectionId    SSコレクションID
     * @param invitationUrl  SSコレクションへの招待URL
     */
    @Override
    public void onSsInvitationUrlFetched(
            WebRequestManager.ResponseStatus status, String ssCollectionId, String invitationUrl)
    {
        // Every status ends in one of three outcomes: the method list, the error area, or
        // finishing with RESULT_CANCELED.
        PmoLog.d(TAG, "status: " + status);

        try {
            /*--------------------------*
             * 成功・エラーのハンドリング
             *--------------------------*/
            switch (status) {
            case SUCCEEDED:
                // URLがnullの場合は例外となりエラー表示になる
                Uri.parse(invitationUrl);
                // The URL is only checked and not stored; each child activity receives just the
                // collection ID.
                showInviteMethodList();
                break;
            case NOT_FOUND:
                super.showToast(R.string.str_error_ss_ssnotfound);
                // There is no collection to invite to, so the screen closes instead of offering a
                // retry.
                finishActivityByCancelled();
                break;
            case CONNECTION_ERROR:
                // Network failure keeps the retry button, because a later attempt may succeed.
                showErrorView(R.string.str_error_ss_geturl_nonetwork, true);
                break;
            case LIMIT_REACHED:
                // The guest limit is not transient, so the error is shown without a retry button.
                showErrorView(R.string.str_error_ss_guestslimit, false);
                break;
            default:
                showErrorView(R.string.str_error_general_tryagainlater, true);
                break;
            }
        }
        catch (Exception e) {
            PmoLog.e(TAG, e);
            // Catches the null URL rejected by Uri.parse and any view failure, showing a generic
            // error with retry.
            showErrorView(R.string.str_error_general_tryagainlater, true);
        }
    }

    /**
     * 招待方法のリスト（NFC、QR、メール）を表示する
     */
    private void showInviteMethodList()
    {
        try {
            // All three areas are set on every call, so the view shown last never lingers.
            mLoadingProgress.setVisibility(View.GONE);
            mInviteMethodList.setVisibility(View.VISIBLE);
            mErrorView.setVisibility(View.GONE);
        }
        catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * ローディングプログレスを表示する
     */
    private void showLoadingProgress()
    {
        try {
            mLoadingProgress.setVisibility(View.VISIBLE);
            mInviteMethodList.setVisibility(View.GONE);
            mErrorView.setVisibility(View.GONE);
        }
        catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * エラーを表示する
     *
     * @param errorResId       エラーメッセージのリソース
     * @param isRetryAvailable リトライボタン表示フラグ
     */
    private void showErrorView(int errorResId, boolean isRetryAvailable)
    {
        try {
            mLoadingProgress.setVisibility(View.GONE);
            mInviteMethodList.setVisibility(View.GONE);
            mErrorView.setVisibility(View.VISIBLE);
            mErrorText.setText(errorResId);
            // Hiding retry leaves the user only the UP navigation, or "Not now" on a new
            // collection.
            mRetryButton.setVisibility(isRetryAvailable ? View.VISIBLE : View.GONE);
        }
        catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    private void inviteByNfc()
    {
        Intent intent = new Intent(SsInviteGuestsActivity.this, SsInviteByNfcActivity.class);
        intent.putExtra("jp.co.draratro.tablet.PersonalSpace.KEY_SS_COLLECTION_ID", mSsCollectionId);
        // The request code lets onResume tell which invitation method returned.
        startActivityForResult(intent, INTENT_REQUEST_INVITE_BY_NFC);
    }

    private void inviteByQrCode()
    {
        Intent intent = new Intent(SsInviteGuestsActivity.this, SsInviteByQrCodeActivity.class);
        intent.putExtra("jp.co.draratro.tablet.PersonalSpace.KEY_SS_COLLECTION_ID", mSsCollectionId);
        startActivityForResult(intent, INTENT_REQUEST_INVITE_BY_QR_CODE);
    }

    private void inviteByEmail()
    {
        Intent intent = new Intent(SsInviteGuestsActivity.this, SsInviteByEmailActivity.class);
        intent.putExtra("jp.co.draratro.tablet.PersonalSpace.KEY_SS_COLLECTION_ID", mSsCollectionId);
        startActivityForResult(intent, INTENT_REQUEST_INVITE_BY_EMAIL);
    }

    /**
     * キャンセルをセットしてActivtyを終了する
     */
    private void finishActivityByCancelled()
    {
        PmoLog.v(TAG);
        // Used when the collection is missing or set-up fails, so the caller gets RESULT_CANCELED.
        super.setResult(RESULT_CANCELED);
        super.finish();
    }

    /**
     * OKをセットしてActivtyを終了する
     */
    private void finishActivityBySucceeded()
    {
        PmoLog.v(TAG);
        // Returns OK with no data intent, both after an invitation and for "Not now".
        super.setResult(RESULT_OK, null);
        super.finish();
    }
}
