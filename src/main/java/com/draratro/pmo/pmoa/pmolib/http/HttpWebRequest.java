/*
 * Sends one request at a time through an HttpConnection with an OAuth Authorization header and
 * maps the outcome to an HttpResponseStatus. sendRequest retries connection and server errors up
 * to three times with growing pauses; each attempt closes the previous connection, puts the query
 * string into the URL or the body depending on the method, and reads the status code. The
 * connection stays open after sendRequest returns so that a getBody method can read the response,
 * including an error body; callers call close when done. Interruption is checked between steps and
 * surfaces as InterruptedException.
 */
package com.draratro.pmo.pmoa.pmolib.http;

import android.text.TextUtils;

import com.draratro.pmo.pmoa.pmolib.util.OAuthUtil;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpWebRequest {

    private static final String TAG = "HttpWebRequest";

    // リトライ処理.
    private static final int REQUEST_RETRY_COUNT = 3;
    /**
     * Attempt i sleeps i × 1000 ms before starting, so the three attempts wait 0, 1000 and 2000
     * ms.
     */
    private static final int REQUEST_RETRY_INTERVAL_MSEC = 1000;

    // 通信状態.
    public enum HttpResponseStatus {
        UNKNOWN,            // 不明.
        SUCCEEDED,          // 成功（2xx）.
        CONNECTION_ERROR,   // 接続エラー.
        INVALID_URL,        // 無効なURL.
        CLIENT_ERROR,       // クライアントエラー（4xx 400以外）.
        INVALID_REQUEST,    // 無効なリクエスト（400）.
        LIMIT_REACHED,      // 制限数到達
        NOT_FOUND,          // コンテンツが存在しない（404）.
        TOKEN_EXPIRED,      // トークンの有効期限切れ（401）.
        SERVER_ERROR,       // サーバーエラー（5xx）.
        CANCELED            // キャンセル（interrupted）.
    }

    private HttpConnection mConnection;
    private String mOAuthToken;
    private String mOAuthTokenSecret;
    private String mUserAgent;

    public HttpWebRequest(String userAgent, String oauthToken, String oauthTokenSecret) {
        mUserAgent = userAgent;
        mOAuthToken = oauthToken;
        mOAuthTokenSecret = oauthTokenSecret;
    }

    /**
     * A body is written only for POST or PUT with a non-empty query string; GET, HEAD and DELETE
     * carry the parameters in the URL through createRequestUrl instead.
     */
    private static boolean isRequiredRequestBody(String method, String queryString) {

        boolean ret = false;
        if (TextUtils.isEmpty(method)) {
            PmoLog.e(TAG, "method == empty");
        } else if (!TextUtils.isEmpty(queryString)) {
            if (method.equalsIgnoreCase("POST") || method.equalsIgnoreCase("PUT")) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Example: GET with "/items" and "a=1&b=2" gives "/items?a=1&b=2"; POST or an empty query
     * string leaves requestUrl unchanged.
     */
    private static String createRequestUrl(String method, String requestUrl, String queryString) {

        String ret = requestUrl;

        // method: GET, HEAD, DELETE の時だけ
        // URLにパラメータを追加.
        if (TextUtils.isEmpty(method)) {
            PmoLog.e(TAG, "method == empty");
        } else if (!TextUtils.isEmpty(queryString)) {
            if (method.equalsIgnoreCase("GET")
                    || method.equalsIgnoreCase("HEAD")
                    || method.equalsIgnoreCase("DELETE")) {
                requestUrl += "?" + queryString;
                ret = requestUrl;
            }
        }
        return ret;
    }

    /**
     * The string is sent as UTF-8 bytes unchanged, so it must already be form-encoded to match the
     * Content-type that HttpConnection.open sets.
     */
    private static void writeRequestBody(OutputStream out, String src) throws IOException {
        out.write(src.getBytes("UTF-8"));
        out.flush();
    }

    public HttpResponseStatus sendRequest(String method, String requestUrl, String queryParameter) throws InterruptedException {

        HttpResponseStatus status = HttpResponseStatus.UNKNOWN;
        // Only CONNECTION_ERROR and SERVER_ERROR continue the loop; any other status, success
        // included, ends it after that attempt, and if all three attempts fail the last failing
        // status is returned.
        for (int i = 0; i < REQUEST_RETRY_COUNT; i++) {

            // Thread.interrupted clears the flag; the InterruptedException, like one from sleep,
            // is not caught here and goes to the caller.
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            Thread.sleep(i * REQUEST_RETRY_INTERVAL_MSEC);
            status = sendRequest_Internal(method, requestUrl, queryParameter);
            switch (status) {
                case CONNECTION_ERROR:
                case SERVER_ERROR:
                    PmoLog.e(TAG, "[RETRY:" + (i + 1) + "] " + status + " : " + method + " : " + requestUrl + ":" + queryParameter);
                    continue;
            }
            break;
        }

        return status;
    }

    /**
     * Each failure becomes an HttpException carrying its status and is caught at the end, so the
     * method returns a status rather than throwing; only InterruptedException escapes, and any
     * other unexpected exception leaves status UNKNOWN.
     */
    private HttpResponseStatus sendRequest_Internal(String method, String requestUrl, String queryParameter) throws InterruptedException {

        // HTTPレスポンスステータス.
        HttpResponseStatus status = HttpResponseStatus.UNKNOWN;
        String reqUrl = null;
        int code = 0;

        try  {
            // requestUrlを作成：
            reqUrl = createRequestUrl(method, requestUrl, queryParameter);
            if (TextUtils.isEmpty(reqUrl)) {
                throw new HttpException(HttpResponseStatus.INVALID_URL);
            }

            // OAuthヘッダーを作成：
            String authHeader;
            try {
                authHeader = OAuthUtil.getAuthorizationHeaderValue(mOAuthTokenSecret, mOAuthToken);
            } catch (Exception e) {
                PmoLog.e(TAG, e);
                // OAuth header failures map to UNKNOWN, which sendRequest does not retry.
                throw new HttpException(HttpResponseStatus.UNKNOWN);
            }

            // 接続＆リクエストボディの書き込み：
            close();
            mConnection = new HttpConnection(authHeader, mUserAgent);
            try {
                boolean isRequiredRequestBody = isRequiredRequestBody(method, queryParameter);
                OutputStream outputStream = mConnection.open(reqUrl, method, isRequiredRequestBody);
                // open returns null when no body is needed, so nothing is written then.
                if (outputStream != null) {
                    writeRequestBody(outputStream, queryParameter);
                }

            } catch (MalformedURLException e) {
                PmoLog.e(TAG, e);
                throw new HttpException(HttpResponseStatus.INVALID_URL);
            } catch (IOException e) {
                PmoLog.e(TAG, e);
                throw new HttpException(HttpResponseStatus.CONNECTION_ERROR);
            }
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }

            // HTTPステータスコードを取得：
            try {
                code = mConnection.getResponseCode();

            } catch (SocketTimeoutException e) {
                PmoLog.e(TAG, e);
                throw new HttpException(HttpResponseStatus.CONNECTION_ERROR);
            } catch (IOException e) {
                String msg = e.getMessage();
                PmoLog.e(TAG, "IOException: " + msg);
                // An IOException whose message mentions an authentication challenge is treated
                // like a 401 and mapped to TOKEN_EXPIRED; any other failure becomes the retried
                // CONNECTION_ERROR.
                if (msg != null && msg.contains("authentication challenge")) {
                    throw new HttpException(HttpResponseStatus.TOKEN_EXPIRED);
                } else {
                    throw new HttpException(HttpResponseStatus.CONNECTION_ERROR);
                }
            }
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }

            // Example: 204 gives SUCCEEDED, 403 CLIENT_ERROR, 404 NOT_FOUND and 503 SERVER_ERROR,
            // which is retried; codes outside these ranges, such as 304, throw nothing and leave
            // status UNKNOWN.
            if (code >= 200 && code <= 299) {
                status = HttpResponseStatus.SUCCEEDED;

            } else if (code >= 400 && code <= 499) {
                switch (code) {
                    case 400:
                        throw new HttpException(HttpResponseStatus.INVALID_REQUEST);

                    case 401:
                        throw new HttpException(HttpResponseStatus.TOKEN_EXPIRED);

                    case 404:
                        throw new HttpException(HttpResponseStatus.NOT_FOUND);

                    default:
                        throw new HttpException(HttpResponseStatus.CLIENT_ERROR);
                }
            } else if (code >= 500 && code <= 599) {
                throw new HttpException(HttpResponseStatus.SERVER_ERROR);
            }

        } catch (InterruptedException e) {
            PmoLog.e(TAG, "InterruptedException: " + reqUrl);
            status = HttpResponseStatus.CANCELED;
            throw e;
        } catch (HttpException e) {
            // The connection is not closed here, so after a 4xx or 5xx the getBody methods can
            // still read the error body.
            status = e.getHttpResponseStatus();
            PmoLog.e(TAG, "[Exception] " + status + " " + code + " " + (TextUtils.isEmpty(reqUrl) ? "(empty)" : reqUrl.toString()));
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }

        return status;
    }

    public void close() {
        if (mConnection != null) {
            mConnection.close();
            mConnection = null;
        }
    }

    /**
     * Returns null when no request has run or after close, and "" when the body could not be read.
     */
    public String getBodyString() {

        String body = null;
        if (mConnection == null) {
            PmoLog.e(TAG, "mConnection == null");
        } else {
            body = mConnection.getResponseString();
        }
        return body;
    }

    public byte[] getBodyBytes() {

        byte[] body = null;
        if (mConnection == null) {
            PmoLog.e(TAG, "mConnection == null");
        } else {
            body = mConnection.getResponseBytes();
        }
        return body;
    }

    /**
     * Parses the whole body as one JSON object; a body that is not a JSON object raises
     * JSONException.
     */
    public JSONObject getBodyJson()  throws JSONException {
        return new JSONObject(getBodyString());
    }

    /**
     * Hands out the stream unread, already gzip-decoded when the reply was compressed; close on
     * this object also closes it.
     */
    public InputStream getBodyStream() {

        InputStream stream = null;
        if (mConnection == null) {
            PmoLog.e(TAG, "mConnection == null");
        } else {
            stream = mConnection.getResponse();
        }
        return stream;
    }
}
