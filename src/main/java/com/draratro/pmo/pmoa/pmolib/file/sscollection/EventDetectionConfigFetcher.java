/*
 * Downloads the event detection config JSON with a GET request and reads its
 * minAvailableVersionCode into an EventDetectionConfigResult. fetchConfig checks the URI and calls
 * fetchConfigInternal, repeating it only while the outcome is CONNECTION_ERROR. Each attempt opens
 * a connection, maps the HTTP code to a status, reads the body as UTF-8 and parses it, stopping at
 * the first failure with the matching status. Anything thrown is logged by fetchConfig, which then
 * returns null or the previous attempt's result.
 */
package com.draratro.pmo.pmoa.pmolib.file.sscollection;

import android.text.TextUtils;

import com.draratro.pmo.pmoa.pmolib.util.PmoLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class EventDetectionConfigFetcher {

    private static final String TAG = "EventDetectionConfigFetcher";

    /**  インターネット接続リダイレクト可否. */
    private static final boolean INSTANCEFOLLOWREDIRECTS = true;

    /** リトライ回数. */
    private static final int CONNECTION_RETRY_COUNT = 3;

    /** 接続タイムアウトの設定.(msec) */
    private static final int CONNECTION_TIME_OUT_MSEC = 30000;

    /** 読み込みタイムアウトの設定.(msec) */
    private static final int READ_TIME_OUT_MSEC = 30000;

    /** HTTPメソッド. */
    private static final String HTTP_METHOD = "GET";

    /** バイトデータ→文字列変換エンコード. */
    private static final String BYTEDATA_TO_STRING_ENCORD = "UTF-8";

    /**
     * Fetch event detection config file from server.
     *
     * @param strConfigFileUri Uri of event detection config file.
     * @return fetch result
     */
    public static EventDetectionConfigResult fetchConfig(String strConfigFileUri) {

        // Stays null if the URI is empty or malformed, since that exception is caught before any
        // attempt; callers must handle a null return.
        EventDetectionConfigResult returnResult = null;
        int retriedCount = 0;

        try {
            if (TextUtils.isEmpty(strConfigFileUri)) {
                throw new IllegalArgumentException("serverUrl is enpty.");
            }

            URL configUrl = new URL(strConfigFileUri);

            // 初回の試行および必要に応じてリトライ.
            while (retriedCount == 0 || retriedCount <= CONNECTION_RETRY_COUNT) {
                // The loop runs while retriedCount is at most CONNECTION_RETRY_COUNT, so up to
                // four attempts are made with no pause: after failures at counts 0, 1, 2 and 3 the
                // count reaches 4 and the last CONNECTION_ERROR result is returned.
                returnResult = fetchConfigInternal(configUrl);
                if ((returnResult != null)
                        && (returnResult.mResponseStatus != null)
                        && (EventDetectionConfigResult.ResponseStatus.CONNECTION_ERROR
                        == returnResult.mResponseStatus)) {
                    retriedCount++;
                } else {
                    // Any other status, HTTP errors and parse failures included, ends the loop at
                    // once.
                    break;
                }
            }
        } catch (Exception e) {
            // If a later attempt throws, returnResult keeps the previous attempt's outcome.
            PmoLog.e(TAG, e);
        }

        return returnResult;
    }

    /**
     * Fetch event detection config file from server.
     *
     * @param configUrl Uri of event detection config file.
     * @return result
     * @throws IllegalArgumentException
     */
    private static EventDetectionConfigResult fetchConfigInternal(URL configUrl)
            throws IllegalArgumentException, Exception {

        // Starts as UNKNOWN; each early exit below overwrites the status before returning.
        EventDetectionConfigResult returnResult = new EventDetectionConfigResult();
        HttpURLConnection con = null;

        // Open http connection.
        try {
            // openConnection does not contact the server; the connection is made by
            // getResponseCode below, which is why timeouts are caught there.
            con = (HttpURLConnection) configUrl.openConnection();
            con.setReadTimeout(READ_TIME_OUT_MSEC);
            con.setRequestMethod(HTTP_METHOD);
            con.setConnectTimeout(CONNECTION_TIME_OUT_MSEC);
            con.setInstanceFollowRedirects(INSTANCEFOLLOWREDIRECTS);
        } catch (IOException e) {
            PmoLog.e("openConnection error.");
            // con is null when openConnection itself failed, and non-null when a setter such as
            // setRequestMethod threw.
            if (con != null) {
                con.disconnect();
            }
            returnResult.mResponseStatus = EventDetectionConfigResult.ResponseStatus
                    .CONNECTION_ERROR;
            return returnResult;
        }

        // Fetch response code.
        int responseCode = -1;
        try {
            responseCode = con.getResponseCode();
        } catch (SocketTimeoutException toe) {
            // Timeouts and other I/O errors both map to CONNECTION_ERROR, the only status
            // fetchConfig retries.
            PmoLog.e(TAG, "SocketTimeoutException");
            con.disconnect();
            returnResult.mResponseStatus = EventDetectionConfigResult.ResponseStatus
                    .CONNECTION_ERROR;
            return returnResult;
        } catch (IOException e) {
            PmoLog.e(TAG, "IOException");
            con.disconnect();
            returnResult.mResponseStatus = EventDetectionConfigResult.ResponseStatus
                    .CONNECTION_ERROR;
            return returnResult;
        }

        // Check response status.
        returnResult.mResponseStatus = convertToResponseStatus(responseCode);
        // Codes outside 2xx return without reading the body and are not retried.
        if (EventDetectionConfigResult.ResponseStatus.SUCCEEDED != returnResult.mResponseStatus) {
            PmoLog.e(TAG, "responseCode = " + returnResult.mResponseStatus);
            con.disconnect();
            return returnResult;
        }

        // Fetch response string from http response body.
        String responseStr = getResponseString(con);
        // Disconnected before parsing, since the body is already held in memory.
        con.disconnect();
        // An unreadable or empty body counts as FILE_PARSE_ERROR rather than a connection error,
        // so it is not retried.
        if (TextUtils.isEmpty(responseStr)) {
            PmoLog.e(TAG, "responseStr is empty.");
            returnResult.mResponseStatus = EventDetectionConfigResult.ResponseStatus
                    .FILE_PARSE_ERROR;
            return returnResult;
        }

        // Parse response string.(json file)
        returnResult = parseResponseStr(responseStr, returnResult);
        return returnResult;
    }

    /**
     * Convert to ResponseStatus from responseCode.
     *
     * @param responseCode HTTP response code
     * @return converted ResponseStatus
     */
    private static EventDetectionConfigResult.ResponseStatus convertToResponseStatus(int
                                                                             responseCode) {
        EventDetectionConfigResult.ResponseStatus ret;

        // HTTPステータスコードによって検知結果を変える
        if ((HttpURLConnection.HTTP_OK <= responseCode) && (responseCode
                <= 299)) { // 200～299
            // 接続成功
            ret = EventDetectionConfigResult.ResponseStatus.SUCCEEDED;
        } else if ((HttpURLConnection.HTTP_BAD_REQUEST <= responseCode)
                && (responseCode <= 499)) { // 400～499
            // Both 4xx and 5xx collapse to OTHERS_ERROR, for example 404 and 503 alike.
            ret = EventDetectionConfigResult.ResponseStatus.OTHERS_ERROR;
        } else if ((HttpURLConnection.HTTP_INTERNAL_ERROR <= responseCode)
                && (responseCode <= 599)) { // 500～599
            ret = EventDetectionConfigResult.ResponseStatus.OTHERS_ERROR;
        } else {
            // Any other code, such as 304, a 1xx, or -1 when no valid code was read, becomes
            // UNKNOWN.
            PmoLog.e(TAG, "unknown response code. : " + responseCode);
            ret = EventDetectionConfigResult.ResponseStatus.UNKNOWN;
        }
        return ret;
    }

    /**
     * Fetch response string from http response body.
     *
     * @param connection HTTP connection
     * @return response string
     */
    private static String getResponseString(HttpURLConnection connection) {
        String strResult = null;
        if (connection == null) {
            PmoLog.e(TAG, "connection is null.");
            return strResult;
        }

        InputStream stream = null;
        byte[] data = null;
        try {
            stream = connection.getInputStream();

            if (stream != null) {
                // Reads in 256-byte chunks until read returns -1 at end of stream; the buffer size
                // only changes the number of reads.
                byte[] buffer = new byte[256];
                int nRead = 0;
                ByteArrayOutputStream byteoutputStream = new ByteArrayOutputStream();
                while ((nRead = stream.read(buffer, 0, buffer.length)) != -1) {
                    byteoutputStream.write(buffer, 0, nRead);
                }
                byteoutputStream.flush();
                data = byteoutputStream.toByteArray();
            } else {
                PmoLog.e(TAG, "stream is null.");
                return strResult;
            }
        } catch (IOException e) {
            // After an I/O error data stays null, so null is returned and the caller reports
            // FILE_PARSE_ERROR.
            PmoLog.e(TAG, "IOException occured.");
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    PmoLog.e(TAG, e);
                }
            }
        }

        if (data == null) {
            PmoLog.e(TAG, "data is null.");
        } else {
            try {
                // The body is always decoded as UTF-8, regardless of any charset the server
                // declares.
                strResult = new String(data, BYTEDATA_TO_STRING_ENCORD);
            } catch (UnsupportedEncodingException e) {
                PmoLog.e(TAG, e);
            }
        }

        return strResult;
    }

    /**
     * Parse response string.
     *
     * @param responseStr fetched string
     * @param eventDetectionConfigResult result
     * @return result
     */
    private static EventDetectionConfigResult parseResponseStr(String responseStr,
                                                               EventDetectionConfigResult
                                                                       eventDetectionConfigResult) {

        try {
            // Mutates and returns the same result object, whose status is already SUCCEEDED.
            JSONObject json = new JSONObject(responseStr);
            // 項目が無くてもエラーとはしない
            if (json.has("minAvailableVersionCode")) {
                eventDetectionConfigResult.mMinAvailableVersioncode = json.getString
                        ("minAvailableVersionCode");
            }
        } catch (JSONException e) {
            PmoLog.e(TAG, e);
            // Invalid JSON downgrades the status to FILE_PARSE_ERROR and the version stays null.
            eventDetectionConfigResult.mResponseStatus = EventDetectionConfigResult.ResponseStatus
                    .FILE_PARSE_ERROR;
        }
        return eventDetectionConfigResult;
    }

}
