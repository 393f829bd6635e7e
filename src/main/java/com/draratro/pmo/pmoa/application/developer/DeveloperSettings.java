/*
 * Holds the developer debug switches as static flags that the rest of the app reads directly.
 * loadDebugSettings fills them from the default shared preferences, after seeding any unset keys
 * from the developer settings XML. openDebugLogFiles and closeDebugLogFiles then open or close the
 * log files whose flags are set. Both read the flags at call time, so loadDebugSettings has to run
 * before either of them.
 */
package com.draratro.pmo.pmoa.application.developer;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.draratro.pmo.pmoa.application.PmoApplication;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;

import jp.co.draratro.tablet.PersonalSpace.R;

/**
 * Every member is static, so the flags hold one process-wide state rather than per-instance state.
 */
public class DeveloperSettings {
    /**
     * Each flag is public and mutable, and stays false until loadDebugSettings assigns it from
     * preferences.
     */
    public  static boolean DEBUG_WRITE_ERROR_LOG = false;

    public  static boolean DEBUG_WRITE_COM_LOG = false;
    public  static boolean DEBUG_WRITE_TRACE_LOG = false;

    public  static boolean DEBUG_SHOW_FOCUSED_AREA = false;
    public  static boolean DEBUG_SHOW_MESSAGE = false;

    public  static boolean DEBUG_REQUEST_FULL_RESPONSE = false;

    private static final String TAG = "DeveloperSettings";

    /**
     * デバッグログファイル出力設定要求
     */
    public static void loadDebugSettings() {
        PmoLog.v(TAG);

        Context appContext = PmoApplication.getAppContext();
        // This fails fast when the application context is not yet available, because both
        // preference calls below need it.
        if (appContext == null) {
            throw new IllegalStateException("appContext == null");
        }

        // 未設定の場合、既定値を設定する

        PreferenceManager.setDefaultValues(appContext, R.xml.developer_settings, false);

        // デバッグログファイル出力の設定値を読み込み

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(appContext);

        // With readAgain false, setDefaultValues writes the XML defaults only on the first run, so
        // later user choices survive. The false fallback here applies only to a key that is absent
        // from both the stored values and the XML.
        DEBUG_SHOW_FOCUSED_AREA = sharedPref.getBoolean("show_focused_area", false);
        DEBUG_SHOW_MESSAGE = sharedPref.getBoolean("show_debug_message", false);
        DEBUG_REQUEST_FULL_RESPONSE = sharedPref.getBoolean("request_fulll_response", false);

        DEBUG_WRITE_ERROR_LOG = sharedPref.getBoolean("write_error_log_to_file", false);
        DEBUG_WRITE_COM_LOG = sharedPref.getBoolean("write_communication_log_to_file", false);
        DEBUG_WRITE_TRACE_LOG = sharedPref.getBoolean("write_trace_log_to_file", false);
    }

    /**
     * デバッグログファイル出力要求
     */
    public static void openDebugLogFiles() {
        PmoLog.v(TAG);

        // The error-log flag opens two loggers, the app-level PmoLog and the library PmoLog
        // imported above.
        if (DEBUG_WRITE_ERROR_LOG) {
            com.draratro.pmo.pmoa.util.PmoLog.openLogFile(PmoApplication.getApplication());
            PmoLog.openLogFile(PmoApplication.getApplication());
        }

        if (DEBUG_WRITE_COM_LOG) {
            PmoLog.openComLogFile(PmoApplication.getApplication());
        }

        if (DEBUG_WRITE_TRACE_LOG) {
            com.draratro.pmo.pmoa.util.PmoLog.openTraceLogFile(PmoApplication.getApplication());
        }
    }

    /**
     * デバッグログファイル停止要求
     */
    public static void closeDebugLogFiles() {
        PmoLog.v(TAG);

        // This mirrors openDebugLogFiles flag for flag, so each file opened there is closed here
        // while the flags are unchanged.
        if (DEBUG_WRITE_ERROR_LOG) {
            com.draratro.pmo.pmoa.util.PmoLog.closeLogFile(PmoApplication.getApplication());
            PmoLog.closeLogFile(PmoApplication.getApplication());
        }

        if (DEBUG_WRITE_COM_LOG) {
            PmoLog.closeComLogFile(PmoApplication.getApplication());
        }

        if (DEBUG_WRITE_TRACE_LOG) {
            com.draratro.pmo.pmoa.util.PmoLog.closeTraceLogFile(PmoApplication.getApplication());
        }
    }
}
