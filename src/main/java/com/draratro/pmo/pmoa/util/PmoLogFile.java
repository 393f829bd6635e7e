/*
 * Writes text lines to a time-stamped file in a directory that is fixed at class load. open
 * creates the directory and a "log-<date>-<postfix>.txt" file in append mode behind a UTF-8
 * buffered writer. put appends lines and opens the file on demand. close flushes and closes the
 * writer chain and, when given an Application, has the media scanner index the file.
 */
package com.draratro.pmo.pmoa.util;

import android.app.Application;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PmoLogFile {

    public static String LOG_DIR;

    static {
        // The external path is kept unless storage is both unmounted and removable; unmounted
        // built-in storage still selects it.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && Environment.isExternalStorageRemovable()) {
            // Removable external storage is not mounted: fall back to the data directory
            LOG_DIR = Environment.getDataDirectory().getPath() + "/PlayMemoriesOnline/";
        } else {
            LOG_DIR = Environment.getExternalStorageDirectory().getPath() + "/PlayMemoriesOnline/";
        }
    }

    private static final String TAG = "PmoLogFile";

    private String mPostfix = null;
    private FileOutputStream mFileOutputStream = null;
    private OutputStreamWriter mOutputStreamWriter = null;
    private BufferedWriter mBufferedWriter = null;
    private File mLogFile = null;

    public PmoLogFile(String postfix) {
        super();
        mPostfix = postfix;
    }

    public void open() throws IOException {
        try {
            final File logDir = new File(LOG_DIR);
            if (!logDir.exists()) {
                logDir.mkdirs();
            }
            // Checked again because mkdirs can fail or the path can already be a plain file; both
            // cases end in an IOException.
            if (!logDir.exists() || !logDir.isDirectory()) {
                throw new IOException("dir: " + logDir);
            }

            // Names have one-second resolution, so two opens with the same postfix within one
            // second reuse a name, and append mode adds to that file.
            final SimpleDateFormat dateformat = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ENGLISH);
            final String date = dateformat.format(new Date());

            mLogFile = new File(logDir, "log-" + date + "-" + mPostfix + ".txt");
            mFileOutputStream = new FileOutputStream(mLogFile, true);
            mOutputStreamWriter = new OutputStreamWriter(mFileOutputStream, "UTF-8");
            mBufferedWriter = new BufferedWriter(mOutputStreamWriter);
        }
        catch (UnsupportedEncodingException e) {
            Log.e(TAG, "PmoLogFile#open()", e);
        }
        catch (FileNotFoundException e) {
            Log.e(TAG, "PmoLogFile#open()", e);
        }
    }

    public void close(Application application) {
        try {
            if (mBufferedWriter != null) {
                // Flush first so buffered lines reach the file; each close has its own try so one
                // failure does not skip the rest.
                mBufferedWriter.flush();
                mBufferedWriter.close();
                mBufferedWriter = null;
            }
        }
        catch (Exception e) {
            Log.e(TAG, "PmoLogFile#close()", e);
        }
        try {
            if (mOutputStreamWriter != null) {
                mOutputStreamWriter.close();
                mOutputStreamWriter = null;
            }
        }
        catch (Exception e) {
            Log.e(TAG, "PmoLogFile#close()", e);
        }

        try {
            if (mFileOutputStream != null) {
                mFileOutputStream.close();
                mFileOutputStream = null;
            }
        }
        catch (Exception e) {
            Log.e(TAG, "PmoLogFile#close()", e);
        }

        // Let the media scanner index the log file
        if (application != null && mLogFile != null) {
            MediaScannerConnection.scanFile(application.getApplicationContext(),
                new String[] { mLogFile.getPath() }, new String[] { "text/plain" }, null);
        }
    }

    public void put(String line) {
        try {
            if (mBufferedWriter == null) {
                open();
            }
            // Lines reach the file only when the buffer fills or close flushes it; any failure
            // here is logged, so put never throws.
            mBufferedWriter.append(line);
        }
        catch (Exception e) {
            Log.e(TAG, "PmoLogFile#put() : " + e.getMessage());
        }
    }

    public String getPath() {
        return (mLogFile == null) ? null : mLogFile.getAbsolutePath();
    }

}
