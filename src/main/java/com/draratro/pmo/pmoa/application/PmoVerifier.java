/*
 * Static guard checks for web-request code. Each one throws IllegalStateException when an id is
 * empty, a request object is null, or a response status is anything but SUCCEEDED. The last check
 * throws InterruptedException if the calling thread was interrupted. Callers can run several
 * checks in a row and handle one failure path.
 */
package com.draratro.pmo.pmoa.application;

import android.text.TextUtils;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestContext;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestResult;

public class PmoVerifier {

    public static void verifyCollectionId(String collectionId) throws IllegalStateException {
        // TextUtils.isEmpty treats null and "" alike, so both throw. A whitespace-only id such as
        // " " passes. The same rule holds for the item and user id checks.
        if (TextUtils.isEmpty(collectionId)) {
            throw new IllegalStateException("collectionId == empty");
        }
    }

    public static void verifyItemId(String itemId) throws IllegalStateException {
        if (TextUtils.isEmpty(itemId)) {
            throw new IllegalStateException("itemId == empty");
        }
    }

    public static void verifyUserId(String userId) throws IllegalStateException {
        if (TextUtils.isEmpty(userId)) {
            throw new IllegalStateException("userId == empty");
        }
    }

    public static void verifyRequestManager(WebRequestManager requestManager) throws IllegalStateException {
        if (requestManager == null) {
            throw new IllegalStateException("requestManager == null");
        }
    }

    public static void verifyRequestContext(WebRequestContext context) throws IllegalStateException {
        if (context == null) {
            throw new IllegalStateException("context == null");
        }
    }

    public static void verifyResponseStatus(WebRequestManager.ResponseStatus status) throws IllegalStateException {
        // Every status other than SUCCEEDED throws, including null. The message carries the status
        // value, for example "status: null".
        if (status != WebRequestManager.ResponseStatus.SUCCEEDED) {
            throw new IllegalStateException("status: " + status);
        }
    }

    public static void verifyRequestResult(WebRequestResult result) throws IllegalStateException {
        if (result == null) {
            throw new IllegalStateException("result == null");
        }
    }

    public static void verifyThreadInterrupted() throws InterruptedException {
        // Thread.interrupted() clears the interrupt flag. After this throws, the thread is no
        // longer marked interrupted, and the exception alone carries the signal.
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
    }

}
