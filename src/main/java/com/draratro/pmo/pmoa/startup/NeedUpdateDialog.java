/*
 * Shows a non-cancelable error dialog with a two-row list instead of buttons: row 0 triggers
 * onUpdateApp, row 1 triggers onCloseApp, and either tap then closes the dialog. A page name is
 * reported first, then the activity, listener and layout inflater are checked. The layout is
 * shared with InstallFailedDialog, and only the title, message and row labels differ.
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

public class NeedUpdateDialog {

    /**
     * Exactly one of these is called for a tap on row 0 or row 1.
     */
    public interface DialogActionListener {
        void onUpdateApp();
        void onCloseApp();
    }

    @SuppressLint("InflateParams")
    public static void show(Activity activity, final DialogActionListener listener) {
    	SiteCatalystHelper.sendPageName("UI-ERR-NEEDUPDATE");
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
        builder.setTitle(R.string.str_error_general_appreleased);
        View view = inflater.inflate(R.layout.failed_dialog_body, null);
        builder.setView(view);

        final AlertDialog errorDialog = builder.create();
        // With cancelling disabled, a row tap is the only way out, so the caller always hears
        // which way the user went.
        errorDialog.setCanceledOnTouchOutside(false);
        errorDialog.setCancelable(false);

        TextView message = (TextView) view.findViewById(R.id.failed_dialog_message);
        message.setText(R.string.str_error_general_appnotavailable);

        ListView errorList = (ListView) view.findViewById(R.id.failed_dialog_list);

        // Rows are added in the order the click handler maps them: update first at index 0, close
        // second at index 1.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                activity, R.layout.dialog_button_list_item);
        adapter.add(activity.getString(R.string.str_btn_update));
        adapter.add(activity.getString(R.string.str_btn_closeapp));
        errorList.setAdapter(adapter);

        errorList.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // アイテムのポジションが一覧外のもの/一覧外の箇所をタップされたものは処理をクローズ
                if ((position < 0) || (position > 2)) {
                    return;
                }

                if (position == 0) {
                    listener.onUpdateApp();
                } else {
                    listener.onCloseApp();
                }
                // The dialog stays open until the chosen callback has finished.
                errorDialog.dismiss();
            }
        });

        errorDialog.show();
    }
}
