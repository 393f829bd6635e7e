/*
 * Uploads a local file as the resource of an item in two steps: a POST to the item's resource
 * endpoint returns an upload URL, then the file is streamed to that URL through an HttpConnection
 * in 128KB chunks. request() checks the file, runs both requests and records the outcome in
 * mLastError, which throwRequestException and onResponse later read. Progress goes to the UI
 * listener through mHandler and to an optional inner listener. It stops at 99 while streaming and
 * reaches 100 only once the upload returns 200 or 201. The finally block of request() passes the
 * final error, NONE on success, to the inner listener on every exit.
 */
package com.draratro.pmo.pmoa.pmolib.api.request;

import com.draratro.pmo.pmoa.pmolib.api.context.UploadResourceContext;
import com.draratro.pmo.pmoa.pmolib.api.exception.UploadFileException;
import com.draratro.pmo.pmoa.pmolib.api.listener.UploadResourceListener;
import com.draratro.pmo.pmoa.pmolib.api.result.UploadFileResult.UploadError;
import com.draratro.pmo.pmoa.pmolib.api.result.UploadResourceResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager.ResponseStatus;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestTask;
import com.draratro.pmo.pmoa.pmolib.http.HttpConnection;
import com.draratro.pmo.pmoa.pmolib.http.HttpWebRequest.HttpResponseStatus;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadResourceRequest extends
		WebRequestTask<UploadResourceContext, UploadResourceListener, UploadResourceResult> {
	private static final String TAG = "UploadResourceRequest";

	// HTTPアップロード時のバッファサイズ(128KB)
	private static final int BUFFER_SIZE = 131072;
	// アップロード対象のファイルの最大サイズ(200MB)
	private static final int MAX_FILE_SIZE = 209715200;
	// バウンダリ文字列
	private static final String BOUNDARY = "---------------------------1o0fp5g3532q1d3wrvo6syds41ph2wqb8uafeb";

	// ファイル名
	private String mFileName;
	// ファイルサイズ
	private long mFileSize;
	// resource_type
	private String mResourceType;
	// アップロードURL
	private String mUploadUrl;

	/**
	 * Both callbacks run on the request thread while the lock on this request is held. onProgress
	 * receives strictly increasing values, and onErrorOccured is called once at the end of each
	 * request() run.
	 */
	public static interface InnerUploadResourceListener {
		public void onProgress(int percentage);
		public void onErrorOccured(UploadError error);
	}

	private InnerUploadResourceListener mInnerListener = null;
	/**
	 * Highest percentage reported so far. It starts at 0, so a chunk that rounds to 0% is never
	 * reported, and it is not reset when request() runs again.
	 */
	private int mLastProgress = 0;
	
	/**
	 * Set to UNKNOWN at the start of request() and overwritten by each failure branch.
	 * throwRequestException and onResponse therefore report the error of the latest run.
	 */
	private UploadError mLastError = UploadError.NONE;

	public UploadResourceRequest(String serverUrl, String agent, String accessToken, String accessTokenSecret,
			UploadResourceContext context, UploadResourceListener listener) {
		super(serverUrl, agent, accessToken, accessTokenSecret, context, listener);
		mAccessToken = accessToken;
		mAccessTokenSecret = accessTokenSecret;
	}

	/**
	 * The query holds only mime_type, taken from the context.
	 */
	private String getQueryString() {
		StringBuffer sb = new StringBuffer();

		// mime_type
		appendQueryParam("mime_type", mContext.getMime(), sb);

		return sb.toString();
	}

	@Override
	protected void throwRequestException(HttpResponseStatus status) throws UploadFileException {
		// The HTTP status is ignored, and the exception carries the error recorded by request().
		throw new UploadFileException(mLastError);
	}

	/**
	 * Keys that are absent leave the fields as they were, so mUploadUrl can stay null. This method
	 * returns false only on a JSONException.
	 */
	private boolean parseResponse() {
		try {
			// JSON文字列を取得して解析
			JSONObject body = mHttpWebRequest.getBodyJson();

			// upload_url
			if (body.has("upload_url")) {
				mUploadUrl = body.getString("upload_url");
			}
			// resource_type
			if (body.has("resource_type")) {
				mResourceType = body.getString("resource_type");
			}
		} catch (JSONException e) {
			PmoLog.e(TAG, e);
			return false;
		}
		return true;
	}
	
	public void setInnterProgressListener(InnerUploadResourceListener listener) {
		// Locks on this, the same lock the notify methods hold while calling the listener.
		synchronized (this) {
			mInnerListener = listener;
		}
	}

	@Override
	public HttpResponseStatus request() throws InterruptedException {
		// UNKNOWN is the default, so a return path that sets no specific error, such as a
		// parseResponse failure, still reports a failure.
		mLastError = UploadError.UNKNOWN;

		FileInputStream fis = null;
		OutputStream os = null;
		boolean bInterrupted = false;
		try {
			// アップロード対象のファイルを存在・サイズチェック
			File file = new File(mContext.getPath());
			// A missing path and a directory are both reported as FILE_NOT_FOUND.
			if (!file.exists() || !file.isFile()) {
				mLastError = UploadError.FILE_NOT_FOUND;
				return HttpResponseStatus.UNKNOWN;
			}

			// アップロード対象のファイル名
			mFileName = file.getName();
			if (mFileName == null || mFileName.isEmpty()) {
				mLastError = UploadError.FORMAT_NOT_SUPPORTED;
				return HttpResponseStatus.UNKNOWN;
			}

			// アップロード対象のファイルサイズ
			mFileSize = file.length();
			// Accepts 1 to 209715200 bytes. An empty file or one over 200MB is rejected, and the
			// cap also keeps the (int) cast of the size below exact.
			if (mFileSize <= 0 || mFileSize > MAX_FILE_SIZE) {
				mLastError = UploadError.FORMAT_NOT_SUPPORTED;
				return HttpResponseStatus.UNKNOWN;
			}

			// パラメータの内容でHTTPリクエスト実行
			String uri = mServerUrl + "/api/3.0/items/{item_id}/resource";

			// {item_id} is replaced by the context id. On failure the original status is returned
			// so the base class sees it, and only mLastError holds the mapped error.
			HttpResponseStatus status = mHttpWebRequest.sendRequest("POST", uri.replace("{item_id}", mContext.getId()),
					getQueryString());
			if (status != HttpResponseStatus.SUCCEEDED) {
				mLastError = convertUploadError(status);
				return status;
			}

			// レスポンスのbodyを解析
			if (!parseResponse()) {
				return HttpResponseStatus.UNKNOWN;
			}

			// URLが取得出来ていなければ異常
			if (mUploadUrl == null || mUploadUrl.isEmpty()) {
				mLastError = UploadError.SERVER_ERROR;
				return HttpResponseStatus.UNKNOWN;
			}

			// アップロードリクエストを発行
			throwExceptionIfInterrupted();
			HttpConnection uploadConnection = new HttpConnection(null, mUserAgent);
			long total = 0;

			try {
				fis = new FileInputStream(file);
				os = uploadConnection.openForUpload(mUploadUrl, mContext.getMime(), (int) mFileSize);

				byte[] buffer = new byte[BUFFER_SIZE];
				int readBytes = 0;

				// Each chunk is flushed and counted, the interrupt flag is checked, and then
				// progress is reported.
				while ((readBytes = fis.read(buffer, 0, buffer.length)) > 0) {
					os.write(buffer, 0, readBytes);
					os.flush();

					total += readBytes;

					throwExceptionIfInterrupted();

					// For a 150MB file (157286400 bytes), the first chunk gives 131072 / 157286400
					// * 100 = 0.08, which becomes 0 and is not reported. The last chunk gives 100,
					// which is clamped to 99.
					int percentage = (int) ((double) total / mFileSize * 100);
					if (percentage > 99) {
						notifyProgress(99);
					} else {
						notifyProgress(percentage);
					}
				}
				os.flush();
			} catch (MalformedURLException e) {
				PmoLog.e(TAG, e);
				mLastError = UploadError.CONNECTION_ERROR;
				return HttpResponseStatus.UNKNOWN;
			} catch (FileNotFoundException e) {
				PmoLog.e(TAG, e);
				mLastError = UploadError.FILE_NOT_FOUND;
				return HttpResponseStatus.UNKNOWN;
			} catch (IOException e) {
				PmoLog.e(TAG, e);
				mLastError = UploadError.CONNECTION_ERROR;
				return HttpResponseStatus.UNKNOWN;
			} catch (OutOfMemoryError oe) {
				PmoLog.e(TAG, oe);
				mLastError = UploadError.CONNECTION_ERROR;
				return HttpResponseStatus.UNKNOWN;
			} catch (InterruptedException e) {
				PmoLog.e(TAG, e);
				// The flag makes the finally block skip os.close(), while the file input stream is
				// still closed.
				bInterrupted = true;
				throw e;
			} finally {
				// 中断時は出力ストリームを閉じない
				if (!bInterrupted && os != null) {
					try {
						os.close();
					} catch (IOException e) {
					}
				}
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
					}
				}
			}

			// レスポンス取得
			int responseCode = 0;
			try {
				// Read only after the output stream is closed. Any exception while reading it
				// counts as CONNECTION_ERROR.
				responseCode = uploadConnection.getResponseCode();
			} catch (IOException e) {
				PmoLog.e(TAG, e);
				mLastError = UploadError.CONNECTION_ERROR;
				return HttpResponseStatus.UNKNOWN;
			} catch (Exception e) {
				PmoLog.e(TAG, e);
				mLastError = UploadError.CONNECTION_ERROR;
				return HttpResponseStatus.UNKNOWN;
			}
			// Only 200 and 201 count as success. 502 maps to BAD_GATEWAY, 503 to
			// SERVICE_UNAVAILABLE and any other code to SERVER_ERROR, and UNKNOWN is returned
			// because this status is not from mHttpWebRequest.
			if (responseCode != 200 && responseCode != 201) {
				switch (responseCode) {
				case 502:
					mLastError = UploadError.BAD_GATEWAY;
					break;
				case 503:
					mLastError = UploadError.SERVICE_UNAVAILABLE;
					break;
				default:
					mLastError = UploadError.SERVER_ERROR;
					break;
				}
				return HttpResponseStatus.UNKNOWN;
			}
			
			notifyProgress(100);

			mLastError = UploadError.NONE;
			return HttpResponseStatus.SUCCEEDED;

		} catch (InterruptedException e) {
			PmoLog.e(TAG, e);
			throw e;
		} catch (Exception e) {
			PmoLog.e(TAG, e);
			mLastError = UploadError.UNKNOWN;
			return HttpResponseStatus.UNKNOWN;
		} finally {
			// Runs on every return and on every thrown exception.
			notifyLastError();
		}
	}
	
	/**
	 * CLIENT_ERROR, INVALID_REQUEST, NOT_FOUND and INVALID_URL all become CONNECTION_ERROR.
	 * TOKEN_EXPIRED and SERVER_ERROR keep their meaning, and any other status becomes UNKNOWN.
	 */
	private UploadError convertUploadError(HttpResponseStatus status) {
		UploadError error = UploadError.NONE;
		switch (status) {
			case SUCCEEDED:
				error = UploadError.NONE;
				break;
			case INVALID_URL:
			case CONNECTION_ERROR:
				error = UploadError.CONNECTION_ERROR;
				break;
			case CLIENT_ERROR:
			case INVALID_REQUEST:
			case NOT_FOUND:
				error = UploadError.CONNECTION_ERROR;
				break;
			case TOKEN_EXPIRED:
				error = UploadError.TOKEN_EXPIRED;
				break;
			case SERVER_ERROR:
				error = UploadError.SERVER_ERROR;
				break;
			default:
				error = UploadError.UNKNOWN;
				break;
		}
		return error;
	}
	
	// 最後に発生したエラーを外部に通知
	private void notifyLastError() {
		synchronized (this) {
			if (mInnerListener != null) {
				mInnerListener.onErrorOccured(mLastError);
			}
		}
	}
	
	// 進捗通知
	private void notifyProgress(int percentage) {
		// Only values above the last reported one pass. For example, after 99 a repeated 99 is
		// dropped, but the final 100 still goes through.
		if (percentage > mLastProgress) {
			mLastProgress = percentage;
		} else {
			return;
		}

		// 画面に進捗を通知
		if (mNotifyUiThreadEvent) {
			final int progress = percentage;
			mHandler.post(new Runnable() {
				public void run() {
					if (mListener != null) {
						mListener.onUploadResourceProgress(mContext, (progress > 100 ? 100 : progress));
					}
				}
			});
		}
		// 内部リスナに進捗を通知
		synchronized (this) {
			if (mInnerListener != null) {
				mInnerListener.onProgress((percentage > 100 ? 100 : percentage));
			}
		}
	}
	
	private void throwExceptionIfInterrupted() throws InterruptedException {
		// Thread.interrupted() clears the interrupt flag, so the interruption lives on only as
		// this exception, which request() rethrows.
		if (Thread.interrupted()) {
			throw new InterruptedException();
		}
	}

	@Override
	public UploadResourceResult result() {
		// The result carries no data from either response.
		UploadResourceResult result = new UploadResourceResult();
		return result;
	}

	@Override
	protected void onResponse(UploadResourceContext context, ResponseStatus status, UploadResourceResult result) {
		if (mListener != null) {
			if (status == ResponseStatus.SUCCEEDED) {
				mListener.onUploadResourceComplete(context, result);
			} else {
				// The failure callback gets the error recorded by request(), not the response
				// status.
				mListener.onUploadResourceFailed(context, mLastError);
			}
		}
	}

}
