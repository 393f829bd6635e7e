/*
 * Builds a modal list dialog whose rows depend on an action id, and reports the chosen row back as
 * a small integer code. show looks up the title in ACTION_TO_TITLE and the row labels in
 * ACTION_TO_LABELS, and hides the take-photo row on devices without a camera. A row tap maps its
 * position back through ACTION_TO_LABELS and LABEL_TO_VIEWID to the code passed to
 * onMenuItemClick. The single mDialog field is shared by show, dismiss and isVisible, so one
 * instance shows at most one dialog at a time.
 */
package com.draratro.pmo.pmoa.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.draratro.pmo.pmoa.util.DeviceUtil;
import com.draratro.pmo.pmoa.util.PmoLog;

import java.util.ArrayList;

import jp.co.draratro.tablet.PersonalSpace.R;

/**
 * Dialog UI that displays items user can select for some Activities.
 */
public class GuidanceMenuDialog {

    private static final String TAG = "GuideMenuDialog";

    /**
     * Maps an action id to its title string; actions 1 and 2 share the same title. An id missing
     * here yields 0 from get, which show treats as "no title".
     */
    private static final SparseIntArray ACTION_TO_TITLE = new SparseIntArray() {
        {
            this.put(1, R.string.str_action_mylists_create);
            this.put(2, R.string.str_action_mylists_create);
            this.put(3, R.string.str_action_mylists_add);
            this.put(4, R.string.str_action_upload_upload);
            this.put(5, R.string.str_action_ss_add);
        }
    };

    /**
     * Maps a label string to the code reported to the listener, and two labels both map to 5. A
     * label absent here reads as 0, which getSelectedFromId logs as invalid.
     */
    private static final SparseIntArray LABEL_TO_VIEWID = new SparseIntArray() {
        {
            this.put(R.string.str_option_general_fromdevice, 3);
            this.put(R.string.str_option_general_fromall, 4);
            this.put(R.string.str_action_general_selectfrommylists, 5);
            this.put(R.string.str_option_general_fromlist, 5);
            this.put(R.string.str_action_upload_takephoto, 1);
        }
    };

    /**
     * Row labels per action, in display order. The take-photo label is last in every array, so
     * dropping it when there is no camera never shifts the positions of the rows before it.
     */
    private static final SparseArray<int[]> ACTION_TO_LABELS = new SparseArray<int[]>() {
        {
            this.put(1,
                    new int[] {
                    R.string.str_option_general_fromall,
                    R.string.str_option_general_fromlist,
                    R.string.str_option_general_fromdevice,
                    R.string.str_action_upload_takephoto
            });
            this.put(2,
                    new int[] {
                    R.string.str_option_general_fromall,
                    R.string.str_option_general_fromdevice,
                    R.string.str_action_upload_takephoto
            });
            this.put(3,
                    new int[] {
                    R.string.str_option_general_fromall,
                    R.string.str_option_general_fromlist,
                    R.string.str_option_general_fromdevice,
                    R.string.str_action_upload_takephoto
            });
            this.put(4,
                    new int[] {
                    R.string.str_option_general_fromdevice,
                    R.string.str_action_upload_takephoto
            });
            this.put(5,
                    new int[] {
                    R.string.str_option_general_fromall,
                    R.string.str_option_general_fromlist,
                    R.string.str_option_general_fromdevice,
                    R.string.str_action_upload_takephoto
            });
        }
    };

    /**
     * Callback for the two ways the dialog closes. onMenuItemClick receives the code from
     * LABEL_TO_VIEWID, or 0 if that code could not be resolved.
     */
    public interface OnClickMenuListener {
        void onMenuItemClick(int flag);

        void onCancelButtonClick();
    }

    private AlertDialog mDialog;

    /**
     * Constructor
     */
    public GuidanceMenuDialog() {
    }

    /**
     * Display the Dialog.
     *
     * @param activity Host Activity
     * @param actionId Target Activity Id
     * @param listener Listener that receives the event
     */
    public void show(final Activity activity, final int actionId, final OnClickMenuListener listener) {
        // A call while the previous dialog is still showing does nothing, so repeated taps cannot
        // stack dialogs; otherwise a fresh dialog replaces mDialog.
        if (mDialog == null || !mDialog.isShowing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            final int titleResId = ACTION_TO_TITLE.get(actionId);
            if (titleResId != 0) {
                builder.setTitle(titleResId);
            }
            ListView listView = new ListView(activity);
            // Throws IllegalStateException for an action id with no label array, and that
            // exception escapes show before any dialog is built.
            ArrayList<String> labelList = getLabelList(activity, actionId);
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
                    labelList);
            listView.setAdapter(arrayAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (listener != null) {
                        // Example: action 4 lists the device row then the take-photo row; tapping
                        // position 1 reads the take-photo label and reports 1.
                        int fromId = getSelectedFromId(actionId, position);
                        listener.onMenuItemClick(fromId);
                    }
                    // The dialog closes after any row tap, whether or not a listener is set.
                    dismiss();
                }
            });
            builder.setView(listView);
            builder.setNegativeButton(R.string.str_btn_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (listener != null) {
                        listener.onCancelButtonClick();
                    }
                    dialog.dismiss();
                }
            });
            mDialog = builder.create();
            // With both outside touches and the back key disabled, the only ways out are a row
            // tap, the Cancel button or a call to dismiss.
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.setCancelable(false);
            mDialog.show();
        }
    }

    /**
     * Close the Dialog.
     */
    public void dismiss() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    /**
     * Returns whether the dialog is displayed.
     *
     * @return True if the dialog is displayed
     */
    public boolean isVisible() {
        return mDialog != null && mDialog.isShowing();
    }

    /**
     * Turns lookup failures into a logged error and a return of 0 instead of an exception, so the
     * tap handler still reaches the listener and dismiss.
     */
    private int getSelectedFromId(int actionId, int index) {
        int fromId = 0;
        try {
            fromId = getSelectedFromIdByIndex(actionId, index);
            if (fromId == 0) {
                throw new IllegalStateException("invalid fromId");
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
        return fromId;
    }

    /**
     * Resolves labels through the given context, running the camera check on each take-photo
     * entry.
     */
    private ArrayList<String> getLabelList(Context context, int actionId) throws IllegalStateException {
        int[] labelResIds = ACTION_TO_LABELS.get(actionId);
        if (labelResIds == null) {
            throw new IllegalStateException("labelResIds == null");
        }
        ArrayList<String> labelList = new ArrayList<String>(labelResIds.length);
        for (int i = 0; i < labelResIds.length; i++) {
            if (labelResIds[i] == R.string.str_action_upload_takephoto) {
                if (!DeviceUtil.hasCamera(context)) {
                    continue;
                }
            }
            labelList.add(context.getString(labelResIds[i]));
        }
        return labelList;
    }

    /**
     * The position is taken against the full label array, not the filtered list; this matches
     * because only the last entry is ever filtered out.
     */
    private int getSelectedFromIdByIndex(int actionId, int index) throws IllegalStateException {
        int[] labelResIds = ACTION_TO_LABELS.get(actionId);
        if (labelResIds == null) {
            throw new IllegalStateException("labelResIds == null");
        }
        if (index < 0 || labelResIds.length < index) {
            throw new IllegalStateException("invalid index: " + index);
        }
        Integer fromId = LABEL_TO_VIEWID.get(labelResIds[index]);
        if (fromId == null) {
            throw new IllegalStateException("fromId == null");
        }
        return fromId;
    }

}
