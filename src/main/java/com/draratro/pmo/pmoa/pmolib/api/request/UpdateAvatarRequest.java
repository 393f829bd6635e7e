/*
 * Uploads a local image file as the current user's avatar. It streams a hand-built
 * multipart/form-data body over a PUT to the user picture endpoint through its own HttpConnection.
 * request() checks the file step by step and signs an OAuth header. It then writes the file_name,
 * file_size and mime_type fields, the file part and the closing delimiter, in that order, and maps
 * the HTTP response code to a status. A failure at any step jumps out through the labelled block
 * and returns whatever status was last set. result() carries no data, and onResponse forwards to
 * the listener if one is present.
 */
package com.draratro.pmo.pmoa.pmolib.api.request;

import com.draratro.pmo.pmoa.pmolib.api.context.UpdateAvatarContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.UpdateAvatarListener;
import com.draratro.pmo.pmoa.pmolib.api.result.UpdateAvatarResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestTask;
import com.draratro.pmo.pmoa.pmolib.http.HttpConnection;
import com.draratro.pmo.pmoa.pmolib.http.HttpWebRequest;
import com.draratro.pmo.pmoa.pmolib.util.ContentTypes;
import com.draratro.pmo.pmoa.pmolib.util.OAuthUtil;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

public class UpdateAvatarRequest extends WebRequestTask<UpdateAvatarContext,
                                                        UpdateAvatarListener,
                                                        UpdateAvatarResult>  {

    private static final String TAG = "UpdateAvatarRequest";

    /**
     * The same value goes to openForAvatarUpload and starts every part in writeParameter,
     * writeImageParameter and doneWriting, so all of them must use this one string. Under the
     * multipart format, it must not occur inside any part's bytes, including the file.
     */
    private static final String BOUNDARY = "---------------------------1o0fp5g3532q1d3wrvo6syds41ph2wqb8uafeb";

    /**
     * 131072 bytes is 128 KiB per read; the copy loop flushes and checks for interruption after
     * each chunk of this size.
     */
    private static final int BUFFER_SIZE = 131072;	            // 送信バイト単位
    /**
     * 200 * 1024 * 1024 = 209715200, which fits in an int. Any size that passes the check
     * therefore survives the later (int) cast unchanged.
     */
    private static final int MAX_FILE_SIZE = 200 * 1024 * 1024; // アップロード対象ファイルの最大(200MB)

    public UpdateAvatarRequest(String serverUrl, String userAgent,
            String accessToken, String accessTokenSecret,
            UpdateAvatarContext context, UpdateAvatarListener listener) {
        super(serverUrl, userAgent, accessToken, accessTokenSecret, context, listener);
    }

    @Override
    public HttpWebRequest.HttpResponseStatus request() throws InterruptedException {
        String requestUrl = mServerUrl + "/api/3.0/user/me/picture";
        // Some paths break out without setting a status: a failure while signing the header, an
        // OutOfMemoryError during writing, or an unexpected exception while reading the response
        // code. Each of these returns UNKNOWN.
        HttpWebRequest.HttpResponseStatus status = HttpWebRequest.HttpResponseStatus.UNKNOWN;
        File f = new File(mContext.getPath());
        // The label lets any nested failure jump straight to the final return with break fail,
        // skipping every later step.
        fail:
        if (!f.exists() || !f.isFile()) {
            status = HttpWebRequest.HttpResponseStatus.INVALID_REQUEST;
        } else {
            String fileName = f.getName();
            if (fileName == null || fileName.isEmpty()) {
                status = HttpWebRequest.HttpResponseStatus.INVALID_REQUEST;
            } else {
                // The MIME type is worked out from the path and used both for the mime_type field
                // and for opening the connection. A path with no known type is rejected.
                String mimeType = ContentTypes.getMimeType(f.getPath());
                if (mimeType == null) {
                    status = HttpWebRequest.HttpResponseStatus.INVALID_REQUEST;
                } else {
                    if (!ContentTypes.isSupportedAvatarFileType(f.getPath())) {
                        status = HttpWebRequest.HttpResponseStatus.INVALID_REQUEST;
                    } else {
                        long fileSize = f.length();
                        // A 0-byte file, or one of 209715201 bytes, gives INVALID_REQUEST. A file
                        // of exactly 209715200 bytes is still accepted.
                        if (fileSize <= 0 || fileSize > MAX_FILE_SIZE) {
                            status = HttpWebRequest.HttpResponseStatus.INVALID_REQUEST;
                        } else {
                            String authHeaderValue = null;
                            try {
                                // The header is signed with the token secret and token. If signing
                                // throws, the method returns with the status still UNKNOWN.
                                authHeaderValue = OAuthUtil.getAuthorizationHeaderValue(
                                        mAccessTokenSecret, mAccessToken);
                            } catch (Exception e) {
                                PmoLog.e(TAG, e);
                                break fail;
                            }
                            HttpConnection uploadRequest
                                = new HttpConnection(authHeaderValue, mUserAgent);
                            OutputStream out = null;
                            InputStream in = null;
                            boolean bInterrupted = false;
                            try {
                                in = new FileInputStream(f);
                                // doneWriting has to run last because it writes the closing
                                // delimiter. The text fields come before the file part, and
                                // out.flush pushes the remaining bytes before the response code is
                                // read.
                                out = uploadRequest.openForAvatarUpload("PUT", requestUrl,
                                        BOUNDARY, mimeType, (int) fileSize);
                                writeParameter(out, "file_name", fileName);
                                writeParameter(out, "file_size", Long.toString(fileSize));
                                writeParameter(out, "mime_type", mimeType);
                                writeImageParameter(out, "file", fileName, in);
                                doneWriting(out);
                                out.flush();
                            } catch (IOException e) {
                                PmoLog.e(TAG, e);
                                status = HttpWebRequest.HttpResponseStatus.CONNECTION_ERROR;
                                break fail;
                            } catch (OutOfMemoryError e) {
                                PmoLog.e(TAG, e);
                                break fail;
                            } catch (InterruptedException e) {
                                PmoLog.e(TAG, e);
                                bInterrupted = true;
                                throw e;
                            } finally {
                                // 割り込み例外が発生したときでも正常時と同様に処理する
                                // ようにしているが、正常時と異なり空振り最後の書き込み
                                // はしない。そのため、ウェブサーバ側ではアップロードデ
                                // ータが不正な状態となっている。
                                if (!bInterrupted) {
                                    // On interruption the output stream is left open, while the
                                    // input file is closed on every path.
                                    if (out != null) {
                                        try {
                                            out.close();
                                        } catch (IOException e) {
                                            PmoLog.e(TAG, e);
                                        }
                                    }
                                }
                                if (in != null) {
                                    try {
                                        in.close();
                                    } catch (IOException e) {
                                        PmoLog.e(TAG, e);
                                    }
                                }
                            }
                            try {
                                // Only HTTP 200 counts as success. Every other code, including
                                // other 2xx codes such as 204, becomes SERVER_ERROR.
                                if (uploadRequest.getResponseCode()
                                        != HttpURLConnection.HTTP_OK) {
                                    status = HttpWebRequest.HttpResponseStatus.SERVER_ERROR;
                                } else {
                                    status = HttpWebRequest.HttpResponseStatus.SUCCEEDED;
                                }
                            } catch (IOException e) {
                                PmoLog.e(TAG, e);
                                status = HttpWebRequest.HttpResponseStatus.CONNECTION_ERROR;
                                break fail;
                            } catch (Exception e) {
                                PmoLog.e(TAG, e);
                                break fail;
                            }
                        }
                    }
                }
            }
        }
        return status;
    }

    @Override
    public UpdateAvatarResult result() {
        // Nothine to do
        return new UpdateAvatarResult();
    }

    /**
     * Each text part is written as "--" plus BOUNDARY and CRLF, one Content-Disposition line
     * naming the field, a blank line, then the value and CRLF. For example, key file_size with
     * value 1024 gives the lines --BOUNDARY, Content-Disposition: form-data; name="file_size", an
     * empty line, and 1024. getBytes encodes with the platform's default charset.
     */
    private void writeParameter(OutputStream out, String key, String val) throws IOException {
        out.write("--".getBytes());
        out.write(BOUNDARY.getBytes());
        out.write("\r\n".getBytes());
        out.write("Content-Disposition: form-data; name=\"".getBytes());
        out.write(key.getBytes());
        out.write('\"');
        out.write("\r\n".getBytes());
        out.write("\r\n".getBytes());
        out.write(val.getBytes());
        out.write("\r\n".getBytes());
    }

    /**
     * The file part adds a filename attribute and a Content-Type line of image/jpeg, then a blank
     * line. The body is copied in BUFFER_SIZE chunks until read returns zero or less. Each chunk
     * is flushed and followed by an interruption check, so a stopped thread ends the upload
     * between chunks and never in the middle of one.
     */
    private void writeImageParameter(OutputStream out, String key, String fn, InputStream in)
            throws IOException, InterruptedException {
        out.write("--".getBytes());
        out.write(BOUNDARY.getBytes());
        out.write("\r\n".getBytes());
        out.write("Content-Disposition: form-data; name=\"".getBytes());
        out.write(key.getBytes());
        out.write('\"');
        out.write("; ".getBytes());
        out.write("filename=\"".getBytes());
        out.write(fn.getBytes());
        out.write('\"');
        out.write("\r\n".getBytes());
        out.write("Content-Type: ".getBytes());
        out.write("image/jpeg".getBytes());
        out.write("\r\n".getBytes());
        out.write("\r\n".getBytes());

        byte buffer[] = new byte[BUFFER_SIZE];
        while (true) {
            int readSize = in.read(buffer, 0, buffer.length);
            if (readSize <= 0) {
                break;
            }
            out.write(buffer, 0, readSize);
            out.flush();
            throwExceptionIfInterrupted();
        }
        out.flush();
        // The CRLF after the file bytes ends this part before the next delimiter.
        out.write("\r\n".getBytes());
    }

    /**
     * The final delimiter is "--" + BOUNDARY + "--", with no CRLF after it. Without it the server
     * cannot tell where the multipart body ends.
     */
    private void doneWriting(OutputStream out) throws IOException {
        out.write("--".getBytes());
        out.write(BOUNDARY.getBytes());
        out.write("--".getBytes());
    }

    private void throwExceptionIfInterrupted() throws InterruptedException {
        // interrupted() is a static method that also clears the thread's interrupt flag. After
        // this throws, the thread no longer reports itself as interrupted.
        if (Thread.currentThread().interrupted()) {
            throw new InterruptedException();
        }
    }

    @Override
    protected void onResponse(UpdateAvatarContext context,
            WebRequestManager.ResponseStatus status,
            UpdateAvatarResult result) {
        // With no listener set, the response is dropped.
        if (mListener != null) {
            mListener.onUpdateAvatarResponse(context, status, result);
        }
    }

}
