/*
 * Checked exception carrying an HttpResponseStatus, thrown inside HttpWebRequest to leave a
 * request with the status it returns.
 */
package com.draratro.pmo.pmoa.pmolib.http;

/**
 * ネットワーク例外クラス
 */
class HttpException extends Exception {

    private static final long serialVersionUID = 1L;
    private HttpWebRequest.HttpResponseStatus mStatus;

    public HttpException(HttpWebRequest.HttpResponseStatus status) {
        mStatus = status;
    }

    public HttpWebRequest.HttpResponseStatus getHttpResponseStatus() {
        return mStatus;
    }
}
