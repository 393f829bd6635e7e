package com.draratro.pmo.pmoa.testsupport;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The system's media scanner: it registers each file and answers with its media URI (Robolectric's never answers). */
@Implements(MediaScannerConnection.class)
public class MediaScanner {
    /** The files scanned in this test, in order. */
    public static final List<String> scanned = new CopyOnWriteArrayList<>();

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                   MediaScannerConnection.OnScanCompletedListener callback) {
        for (String path : paths) {
            scanned.add(path);
            if (callback != null) {
                callback.onScanCompleted(path, Uri.parse("content://media/external/images/media/" + scanned.size()));
            }
        }
    }
}
