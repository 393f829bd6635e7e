package com.draratro.pmo.pmoa.testsupport;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The system's media store as the auto upload scan sees it: the camera pictures the test added,
 * newest first (StandInBase registers it for every test, empty).
 */
public class MediaStoreProvider extends ReadOnlyProvider {

    private static final List<File> PHOTOS = new ArrayList<>();

    /** A picture the camera took, as the media scanner records it. */
    public static synchronized void add(File photo) {
        PHOTOS.add(0, photo);
    }

    public static synchronized void clear() {
        PHOTOS.clear();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        synchronized (MediaStoreProvider.class) {
            for (int i = 0; i < PHOTOS.size(); i++) {
                File f = PHOTOS.get(i);
                MatrixCursor.RowBuilder row = cursor.newRow();
                for (String column : projection) {
                    row.add(value(column, f, PHOTOS.size() - i));
                }
            }
        }
        return cursor;
    }

    private static Object value(String column, File f, int id) {
        long modified = f.lastModified();
        switch (column) {
            case MediaStore.Images.Media.DATA:
                return f.getPath();
            case MediaStore.Images.Media._ID:
                return id;
            case MediaStore.Images.Media.MIME_TYPE:
                return "image/jpeg";
            case MediaStore.Images.Media.SIZE:
                return f.length();
            case MediaStore.Images.Media.DATE_TAKEN:
                return modified;
            case MediaStore.Images.Media.DATE_ADDED:
            case MediaStore.Images.Media.DATE_MODIFIED:
                return modified / 1000 + id;
            default:
                return null;
        }
    }

    /**
     * The scan that the system runs when the app hands a file: URI to another app (the camera's
     * EXTRA_OUTPUT): the file is recorded, and its content URI goes out in its place.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        synchronized (MediaStoreProvider.class) {
            add(new File(arg));
            out.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PHOTOS.size()));
        }
        return out;
    }

    /** The recorded file behind a content URI that the scan gave out. */
    public static synchronized File file(Uri uri) {
        return PHOTOS.get(PHOTOS.size() - (int) ContentUris.parseId(uri));
    }
}
