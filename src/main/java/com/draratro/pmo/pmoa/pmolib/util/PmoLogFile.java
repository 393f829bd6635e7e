/*
 * Appends text through a buffered writer chain to a UTF-8 file under LOG_DIR, named from the open
 * time (to the second) and a postfix. open creates the directory and the writers, and put opens on
 * demand before it appends. close flushes and closes the chain in order, then asks the media
 * scanner to index the file. Output is buffered, so text reaches the file only when the buffer
 * fills or close flushes it.
 */
package com.draratro.pmo.pmoa.pmolib.util;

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
    private static final String             TAG                     = "PmoLogFile";

    /**
     * Chosen once when the class loads: external storage when it is mounted or not removable,
     * otherwise the data directory. It is public and not final, and open reads it on every call.
     */
    public  static String                   LOG_DIR;
    static {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
            LOG_DIR = Environment.getExternalStorageDirectory().getPath() + "/PlayMemoriesOnline/";
        }
        else {
            LOG_DIR = Environment.getDataDirectory().getPath() + "/PlayMemoriesOnline/";
        }
    }

    private File                            mLogFile;
    private FileOutputStream                mFileOutputStream;
    private OutputStreamWriter              mOutputStreamWriter;
    private BufferedWriter                  mBufferedWriter;
    private String                          mPostfix;

    public PmoLogFile(String postfix) {
        mPostfix = postfix;
    }

    public void open() throws IOException {
        try {
            // #. Create Log Directory
            final File dir = new File(LOG_DIR);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // The result of mkdirs is ignored, and this check decides instead. A missing or
            // non-directory path is the only IOException open lets out, because the catches below
            // swallow encoding and file-open failures.
            if (!dir.exists() || !dir.isDirectory()) {
                throw new IOException("dir: " + dir);
            }

            // #. Create Log File
            final String fileName = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ENGLISH).format(new Date());
            // Because the file is opened in append mode, two opens with the same postfix in the
            // same second share one file instead of truncating it.
            mLogFile = new File(dir, "log-" + fileName + "-" + mPostfix + ".txt");

            // #. Writer
            mFileOutputStream   = new FileOutputStream(mLogFile, true);
            mOutputStreamWriter = new OutputStreamWriter(mFileOutputStream, "UTF-8");
            mBufferedWriter     = new BufferedWriter(mOutputStreamWriter);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "PmoLogFile#open()", e);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "PmoLogFile#open()", e);
        }
    }

    /**
     * Each writer is closed in its own try, so one failure does not skip the next, and a field is
     * nulled only when its close succeeds. mLogFile is kept, so the scan still runs, and a later
     * put opens a new file.
     */
    public void close(Application context) {
        // #. Writer
        try {
            if (null != mBufferedWriter) {
                mBufferedWriter.flush();
                mBufferedWriter.close();
                mBufferedWriter = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "PmoLogFile#close()", e);
        }
        try {
            if (null != mOutputStreamWriter) {
                mOutputStreamWriter.close();
                mOutputStreamWriter = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "PmoLogFile#close()", e);
        }
        try {
            if (null != mFileOutputStream) {
                mFileOutputStream.close();
                mFileOutputStream = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "PmoLogFile#close()", e);
        }

        if (null != context && null != mLogFile) {
            MediaScannerConnection.scanFile(
                    context.getApplicationContext(),
                    new String[] {mLogFile.getPath()},
                    new String[] {"text/plain"},
                    null);
        }
    }

    public void put(final String logMessage) {
        try {
            if (null == mBufferedWriter) {
                open();
            }

            // If open failed without throwing, the writer is still null. The resulting exception
            // is caught and logged, and the message is lost.
            mBufferedWriter.append(logMessage);
        } catch (Exception e) {
            Log.e(TAG, "PmoLogFile#put() : " + e.getMessage());
        }
    }
}
