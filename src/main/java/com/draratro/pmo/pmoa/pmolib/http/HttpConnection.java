/*
 * Wraps one HttpURLConnection per request: an open method sets timeouts and headers and, when a
 * body is sent, returns the request output stream, after which the caller reads the status and
 * body through getResponseCode, getResponse, getResponseBytes or getResponseString. The connection
 * and both streams live in fields so that close can release them together. The open methods assign
 * mConnection and mOutputStream without releasing earlier ones, so close is expected between
 * requests. getResponse picks the error or normal stream by status code and adds gzip decoding
 * when the reply is gzip-encoded; getResponseBytes drains that stream into memory and
 * getResponseString decodes it as UTF-8.
 */
package com.draratro.pmo.pmoa.pmolib.http;

import com.draratro.pmo.pmoa.pmolib.util.PmoLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.GZIPInputStream;

public class HttpConnection {

    private static final String TAG = "HttpConnection";
    /**
     * When true, open asks for gzip through Accept-Encoding and getResponse unwraps gzip-encoded
     * replies; being a mutable static, it applies to every instance at once.
     */
    public static boolean USE_GZIP_REQUEST_HEADER_PARAM = true;

    private static final int CONNECTION_TIMEOUT = 30000;     // milli-second
    private static final int READ_TIMEOUT = 30000;           // milli-second
    /**
     * Passed to setChunkedStreamingMode, so upload bodies are sent in chunks of up to 1,048,576
     * bytes instead of being buffered whole before sending.
     */
    private static final int CHUNK_SIZE = 1024 * 1024;

    private  String mAuthHeader;
    private String mUserAgent;
    private HttpURLConnection mConnection;
    private OutputStream mOutputStream;
    private InputStream mInputStream;

    public HttpConnection(String authHeader, String userAgent) {
        mAuthHeader = authHeader;
        mUserAgent = userAgent;
    }

    /**
     * Closes the output stream, then the input stream, then disconnects; each field is nulled
     * after its step, so repeated calls do nothing, and a failed stream close is only logged and
     * does not stop the later steps.
     */
    public void close() {
        if (mOutputStream != null) {
            try {
                mOutputStream.close();
            } catch (IOException e) {
                PmoLog.e(TAG, e);
            }
            mOutputStream = null;
        }
        if (mInputStream != null) {
            try {
                mInputStream.close();
            } catch (IOException e) {
                PmoLog.e(TAG, e);
            }
            mInputStream = null;
        }
        if (mConnection != null) {
            mConnection.disconnect();
            mConnection = null;
        }
    }

    /**
     * Sets up a form-encoded keep-alive request, adding Authorization only when the constructor
     * received a header; the returned stream is the request body stream when requestBody is true,
     * and otherwise whatever mOutputStream holds, which is null for a fresh or closed instance.
     */
    public OutputStream open(String requestUrl, String method, boolean requestBody) throws MalformedURLException, IOException {

        OutputStream ret;
        URL url = new URL(requestUrl);

        mConnection = (HttpURLConnection)url.openConnection();
        mConnection.setRequestMethod(method);
        mConnection.setConnectTimeout(CONNECTION_TIMEOUT);
        mConnection.setReadTimeout(READ_TIMEOUT);
        mConnection.setRequestProperty("Connection", "Keep-Alive");
        mConnection.setRequestProperty("User-Agent", mUserAgent);

        mConnection.setRequestProperty("Content-type", "application/x-www-form-urlencoded");

        if(USE_GZIP_REQUEST_HEADER_PARAM) {
            mConnection.setRequestProperty("Accept-Encoding", "gzip");
        }

        if (mAuthHeader != null) {
            mConnection.setRequestProperty("Authorization", mAuthHeader);
        }

        if (requestBody) {
            mConnection.setDoOutput(true);
            // getOutputStream connects, so every request property has to be set before this line;
            // headers cannot be changed once connected.
            mOutputStream = mConnection.getOutputStream();
        }

        ret = mOutputStream;
        return ret ;
    }

    /**
     * POST with the caller's content type, chunked streaming and Connection: close so the socket
     * is not kept for reuse; unlike open, no Authorization header is added here.
     */
    public OutputStream openForUpload(String requestUrl, String contentType, int fileSize) throws MalformedURLException, IOException {

        URL url = new URL(requestUrl);

        mConnection = (HttpURLConnection)url.openConnection();
        mConnection.setRequestMethod("POST");
        mConnection.setConnectTimeout(CONNECTION_TIMEOUT);
        mConnection.setReadTimeout(READ_TIMEOUT);
        mConnection.setChunkedStreamingMode(CHUNK_SIZE);
        mConnection.setDoInput(true);
        mConnection.setDoOutput(true);
        mConnection.setUseCaches(false);
        mConnection.setRequestProperty("Connection", "close");
        mConnection.setRequestProperty("User-Agent", mUserAgent);
        mConnection.setRequestProperty("Content-Type", contentType);

        mOutputStream = mConnection.getOutputStream();

        return mOutputStream;
    }

    /**
     * PUT with Basic authorization; only the "Basic " prefix is added, so basicAuthorization has
     * to be the already encoded credential string.
     */
    public OutputStream openForWebDav(String requestUrl, String basicAuthorization, int fileSize) throws MalformedURLException, IOException {

        URL url = new URL(requestUrl);

        mConnection = (HttpURLConnection)url.openConnection();
        mConnection.setRequestMethod("PUT");
        mConnection.setConnectTimeout(CONNECTION_TIMEOUT);
        mConnection.setReadTimeout(READ_TIMEOUT);
        mConnection.setChunkedStreamingMode(CHUNK_SIZE);
        mConnection.setDoInput(true);
        mConnection.setDoOutput(true);
        mConnection.setUseCaches(false);
        mConnection.setRequestProperty("Connection", "close");
        mConnection.setRequestProperty("User-Agent", mUserAgent);
        mConnection.setRequestProperty("Content-Type", "multipart/form-data");
        mConnection.setRequestProperty("Authorization", "Basic " + basicAuthorization);
        mConnection.setRequestProperty("Content-Length", Integer.toString(fileSize));

        mOutputStream = mConnection.getOutputStream();

        return mOutputStream;
    }

    // for Avatar upload
    public OutputStream openForAvatarUpload(String method, String requestUrl, String boundary, String contentType, int fileSize) throws IOException {

        URL url = new URL(requestUrl);

        mConnection = (HttpURLConnection)url.openConnection();
        mConnection.setRequestMethod(method);
        mConnection.setConnectTimeout(CONNECTION_TIMEOUT);
        mConnection.setReadTimeout(READ_TIMEOUT);
        mConnection.setChunkedStreamingMode(CHUNK_SIZE);
        mConnection.setDoInput(true);
        mConnection.setDoOutput(true);
        mConnection.setUseCaches(false);
        mConnection.setRequestProperty("Connection", "close");
        mConnection.setRequestProperty("User-Agent", mUserAgent);
        mConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
        mConnection.setRequestProperty("Content-Length", Integer.toString(fileSize));
        // A missing auth header is logged as an error, but the upload still goes ahead without
        // Authorization.
        if (mAuthHeader != null) {
            mConnection.setRequestProperty("Authorization", mAuthHeader);
        } else {
            PmoLog.e(TAG, "mAuthHeader is null. invalid sequence.");
        }

        mOutputStream = mConnection.getOutputStream();

        return mOutputStream;
    }

    /**
     * mConnection is null until an open method runs and again after close, so calling this then
     * throws a NullPointerException.
     */
    public int getResponseCode() throws IOException {

        return mConnection.getResponseCode();
    }

    /**
     * Status 400 to 599 reads getErrorStream, which can be null, and every other code reads
     * getInputStream; any IOException, including a bad gzip header, is logged and closes the whole
     * connection, so null is returned in that case.
     */
    public InputStream getResponse() {
        try {
            int code = mConnection.getResponseCode();
            if (code >= 400 && code <= 599) {
                mInputStream = mConnection.getErrorStream();
            } else {
                mInputStream = mConnection.getInputStream();
            }

            if (USE_GZIP_REQUEST_HEADER_PARAM) {
                final String contentEncoding = mConnection.getHeaderField("Content-Encoding");
                // The contains test also matches values such as "x-gzip"; constructing
                // GZIPInputStream reads the gzip header at once, which is why it can throw here.
                if (mInputStream != null && contentEncoding != null && contentEncoding.contains("gzip")) {
                    try {
                        mInputStream = new GZIPInputStream(mInputStream);
                        PmoLog.i(TAG, "GZipped URL: " + mConnection.getURL());
                    } catch (IOException e) {
                        PmoLog.e(TAG, "GZipped GZIPInputStream cast error.");
                        throw e;
                    }
                }
            }
        } catch (IOException e) {
            PmoLog.e(TAG, e);
            close();
        }
        return mInputStream;
    }

    /**
     * Returns "" rather than null when no body could be read; the bytes are decoded as UTF-8
     * whatever charset the server declared.
     */
    public String getResponseString() {
        String ret = "";
        try {
            byte[] responseBuff = getResponseBytes();
            if (responseBuff != null) {
                ret = new String(responseBuff, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            PmoLog.e(TAG, e);
        }
        return ret;
    }

    /**
     * Reads in 256-byte pieces until read returns -1; ret is set only after the loop, so a read
     * error midway is logged and yields null, dropping the bytes already read. The stream stays
     * open until close.
     */
    public byte[] getResponseBytes() {
        byte[] ret = null;
        try {
            InputStream iStream = getResponse();
            if (iStream != null) {
                byte[] buf = new byte[256];
                ByteArrayOutputStream oStream = new ByteArrayOutputStream();
                for (; ;) {
                    int bytes = iStream.read(buf, 0, buf.length);
                    if (bytes == -1) {
                        break;
                    }
                    oStream.write(buf, 0, bytes);
                }
                oStream.flush();
                ret = oStream.toByteArray();
            }
        } catch (IOException e) {
            PmoLog.e(TAG, e);
        }
        if (USE_GZIP_REQUEST_HEADER_PARAM && ret != null) {
            PmoLog.i(TAG, "data.length: " + ret.length);
        }
        return ret;
    }

}
