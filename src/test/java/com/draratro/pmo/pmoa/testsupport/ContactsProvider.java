package com.draratro.pmo.pmoa.testsupport;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * The system's contacts as the app reads them: a picked contact's row (its _id) and that
 * contact's e-mail rows (StandInBase registers it for every test, empty).
 */
public class ContactsProvider extends ReadOnlyProvider {

    private static final List<String[]> CONTACTS = new ArrayList<>();

    /** A contact the user keeps; returns its id. */
    public static synchronized long add(String email) {
        CONTACTS.add(new String[] { String.valueOf(CONTACTS.size() + 1), email });
        return CONTACTS.size();
    }

    public static synchronized void clear() {
        CONTACTS.clear();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        synchronized (ContactsProvider.class) {
            if (uri.getPath().startsWith("/contacts/")) {
                MatrixCursor cursor = new MatrixCursor(new String[] { "_id" });
                cursor.addRow(new Object[] { uri.getLastPathSegment() });
                return cursor;
            }
            // data/emails, selected by contact_id = ?
            MatrixCursor cursor = new MatrixCursor(new String[] { "contact_id", "data1" });
            for (String[] contact : CONTACTS) {
                if (selectionArgs == null || contact[0].equals(selectionArgs[0])) {
                    cursor.addRow(new Object[] { contact[0], contact[1] });
                }
            }
            return cursor;
        }
    }
}
