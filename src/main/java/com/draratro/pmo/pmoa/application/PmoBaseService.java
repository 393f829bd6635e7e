/*
 * Base for Android services that do their work on one background thread. startThread creates a
 * PmoServiceThread whose run calls the subclass's execute. sleepThread and wakeupThread wait and
 * notify on that thread object's monitor, and endThread clears the flag, interrupts the thread and
 * releases the request channel. getRequestManager lazily builds one WebRequestManager per service
 * and reapplies the stored access token on every call.
 */
package com.draratro.pmo.pmoa.application;

import android.app.Service;

import com.draratro.pmo.pmoa.application.account.AccessTokenDto;
import com.draratro.pmo.pmoa.application.account.AccountManager;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.util.PmoLog;

/**
 * Service基底クラス
 */
public abstract class PmoBaseService extends Service {
	private static final String TAG = "PmoBaseService";

	/**
	 * The worker thread's monitor is also the lock for the pause and resume calls. Any failure in
	 * execute, including an Error or an InterruptedException, is logged and ends the thread.
	 */
	static public class PmoServiceThread extends Thread {
		private PmoBaseService mService;

		public PmoServiceThread(PmoBaseService service) {
			mService = service;
		}

        // スレッドの停止
		public synchronized void sleepThread() throws InterruptedException {
			// Blocks the calling thread, which need not be this worker, until wakeupThread's
			// notifyAll, an interrupt or a spurious wakeup.
			wait();
		}

		// スレッドの停止
		public synchronized void sleepThread(long timeout) throws InterruptedException {
			wait(timeout);
		}

		// スレッドの復帰
		public synchronized void wakeupThread() {
			notifyAll();
		}

		@Override
		public void run() {
			// スレッド実行
			try {
				mService.execute();
			}
			catch (Exception e) {
				PmoLog.e(TAG, e);
			}
			catch (Error e) {
				PmoLog.e(TAG, e);
			}
		}
	}
	// スレッド
	private PmoServiceThread mThread = null;

	// スレッド実行フラグ
	private boolean mIsRunning;

	@Override
	public void onCreate() {
		PmoLog.d(TAG);
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		PmoLog.d(TAG);
		super.onDestroy();
	}

	// サービス開始
	public void startThread() {
		PmoLog.d(TAG);

		// Only one worker exists at a time; once endThread clears mThread, a fresh thread can be
		// started.
		if (mThread == null) {
			mThread = new PmoServiceThread(this);
			mIsRunning = true;
			mThread.start();
		}
	}

	// サービス停止
	public void endThread() {
		PmoLog.d(TAG);

		if (mThread != null) {
			mIsRunning = false;
			// The flag is cleared first, so isThreadRunning already reports false when the
			// interrupt breaks the worker out of a wait with InterruptedException.
			mThread.interrupt();
			mThread = null;
		}
		// Runs even when no thread exists, so the request channel is always shut down here.
		releaseRequestManager();
	}

    // サービス中止
	protected void sleepThread() throws InterruptedException {
		PmoLog.d(TAG);
		if (mThread != null) {
			mIsRunning = false;
			mThread.sleepThread();
		} else {
			PmoLog.e(TAG, "mThread == null");
		}
	}

	// サービス中止
	protected void sleepThread(long timeout) throws InterruptedException {
		PmoLog.d(TAG);
		if (mThread != null) {
			mThread.sleepThread(timeout);
		} else {
			PmoLog.e(TAG, "mThread == null");
		}
	}

    // サービス開始
	public void wakeupThread() {
		PmoLog.d(TAG);
		if (mThread != null) {
			mThread.wakeupThread();
			mIsRunning = true;
		}
		else {
            PmoLog.e(TAG, "mThread == null");
        }
	}

	// サービス実行状態を取得
	protected boolean isThreadRunning() {
		PmoLog.d(TAG);
		return mIsRunning;
	}


//============================================
// Executor

	// サービス実行メソッド
	protected abstract void execute() throws InterruptedException;


//============================================
// Request channel

	// リクエストチャネル
	private WebRequestManager mRequestManager = null;

	// リクエストチャネル作成
	protected WebRequestManager getRequestManager() {
		PmoLog.d(TAG);

		// Created once and reused until releaseRequestManager clears it. The token below is
		// reapplied on every call, so a refreshed token is picked up.
		if (mRequestManager == null) {
			mRequestManager = new WebRequestManager(PmoApplication.API_SERVER_URL, PmoUserAgent.getPmoUserAgent(this), 1);
		}

		AccountManager accountManager = AccountManager.getInstance(this);
		AccessTokenDto token = accountManager.getAccessToken();
		mRequestManager.setAccessToken(token.getAccessToken(), token.getAccessTokenSecret());

		return mRequestManager;
	}

	// リクエストチャネル開放
	protected void releaseRequestManager() {
		PmoLog.d(TAG);
		if (mRequestManager != null) {
			mRequestManager.shutdown();
			mRequestManager = null;
		}
	}
}
