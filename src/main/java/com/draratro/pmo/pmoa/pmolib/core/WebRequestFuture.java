package com.draratro.pmo.pmoa.pmolib.core;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * 同期Requestの結果を処理するFutureクラス
 *
 * @param <RESULT_TYPE>
 */
public class WebRequestFuture<RESULT_TYPE> {

	/** リクエストID */
	protected long mRequestId;

	/** 処理結果 */
	protected Future<RESULT_TYPE> mFuture;

	/**
	 * The request id is stored as given and is never read from the Future.
	 */
	public WebRequestFuture(long RequestId, Future<RESULT_TYPE> Future){
		mRequestId = RequestId;
		mFuture = Future;
	}

	/**
	 * リクエストIDを取得
	 *
	 * @return リクエストID
	 */
	public long getRequestId() {
		return mRequestId;
	}

	/**
	 * 処理が完了しているか
	 *
	 * @return trueのとき処理完了
	 */
	public boolean isDone() {
		return mFuture.isDone();
	}

	/**
	 * キャンセル処理されているか
	 * @return trueのときキャンセルされている
	 */
	public boolean isCancelled() {
		return mFuture.isCancelled();
	}

	/**
	 * リクエストをキャンセルする
	 *
	 * @return trueのときキャンセルされている
	 */
	public boolean cancel(){
		// Passing true interrupts the thread if the request is already running.
		return mFuture.cancel(true);
	}

	/**
	 * リクエストの実行完了を待つ
	 *
	 * @param timeout タイムアウト時間
	 * @param unit 単位
	 * @return 実行結果
	 * @throws InterruptedException
	 * @throws ExecutionException
	 * @throws TimeoutException
	 */
	public RESULT_TYPE getResult(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		// Throws TimeoutException if the request is not done in time, and CancellationException if
		// it was cancelled.
		return mFuture.get(timeout, unit);
	}

	/**
	 *  リクエストの実行完了を待つ
	 * @return 実行結果
	 * @throws InterruptedException
	 * @throws ExecutionException
	 * @throws TimeoutException
	 */
	public RESULT_TYPE getResult() throws InterruptedException, ExecutionException, TimeoutException {
		// Blocks with no time limit, so TimeoutException never comes from this call.
		return mFuture.get();
	}
}
