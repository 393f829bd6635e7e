/*
 * Shows a dialog for one upload item that has not succeeded, offering actions the user can take on
 * it. The title is the source file's name. When the item has finished, the body shows an error
 * text chosen by `getErrorDescription`; otherwise that text is hidden. The action list always has
 * Cancel at position 0 and adds Retry at position 1 only for retryable results. A tap calls the
 * matching `DialogActionListener` method and then dismisses the dialog.
 */
package com.draratro.pmo.pmoa.uploadprogress;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.draratro.pmo.pmoa.upload.model.UploadItemDto;
import com.draratro.pmo.pmoa.upload.model.UploadItemResult;
import com.draratro.pmo.pmoa.upload.model.UploadItemStatus;

import java.io.File;

import jp.co.draratro.tablet.PersonalSpace.R;

public class UploadItemDialog {

    /**
     * Callbacks for the dialog's action list; the dialog dismisses itself right after either call,
     * so implementations need not close it.
     */
    public static interface DialogActionListener {
        void onCancelClicked();
        void onRetryClicked();
    }

    /**
     * Requires a non-null activity and listener, otherwise it throws `IllegalArgumentException`; a
     * succeeded item returns early with no dialog shown.
     */
    @SuppressLint("InflateParams")
    public static void show(
            final Activity activity,
            final UploadItemDto item,
            final DialogActionListener listener
    ) throws IllegalArgumentException, IllegalStateException {

        if (activity == null) {
            throw new IllegalArgumentException("activity == null");
        }
        if (listener == null) {
            throw new IllegalArgumentException("listener == null");
        }

        LayoutInflater inflater = activity.getLayoutInflater();

        UploadItemResult result = item.mResult;
        // アイテムがアップロード成功していたら、何もしない。
        if (result == UploadItemResult.SUCCEEDED) {
            return;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // The title is only the last path segment, e.g. a source path "/sdcard/DCIM/a.jpg" gives
        // the title "a.jpg".
        final File file = new File(item.mSrcPath);
        builder.setTitle(file.getName());

        final View bodyView = inflater.inflate(R.layout.failed_dialog_body, null);
        builder.setView(bodyView);

        final AlertDialog dialog = builder.create();
        // Touching outside and pressing back both dismiss the dialog without calling either
        // listener method.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);

        // アイテムアップロードが失敗していたら、エラーメッセージを出す。
        String message = null;
        boolean isRetryable = false;
        // Only a FINISHED item gets a message and may get Retry; any other status leaves the
        // message null, hiding the text, with Cancel as the only action.
        if (item.mStatus == UploadItemStatus.FINISHED) {
            message = getErrorDescription(activity, result);
            // A missing source file or missing library is treated as not retryable, so only Cancel
            // is offered for those two results.
            if (result != UploadItemResult.FILE_NOT_FOUND && result != UploadItemResult.LIBRARY_NOT_FOUND) {
                isRetryable = true;
            }
        }

        final TextView messageText = (TextView)bodyView.findViewById(R.id.failed_dialog_message);
        // 1. エラーメッセージが無ければ消す。
        if (!TextUtils.isEmpty(message)) {
            messageText.setText(message);
        }
        else {
            messageText.setVisibility(View.GONE);
        }

        final ListView actionList = (ListView)bodyView.findViewById(R.id.failed_dialog_list);
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, R.layout.dialog_button_list_item);
        // 2. 「キャンセル」は常に表示
        adapter.add(activity.getString(R.string.str_btn_cancelupload));
        // 3. リトライ可能であれば「リトライ」を表示する。
        if (isRetryable) {
            adapter.add(activity.getString(R.string.str_btn_retry));
        }
        actionList.setAdapter(adapter);

        actionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Positions follow the order of the `adapter.add` calls: 0 is Cancel and any other
                // accepted position is Retry.
                if (position < 0 || position > 2) {
                    return;
                }

                if (position == 0) {
                    listener.onCancelClicked();
                }
                else {
                    listener.onRetryClicked();
                }

                dialog.dismiss();
                return;
            }
        });

        dialog.show();
        return;
    }

    /**
     * Maps a result to user-facing text; any value not listed, including ones added to the enum
     * later, falls to the generic try-again message.
     */
    private static String getErrorDescription(Context context, UploadItemResult uploadResult) {

        String result = null;
        switch (uploadResult) {
            case FILE_NOT_FOUND: {
                result = context.getString(R.string.str_error_general_nomediafiles);
                break;
            }
            case STORAGE_FULL: {
                result = context.getString(R.string.str_error_upload_spacelimit);
                break;
            }
            case TOKEN_EXPIRED: {
                // The second string is passed as the format argument for the first string's
                // placeholder.
                result = context.getString(R.string.str_error_upload_pleasesignin,
                        context.getString(R.string.str_common_pm_playmemoriesonline));
                break;
            }
            case CONNECTION_ERROR: {
                result = context.getString(R.string.str_error_upload_nonetwork);
                break;
            }
            case LIBRARY_NOT_FOUND: {
                result = context.getString(R.string.str_error_upload_nohashlibrary);
                break;
            }
            case OPEN_ALBUM_NOT_FOUND: {
                // The two open-album cases join their specific message and a shared follow-up line
                // with a newline.
                result = context.getString(R.string.str_error_ss_ssnotfound) + "\n" +
                        context.getString(R.string.str_error_general_addedonlytoall);
                break;
            }
            case OPEN_ALBUM_ITEM_FULL: {
                result = context.getString(R.string.str_error_ss_mediafileslimit) + "\n" +
                        context.getString(R.string.str_error_general_addedonlytoall);
                break;
            }
            default: {
                result = context.getString(R.string.str_error_upload_tryagainlater);
                break;
            }
        }

        return result;
    }
}
