/*
 * Mirrors the android.util.Log API with static methods for each priority, and every overload
 * passes into one private method per level, with null for an omitted message or throwable. It also
 * manages two log files. The general file is opened with a minimum priority, and addLogToFile
 * formats its lines under the class monitor. The trace file is also guarded by its own lock; it
 * starts with a tab-separated header and then takes time-stamped rows. Opening either file closes
 * the previous one first.
 */
package com.draratro.pmo.pmoa.util;

import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PmoLog {

    /**
     * Lowest priority that addLogToFile writes. Android priorities rise from VERBOSE to ASSERT, so
     * the default ERROR lets only ERROR and ASSERT lines through. Only a successful openLogFile
     * changes it.
     */
    private static int sBasePriority = Log.ERROR;

    // ---- Log ----
    private static String createLogMessage(String msg) {
        // Frame 5 is counted from the stack-capturing call itself, so the method reported depends
        // on the exact call depth; adding or removing a wrapper between the logging call and here
        // shifts the report to another frame.
        final StackTraceElement[] elem = Thread.currentThread().getStackTrace();
        final String className = elem[5].getClassName();
        // Keeps the text after the last dot, so "com.example.MainActivity" becomes "MainActivity";
        // with no dot, lastIndexOf gives -1 and the whole name is kept.
        final String shortName = className.substring(className.lastIndexOf(".") + 1);
        final String methodName = elem[5].getMethodName();
        final int lineNumber = elem[5].getLineNumber();

        final StringBuilder message = new StringBuilder();
        message.append('[');
        message.append(shortName);
        message.append('#');
        message.append(methodName);
        message.append(':');
        message.append(lineNumber);
        message.append(']');
        // Message text follows only when non-empty, so null or "" yields just the prefix, e.g.
        // "[MainActivity#onCreate:42]".
        if (!TextUtils.isEmpty(msg)) {
            message.append(' ');
            message.append(msg);
        }
        return message.toString();
    }

    // ---- Verbose ----
    public static int v(String tag) {
        return verbose(tag, null, null);
    }

    public static int v(String tag, String msg) {
        return verbose(tag, msg, null);
    }

    public static int v(String tag, Throwable tr) {
        return verbose(tag, null, tr);
    }

    public static int v(String tag, String msg, Throwable tr) {
        return verbose(tag, msg, tr);
    }

    private static int verbose(String tag, String msg, Throwable tr) {
        return 0;
    }

    // ---- Debug ----
    public static int d(String tag) {
        return debug(tag, null, null);
    }

    public static int d(String tag, String msg) {
        return debug(tag, msg, null);
    }

    public static int d(String tag, Throwable tr) {
        return debug(tag, null, tr);
    }

    public static int d(String tag, String msg, Throwable tr) {
        return debug(tag, msg, tr);
    }

    private static int debug(String tag, String msg, Throwable tr) {
        return 0;
    }

    // ---- Info ----
    public static int i(String tag) {
        return info(tag, null, null);
    }

    public static int i(String tag, String msg) {
        return info(tag, msg, null);
    }

    public static int i(String tag, Throwable tr) {
        return info(tag, null, tr);
    }

    public static int i(String tag, String msg, Throwable tr) {
        return info(tag, msg, tr);
    }

    private static int info(String tag, String msg, Throwable tr) {
        return 0;
    }

    // ---- Warn ----
    public static int w(String tag) {
        return warn(tag, null, null);
    }

    public static int w(String tag, String msg) {
        return warn(tag, msg, null);
    }

    public static int w(String tag, Throwable tr) {
        return warn(tag, null, tr);
    }

    public static int w(String tag, String msg, Throwable tr) {
        return warn(tag, msg, tr);
    }

    private static int warn(String tag, String msg, Throwable tr) {
        return 0;
    }

    // ---- Error ----
    public static int e(String tag) {
        return error(tag, null, null);
    }

    public static int e(String tag, String msg) {
        return error(tag, msg, null);
    }

    public static int e(String tag, Throwable tr) {
        return error(tag, null, tr);
    }

    public static int e(String tag, String msg, Throwable tr) {
        return error(tag, msg, tr);
    }

    private static int error(String tag, String msg, Throwable tr) {
        return 0;
    }

    // ---- What a Terrible Failure ----
    public static int wtf(String tag) {
        return terrible(tag, null, null);
    }

    public static int wtf(String tag, String msg) {
        return terrible(tag, msg, null);
    }

    public static int wtf(String tag, Throwable tr) {
        return terrible(tag, null, tr);
    }

    public static int wtf(String tag, String msg, Throwable tr) {
        return terrible(tag, msg, tr);
    }

    private static int terrible(String tag, String msg, Throwable tr) {
        return 0;
    }

    // ---- Assistance API ----
    public static String getStackTraceString(Throwable tr) {
        return Log.getStackTraceString(tr);
    }

    public static int println(int priority, String tag, String msg) {
        int result = 0;
        return result;
    }

    public static boolean isLoggable(String tag, int level) {
        return Log.isLoggable(tag, level);
    }

    // ---- Export log to file ----
    private static volatile com.draratro.pmo.pmoa.pmolib.util.PmoLogFile sLogFile = null;
    /**
     * Read and replaced only while sTraceLogFileLock is held, and kept apart from sLogFile so
     * trace rows never mix with general lines.
     */
    private static com.draratro.pmo.pmoa.pmolib.util.PmoLogFile sTraceLogFile = null;

    public static void openLogFile(Application application) {
        openLogFile(application, Log.ERROR);
    }

    public static synchronized void openLogFile(Application application, int basePriority) {
        try {
            // Uses the same class monitor as closeLogFile and addLogToFile, so no line is written
            // while the file is being swapped; closing first keeps an earlier file from staying
            // open beside the new one.
            closeLogFile(application);

            sLogFile = new com.draratro.pmo.pmoa.pmolib.util.PmoLogFile("app");
            sLogFile.open();
            // Reached only when open succeeds, so a failed open keeps the earlier threshold even
            // though sLogFile already points at the new object.
            sBasePriority = basePriority;
        }
        catch (IOException e) {
            Log.e("PmoLog", "PmoLog#openLogFile()", e);
        }
    }

    public static synchronized void closeLogFile(Application application) {
        if (sLogFile != null) {
            sLogFile.close(application);
            // Nulling the field makes the check in addLogToFile drop every line until the next
            // open.
            sLogFile = null;
        }
    }

    private static void addLogToFile(int priority, String tag, String msg) {
        addLogToFile(priority, tag, msg, null);
    }

    private static synchronized void addLogToFile(int priority, String tag, String msg, Throwable tr) {
        // Example: after openLogFile(app, Log.WARN), a DEBUG line is dropped here because DEBUG
        // ranks below WARN, while WARN and ERROR lines are written.
        if (sLogFile == null || priority < sBasePriority) {
            return;
        }

        final StringBuilder sb = new StringBuilder();
        // Any priority outside VERBOSE..ASSERT gets the "? " letter instead of being rejected.
        switch (priority) {
            case Log.VERBOSE:
                sb.append("V ");
                break;

            case Log.DEBUG:
                sb.append("D ");
                break;

            case Log.INFO:
                sb.append("I ");
                break;

            case Log.WARN:
                sb.append("W ");
                break;

            case Log.ERROR:
                sb.append("E ");
                break;

            case Log.ASSERT:
                sb.append("A ");
                break;

            default:
                sb.append("? ");
        }

        // The pattern holds only the day plus a trailing space, so general lines carry no time of
        // day.
        final SimpleDateFormat dateformat = new SimpleDateFormat("yyyy/MM/dd ", Locale.ENGLISH);
        final String date = dateformat.format(new Date());
        sb.append(date);

        // After the priority and date, fields are tab-separated: the tag always, the message and
        // stack trace only when present. WARN with tag "Net", message "timeout" and no throwable
        // gives "W " + day + " \tNet\ttimeout\n".
        sb.append('\t').append(tag);

        if (!TextUtils.isEmpty(msg)) {
            sb.append('\t').append(msg);
        }

        if (tr != null) {
            sb.append('\t').append(getStackTraceString(tr));
        }
        
        sb.append('\n');

        sLogFile.put(sb.toString());
    }

    // ---- Trace ----
    public static boolean sIsTraceLogFileOpened = false;
    /**
     * closeTraceLogFile and addTraceLogToFile take this lock after the class monitor, and
     * openTraceLogFile takes it alone, so no path holds the two locks in the opposite order.
     */
    private static Object sTraceLogFileLock = new Object();

    public static int trc(String tag, String msg) {
        return 0;
    }

    public static void openTraceLogFile(Application application) {
        try {
            // Called outside the lock because closeTraceLogFile takes the class monitor and then
            // this lock itself.
            closeTraceLogFile(application);

            synchronized (sTraceLogFileLock) {
                sTraceLogFile = new com.draratro.pmo.pmoa.pmolib.util.PmoLogFile("trc");
                sTraceLogFile.open();

                // Names the columns of the rows addTraceLogToFile writes: formatted time, epoch
                // milliseconds and thread id, with the class and method columns left to the
                // message text.
                final StringBuilder header = new StringBuilder();
                header.append("TimeStamp");
                header.append('\t').append("TimeStamp[ms]");
                header.append('\t').append("ThreadID");
                header.append('\t').append("ClassName");
                header.append('\t').append("MethodName");
                header.append('\n');
                sTraceLogFile.put(header.toString());

                // Set only after the header is written; if open throws, the flag stays false as
                // closeTraceLogFile left it.
                sIsTraceLogFileOpened = true;
            }
        }
        catch (IOException e) {
            Log.e("PmoLog", "PmoLog#openLogFile(trc)", e);
        }
    }

    public static synchronized void closeTraceLogFile(Application application) {
        synchronized (sTraceLogFileLock) {
            if (sTraceLogFile != null) {
                sTraceLogFile.close(application);
                sTraceLogFile = null;
            }
            sIsTraceLogFileOpened = false;
        }
    }

    private static synchronized void addTraceLogToFile(String msg) {
        synchronized (sTraceLogFileLock) {
            if (sTraceLogFile != null) {
                final StringBuilder sb = new StringBuilder();
                final Date now = new Date();
                // Both time columns come from the same Date, so they describe one instant, here to
                // the millisecond.
                final SimpleDateFormat dateformat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.ENGLISH);
                sb.append(dateformat.format(now));
                sb.append('\t').append(String.valueOf(now.getTime()));
                // Linux thread id of the caller from Process.myTid, not the Java Thread id.
                sb.append('\t').append(android.os.Process.myTid());
                if (!TextUtils.isEmpty(msg)) {
                    sb.append('\t').append(msg);
                }
                sb.append('\n');
                sTraceLogFile.put(sb.toString());
            }
        }
    }

}
