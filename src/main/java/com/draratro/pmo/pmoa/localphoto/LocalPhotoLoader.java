/*
 * Queries the external MediaStore images table for JPEG entries whose capture time lies inside an
 * inclusive window, skipping several folder patterns, and turns each row into a LocalPhoto sorted
 * by capture time ascending. The WHERE clause and its fixed arguments are built once in a static
 * initializer; per call, the two time bounds are appended to a copy of those arguments so each ?
 * placeholder lines up with its value. Query failures are logged and yield whatever list was built
 * so far, and the cursor and provider client are released in every case.
 */
package com.draratro.pmo.pmoa.localphoto;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.draratro.pmo.pmoa.util.PmoLog;

import java.io.File;
import java.util.ArrayList;

public class LocalPhotoLoader {

    private static final String TAG = LocalPhotoLoader.class.getSimpleName();

    private static final Uri QUERY_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

    private static final String[] QUERY_PROJECTION = new String[] {
            MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA,
            MediaStore.Images.ImageColumns.MIME_TYPE, MediaStore.Images.ImageColumns.DATE_TAKEN
    };

    /**
     * Built once: MIME type equality, one NOT LIKE path exclusion per excluded folder, then
     * inclusive DATE_TAKEN bounds; its placeholder count equals the size of QUERY_SELECTION_ARGS
     * plus the two time values.
     */
    private static final String QUERY_SELECTION;

    /**
     * Fixed arguments in placeholder order; callers copy it before adding the time bounds, so it
     * keeps its initializer contents.
     */
    private static final ArrayList<String> QUERY_SELECTION_ARGS;

    private static final String QUERY_SORT_ORDER_DATE_TAKEN_ASC = MediaStore.Images.ImageColumns.DATE_TAKEN
            + " ASC";

    static {
        // Clause and arguments grow together, so every appended NOT LIKE ? gets its argument at
        // the same position.
        StringBuilder whereClauseBuilder = new StringBuilder();
        whereClauseBuilder.append(MediaStore.Images.ImageColumns.MIME_TYPE);
        whereClauseBuilder.append("=?");
        whereClauseBuilder.append(" AND ").append(MediaStore.Images.ImageColumns.DATA);
        whereClauseBuilder.append(" NOT LIKE ?");
        whereClauseBuilder.append(" AND ").append(MediaStore.Images.ImageColumns.DATA);
        whereClauseBuilder.append(" NOT LIKE ?");
        whereClauseBuilder.append(" AND ").append(MediaStore.Images.ImageColumns.DATA);
        whereClauseBuilder.append(" NOT LIKE ?");

        QUERY_SELECTION_ARGS = new ArrayList<String>();
        QUERY_SELECTION_ARGS.add("image/jpeg");
        // A % on both sides lets each pattern match the folder anywhere in the stored path.
        QUERY_SELECTION_ARGS.add("%/DCIM/XPERIA/BURST/%");
        QUERY_SELECTION_ARGS.add("%/DCIM/XPERIA/TIMESHIFT/%");
        QUERY_SELECTION_ARGS.add("%/SCREENSHOTS/%");

        // Each system directory is excluded only when getSearchDirPath yields a pattern; a null
        // directory or empty path adds neither clause nor argument, keeping the two in step.
        File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        String downloadDirPath = getSearchDirPath(downloadDir);
        if (!TextUtils.isEmpty(downloadDirPath)) {
            whereClauseBuilder.append(" AND ").append(MediaStore.Images.ImageColumns.DATA);
            whereClauseBuilder.append(" NOT LIKE ?");
            QUERY_SELECTION_ARGS.add(downloadDirPath);
        }
        File downloadCacheDir = Environment.getDownloadCacheDirectory();
        String downloadCacheDirPath = getSearchDirPath(downloadCacheDir);
        if (!TextUtils.isEmpty(downloadCacheDirPath)) {
            whereClauseBuilder.append(" AND ").append(MediaStore.Images.ImageColumns.DATA);
            whereClauseBuilder.append(" NOT LIKE ?");
            QUERY_SELECTION_ARGS.add(downloadCacheDirPath);
        }
        File cameraDir = new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "PlayMemories Online");
        String cameraDirPath = getSearchDirPath(cameraDir);
        if (!TextUtils.isEmpty(cameraDirPath)) {
            whereClauseBuilder.append(" AND ").append(MediaStore.Images.ImageColumns.DATA);
            whereClauseBuilder.append(" NOT LIKE ?");
            QUERY_SELECTION_ARGS.add(cameraDirPath);
        }

        // Both bounds are inclusive and must stay the last two placeholders, because the time
        // values are appended after the fixed arguments.
        whereClauseBuilder.append(" AND ").append(MediaStore.Images.ImageColumns.DATE_TAKEN);
        whereClauseBuilder.append(" >= ?");
        whereClauseBuilder.append(" AND ").append(MediaStore.Images.ImageColumns.DATE_TAKEN);
        whereClauseBuilder.append(" <= ?");

        QUERY_SELECTION = whereClauseBuilder.toString();
    }

    /**
     * Turns a directory into a LIKE pattern matching any path inside it, or null when the
     * directory or its path is missing. The added slash stops a sibling with a longer name from
     * matching: /a/b becomes %/a/b/%, which does not match /a/bc/x.jpg.
     */
    private static String getSearchDirPath(File dir) {
        String searchDirPath = null; // nullable
        if (dir != null) {
            String dirPath = dir.getPath();
            if (!TextUtils.isEmpty(dirPath)) {
                if (!dirPath.endsWith("/")) {
                    dirPath += "/";
                }
                searchDirPath = "%" + dirPath + "%";
            }
        }
        return searchDirPath;
    }

    /**
     * Returns matching photos ordered by DATE_TAKEN ascending; never null, but empty when no
     * client or cursor is obtained or the query throws.
     */
    public static ArrayList<LocalPhoto> listJpegFilesInTerm(Context context, long startTimeMillis,
            long endTimeMillis) {

        ArrayList<LocalPhoto> localPhotoList = new ArrayList<LocalPhoto>();

        ContentProviderClient cpc = null;
        Cursor c = null;

        try {
            ContentResolver cr = context.getContentResolver();

            // A null client or cursor is turned into an exception so the same handler logs it as
            // any other failure.
            cpc = cr.acquireContentProviderClient(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            if (cpc == null) {
                throw new IllegalStateException("client == null");
            }

            c = cpc.query(QUERY_URI, QUERY_PROJECTION, QUERY_SELECTION,
                    getSelectionArgsQueryStringArray(startTimeMillis, endTimeMillis),
                    QUERY_SORT_ORDER_DATE_TAKEN_ASC);
            if (c == null) {
                throw new IllegalStateException("cursor == null");
            }

            if (c.moveToFirst()) {
                do {
                    LocalPhoto p = getPhotoData(c);
                    // Rows getPhotoData cannot turn into a LocalPhoto are dropped instead of
                    // aborting the whole list.
                    if (p != null) {
                        localPhotoList.add(p);
                    }
                } while (c.moveToNext());
            }
        } catch (RemoteException e) {
            PmoLog.e(TAG, e);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        } finally {
            // The cursor is closed before the client is released; both are null-checked since a
            // failure can occur before either is obtained.
            if (c != null) {
                try {
                    c.close();
                } catch (Exception e) {
                    PmoLog.e(TAG, e);
                }
            }
            if (cpc != null) {
                cpc.release();
            }
        }

        return localPhotoList;
    }

    /**
     * Builds a LocalPhoto from the current cursor row, returning null after logging when the path
     * is empty or a column read throws.
     */
    private static LocalPhoto getPhotoData(Cursor c) {

        LocalPhoto photo = null;

        try {
            long contentId = c.getLong(c.getColumnIndex(MediaStore.Images.ImageColumns._ID));
            String filePath = c.getString(c.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
            if (TextUtils.isEmpty(filePath)) {
                throw new IllegalStateException("filePath == empty");
            }
            long recordedDate = c.getLong(c.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN));

            photo = new LocalPhoto(contentId, filePath, recordedDate);
        } catch (IllegalStateException e) {
            // The empty-path case logs only its message, other exceptions are logged with the
            // exception object.
            PmoLog.e(TAG, e.getMessage());
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }

        return photo;
    }

    /**
     * Copies the fixed arguments, then appends start and end as the final two strings, matching
     * the last two placeholders; for example bounds 1000 and 2000 end the array with "1000",
     * "2000".
     */
    private static String[] getSelectionArgsQueryStringArray(long startTimeMillis,
            long endTimeMillis) {

        ArrayList<String> selectionArgs = new ArrayList<String>(QUERY_SELECTION_ARGS);
        selectionArgs.add(Long.toString(startTimeMillis)); // 開始時刻
        selectionArgs.add(Long.toString(endTimeMillis)); // 終了時刻

        return selectionArgs.toArray(new String[0]);
    }

}
