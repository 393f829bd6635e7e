/*
 * Shows three ways to add a mail recipient as a list and returns the chosen row to the caller,
 * checking contacts permission before the contacts row can complete. onCreate writes the row
 * labels and view name into the launch intent for CommonListActivity. A click on the contacts row
 * first goes through a permission check. If a request dialog is shown, onRequestPermissionsResult
 * finishes the choice by setting the result itself.
 */
package com.draratro.pmo.pmoa.common;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;

import com.draratro.pmo.pmoa.util.PermissionHelper;
import com.draratro.pmo.pmoa.util.PmoLog;

import java.util.ArrayList;

import jp.co.draratro.tablet.PersonalSpace.R;

public class SelectMailAddressFromActivity extends CommonListActivity {

    private static final String TAG = SelectMailAddressFromActivity.class.getSimpleName();

    /**
     * Positions of the rows built in onCreate; the contacts position is also used as an index into
     * mItems when the result is built.
     */
    public static final int ADD_NEW_MEMBER_SELECTOR_RECENTLY_USED = 0;
    public static final int ADD_NEW_MEMBER_SELECTOR_CONTACTS = 1;
    public static final int ADD_NEW_MEMBER_SELECTOR_ENTER_BY_USER = 2;

    /**
     * The only request code this screen sends, matched again in onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_READ_CONTACTS = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent == null) {
            PmoLog.e(TAG, "intent is null.");
        } else {
            intent.putExtra("INTENT_KEY_COMMONLIST_CANCEL_BUTTON_LABEL",
                    getString(R.string.str_btn_cancel));

            // Order here must match the ADD_NEW_MEMBER_SELECTOR positions: recently used 0,
            // contacts 1, typed address 2.
            ArrayList<String> howToAddList = new ArrayList<String>();
            howToAddList.add(getString(R.string.str_action_general_selectfromrecentlyused));
            howToAddList.add(getString(R.string.str_action_general_selectfromcontacts));
            howToAddList.add(getString(R.string.str_action_general_enteremailaddress));

            intent.putExtra("INTENT_KEY_COMMONLIST_LIST_ITEMS",
                    howToAddList.toArray(new String[howToAddList.size()]));

            intent.putExtra("INTENT_KEY_VIEW_NAME", "UI-ADD-RCPT_FROM");

            setIntent(intent);
        }
    }

    @Override
    protected void onListItemClick(int position, final View parentView) {
        boolean showingPermissionDlg = false;
        if (ADD_NEW_MEMBER_SELECTOR_CONTACTS == position) {
            showingPermissionDlg = openContactsOrRequestPermission();
        }
        // While a permission dialog is up the click is held back, and the choice completes only
        // after a grant in onRequestPermissionsResult.
        if (!showingPermissionDlg) {
            super.onListItemClick(position, parentView);
        }
    }

    private boolean openContactsOrRequestPermission() {
        try {
            if (PermissionHelper.requestPermissionIfNeeded(this, Manifest.permission.READ_CONTACTS,
                    PERMISSION_REQUEST_READ_CONTACTS)) {
                return true;
            }
        } catch (Exception ex) {
            // On an exception the method returns false, so the click still reaches the superclass
            // handling.
            PmoLog.e(TAG);
            showToast(R.string.str_error_general_tryagainlater);
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_READ_CONTACTS:
                // Only one permission was requested, so only the first result is checked; an empty
                // array counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    finishActivityWithSelectFromContact();
                } else {
                    PermissionHelper.showPermissionDeniedDialog(this,
                            PermissionHelper.ConfirmPermissionType.READ_CONTACTS_FOR_GET_CONTACTS, null);
                }
                break;
            default:
                PmoLog.e(TAG, "illegal requestCode: " + requestCode);
                break;
        }
    }

    private void finishActivityWithSelectFromContact() {
        Intent intent = new Intent();
        // Reads the label of row 1, the contacts row, so the result names that choice by both
        // position and text.
        String selectedItem = mItems.get(ADD_NEW_MEMBER_SELECTOR_CONTACTS).label;
        intent.putExtra("INTENT_KEY_COMMONLIST_SELECTED_LIST_POS", ADD_NEW_MEMBER_SELECTOR_CONTACTS);
        intent.putExtra("INTENT_KEY_COMMONLIST_SELECTED_LIST_LABEL", selectedItem);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
