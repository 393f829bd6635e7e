/*
 * Builds Android share intents from a list of URIs. Both public methods go through createIntent,
 * which picks ACTION_SEND for one URI or ACTION_SEND_MULTIPLE for more, stores the URIs as stream
 * or text extras, sets the MIME type and adds the read-grant and new-task flags. A null result
 * means there was nothing to share.
 */
package com.draratro.pmo.pmoa.util;

import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;

public class ShareUtil {

    /**
     * URIs go into EXTRA_STREAM; returns null when the list or the type is null or empty.
     */
    public static Intent createIntentToShareBinaryFromUriList(ArrayList<Uri> uriList, String fileType) {
        return createIntent(uriList, fileType, true);
    }

    /**
     * The text is parsed into a one-element Uri list, so createIntent writes it back as a string
     * in EXTRA_TEXT with type text/plain; null or empty text returns null.
     */
    public static Intent createIntentToShareText(String txt) {
        Intent intent = null;
        if (txt != null && !txt.isEmpty()) {
            ArrayList<Uri> uriList = new ArrayList<Uri>();
            Uri uri = Uri.parse(txt);
            uriList.add(uri);
            intent = createIntent(uriList, "text/plain", false);
        }
        return intent;
    }

    /**
     * isBinary true puts the URIs in EXTRA_STREAM, false puts them in EXTRA_TEXT.
     * Returns null unless both uriList and fileType are non-empty.
     */
    private static Intent createIntent(ArrayList<Uri> uriList, String fileType, boolean isBinary) {

        Intent intent = null;
        if (uriList != null && !uriList.isEmpty() && fileType != null && !fileType.isEmpty()) {
            String sendType = Intent.ACTION_SEND;
            // For example, a list of size 3 gives ACTION_SEND_MULTIPLE, while size 1 keeps
            // ACTION_SEND.
            if (1 < uriList.size()) {
                sendType = Intent.ACTION_SEND_MULTIPLE;
            }
            intent = new Intent(sendType);

            // A single URI is stored as one value; with more than one URI the whole list is
            // passed.
            if (1 == uriList.size()) {
                Uri uri = uriList.get(0);
                if (isBinary) {
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                }
                else {
                    intent.putExtra(Intent.EXTRA_TEXT, uri.toString());
                }
            }
            else if (1 < uriList.size()) {
                if (isBinary) {
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
                }
                else {
                    intent.putExtra(Intent.EXTRA_TEXT, uriList);
                }
            }

            intent.setType(fileType);

            // The read grant lets the receiving app open the shared content URIs, and NEW_TASK
            // lets startActivity work from a non-Activity context.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        return intent;
    }

}
