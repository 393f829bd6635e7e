/*
 * Shows a dialog with an optional error message and a list of up to two actions, cancel and retry,
 * chosen by flags. The setters must be called before the dialog is first shown, because onCreate
 * reads the flags and message only once. A list click goes to the UploadActionListener and then
 * dismisses the dialog. Tapping outside the dialog also cancels it.
 */
package com.draratro.pmo.pmoa.uploadprogress;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import jp.co.draratro.tablet.PersonalSpace.R;

class UploadInfoDialog extends Dialog implements AdapterView.OnItemClickListener{
    /**
     * The flags only turn on; nothing in this class clears them.
     */
    private boolean mCancel = false;
    private boolean mRetry = false;
    private String mErrorDesc;
    private UploadActionListener mListener = null;

    public UploadInfoDialog(Context context) {
        super(context);
    }

    public void setErrorDescription(String errorDesc) {
        mErrorDesc = errorDesc;
    }

    public void setCancel() {
        mCancel = true;
    }

    public void setRetry() {
        mRetry = true;
    }

    public void setUploadActionListener(UploadActionListener listener) {
        mListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upload_info_dialog);

        //message
        TextView message = (TextView) findViewById(R.id.upload_item_dialog_message);
        // When the message is null or empty, both the message and the separator line are hidden.
        if (mErrorDesc != null && !mErrorDesc.isEmpty()) {
            message.setText(mErrorDesc);
        } else {
            message.setVisibility(View.GONE);

            TextView titleLine = (TextView) findViewById(R.id.upload_item_dialog_separator);
            titleLine.setVisibility(View.GONE);
        }

        //make list
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.dialog_button_list_item);
        ListView listView = (ListView) findViewById(R.id.upload_item_dialog_listView);
        if (mCancel) {
            String cancelText = getContext().getResources().getString(R.string.str_btn_cancelupload);
            adapter.add(cancelText);
        }

        if (mRetry) {
            String retryText = getContext().getResources().getString(R.string.str_btn_retry);
            adapter.add(retryText);
        }

        // With neither flag set, the list stays empty and the separator is hidden again, even if
        // the message is shown.
        if (adapter.getCount() > 0) {
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
        } else {
            TextView titleLine = (TextView) findViewById(R.id.upload_item_dialog_separator);
            titleLine.setVisibility(View.GONE);
        }

        setCanceledOnTouchOutside(true);
    }

    @Override
    public void onItemClick(AdapterView<?> paramAdapterView, View paramView, int position, long paramLong) {
        if (mListener != null) {
            // Item order follows the adds above: cancel comes first if present. With both flags, 0
            // means cancel and 1 means retry. With only retry, 0 means retry, so position 0 must
            // check mCancel.
            if (position >= 0 && position <= 2) {
                if (position == 0) {
                    if (mCancel) {
                        mListener.onCancel();
                    } else {
                        mListener.onRetry();
                    }

                } else {
                    mListener.onRetry();
                }

                // Reached only when a listener is set; without one, a click leaves the dialog
                // open.
                dismiss();
            }
        }
    }

    public interface UploadActionListener {
        void onCancel();
        void onRetry();
    }
}
