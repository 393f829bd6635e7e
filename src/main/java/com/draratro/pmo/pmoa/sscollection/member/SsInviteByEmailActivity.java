/*
 * Lets the user build a list of email recipients and send them an invitation to one collection,
 * whose id comes from an extra on the launching intent. Addresses come from three places: the
 * contacts picker (after a READ_CONTACTS check), a recently-used dialog, or a typed-address
 * dialog. Every one passes through addRecipient, which validates it, records it as recently used,
 * skips case-insensitive duplicates, and adds both a string to mAddressList and a row view to
 * mRecipientList; the removal paths keep these two in step. Send hands the list to PmoSsConnect
 * with this activity as listener and shows a spinner the user cannot cancel until
 * onSsInvitationMailSent runs. Full success finishes with RESULT_OK; otherwise an error dialog
 * lists sent and failed addresses and, unless the status was SUCCEEDED, drops the sent ones so
 * only the rest remain for another try.
 */
package com.draratro.pmo.pmoa.sscollection.member;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.draratro.pmo.pmoa.activity.actionbar.ActionBar;
import com.draratro.pmo.pmoa.activity.actionbar.ActionBarActivity;
import com.draratro.pmo.pmoa.application.ActivityResultDto;
import com.draratro.pmo.pmoa.application.PmoBaseActivity;
import com.draratro.pmo.pmoa.application.PmoWebConnect;
import com.draratro.pmo.pmoa.application.diskcache.RecentlyUsedAddressList;
import com.draratro.pmo.pmoa.application.exception.AlreadyAddedException;
import com.draratro.pmo.pmoa.application.exception.EmptyStringException;
import com.draratro.pmo.pmoa.application.exception.InvalidAddressException;
import com.draratro.pmo.pmoa.application.exception.ItemNotFoundException;
import com.draratro.pmo.pmoa.application.exception.NotFoundException;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmolib.util.Validator;
import com.draratro.pmo.pmoa.sscollection.pmo.PmoSsConnect;
import com.draratro.pmo.pmoa.util.Keyboard;
import com.draratro.pmo.pmoa.util.PermissionHelper;
import com.draratro.pmo.pmoa.util.PmoLog;
import com.draratro.pmo.pmoa.util.TextUtil;
import com.draratro.pmo.pmoa.util.sitecatalyst.SiteCatalystHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.co.draratro.tablet.PersonalSpace.R;

/**
 * Implements the invitation-mail listener so that PmoSsConnect reports the send result back
 * through onSsInvitationMailSent.
 */
public class SsInviteByEmailActivity extends ActionBarActivity implements PmoSsConnect.SsSendInvitationMailListener {
    private static final String TAG = "SsInviteByEmailActivity";

    /**
     * Both request codes are 1 without clashing, because one is matched against activity results
     * in onResume and the other in onRequestPermissionsResult.
     */
    private static final int REQUEST_SELECT_FROM_CONTACTS = 1;
    private static final int PERMISSION_REQUEST_READ_CONTACTS = 1;

    /**
     * Recipient addresses in the order they were added; each entry has a matching row in
     * mRecipientList, and lookups against it ignore case.
     */
    private ArrayList<String> mAddressList;
    /**
     * Holds the inflated address rows; each row's txt_email_address TextView holds the address
     * used later to find and remove that row.
     */
    private ViewGroup mRecipientList;
    /**
     * Visible only while mRecipientList has at least one child, as set by updateRecipientTable.
     */
    private View mRecipientTable;
    /**
     * Created lazily by createPmoWebConnect and used for the send request.
     */
    private PmoSsConnect mPmoSsConnect;
    /**
     * Null when no spinner is active; dismissSendingDialog resets it after every send.
     */
    private ProgressDialog mSendingDialog;
    /**
     * Read from the intent extra on each onResume; onSendClicked refuses to send while it is
     * empty.
     */
    private String mSsCollectionId;

    public SsInviteByEmailActivity() {
        super("UI-ADD-RCPT_MAIL");
    }

    /**
     * Returns the same PmoSsConnect on every call and creates it only on the first, so every
     * caller shares the instance that requestToSendSsInvitationMail uses.
     */
    @Override
    protected PmoWebConnect createPmoWebConnect(PmoBaseActivity activity) {
        if (mPmoSsConnect == null) {
            mPmoSsConnect = new PmoSsConnect(activity);
        }
        return mPmoSsConnect;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The list is created before anything below can throw, because the catch only logs and
        // leaves the activity open, and onCancelClicked reads this list with no null check.
        mAddressList =  new ArrayList<>();

        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.ss_invite_by_email_activity);

            Resources resources = getResources();

            // Set title bar
            mActionBar.setMainTitleAndIcon(
                    resources.getString(R.string.str_action_ss_invitebyemail),
                    resources.getDrawable(R.drawable.img_appicon_actionbar_withindicator),
                    ActionBar.IconAction.ICON_ACTION_UP_NAVIGATION
            );
            mActionBar.setBackgroundSsDefault();

            // Each of the three underlined links opens its own input path, and all three end in
            // addRecipient.
            TextView selectFromContactsTxt = (TextView)findViewById(R.id.ss_invite_mail_select_from_contacts);
            TextUtil.setUnderlineText(resources, selectFromContactsTxt, R.string.str_action_general_selectfromcontacts);
            selectFromContactsTxt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openContactsOrRequestPermission();
                }
            });

            TextView selectFromRecentlyUsedTxt = (TextView)findViewById(R.id.ss_invite_mail_select_from_recently_used);
            TextUtil.setUnderlineText(resources, selectFromRecentlyUsedTxt, R.string.str_action_general_selectfromrecentlyused);
            selectFromRecentlyUsedTxt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showRecentlyUsed();
                }
            });

            TextView enterMailAddressTxt = (TextView)findViewById(R.id.ss_invite_mail_enter_address);
            TextUtil.setUnderlineText(resources, enterMailAddressTxt, R.string.str_action_general_enteremailaddress);
            enterMailAddressTxt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showEnterEmailAddressDialog();
                }
            });

            mRecipientTable = findViewById(R.id.ss_invite_mail_address_table);
            mRecipientList = (ViewGroup)findViewById(R.id.ss_invite_mail_address_list);

            // Hides the table at start, since no rows exist yet.
            updateRecipientTable();

            Button cancelBtn = (Button)findViewById(R.id.btn_cancel);
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCancelClicked();
                }
            });

            // Send button
            Button sendButton = (Button)findViewById(R.id.btn_send);
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSendClicked();
                }
            });

        } catch (Exception e) {
            // A setup failure is only logged; the screen stays open with whatever listeners were
            // wired before the failure.
            PmoLog.e(TAG, e);
        }
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();

            // mActivityResult is inherited and holds a pending activity result; it is copied and
            // cleared first so the result is handled once, even if onResume runs again.
            if (mActivityResult != null) {
                ActivityResultDto result = mActivityResult;
                mActivityResult = null;
                switch (result.mRequestCode) {
                    case REQUEST_SELECT_FROM_CONTACTS:
                        // A cancelled pick, or a result with no data, is ignored and leaves the
                        // recipient list unchanged.
                        if (result.mResultCode == Activity.RESULT_OK && result.mIntent != null) {
                            onAddressSelectedFromContacts(result.mIntent);
                        }
                        break;
                }
            }

            // The collection id is read again on every resume; a missing intent or an empty extra
            // goes to the catch, which shows a toast and finishes with RESULT_CANCELED.
            Intent intent = getIntent();
            if (intent != null) {
                mSsCollectionId = intent.getStringExtra("jp.co.draratro.tablet.PersonalSpace.KEY_SS_COLLECTION_ID");
            }
            if (TextUtils.isEmpty(mSsCollectionId)) {
                throw new IllegalStateException("KEY_SS_COLLECTION_ID == empty");
            }

        } catch (Exception e) {
            PmoLog.e(TAG, e);
            showToast(R.string.str_error_general_tryagainlater);
            finishActivityByCancelled();
        }
    }

    /**
     * The action-bar icon behaves like Cancel, so the discard check applies; other items go to the
     * base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.actionbar_main_icon:
                onCancelClicked();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Back is always consumed and sent to onCancelClicked, so leaving with recipients listed
     * requires confirmation.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            onCancelClicked();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    private void openContactsOrRequestPermission() {
        try {
            // When the helper returns false, the picker opens at once; otherwise a permission
            // request is pending and the picker opens from onRequestPermissionsResult if the
            // permission is granted.
            if (!PermissionHelper.requestPermissionIfNeeded(this, Manifest.permission.READ_CONTACTS, PERMISSION_REQUEST_READ_CONTACTS)) {
                openContacts();
            }
        } catch (Exception e) {
            PmoLog.e(TAG);
            showToast(R.string.str_error_general_tryagainlater);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_READ_CONTACTS:
                // An empty grantResults array, as when the request is interrupted, counts as a
                // denial and shows the denied dialog.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openContacts();
                } else {
                    PermissionHelper.showPermissionDeniedDialog(this,
                            PermissionHelper.ConfirmPermissionType.READ_CONTACTS_FOR_GET_CONTACTS, null);
                }
                break;
            default:
                PmoLog.e(TAG, "illegal requestCode: " + requestCode);
        }
    }

    private void openContacts() {
        try {
            // The page-view event is sent before the picker starts.
            SiteCatalystHelper.sendPageName("OTHERAPP_CONTACTS");

            // ACTION_PICK on the contacts list returns a contact URI in the result intent, which
            // onResume routes here under REQUEST_SELECT_FROM_CONTACTS.
            Intent pickIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            startActivityForResult(pickIntent, REQUEST_SELECT_FROM_CONTACTS);
        } catch (Exception e) {
            PmoLog.e(TAG);
            showToast(R.string.str_error_general_tryagainlater);
        }
    }

    /**
     * Resolves the picked contact to its _ID, then queries every email row with that CONTACT_ID.
     * Each address goes through addRecipient, so invalid addresses raise a toast each and
     * duplicates are skipped. Any exception here is logged and shown as a generic error toast.
     */
    private void onAddressSelectedFromContacts(Intent intent) {
        try {
            Uri contactUri = intent.getData();
            if (contactUri == null) {
                throw new IllegalStateException("contactUri == null");
            }

            ContentResolver cr = getContentResolver();
            Cursor contactUser = cr.query(contactUri, null, null, null, null);
            // Only the first row is read, since the picked URI names a single contact.
            contactUser.moveToFirst();

            // The contact's _ID becomes the CONTACT_ID filter for the email query below.
            String userId = contactUser.getString(contactUser.getColumnIndex(ContactsContract.Data._ID));
            contactUser.close();

            String where = ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?";
            Cursor emails = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, where, new String[] { userId }, null);
            emails.moveToFirst();

            ArrayList<String> emailList = new ArrayList<String>();
            // A do-while loop guarded by getCount: with no email rows, moveToFirst fails, the body
            // runs once, getCount is 0 so nothing is added, and moveToNext ends the loop. With two
            // rows, both addresses are collected.
            do {
                int idx = emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
                if (emails.getCount() > 0) {
                    String address = emails.getString(idx);
                    emailList.add(address);
                }
            } while (emails.moveToNext());
            emails.close();

            // Addresses are added only after the cursor is closed, and each one is validated and
            // checked for duplicates on its own.
            for (String address: emailList) {
                addRecipient(address);
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            showToast(R.string.str_error_general_tryagainlater);
        }
    }

    private void showRecentlyUsed() {
        try {
            List<String> recentlySentList = RecentlyUsedAddressList.getAll(this);
            // A null or empty history goes to the NotFoundException branch, which shows the
            // no-recent toast instead of the generic error.
            if (recentlySentList == null || recentlySentList.isEmpty()) {
                throw new NotFoundException("recentlySentList == empty");
            }

            // The current recipient list is passed along with the history; the selection comes
            // back as a list that addRecipientList feeds one by one into addRecipient.
            RecentlySentListDialog.show(this, recentlySentList, mAddressList, new RecentlySentListDialog.OnSelectAddressListener() {
                @Override
                public void onSentAddressSelected(ArrayList<String> addressList) {
                    addRecipientList(addressList);
                }
            });
        } catch (NotFoundException e) {
            showToast(R.string.str_error_general_norecentlyused);
        } catch (Exception e) {
            PmoLog.e(TAG);
            showToast(R.string.str_error_general_tryagainlater);
        }
    }

    private void showEnterEmailAddressDialog() {
        try {
            LayoutInflater inflater = LayoutInflater.from(this);
            // Inflated against mBaseLayout for its layout parameters but not attached, because the
            // dialog takes the view through setView.
            View view = inflater.inflate(R.layout.ss_invite_email_address_enter_dialog_body, mBaseLayout, false);

            final EditText editText = (EditText)view.findViewById(R.id.edit_address);

            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.str_action_general_enteremailaddress)
                    .setView(view)
                    .setNegativeButton(R.string.str_btn_cancel, null)
                    .setPositiveButton(R.string.str_btn_add, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Add closes the dialog and hands the raw text to addRecipient, which
                            // shows its own toast if the text is not a valid address.
                            addRecipient(editText.getText().toString());
                        }
                    });

            final AlertDialog dialog = builder.create();
            // Taps outside the dialog don't close it, but Back does, and Back adds nothing.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(true);

            // Show keyboard when the dialog is displayed
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    Keyboard.show(SsInviteByEmailActivity.this, editText);
                }
            });

            dialog.show();

            // The "Add" button is enabled only once some text is entered in the edit box
            final Button addButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            // getButton is called after show because an AlertDialog's buttons exist only once it
            // is shown; the button starts disabled since the field starts empty.
            addButton.setEnabled(false);
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // Here s is the text before the edit, so afterTextChanged below runs next and
                    // leaves the button matching the new text; for example, deleting the last
                    // character disables Add.
                    addButton.setEnabled(!TextUtils.isEmpty(s));
                }

                @Override
                public void afterTextChanged(Editable s) {
                    addButton.setEnabled(!TextUtils.isEmpty(s));
                }
            });
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    private void onSendClicked() {
        try {

            // An empty id leads to the generic error toast, while an empty recipient list leads to
            // the no-input toast.
            if (TextUtils.isEmpty(mSsCollectionId)) {
                throw new IllegalStateException("mSsCollectionId == empty");
            }

            if (mAddressList == null || mAddressList.isEmpty()) {
                throw new NotFoundException("mAddressList == empty");
            }

            // The field's list object itself is passed along with the id.
            requestToSendSsInvitationMail(mSsCollectionId, mAddressList);
        } catch (NotFoundException e) {
            showToast(R.string.str_error_general_noinput);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            showToast(R.string.str_error_general_tryagainlater);
        }
    }

    private void requestToSendSsInvitationMail(String ssCollectionId, ArrayList<String> mailList)
            throws IllegalArgumentException, IllegalStateException {
        PmoLog.v(TAG);

        try {
            // The spinner is shown before the request starts so that the callback has one to
            // dismiss; if starting the request throws, the catch removes the spinner and the
            // screen stays open for a retry.
            showSendingDialog();
            mPmoSsConnect.requestToSendSsInvitationMail(ssCollectionId, mailList, this);

            // These analytics events run only if starting the request did not throw; the count
            // event sends the list size as text, so three recipients send "3".
            SiteCatalystHelper.sendEvent("InviteToSsCollectionBy", "InviteBy", "email");
            SiteCatalystHelper.sendEvent("InviteCountToSsCollection", "InviteCount", Integer.toString(mailList.size()));
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            dismissSendingDialog();
            showToast(R.string.str_error_general_tryagainlater);
        }
    }

    @Override
    public void onSsInvitationMailSent(WebRequestManager.ResponseStatus status,
                                       String ssCollectionId,
                                       ArrayList<String> succeededMailList,
                                       ArrayList<String> failedMailList) {
        PmoLog.v(TAG);

        try {
            dismissSendingDialog();

            // Full success needs both a SUCCEEDED status and an empty failedMailList; a SUCCEEDED
            // status with some failures still goes to the error dialog.
            if (status == WebRequestManager.ResponseStatus.SUCCEEDED && failedMailList.isEmpty()) {
                showToast(R.string.str_status_invitationsent);
                finishActivityBySucceeded();
            } else {
                showSendErrorDialog(status, succeededMailList, failedMailList);
                // The throw only routes the status into the catch's log, since the error dialog is
                // already showing.
                throw new IllegalStateException("status: " + status);
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    private void showSendErrorDialog(
            final WebRequestManager.ResponseStatus status,
            final ArrayList<String> succeededMailList,
            final ArrayList<String> failedMailList) {
        StringBuilder builder = new StringBuilder();
        // A SUCCEEDED status that reaches here means some addresses failed, so it uses the
        // guests-limit and failed-to-send strings; CONNECTION_ERROR gets the no-network text, and
        // any other status gets the generic text.
        switch (status) {
            case SUCCEEDED:
                builder.append(getString(R.string.str_error_ss_guestslimit));
                builder.append("\n");
                builder.append(getString(R.string.str_error_ss_failedtosendinvitation));
                break;
            case CONNECTION_ERROR:
                builder.append(getString(R.string.str_error_general_nonetwork));
                break;
            default:
                builder.append(getString(R.string.str_error_general_tryagainlater));
                break;
        }

        // The message is built as the reason, a blank line, the invited heading with one address
        // per line, a blank line, then the failed heading with its addresses. For example, one
        // sent and one failed address give the reason, two newlines, a heading, the sent address,
        // a newline, a heading, then the failed address.
        builder.append("\n\n");

        if (succeededMailList != null && !succeededMailList.isEmpty()) {
            builder.append(getString(R.string.str_list_ss_invitated)).append("\n");
            for (String mail: succeededMailList) {
                // Empty entries are skipped so the lists contain no blank lines.
                if (!TextUtils.isEmpty(mail)) {
                    builder.append(mail).append("\n");
                }
            }
        }

        builder.append("\n");

        if (failedMailList != null && !failedMailList.isEmpty()) {
            builder.append(getString(R.string.str_list_ss_failedtoinvite)).append("\n");
            for (String mail: failedMailList) {
                if (!TextUtils.isEmpty(mail)) {
                    builder.append(mail).append("\n");
                }
            }
        }

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this)
                .setTitle(R.string.str_status_failedtoinvite)
                .setMessage(builder.toString())
                .setPositiveButton(R.string.str_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // After a SUCCEEDED status the screen closes with RESULT_OK, since some
                        // invitations went out. Any other status keeps the screen open with the
                        // succeeded addresses removed, so the next send covers only the remaining
                        // ones.
                        if (status == WebRequestManager.ResponseStatus.SUCCEEDED) {
                            finishActivityBySucceeded();
                        } else {
                            updateRecipientList(succeededMailList);
                        }
                    }
                });

        AlertDialog alertDialog = alertBuilder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        // Back closes this dialog without running the OK handler, which leaves the recipient list
        // exactly as it was.
        alertDialog.setCancelable(true);
        alertDialog.show();
    }

    /**
     * Keeps the table's visibility in line with the row count; INVISIBLE rather than GONE keeps
     * the table's space in the layout.
     */
    private void updateRecipientTable() {
        try {
            if (mRecipientList == null) {
                throw new IllegalStateException("mRecipientList == null");
            }

            if (mRecipientTable == null) {
                throw new IllegalStateException("mRecipientTable == null");
            }

            if (mRecipientList.getChildCount() > 0) {
                mRecipientTable.setVisibility(View.VISIBLE);
            } else {
                mRecipientTable.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    private void updateRecipientList(ArrayList<String> succeededMailList) {

        // Each succeeded address is removed from mAddressList and from the rows, matching without
        // regard to case, so only recipients that were not invited remain.
        if (succeededMailList != null) {
            for (String address: succeededMailList) {

                removeMailAddress(address);

                // The children are rescanned for each address, and each row is matched by the text
                // of its txt_email_address view.
                for (int i = 0; i < mRecipientList.getChildCount(); ++i) {
                    View addressView = mRecipientList.getChildAt(i);
                    TextView addressText = (TextView) addressView.findViewById(R.id.txt_email_address);
                    if (address.equalsIgnoreCase(addressText.getText().toString())) {
                        mRecipientList.removeView(addressView);
                    }
                }
            }
        }

        updateRecipientTable();
    }

    private void showSendingDialog() {
        // Only one spinner exists at a time. It cannot be cancelled, so the user waits for
        // onSsInvitationMailSent, unless the request fails to start.
        if (mSendingDialog == null || !mSendingDialog.isShowing()) {
            mSendingDialog = new ProgressDialog(this);
            mSendingDialog.setCancelable(false);
            mSendingDialog.setCanceledOnTouchOutside(false);
            mSendingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mSendingDialog.setMessage(getString(R.string.str_status_sending));
            mSendingDialog.show();
        }
    }

    private void dismissSendingDialog() {
        if (mSendingDialog != null && mSendingDialog.isShowing()) {
            mSendingDialog.dismiss();
        }
        // Cleared even when the dialog was not showing, so the next showSendingDialog builds a
        // fresh one.
        mSendingDialog = null;
    }

    private void onCancelClicked() {
        // With no recipients there is nothing to lose, so the screen closes at once with
        // RESULT_CANCELED.
        if (mAddressList.isEmpty()) {
            finishActivityByCancelled();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.str_notetitle_general_discardchanges)
                    .setMessage(R.string.str_note_ss_cancelinvitation)
                    .setPositiveButton(R.string.str_btn_discard, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finishActivityByCancelled();
                        }
                    })
                    .setNegativeButton(R.string.str_btn_cancel, null);

            AlertDialog alertDialog = builder.create();
            alertDialog.setCanceledOnTouchOutside(false);
            // Cancel or Back closes only the prompt and keeps the screen and its recipients; only
            // Discard finishes the activity.
            alertDialog.setCancelable(true);
            alertDialog.show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here closes a spinner that is still up when the activity is destroyed,
        // instead of leaving it attached to a window that is going away.
        dismissSendingDialog();
    }

    private void finishActivityByCancelled() {
        PmoLog.v(TAG);
        // RESULT_CANCELED is returned with no data intent.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    private void finishActivityBySucceeded() {
        PmoLog.v(TAG);
        // RESULT_OK is returned with a null intent, so the caller learns only that the send
        // finished.
        setResult(Activity.RESULT_OK, null);
        finish();
    }

    private void addRecipientList(final ArrayList<String> addressList) {
        try {
            // A null or empty selection is logged at debug level only, with no toast.
            if (addressList == null || addressList.isEmpty()) {
                throw new ItemNotFoundException();
            }

            for (String address: addressList) {
                // Blank entries are logged and skipped, and the rest go through addRecipient's own
                // checks.
                if (TextUtils.isEmpty(address)) {
                    PmoLog.e(TAG, "address == empty");
                } else {
                    addRecipient(address);
                }
            }
        } catch (ItemNotFoundException e) {
            PmoLog.d(TAG, e.getMessage());
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * The checks run in this order: empty, then format, then the address is saved to the
     * recently-used list, and only then comes the duplicate check. So re-adding an address already
     * listed still records it as recently used but adds no second row.
     */
    private void addRecipient(final String address) {
        try {
            if (TextUtils.isEmpty(address)) {
                throw new EmptyStringException("address: " + address);
            }

            if (!Validator.validateMailAddress(address)) {
                throw new InvalidAddressException("address: " + address);
            }

            RecentlyUsedAddressList.add(this, address);

            if (hasMailAddress(address)) {
                throw new AlreadyAddedException("address: " + address);
            }

            // The list entry and the row view are added together; removeRecipient and
            // updateRecipientList undo both.
            mAddressList.add(address);

            LayoutInflater inflater = getLayoutInflater();
            final View recipientItem = inflater.inflate(R.layout.ss_invite_email_address_item, mRecipientList, false);
            // Tapping a row asks the user to confirm its removal, and only OK removes it.
            recipientItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tryToRemoveRecipient(recipientItem);
                }
            });

            TextView textAddress = (TextView)recipientItem.findViewById(R.id.txt_email_address);
            textAddress.setText(address);
            mRecipientList.addView(recipientItem);

            // Showing the table here covers the first row added to an empty list.
            updateRecipientTable();

        } catch (EmptyStringException e) {
            PmoLog.e(TAG, e.getMessage());
            showToast(R.string.str_error_general_noinput);
        } catch (InvalidAddressException e) {
            PmoLog.e(TAG, e.getMessage());
            showToast(getString(R.string.str_error_general_emailaddressinvalid, address));
        } catch (AlreadyAddedException e) {
            PmoLog.d(TAG, e.getMessage());
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            showToast(R.string.str_error_general_tryagainlater);
        }
    }

    private void tryToRemoveRecipient(final View recipientView) {
        try {
            if (recipientView == null) {
                throw new IllegalStateException("recipientView == null");
            }

            TextView mailAddressTxt = (TextView)recipientView.findViewById(R.id.txt_email_address);
            // The dialog's title is the row's address; OK removes the row, while Cancel or Back
            // leave it in place.
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(mailAddressTxt.getText().toString())
                    .setMessage(R.string.str_note_mylists_removesharingmembers)
                    .setPositiveButton(R.string.str_btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            removeRecipient(recipientView);
                        }
                    })
                    .setNegativeButton(R.string.str_btn_cancel, null);

            AlertDialog alertDialog = builder.create();
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.setCancelable(true);
            alertDialog.show();
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    private void removeRecipient(View mailAddressItem) {
        try {
            TextView textView = (TextView)mailAddressItem.findViewById(R.id.txt_email_address);
            // The address is read back from the row's text, so the list entries removed are those
            // matching this row, ignoring case.
            String address = textView.getText().toString();
            removeMailAddress(address);

            mRecipientList.removeView(mailAddressItem);

            updateRecipientTable();
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    private boolean hasMailAddress(String mailAddress) {
        boolean isFound = false;
        if (TextUtils.isEmpty(mailAddress)) {
            throw new IllegalArgumentException("mailAddress == empty");
        }

        if (mAddressList == null) {
            throw new IllegalStateException("mAddressList == null");
        }

        for (String address: mAddressList) {
            if (mailAddress.equalsIgnoreCase(address)) {
                isFound = true;
                break;
            }
        }

        return isFound;
    }

    private void removeMailAddress(String mailAddress) {
        if (TextUtils.isEmpty(mailAddress)) {
            throw new IllegalArgumentException("mailAddress == empty");
        }

        if (mAddressList == null) {
            throw new IllegalStateException("mAddressList == null");
        }

        // Iterator.remove lets entries be dropped while walking the list, and every
        // case-insensitive match is removed, not just the first.
        for (Iterator<String> iterator = mAddressList.iterator(); iterator.hasNext();) {
            String address = iterator.next();
            if (mailAddress.equalsIgnoreCase(address)) {
                iterator.remove();
            }
        }
    }
}
