/*
 * Runs one HTTP API call as a Callable and reports its progress to an optional listener through a
 * Handler. call() brackets the work with begin and end notifications, asks the subclass to perform
 * request() and then to build result(), maps the HTTP status to the manager's ResponseStatus, and
 * posts onResponse or onTokenExpired; any status other than SUCCEEDED ends in a
 * WebRequestException. The wrapped HttpWebRequest is closed when call() finishes, so error-body
 * helpers such as getErrorDetail only see data while request() or result() runs. Static helpers
 * build URL query strings for subclasses.
 */
package com.draratro.pmo.pmoa.pmolib.core;

import android.os.Handler;

import com.draratro.pmo.pmoa.pmolib.api.exception.UploadFileException;
import com.draratro.pmo.pmoa.pmolib.api.result.data.ErrorItem;
import com.draratro.pmo.pmoa.pmolib.http.HttpWebRequest;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONException;

public abstract class WebRequestTask<CONTEXT_TYPE extends WebRequestContext, LISTENER_TYPE extends WebRequestListener, RESULT_TYPE>
        implements Callable<RESULT_TYPE> {
    //ログ用TAG
    private static final String TAG = "WebRequestTask";

    //HTTP接続関連
    protected String mServerUrl;
    protected String mUserAgent;
    protected String mAccessToken;
    protected String mAccessTokenSecret;

    //WebRequestManagerクラスから非同期でやりとりする変数
    protected CONTEXT_TYPE mContext;
    protected LISTENER_TYPE mListener;

    //メインスレッドで処理する通知が必要なとき
    protected boolean mNotifyUiThreadEvent;
    /**
     * Null when no listener was given; every post is guarded by mNotifyUiThreadEvent, which is
     * false in exactly that case.
     */
    protected Handler mHandler;

    //HTTP通信
    protected HttpWebRequest mHttpWebRequest;


    public WebRequestTask(String serverUrl, String userAgent, String accessToken,
                          String accessTokenSecret, CONTEXT_TYPE context, LISTENER_TYPE listener) {
        mServerUrl = serverUrl;
        mUserAgent = userAgent;
        mContext = context;
        mListener = listener;
        // new Handler() binds to the Looper of the thread that constructs the task, so listener
        // callbacks run on that thread rather than on the one running call(); constructing on a
        // thread without a Looper fails.
        mHandler = (listener != null) ? new Handler() : null;

        mNotifyUiThreadEvent = (listener != null);

        //HTTPクライアントを内包
        mHttpWebRequest = new HttpWebRequest(userAgent, accessToken, accessTokenSecret);

        mAccessToken = accessToken;
        mAccessTokenSecret = accessTokenSecret;

        //http→https
        if (mServerUrl.startsWith("http:")) {
            mServerUrl = "https:" + mServerUrl.substring("http:".length());
        }
    }

    /**
     * Delegates to the context, which must therefore be non-null.
     */
    public long getRequestId() {
        return mContext.getRequestId();
    }

    @Override
    public RESULT_TYPE call() throws InterruptedException, WebRequestException, UploadFileException {
        // リクエスト開始を通知
        if (mNotifyUiThreadEvent) {
            // Posted before the request starts; posts run on the handler thread in order, so this
            // precedes the response and end callbacks.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onBeginRequest();
                }
            });
        }

        try {
            final HttpWebRequest.HttpResponseStatus status = request();
            if (status == HttpWebRequest.HttpResponseStatus.SUCCEEDED) {
                // Parsing happens only after a SUCCEEDED status; a null result means the body
                // could not be parsed.
                final RESULT_TYPE result = result();
                if (mNotifyUiThreadEvent) {
                    if (result != null) {
                        // リクエストの成功を通知(通信が成功し、結果が解析できたとき)
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                onResponse(mContext, convertResponseStatus(status), result);
                            }
                        });
                    } else {
                        // 通信結果の解析に失敗したとき
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // A parse failure is reported to the listener as CONNECTION_ERROR
                                // with a null result, yet the null is still returned from call()
                                // rather than thrown.
                                onResponse(mContext, convertResponseStatus(HttpWebRequest
                                        .HttpResponseStatus.CONNECTION_ERROR), result);
                            }
                        });
                    }
                }
                return result;
            } else if (status == HttpWebRequest.HttpResponseStatus.TOKEN_EXPIRED) {
                if (mNotifyUiThreadEvent) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mListener.onTokenExpired();
                        }
                    });
                }
            } else {
                if (mNotifyUiThreadEvent) {
                    // その他のエラーのとき
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onResponse(mContext, convertResponseStatus(status), null);
                        }
                    });
                }
            }
            // Reached for every status other than SUCCEEDED, including TOKEN_EXPIRED after
            // onTokenExpired was posted; the exception thrown here is caught by the
            // WebRequestException clause below and rethrown, so the generic handler does not post
            // a second onResponse.
            throwRequestException(status);
        } catch (InterruptedException e) {
            throw e;
        } catch (WebRequestException e) {
            throw e;
        } catch (UploadFileException e) {
            throw e;
        } catch (Exception e) {
            if (mNotifyUiThreadEvent) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onResponse(mContext, WebRequestManager.ResponseStatus.UNKNOWN, null);
                    }
                });
            }
            throwRequestException(HttpWebRequest.HttpResponseStatus.UNKNOWN);
        } finally {
            // Closing here makes later getErrorDetail() calls return null, including those made
            // from onResponse if its posted runnable runs after this block.
            if (mHttpWebRequest != null) {
                mHttpWebRequest.close();
                mHttpWebRequest = null;
            }

            if (mNotifyUiThreadEvent) {
                // End request 最後に必ず通知
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onEndRequest();
                    }
                });
            }
        }
        // Only reached when an overriding throwRequestException returns without throwing.
        return null;
    }

    /**
     * Collapses the transport statuses onto the manager's set: INVALID_URL becomes
     * CONNECTION_ERROR and INVALID_REQUEST becomes CLIENT_ERROR. Null is checked first because
     * switching on a null enum throws NullPointerException.
     */
    private static WebRequestManager.ResponseStatus convertResponseStatus(HttpWebRequest
                                                         .HttpResponseStatus status) {
        WebRequestManager.ResponseStatus ret;

        if (status == null) {
            ret = WebRequestManager.ResponseStatus.UNKNOWN;
        } else {
            switch (status) {
                case SUCCEEDED:
                    ret = WebRequestManager.ResponseStatus.SUCCEEDED;
                    break;
                case CONNECTION_ERROR:
                    ret = WebRequestManager.ResponseStatus.CONNECTION_ERROR;
                    break;
                case INVALID_URL:
                    ret = WebRequestManager.ResponseStatus.CONNECTION_ERROR;
                    break;
                case CLIENT_ERROR:
                    ret = WebRequestManager.ResponseStatus.CLIENT_ERROR;
                    break;
                case INVALID_REQUEST:
                    ret = WebRequestManager.ResponseStatus.CLIENT_ERROR;
                    break;
                case LIMIT_REACHED:
                    ret = WebRequestManager.ResponseStatus.LIMIT_REACHED;
                    break;
                case NOT_FOUND:
                    ret = WebRequestManager.ResponseStatus.NOT_FOUND;
                    break;
                case TOKEN_EXPIRED:
                    ret = WebRequestManager.ResponseStatus.TOKEN_EXPIRED;
                    break;
                case SERVER_ERROR:
                    ret = WebRequestManager.ResponseStatus.SERVER_ERROR;
                    break;
                case CANCELED:
                    ret = WebRequestManager.ResponseStatus.CANCELED;
                    break;
                case UNKNOWN:
                default:
                    ret = WebRequestManager.ResponseStatus.UNKNOWN;
                    break;
            }
        }

        return ret;
    }

    /**
     * Overridable so subclasses can throw another type such as UploadFileException; the base
     * version always throws and never returns.
     */
    protected void throwRequestException(HttpWebRequest.HttpResponseStatus status) throws
            WebRequestException, UploadFileException {
        throw new WebRequestException(convertResponseStatus(status));
    }

    /**
     * Parses the response body held by mHttpWebRequest into an error detail; returns null, after
     * logging, when the request object has been closed or the body is not valid JSON.
     */
    protected WebRequestErrorDetail getErrorDetail() {
        WebRequestErrorDetail errorDetail;

        try {
            if (mHttpWebRequest == null) {
                // Thrown only to reuse the logging and null result of the catch below.
                throw new JSONException("mHttpWebRequest == null");
            }
            errorDetail = WebRequestErrorDetail.fromJSON(mHttpWebRequest.getBodyJson());
        } catch (JSONException e) {
            PmoLog.e(TAG, e);
            errorDetail = null;
        }

        return errorDetail;
    }

    protected boolean isEqualsFirstErrorDetail(String code) {
        return isEqualsFirstErrorDetailFromDetail(getErrorDetail(), code);
    }

    /**
     * Returns the code of the first error item, or null when the detail, its list or that first
     * item is missing; later items are ignored.
     */
    protected static String getFirstErrorDetail(WebRequestErrorDetail detail) {
        String code = null;
        if (detail != null && detail.mErrorItems != null && !detail.mErrorItems.isEmpty()) {
            ErrorItem errorItem = detail.mErrorItems.get(0);
            if (errorItem != null) {
                code = errorItem.mCode;
            }
        }
        return code;
    }

    protected static boolean isEqualsFirstErrorDetailFromDetail(WebRequestErrorDetail detail,
                                                                String code) {
        String detailCode = getFirstErrorDetail(detail);
        // False when no first code exists, and also when code is null, since equals(null) is
        // false.
        return (detailCode != null) && detailCode.equals(code);
    }


    //--- STATIC REUTILS ------
    protected static void appendQueryParam(String queryName, int queryValue, StringBuffer
            queryString) {
        // Delegates to the String overload; the decimal form is never empty, so the pair is always
        // appended, and 0 is written as "name=0".
        appendQueryParam(queryName, Integer.toString(queryValue), queryString);
    }

    protected static void appendQueryParam(String queryName, long queryValue, StringBuffer
            queryString) {
        appendQueryParam(queryName, Long.toString(queryValue), queryString);
    }

    protected static void appendQueryParam(String queryName, boolean queryValue, StringBuffer
            queryString) {
        // Each appender adds "&" only when the buffer already holds something, so the first pair
        // has no leading separator.
        if (queryString.length() > 0) {
            queryString.append("&");
        }
        queryString.append(queryName);
        queryString.append("=");
        // Booleans are always appended, as the literals true or false with no encoding.
        queryString.append(queryValue ? "true" : "false");
    }

    protected static void appendQueryParam(String queryName, String queryValue, StringBuffer
            queryString) {
        try {
            // Null and empty values are skipped, leaving the buffer unchanged;
            // appendQueryParamAcceptEmptyString sends "name=" for an empty value instead.
            if (queryValue == null || queryValue.isEmpty()) {
                return;
            }

            if (queryString.length() > 0) {
                queryString.append("&");
            }
            queryString.append(queryName);
            queryString.append("=");
            // Only the value is form-encoded and the name is appended raw: appending q = "a b&c"
            // to "x=1" gives "x=1&q=a+b%26c".
            queryString.append(URLEncoder.encode(queryValue, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            PmoLog.e(TAG, e);
        }
    }

    protected static void appendQueryParamAcceptEmptyString(String queryName, String queryValue,
                                                            StringBuffer queryString) {
        try {
            // Unlike appendQueryParam, only null is skipped, so an empty value yields a bare
            // "name=".
            if (queryValue == null) {
                return;
            }

            if (queryString.length() > 0) {
                queryString.append("&");
            }
            queryString.append(queryName);
            queryString.append("=");
            queryString.append(URLEncoder.encode(queryValue, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            PmoLog.e(TAG, e);
        }
    }

    protected static void appendQueryParamList(String queryName, List<String> queryValueList,
                                               StringBuffer queryString) {
        try {
            if (queryValueList == null || queryValueList.isEmpty()) {
                return;
            }

            if (queryString.length() > 0) {
                queryString.append("&");
            }
            queryString.append(queryName);
            queryString.append("=");

            // Each value is encoded on its own and followed by a comma; a comma inside a value
            // becomes %2C, so only separators stay literal.
            for (String queryValue : queryValueList) {
                queryString.append(URLEncoder.encode(queryValue, "UTF-8"));
                queryString.append(",");
            }
            // Removes the trailing comma; the list is non-empty here. For example ["a", "b c"]
            // under tags gives "tags=a,b+c".
            queryString.deleteCharAt(queryString.length() - 1);
        } catch (UnsupportedEncodingException e) {
            PmoLog.e(TAG, e);
        }
    }

    //特定の処理のために子クラスごとにオーバーライドが必要なもの
    public abstract HttpWebRequest.HttpResponseStatus request() throws
            InterruptedException;

    /**
     * Runs on the handler thread from runnables posted by call(); result is null for every status
     * except a parsed SUCCEEDED.
     */
    protected abstract void onResponse(CONTEXT_TYPE context, WebRequestManager.ResponseStatus
            status, RESULT_TYPE result);

    /**
     * Called once by call(), only after request() returned SUCCEEDED; returning null makes call()
     * report CONNECTION_ERROR to the listener.
     */
    public abstract RESULT_TYPE result();

}
