/*
 * Queries the media store for JPEG images whose stored path contains a DCIM folder and turns
 * usable rows into LocalPhotoDto objects. Both public methods follow one pattern: acquire a
 * provider client, query with the shared projection, selection and argument constants, read rows
 * through getPhotoData, then close the cursor and release the client in finally. Every failure,
 * including the guard checks thrown as IllegalStateException, is caught and logged, so callers get
 * null rather than an exception.
 */
package com.draratro.pmo.pmoa.startup.oobeimage;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.draratro.pmo.pmoa.util.PmoLog;

import java.util.ArrayList;

class DcimJpegLoader {

    //ソート順
    public enum SortOrder {
        //撮影日時昇順
        DATE_TAKEN_ASC,

        //撮影日時降順
        DATE_TAKEN_DESC,
    }

    private static final String TAG = "DcimJpegLoader";

    private static final Uri QUERY_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

    private static final String[] QUERY_PROJECTION = {
        BaseColumns._ID,
        MediaStore.Images.ImageColumns.DATA,
        MediaStore.Images.ImageColumns.MIME_TYPE,
        MediaStore.Images.ImageColumns.DATE_TAKEN,
    };

    /**
     * Placeholders bind in order: the MIME type, then the LIKE pattern on the stored path; the
     * date variant below appends a third placeholder for the date taken.
     */
    private static final String QUERY_SELECTION =
            MediaStore.Images.ImageColumns.MIME_TYPE + "=?" + " AND " + MediaStore.Images.ImageColumns.DATA + " LIKE ?";

    private static final String QUERY_SELECTION_LESS_THAN_DATE =
            QUERY_SELECTION + " AND " + MediaStore.Images.ImageColumns.DATE_TAKEN + " < ?";

    /**
     * Base arguments shared by both selections; getSelectionArgsQueryStringArray copies this list
     * before appending, so it keeps these two entries. The pattern matches a DCIM folder at any
     * depth of the path.
     */
    private static final ArrayList<String> QUERY_SELECTION_ARGS = new ArrayList<String>() {
        private static final long serialVersionUID = 1L;

        {
            add("image/jpeg");
            add("%" + "/DCIM/" + "%");
        }
    };

    private static final String QUERY_SORT_ORDER_DATE_TAKEN_ASC = MediaStore.Images.ImageColumns.DATE_TAKEN + " " + "ASC";

    private static final String QUERY_SORT_ORDER_DATE_TAKEN_DESC = MediaStore.Images.ImageColumns.DATE_TAKEN + " " + "DESC";

    /**
     * DCIMフォルダ配下のJPEGを {@code minCount} 枚以上取得出来た場合だけ
     * {@code count} 枚分の {@link LocalPhotoDto} のリストを返します。
     *
     * @param context コンテキスト
     * @param count 取得したい画像の枚数
     * @param minCount 最低限取得すべき画像の枚数
     * @param sortOrder ソート順
     * @return {@link LocalPhotoDto} のリスト
     */
    public static ArrayList<LocalPhotoDto> listDcimJpegFiles(Context context, int count, int minCount, SortOrder sortOrder) {
        // Stays null on any failure or when fewer than minCount rows match; with minCount 0 and no
        // matches the method instead returns an empty list.
        ArrayList<LocalPhotoDto> ret = null;
        ContentProviderClient client = null;
        Cursor cursor = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            client = resolver.acquireContentProviderClient(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            if (client == null) {
                throw new IllegalStateException("client == null");
            }

            // A null sortOrder makes the switch in toSortOrderQueryString throw
            // NullPointerException, which the catch below turns into a null result.
            final String sortOrderQueryString = toSortOrderQueryString(sortOrder);
            cursor = client.query(
                    QUERY_URI, QUERY_PROJECTION, QUERY_SELECTION, QUERY_SELECTION_ARGS.toArray(new String[0]), sortOrderQueryString);
            if (cursor == null) {
                throw new IllegalStateException("cursor == null");
            }

            int cursorCount = cursor.getCount();
            // Compares the raw row count, before getPhotoData skips any unreadable rows.
            if (cursorCount < minCount) {
                throw new IllegalStateException("Count: " + cursorCount);
            }

            ret = new ArrayList<LocalPhotoDto>(count);
            if (cursor.moveToFirst()) {
                int i = 0;
                // i counts only rows that produced a photo and is checked after each add, so count
                // 3 stops at the third photo, while a count of 0 or less stops after the first
                // row.
                do {
                    LocalPhotoDto photo = getPhotoData(cursor);
                    if (photo != null) {
                        ret.add(photo);
                        i++;
                    }
                } while (cursor.moveToNext() && i < count);
            }

        } catch (RemoteException e) {
            // The broader catch below also absorbs the guard exceptions above; the method then
            // returns whatever ret held, which is null for every guard failure.
            PmoLog.e(TAG, e);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    PmoLog.e(TAG, e);
                }
            }
            if (client != null) {
                client.release();
            }
        }

        return ret;
    }

    /**
     * Returns the newest readable JPEG under DCIM taken strictly before recordedDate, or null.
     * Rows arrive newest first, and count caps how many rows are tried: i grows only when a row is
     * unreadable, so count 3 gives up after three unreadable rows, and a count of 0 or less tries
     * just the first row.
     */
    public static LocalPhotoDto getDcimJpegFileLessThanSpecifiedRecordedDate(Context context, int count, long recordedDate) {
        LocalPhotoDto ret = null;
        ContentProviderClient client = null;
        Cursor cursor = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            client = resolver.acquireContentProviderClient(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            if (client == null) {
                throw new IllegalStateException("client == null");
            }

            cursor = client.query(
                    QUERY_URI, QUERY_PROJECTION, QUERY_SELECTION_LESS_THAN_DATE,
                    getSelectionArgsQueryStringArray(recordedDate), QUERY_SORT_ORDER_DATE_TAKEN_DESC);

            if (cursor == null) {
                throw new IllegalStateException("cursor == null");
            }

            int cursorCount = cursor.getCount();
            if (cursorCount == 0) {
                throw new IllegalStateException("Count: " + cursorCount);
            }

            if (cursor.moveToFirst()) {
                int i = 0;
                do {
                    LocalPhotoDto photo = getPhotoData(cursor);
                    if (photo != null) {
                        ret = photo;
                        break;
                    }
                    i++;
                } while (cursor.moveToNext() && i < count);
            }

        } catch (RemoteException e) {
            PmoLog.e(TAG, e);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    PmoLog.e(TAG, e);
                }
            }
            if (client != null) {
                client.release();
            }
        }

        return ret;

    }

    /**
     * Builds a LocalPhotoDto from the current cursor row, or returns null when the path is empty
     * (logged by message only) or reading fails (logged with the exception); both callers skip
     * null rows.
     */
    private static LocalPhotoDto getPhotoData(Cursor cursor) {
        LocalPhotoDto ret = null;

        try {

            long contentId = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));

            String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
            if (TextUtils.isEmpty(filePath)) {
                throw new IllegalStateException("filePath == empty");
            }

            long recordedDate = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN));

            ret = new LocalPhotoDto(contentId, filePath, recordedDate);

        } catch (IllegalStateException e) {
            PmoLog.e(TAG, e.getMessage());
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }

        return ret;
    }

    /**
     * Appends startDate as a decimal string after the two shared arguments, matching the third
     * placeholder; for 1000 the array is the MIME type, the path pattern, then "1000".
     */
    private static String[] getSelectionArgsQueryStringArray(long startDate) {
        ArrayList<String> list = new ArrayList<String>(QUERY_SELECTION_ARGS);
        list.add(Long.toString(startDate));
        return list.toArray(new String[0]);
    }

    /**
     * Maps the enum to a DATE_TAKEN ORDER BY clause; the default branch is reachable only if a
     * constant is added without a case here.
     */
    private static String toSortOrderQueryString(SortOrder sortOrder) throws IllegalArgumentException {
        switch (sortOrder) {
        case DATE_TAKEN_ASC:
            return QUERY_SORT_ORDER_DATE_TAKEN_ASC;
        case DATE_TAKEN_DESC:
            return QUERY_SORT_ORDER_DATE_TAKEN_DESC;
        default:
            throw new IllegalArgumentException("sortOrder: " + sortOrder);
        }
    }

}
