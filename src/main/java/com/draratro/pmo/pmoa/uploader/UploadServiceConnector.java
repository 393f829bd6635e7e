/*
 * Starts UploadService, binds to it and keeps the bound instance in a static field, so other code
 * such as the broadcast receiver can reach it through static calls. startUploadService starts and
 * binds the service. The connection callback then stores the instance and, if an account is logged
 * in, passes on its info, schedules auto upload, and starts and wakes the worker thread.
 * stopUploadService clears the notification and ends the thread, and a disconnect drops the
 * reference. The instance methods are synchronized on the single connector, so these steps never
 * interleave.
 */
package com.draratro.pmo.pmoa.uploader;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.draratro.pmo.pmoa.application.account.AccountInfoDto;
import com.draratro.pmo.pmoa.application.account.AccountManager;
import com.draratro.pmo.pmoa.util.PmoLog;

public class UploadServiceConnector implements ServiceConnection {

    private static final String TAG = "UploadServiceConnector";

    private static volatile UploadServiceConnector sInstance = null;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; it is null whenever the
     * service is not bound.
     */
    private static volatile UploadService sUploadService = null;

    public static UploadServiceConnector getInstance() {
        PmoLog.v(TAG);

        // Double-checked locking: the volatile field lets the fast path skip the lock once the
        // instance exists.
        UploadServiceConnector inst = sInstance;
        if (inst == null) {
            synchronized (UploadServiceConnector.class) {
                if (sInstance == null) {
                    sInstance = new UploadServiceConnector();
                }
            }
        }
        return sInstance;
    }

    public static void startUploadService(Context context) throws IllegalArgumentException, IllegalStateException {
        final UploadServiceConnector connector = UploadServiceConnector.getInstance();
        if (connector == null) {
            throw new IllegalStateException("connector == null");
        }
        connector.startService(context);
    }

    public static void stopUploadService() {
        final UploadServiceConnector connector = UploadServiceConnector.getInstance();
        if (connector == null) {
            throw new IllegalStateException("connector == null");
        }
        connector.stopService();
    }

    public static UploadService getUploadService() {
        final UploadServiceConnector connector = UploadServiceConnector.getInstance();
        if (connector == null) {
            throw new IllegalStateException("connector == null");
        }
        return connector.getService();
    }

    /**
     * サービス起動.
     *
     * @param context コンテキスト
     * @throws IllegalArgumentException
     */
    private synchronized void startService(Context context) throws IllegalArgumentException {
        PmoLog.v(TAG);

        if (context == null) {
            throw new IllegalArgumentException("context == null");
        }

        final Intent intent = new Intent(context, UploadService.class);
        // A started service is not destroyed when its last client unbinds, unlike a service that
        // is only bound with BIND_AUTO_CREATE.
        context.startService(intent);

        context.bindService(intent, this, Context.BIND_AUTO_CREATE);

        // onServiceConnected の前に startThread を呼ばないようにガードする
        if (sUploadService != null) {
            // bindService delivers the connection later, so on a first call the field is still
            // null and the thread is started from onServiceConnected instead. On a repeat call
            // while the service is already bound, the thread is started here.
            sUploadService.startThread();
        }
    }

    /*
     * サービス接続完了.
     *
     * @see android.content.ServiceConnection#onServiceConnected(android.content.ComponentName, android.os.IBinder)
     */
    @Override
    public synchronized void onServiceConnected(ComponentName name, IBinder binder) {
        PmoLog.v(TAG, "Name: " + name.toShortString());

        try {
            // Service 取得
            sUploadService = ((UploadService.UploadServiceBinder) binder).getService();
            if (sUploadService == null) {
                throw new IllegalStateException("sUploadService == null");
            }

            // 未ログイン時
            AccountInfoDto info = AccountManager.getMyAccountInfo(sUploadService);
            // With no logged-in account the service reference is still kept, but no user info is
            // set and neither auto upload nor the thread is started.
            if (info == null || info.isEmpty()) {
                return;
            }
            sUploadService.setUserInfo(info);

            // 自動アップロードを予約
            sUploadService.startAutoUpload();

            // スレッドが停止していたら開始
            sUploadService.startThread();

            // スレッド起動
            sUploadService.wakeupThread();

        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /*
     * サービス切断.
     *
     * @see android.content.ServiceConnection#onServiceDisconnected(android.content.ComponentName)
     */
    @Override
    public synchronized void onServiceDisconnected(ComponentName name) {
        PmoLog.v(TAG, "Name: " + name.toShortString());

        sUploadService = null;
    }

    /**
     * サービス停止.
     *
     */
    private synchronized void stopService() {
        PmoLog.v(TAG);

        if (sUploadService != null) {
            // Does nothing when the service is not bound. It neither unbinds nor stops the
            // service, so sUploadService remains set afterwards.
            sUploadService.clearNotification();
            sUploadService.endThread();
        }
    }

    /**
     * UploadService 取得.
     *
     * スレッド通知等はこのインスタンスを使う。
     *
     * @return UploadService 実体のインスタンス
     */
    private synchronized UploadService getService() {
        PmoLog.v(TAG);

        // May return null before the first connection or after a disconnect; the broadcast
        // receiver checks for that.
        return sUploadService;
    }
}
