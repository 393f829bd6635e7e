/*
 * Sends an invitation address to a nearby device over Android Beam and reports when the push has
 * finished. The constructor registers this object with the default NFC adapter as both the
 * push-message source and the push-complete listener. On a push, createNdefMessage asks the
 * callback for the invitation URI, appends a marker parameter and encodes the result as a single
 * NDEF URI record. The push-complete event is posted through a Handler so that the callback runs
 * on the thread that built the helper. Static helpers open the matching NFC settings screen and
 * show the "invitation sent" dialog.
 */
package com.draratro.pmo.pmoa.sscollection.member;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.draratro.pmo.pmoa.application.PmoBaseActivity;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;
import com.draratro.pmo.pmoa.util.DeviceUtil;

import java.nio.charset.Charset;

import jp.co.draratro.tablet.PersonalSpace.R;

/**
 * NFC (Android Beam) を介して招待アドレスを送信＆プッシュ完了コールバックを受け取る.
 */
@SuppressWarnings("deprecation")
class SsNfcHelper implements NfcAdapter.CreateNdefMessageCallback, NfcAdapter.OnNdefPushCompleteCallback {
    //--------
    // 定数
    //--------
    private static final String TAG = "SsNfcHelper";

    //----------
    // 列挙子
    //----------
    /**
     * NFC の状態.
     */
    public enum NfcStatus {
        /** 非対応 */
        NFC_NOT_SUPPORTED,
        /** 無効 */
        NFC_DISABLED,
        /** 有効（プッシュ無効） */
        NFC_ENABLED,
        /** 有効（プッシュ有効） */
        NFC_PUSH_ENABLED,
    }

    //------------
    // インタフェース
    //------------
    /**
     * NFC のコールバック
     */
    public interface SsNfcCallback {
        /**
         * 招待アドレスを取得する.
         *
         * @return 招待アドレス (URI), null can be returned
         */
        Uri getInvitationUrl();

        /**
         * プッシュ完了を伝える - ハンドラ経由で呼ばれる.
         */
        void onNfcPushComplete();
    }

    //--------
    // メンバ
    //--------
    /** アダプタ */
    private NfcAdapter mNfcAdapter;
    /** ハンドラ */
    private Handler mHandler;
    /** コールバック */
    private SsNfcCallback mCallback;

    //----------
    // コンストラクタ
    //----------
    /**
     * コンストラクタ - メインスレッド.
     */
    public SsNfcHelper(Activity activity, SsNfcCallback callback) throws IllegalArgumentException {

        // The Handler is created with no Looper argument, so this constructor must run on a thread
        // that has a Looper, normally the main thread; onNfcPushComplete is delivered on that
        // thread.
        PmoLog.v(TAG);

        // 検査：引数
        if (activity == null) {
            throw new IllegalArgumentException("activity == null");
        }

        // アダプタ
        mNfcAdapter = NfcAdapter.getDefaultAdapter(activity);
        // Registration happens only when the device has an adapter and a callback was supplied.
        // Without a callback, the helper can still report NFC status, but the system never asks it
        // for a message.
        if (mNfcAdapter != null && callback != null) {
            // コールバックを設定する
            mNfcAdapter.setNdefPushMessageCallback(this, activity);
            mNfcAdapter.setOnNdefPushCompleteCallback(this, activity);
        }

        // ハンドラ
        mHandler = new Handler();

        // コールバック
        mCallback = callback;
    }

    /**
     * NFC の状態を確認する.
     */
    public boolean isNfcSupported() {
        // NfcAdapter.getDefaultAdapter returns null on devices without NFC hardware, so a null
        // adapter means NFC is unsupported.
        return mNfcAdapter != null;
    }

    /**
     * NFC の状態を取得する - メインスレッド（API Level 16 未満で NFC 有効のときは NFC_PUSH_ENABLED を返す）.
     * @return NFC の状態
     */
    @TargetApi(16)
    public NfcStatus getNfcStatus() {

        // Decision order: no adapter gives NFC_NOT_SUPPORTED, and adapter off gives NFC_DISABLED.
        // With the adapter on, API 16+ checks isNdefPushEnabled and picks PUSH_ENABLED or ENABLED.
        // Below API 16 that method does not exist, so push is assumed to be on.
        NfcStatus nfcStatus;
        if (mNfcAdapter == null) {
            // NFC 非対応
            nfcStatus = NfcStatus.NFC_NOT_SUPPORTED;
        } else if (mNfcAdapter.isEnabled() == true) {
            // NFC 有効
            if (DeviceUtil.hasJellyBean() == true) {
                // NdefPush の許可を調べる
                if (mNfcAdapter.isNdefPushEnabled() == true) {
                    nfcStatus = NfcStatus.NFC_PUSH_ENABLED;
                } else {
                    nfcStatus = NfcStatus.NFC_ENABLED;
                }
            } else {
                // NdefPush の許可は調べずに有効とみなす
                nfcStatus = NfcStatus.NFC_PUSH_ENABLED;
            }
        } else {
            // NFC 無効
            nfcStatus = NfcStatus.NFC_DISABLED;
        }

        return nfcStatus;
    }

    //-----------
    // コールバック
    //-----------
    /*
     * (非 Javadoc)
     * @see android.nfc.NfcAdapter.CreateNdefMessageCallback#createNdefMessage(android.nfc.NfcEvent)
     */
    @Override
    public NdefMessage createNdefMessage(NfcEvent event) {

        // Stays null on any failure. Returning null tells the platform there is nothing to push.
        NdefMessage ndfMessage = null;
        try {
            // 検査：コールバック
            if (mCallback == null) {
                // This exception and the null-URI one below are caught at the end of the method,
                // so the caller only ever sees a null message.
                throw new IllegalStateException("mCallback == null");
            }

            // 招待アドレスを取得する
            Uri invitationUrl = mCallback.getInvitationUrl();
            if (invitationUrl == null) {
                throw new IllegalStateException(
                        "invitationUrl == null");
            }

            String invitationUrlStr = invitationUrl.toString() + "&mf=invitedbynfc";
            ndfMessage = createNdefMessage(invitationUrlStr);
        } catch (Exception e) {
            // An empty URI or an unlisted scheme prefix also makes the static encoder throw, and
            // that ends here as a null return.
            PmoLog.e(TAG);
        }
        return ndfMessage;
    }

    /*
     * (非 Javadoc)
     * @see android.nfc.NfcAdapter.OnNdefPushCompleteCallback#onNdefPushComplete(android.nfc.NfcEvent)
     */
    @Override
    public void onNdefPushComplete(NfcEvent event) {

        // The platform calls this off the main thread. The work is posted to mHandler so that the
        // callback's UI code runs on the thread that constructed the helper.
        try {
            // 検査：コールバック
            if (mCallback == null) {
                throw new IllegalStateException("mCallback == null");
            }

            // 検査：ハンドラ
            if (mHandler == null) {
                throw new IllegalStateException("mHandler == null");
            }

            // ハンドラ経由でプッシュ完了を伝える
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Runs on the handler's thread, after onNdefPushComplete has already returned.
                    mCallback.onNfcPushComplete();
                }
            });
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    //-------
    // 静的
    //-------
    /**
     * NFC の設定画面を開く（総合共通）- メインスレッド.
     */
    @SuppressLint("InlinedApi")     // for Settings.ACTION_NFCSHARING_SETTINGS
    public static void showNfcSettings(PmoBaseActivity activity, NfcStatus nfcStatus, int requestCode) throws IllegalArgumentException {

        // Starts the chosen settings screen for a result, so requestCode comes back through the
        // activity's onActivityResult. A long toast hint is shown after the screen is launched.
        PmoLog.v(TAG);

        // 検査：引数
        if (activity == null) {
            throw new IllegalArgumentException("activity == null");
        }

        // 設定画面を開く
        if (DeviceUtil.hasJellyBean() == true) {
            // NFC の状態で設定画面を切り分ける
            switch (nfcStatus) {
            // On API 16+, the unsupported and disabled states, and any other value, open the
            // general NFC settings. Both enabled states open the NFC sharing screen, where the
            // push feature is switched.
            case NFC_NOT_SUPPORTED:
                activity.startActivityForResult(new Intent(Settings.ACTION_NFC_SETTINGS), requestCode);
                break;

            case NFC_DISABLED:
                activity.startActivityForResult(new Intent(Settings.ACTION_NFC_SETTINGS), requestCode);
                break;

            case NFC_ENABLED:
                activity.startActivityForResult(new Intent(Settings.ACTION_NFCSHARING_SETTINGS), requestCode);
                break;

            case NFC_PUSH_ENABLED:
                activity.startActivityForResult(new Intent(Settings.ACTION_NFCSHARING_SETTINGS), requestCode);
                break;

            default:
                activity.startActivityForResult(new Intent(Settings.ACTION_NFC_SETTINGS), requestCode);
                break;
            }
        } else {
            // Android 4.1 未満は無線とネットワークの設定画面を開く
            activity.startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS), requestCode);
        }

        // 「戻る」操作を通知する
        Toast.makeText(activity, R.string.str_hint_general_tapbackbutton, Toast.LENGTH_LONG).show();
    }

    /**
     * 招待送信済みダイアログを表示する - メインスレッド.
     */
    @SuppressLint("InflateParams")     // for ss_invitation_sent_dialog_body
    public static void showNfcPushCompleteDialog(Context context) {
        // The dialog ignores back presses and outside touches, so only the OK button closes it.
        // Any failure while inflating or showing is logged and swallowed.
        try {
            // ボディ
            View layout = LayoutInflater.from(context).inflate(R.layout.ss_invitation_sent_dialog_body, null);
            // タイトル
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setTitle(R.string.str_status_invitationsent)
                    .setView(layout).setPositiveButton(R.string.str_btn_ok, null);

            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            dialog.show();
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /*
     * URL を Uri Abbreviations テーブルに基づいて圧縮する.
     *          URI Field of type U  NFC Forum Well Known Type [NFC RTD]
     *          Payload Length: 1 + N
     */
    private static final String[] URI_ABBREVIATION_TABLE = {
        "",
        "http://www.",
        "https://www.",
        "http://",
        "https://",
    };

    /**
     * Unlike the instance callback of the same name, this throws on bad input:
     * IllegalArgumentException for null here, and for empty or unprefixed URIs from
     * createNdefRecord.
     */
    public static NdefMessage createNdefMessage(String invitationUrl) throws IllegalArgumentException {

        PmoLog.v(TAG);

        // 検査：引数
        if (invitationUrl == null) {
            throw new IllegalArgumentException("invitationUrl == null");
        }

        // Ndef レコードを作成する
        NdefRecord ndefRecords[] = new NdefRecord[1];
        // The message always holds exactly one URI record.
        ndefRecords[0] = createNdefRecord(invitationUrl);

        // Ndef メッセージを作成する
        return new NdefMessage(ndefRecords);
    }
    /**
     * Uri （URI）からレコードを作成する。
     */
    private static NdefRecord createNdefRecord(String uri) throws IllegalArgumentException {

        PmoLog.v(TAG);

        // 検査：引数
        if (TextUtils.isEmpty(uri) == true) {
            throw new IllegalArgumentException("uri == empty");
        }

        // URI 圧縮対象の抽出コードを調べる
        byte idCode = 0;
        String identifier = uri;
        for (int i = 1; i < URI_ABBREVIATION_TABLE.length; i++) {
            if (identifier.startsWith(URI_ABBREVIATION_TABLE[i]) == true) {
                // 抽出コード (1 〜 4)
                idCode = (byte) i;
                // 接頭辞を省く
                identifier = identifier.substring(URI_ABBREVIATION_TABLE[i].length());
                break;
            }
        }

        // 抽出コードは必須なので 0 の場合は無効
        if (idCode == 0) {
            throw new IllegalArgumentException("invalid uri: " + identifier);
        }

        // URI のバイト情報を payload の先頭部分以降に割り当てる
        byte[] uriBytes = identifier.getBytes(Charset.forName("UTF-8"));

        // NDEF のペイロードサイズを決める
        byte[] payload = new byte[uriBytes.length + 1];
        // 圧縮コード
        payload[0] = idCode;
        // URL の複製
        System.arraycopy(uriBytes, 0, payload, 1, uriBytes.length);

        // Ndef のレコードを作成する
        return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_URI, new byte[0], payload);
    }
}
