/*
 * Offers Android-Log-style static entry points whose bodies return 0 and write nothing, plus two
 * optional text files: a general log opened with a priority threshold, and a communication log
 * that starts with a fixed header row. Each file is a PmoLogFile held in a volatile static. The
 * general file is guarded by the class monitor and the communication file by its own lock object,
 * so the two never block each other. A file must be opened before lines reach it; the private add
 * methods each format one tab-separated line and do nothing while their file is null.
 */
package com.draratro.pmo.pmoa.pmolib.util;

import android.app.Application;
import android.text.TextUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PmoLog {

    /**
     * Minimum priority for the general log file. It starts at ERROR and is replaced only when
     * openLogFile's open call returns normally. With the ERROR default, a WARN line (5) is below
     * ERROR (6), so addLogToFile drops it.
     */
    private static int sBasePriority = android.util.Log.ERROR;

    private static String createLogMessage(String msg) {
        final StackTraceElement[] st    = Thread.currentThread().getStackTrace();
        final String              fn    = st[5].getClassName();
        final String              cn    = fn.substring(fn.lastIndexOf(".") + 1);
        final String              m     = st[5].getMethodName();
        final int                 ln    = st[5].getLineNumber();
        final StringBuilder       sb    = new StringBuilder();

        sb.append('[').append(cn).append('#').append(m).append(':').append(ln).append(']');
        if (!TextUtils.isEmpty(msg)) sb.append(' ').append(msg);

        return sb.toString();
    }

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

    /**
     * Every v overload ends here, so it returns 0 and writes neither to logcat nor to a file; the
     * same holds for debug, info, warn, error and terrible below.
     */
    private static int verbose(String tag, String msg, Throwable tr) {
        return 0;
    }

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

    public static String getStackTraceString(Throwable tr) {
        return android.util.Log.getStackTraceString(tr);
    }

    /**
     * Like the level methods, returns 0 and writes nothing, whatever the priority.
     */
    public static int println(int priority, String tag, String msg) {
        return 0;
    }

    public static boolean isLoggable(String paramString, int paramInt) {
        return android.util.Log.isLoggable(paramString, paramInt);
    }

    // #. Output Log File  //

    private static volatile PmoLogFile  sLogFile;
    /**
     * Communication log file, guarded by sComLogFileLock rather than by the class monitor that
     * guards sLogFile.
     */
    private static volatile PmoLogFile  sComLogFile;

    public static void openLogFile(Application context) {
        openLogFile(context, android.util.Log.ERROR);
    }

    /**
     * Closes any open general file first, so a repeated call rolls over to a new file instead of
     * leaving the old writer open. sBasePriority changes only after open returns. If open throws,
     * the old threshold stays, while sLogFile already points at the new unopened object; its put
     * will then try to open it again.
     */
    public synchronized static void openLogFile(Application context, int basePriority) {
        try {
            closeLogFile(context);
            sLogFile = new PmoLogFile("lib");
            sLogFile.open();
            sBasePriority = basePriority;
        } catch (IOException e) {
            android.util.Log.e("PmoLog", "PmoLog#openLogFile(lib)", e);
        }
    }

    /**
     * Passes the context on so that PmoLogFile.close can hand the finished file to the media
     * scanner; a null context closes the file without scanning.
     */
    public synchronized static void closeLogFile(Application context) {
        if (null != sLogFile) {
            sLogFile.close(context);
            sLogFile = null;
        }
    }

    private static void addLogToFile(int priority, String tag, String msg) {
        addLogToFile(priority, tag, msg, null);
    }

    /**
     * Holds the class monitor, the same lock as openLogFile and closeLogFile, so a line is never
     * written while the file is being swapped. Each line is tab-separated: priority letter and
     * timestamp, then tag and thread id, then msg and stack trace when present. A priority outside
     * VERBOSE..ASSERT gets "?". For example, WARN with a DEBUG base gives "W
     * <time>\tNet\t<tid>\tmsg".
     */
    private synchronized static void addLogToFile(int priority, String tag, String msg, Throwable tr) {
        if (null != sLogFile && priority >= sBasePriority) {
            final StringBuilder sb = new StringBuilder();

            switch (priority) {
                case android.util.Log.VERBOSE:
                    sb.append("V ");
                    break;
                case android.util.Log.DEBUG:
                    sb.append("D ");
                    break;
                case android.util.Log.INFO:
                    sb.append("I ");
                    break;
                case android.util.Log.WARN:
                    sb.append("W ");
                    break;
                case android.util.Log.ERROR:
                    sb.append("E ");
                    break;
                case android.util.Log.ASSERT:
                    sb.append("A ");
                    break;
                default:
                    sb.append("? ");
                    break;
            }

            sb.append(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.ENGLISH).format(new Date()));
            sb.append('\t').append(tag);
            sb.append('\t').append(android.os.Process.myTid());
            if (!TextUtils.isEmpty(msg)) sb.append('\t').append(msg);
            if (null != tr) sb.append('\t').append(getStackTraceString(tr));
            sb.append('\n');

            sLogFile.put(sb.toString());
        }
    }

    // #. Communication Log File  //

    public static boolean               sIsComLogFileOpened = false;
    /**
     * Separate lock for sComLogFile and sIsComLogFileOpened, so communication logging never waits
     * on the general log's class monitor.
     */
    private static Object               sComLogFileLock     = new Object();
    /**
     * Returns 0 and writes nothing; only addComLogToFile formats and writes a communication line.
     */
    public static int com(String tag, String msg) {
        return 0;
    }

    /**
     * The close runs in its own lock hold before this block takes the lock again, so another
     * thread can act between the two. In each new file the header row is queued first, and the
     * opened flag is set only after it. If open throws, the flag stays false, as closeComLogFile
     * left it.
     */
    public static void openComLogFile(Application context) {
        try {
            closeComLogFile(context);

            synchronized (sComLogFileLock) {
                sComLogFile = new PmoLogFile("com");
                sComLogFile.open();
                sComLogFile.put("TimeStamp\tTimeStamp[ms]\tThreadID\tRequest/Response\tRequestURL\tResponseCode\tDuration[ms]\n");
                sIsComLogFileOpened = true;
            }
        } catch (IOException e) {
            android.util.Log.e("PmoLog", "PmoLog#openLogFile(com)", e);
        }
    }

    /**
     * Clears the flag even when no file was open, so after this call sIsComLogFileOpened is always
     * false.
     */
    public static void closeComLogFile(Application context) {
        synchronized (sComLogFileLock) {
            if (null != sComLogFile) {
                sComLogFile.close(context);
                sComLogFile = null;
            }
            sIsComLogFileOpened = false;
        }
    }

    /**
     * Each line carries the formatted time, the same instant in epoch milliseconds, and the thread
     * id. The header's later columns, Request/Response through Duration[ms], can only come from
     * msg, so msg must hold them tab-separated to line up with the header.
     */
    private static void addComLogToFile(String msg) {
        synchronized (sComLogFileLock) {
            if (null != sComLogFile) {
                final StringBuilder sb = new StringBuilder();
                final Date          d = new Date();

                sb.append(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.ENGLISH).format(d));
                sb.append('\t').append(String.valueOf(d.getTime()));
                sb.append('\t').append(android.os.Process.myTid());
                if (!TextUtils.isEmpty(msg)) sb.append('\t').append(msg);
                sb.append('\n');

                sComLogFile.put(sb.toString());
            }
        }
    }
}
