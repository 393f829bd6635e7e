/*
 * Reports whether the active network is connected over Wi-Fi, returning false for mobile data,
 * other types, no connection or no ConnectivityManager.
 */
package com.draratro.pmo.pmoa.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

  private static final String TAG = NetworkUtil.class.getSimpleName();

  public static boolean isWifiEnabled(final Context context) {
    boolean result = false;
    final ConnectivityManager connectivityMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    if (connectivityMgr == null) {
      PmoLog.e(TAG, "connectivityMgr is null.");
    }
    else {
      final NetworkInfo networkInfo = connectivityMgr.getActiveNetworkInfo();
      // A missing or disconnected active network falls through to false, the same result as a
      // mobile connection.
      if (networkInfo != null && networkInfo.isConnected()) {
        // Only TYPE_WIFI sets the result. The other branches just log, so Ethernet or any other
        // connection type also returns false.
        switch (networkInfo.getType()) {
          case ConnectivityManager.TYPE_WIFI:
            PmoLog.d(TAG, "upload connectivityMgr state = TYPE_WIFI");
            result = true;
            break;
          case ConnectivityManager.TYPE_MOBILE:
            PmoLog.d(TAG, "upload connectivityMgr state = TYPE_MOBILE");
            break;
          default:
            PmoLog.d(TAG, "upload connectivityMgr state = default");
        }
      }
      else {
        PmoLog.e(TAG, "upload connectivityMgr state = networkInfo == null || !networkInfo.isConnected()");
      }
    }
    return result;
  }
}
