/*
 * Builds and shows a modal error dialog whose body is a two-row list used as buttons: a tap on row
 * 0 calls onCloseApp, a tap on row 1 calls onIgnoreErr, and the dialog then dismisses itself. A
 * non-null activity and listener are required. The page name is sent before those checks, so it is
 * reported even when the call then throws.
 */
package com.draratro.pmo.pmoa.startup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.draratro.pmo.pmoa.util.sitecatalyst.SiteCatalystHelper;

import jp.co.draratro.tablet.PersonalSpace.R;

public class InstallFailedDialog {

    /**
     * Receives the user's choice; at most one of these methods runs per tap, on the thread that
     * dispatches list clicks.
     */
    public interface DialogActionListener {
        void onCloseApp();
        void onIgnoreErr();
    }

    @SuppressLint("InflateParams")
    public static void show(Activity activity, final DialogActionListener listener) {
        SiteCatalystHelper.sendPageName("UI-ERR-NOLIB_LAUNCH");
        if (activity == null) {
            throw new IllegalArgumentException("activity == null");
        }

        if (listener == null) {
            throw new IllegalArgumentException("listener == null");
        }

        LayoutInflater inflater = activity.getLayoutInflater();
        if (inflater == null) {
            throw new IllegalStateException("inflater == null");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.str_error_general_installfailed);
        View view = inflater.inflate(R.layout.failed_dialog_body, null);
        builder.setView(view);

        final AlertDialog errorDialog = builder.create();
        // Outside touches and the back key are both disabled, so the dialog leaves the screen only
        // through a list tap that also reaches the listener.
        errorDialog.setCanceledOnTouchOutside(false);
        errorDialog.setCancelable(false);

        TextView message = (TextView) view.findViewById(R.id.failed_dialog_message);
        message.setText(R.string.str_error_general_nohashlibrary);

        ListView dialogList = (ListView) view.findViewById(R.id.failed_dialog_list);

        // Adapter order gives each row its meaning: index 0 is the close row and index 1 the
        // ignore row, as the click handler below expects.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                activity, R.layout.dialog_button_list_item);
        adapter.add(activity.getString(R.string.str_btn_closeapp));
        adapter.add(activity.getString(R.string.str_btn_ignoreandcontinue));
        dialogList.setAdapter(adapter);
        dialogList.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // アイテムのポジションが一覧外のもの/一覧外の箇所をタップされたものは処理をクローズ
                if ((position < 0) || (position > 2)) {
                    return;
                }

                // Any accepted position other than 0 counts as the second choice; for example,
                // position 1 calls onIgnoreErr.
                if (position == 0) {
                    listener.onCloseApp();
                } else {
                    listener.onIgnoreErr();
                }
                // The dialog is dismissed after the listener returns, so the listener runs while
                // the dialog is still showing.
                errorDialog.dismiss();
            }
        });

        errorDialog.show();
    }
}
