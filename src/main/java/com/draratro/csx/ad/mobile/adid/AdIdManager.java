/*
 * Looks up the device's advertising ID on a background thread and hands it to a listener when
 * done. The constructor stores the context, listener and request type. Executing the task runs
 * fetchAdId in doInBackground, and onPostExecute passes the result and the stored request type to
 * the listener unless the task was cancelled. The result is null whenever no ID can be given: no
 * context, Google Play services unavailable, no info returned, limit-ad-tracking turned on, or an
 * exception during the lookup.
 */
package com.draratro.csx.ad.mobile.adid;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.draratro.csx.ad.mobile.common.AdProperty;

import java.io.IOException;

/**
 *
 * GooglePlayServiceからAdvertising IDを取得する.
 */
public class AdIdManager extends AsyncTask<Object, Object, String> {

    /**
     * 広告ID組み立て完了コールバック通知
     *
     */
    public interface AdIdManagerListener {
        /**
         * 広告ID取得完了通知
         *
         * @param adId 広告ID
         * @param type リクエストタイプ
         */
        void getAdIdFinished(String adId, AdProperty.ProgressType type);
    }

    /** Listener. */
    private AdIdManagerListener listener = null;
    /** 呼び出し元コンテキスト */
    private Context context = null;
    /** 初期化タイプ orrequest リクエスト */
    private AdProperty.ProgressType progressType;

    /**
     * コンストラクタ.
     *
     * @param context 呼び出し元コンテキスト
     * @param listener リスナー
     * @param type 指定のリクエストタイプ
     */
    public AdIdManager(Context context, AdIdManagerListener listener, AdProperty.ProgressType type) {
        this.context = context;
        this.listener = listener;
        this.progressType = type;
    }

    /**
     * 広告ID取得.
     *
     * @return 広告ID
     */
    private String fetchAdId() {
        String ret = null;

        // Without a context neither the availability check nor the ID lookup can run, so the
        // method returns null.
        if (null != context) {
            // Every exception thrown inside this block, checked or runtime, is swallowed by the
            // two catch clauses below, leaving ret null.
            try {
                // チェック
                int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
                if (errorCode == ConnectionResult.SUCCESS) {
                    // 返す
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    if (info != null) {
                        // Advertising ID有効/無効判定
                        boolean isLimitAdTracking = info.isLimitAdTrackingEnabled();
                        // When the user has limited ad tracking the ID is withheld and null is
                        // returned, so listeners must treat null as no usable ID.
                        if (!isLimitAdTracking) {
                            ret = info.getId();
                        }
                    }
                }
            } catch (IOException
                   | GooglePlayServicesNotAvailableException
                   | GooglePlayServicesRepairableException
                   | RuntimeException e) {
                // 例外怒ってもログに出さず上位に何もなかったことになる処理と同じ
            } catch (Exception e) {
                // その他の例外も無視し、広告IDなしとして扱う
            }
        }
        return ret;
    }

    /** 広告ID取得(非同期完了).
     *
     * @param result 結果
     */
    private void notifyAdIdFinished(String result) {
        // The request type passed along is the one given at construction, so the listener can tell
        // which request this ID belongs to.
        if (!isCancelled()) {
            listener.getAdIdFinished(result, progressType);
        }
    }

    /* (非 Javadoc)
     * バッググランド動作実行.
     * @see android.os.AsyncTask#doInBackground(Params[])
     */
    @Override
    protected String doInBackground(Object... params) {
        // The lookup blocks, so it runs here off the main thread; the string it returns, possibly
        // null, is what onPostExecute receives.
        return fetchAdId();
    }

    /* (非 Javadoc)
     * 処理結果にて動作実行.
     * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
     */
    @Override
    protected void onPostExecute(String result) {
        // キャンセルになってる場合は通知しない
        if (!isCancelled()) {
            // notifyAdIdFinished checks isCancelled again, so the listener is reached only while
            // the task is not cancelled.
            notifyAdIdFinished(result);
        }
    }
}
