/*
 * Per-request data stored on a WebRequestContext that counts down retries and keeps one log line
 * per failure. checkRetryRequest takes a context and a response status, fetches this object
 * through getUserData, decrements the count and answers whether to retry, printing the collected
 * log once retries run out.
 */
package com.draratro.pmo.pmoa.album;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestContext;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.util.PmoLog;

import java.util.ArrayList;
import java.util.Locale;

/**
 * {@link WebRequestManager}に登録するコンテキストの
 * ユーザーデータ。
 */
public class AlbumRequestMgrUserData
{
    private static final String TAG = "AlbumRequestMgrUserData";
    private static final int ALBUMREQMGR_USERDATA_RETRY_COUNT = 0;

    /**
     * Retries left; a retry is allowed while the decremented value is still at least 0, so n
     * allows n retries. The constructor always overwrites the default of 0.
     */
    public int mRetryCount = ALBUMREQMGR_USERDATA_RETRY_COUNT;
    public ArrayList<String> mErrorLog = null;

    public AlbumRequestMgrUserData(int retryCount) {
        mErrorLog = new ArrayList<String>();
        mRetryCount = retryCount;
    }

    /**
     * Example with retryCount 2: the first two failures decrement to 1 and 0 and return true; the
     * third goes to -1, returns false and prints the two earlier entries, because the current
     * entry is added only after printing. A context without this user data returns false.
     */
    public static boolean checkRetryRequest(WebRequestContext context, WebRequestManager.ResponseStatus status) {
        boolean bRet = false;

        String errStatus = "status is null.";
        if (status != null) {
            errStatus = String.format("status(%s)", status.toString());
        }

        AlbumRequestMgrUserData data = AlbumRequestMgrUserData.getUserData(context);
        if (data != null) {
            String errRetryCount = String.format(Locale.ENGLISH, "retryCount(%d)", data.mRetryCount);
            data.mRetryCount--;
            if (data.mRetryCount >= 0) {
                bRet = true;
            } else {
                PmoLog.d(TAG, "checkRetryRequest() : do not retry.");
                printErrLogs(data.mErrorLog);
            }
            String err = errStatus + " : " + errRetryCount;
            data.mErrorLog.add(err);
            PmoLog.d(TAG, "checkRetryRequest() : " + err);
        } else {
            PmoLog.e(TAG, "checkRetryRequest() : data is null.");
        }
        return bRet;
    }

    /**
     * Returns null, with an error log, when the context is null or its user data is not of this
     * type.
     */
    public static AlbumRequestMgrUserData getUserData(WebRequestContext context) {
        AlbumRequestMgrUserData ret = null;
        if (context != null) {
            Object obj = context.getUserData();
            if ((obj != null) && (obj instanceof AlbumRequestMgrUserData)) {
                ret = (AlbumRequestMgrUserData)obj;
            } else {
                PmoLog.e(TAG, "obj is null.");
            }
        } else {
            PmoLog.e(TAG, "context is null.");
        }
        return ret;
    }

    /**
     * Prints each entry with its index, substituting a marker for null or empty ones.
     */
    private static void printErrLogs(ArrayList<String> errLogs) {
        if ((errLogs != null) && (errLogs.size() > 0)) {
            PmoLog.e(TAG, "printErrLogs()");
            int count = 0;
            for (String str : errLogs) {
                if ((str == null) || (str.equals(""))) {
                    str = "str = empty.";
                }
                PmoLog.e(TAG, "printErrLogs() : count = " + count + " : log = " + str);
                count++;
            }
        } else {
            PmoLog.e(TAG, "printAllErrLog() : mErrorLog is empty.");
        }
    }
}
