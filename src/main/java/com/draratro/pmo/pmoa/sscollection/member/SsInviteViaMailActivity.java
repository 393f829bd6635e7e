/*
 * Lets the user collect email addresses and send invitations for one collection whose ID arrives
 * in the launching intent. Addresses come from a picked device contact, from entries chosen in the
 * stored recently used history, or from a typed dialog, and all three go through addMailAddress.
 * addMailAddress validates the address, records it in the history, adds a removable row to
 * mMailAddressList and adds an AddressInfo to mRecipients. The add and delete paths update the
 * rows and mRecipients together, and the send button and address table visibility follow them.
 * Sending hands the addresses to PmoSsConnect, and the reply arrives later in
 * onSsInvitationMailSent, which either finishes with RESULT_OK or shows a per-address report.
 */
package com.draratro.pmo.pmoa.sscollection.member;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.draratro.pmo.pmoa.activity.actionbar.ActionBarActivity;
import com.draratro.pmo.pmoa.application.ActivityResultDto;
import com.draratro.pmo.pmoa.application.PmoBaseActivity;
import com.draratro.pmo.pmoa.application.PmoWebConnect;
import com.draratro.pmo.pmoa.application.diskcache.AppSettingStore;
import com.draratro.pmo.pmoa.application.exception.NotFoundException;
import com.draratro.pmo.pmoa.common.CommonEditActivitySettings.AddressInfo;
import com.draratro.pmo.pmoa.common.CommonListActivity;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager.ResponseStatus;
import com.draratro.pmo.pmoa.sscollection.pmo.PmoSsConnect;
import com.draratro.pmo.pmoa.sscollection.pmo.PmoSsConnect.SsSendInvitationMailListener;
import com.draratro.pmo.pmoa.util.PmoLog;
import com.draratro.pmo.pmoa.util.Validator;
import com.draratro.pmo.pmoa.util.sitecatalyst.SiteCatalystHelper;

import java.util.ArrayList;

import jp.co.draratro.tablet.PersonalSpace.R;

public class SsInviteViaMailActivity extends ActionBarActivity implements SsSendInvitationMailListener {
    static final String TAG = "SsInviteViaMailActivity";

    /**
     * Request codes that onResume switches on to tell a contact pick from a history selection.
     */
    private static final int REQUEST_SELECT_FROM_CONTACTS = 1;
    private static final int REQUEST_SELECT_FROM_RECENTLY_USED = 2;
    /**
     * Upper bound on the stored recently used history; saveRecentlyRecipients drops the oldest
     * entry to stay within it.
     */
    private static final int MAX_RECENTLY_ADDRESS_COUNT = 30;

    private PmoSsConnect mPmoSsConnect;
    /**
     * Recipients the send uses, kept in step with the rows in mMailAddressList.
     */
    private ArrayList<AddressInfo> mRecipients;
    /**
     * Read from the launching intent on every onResume; sending refuses to run while it is empty.
     */
    private String mSsCollectionId;
    /**
     * Null whenever no sending dialog is up, because dissmissSendingDialog clears it after
     * dismissing.
     */
    private ProgressDialog mSendingDialog;
    private ViewGroup mMailAddressList;
    /**
     * Container around mMailAddressList, shown only while the list has at least one row.
     */
    private View mMailAddressTable;
    /**
     * Enabled only while mRecipients is non-empty; addToRecipients and deleteFromRecipients reset
     * it.
     */
    private Button mSendButton;
    /**
     * Row whose removal is awaiting confirmation; set by removeListItem and read when the user
     * confirms.
     */
    private View mDeleteItem;

    /**
     * Creates the connection on the first call and returns the same object afterwards, so
     * requestToSendSsInvitationMail uses the instance this method hands out.
     */
    @Override
    protected PmoWebConnect createPmoWebConnect(PmoBaseActivity activity) {
        if (mPmoSsConnect == null) {
            mPmoSsConnect = new PmoSsConnect(activity);
        }
        return mPmoSsConnect;
    }

    public SsInviteViaMailActivity() {
        super("UI-ADD-RCPT_MAIL");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Created before super.onCreate and outside the try, so the list exists even if setup
        // below throws; showDiscardChangesDialog reads it unconditionally.
        mRecipients = new ArrayList<AddressInfo>();
        mDeleteItem = null;
        try {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.ss_invite_mail_activity);

            Resources res = getResources();
            mActionBar.setMainTitleAndIcon(res.getString(R.string.str_action_ss_invitebyemail), res.getDrawable(R.drawable.img_appicon_actionbar_withindicator), 1);

            // 「端末の連絡帳から選択」「最近利用したメールアドレスから選択」「メールアドレスを入力」表示
            TextView textView = (TextView) findViewById(R.id.ss_invite_mail_select_from_contacts);
            String msg = getString(R.string.str_action_general_selectfromcontacts);
            // Underlines the whole label, from index 0 to its length, so each of the three source
            // choices reads as a link.
            SpannableStringBuilder builder = new SpannableStringBuilder(msg);
            builder.setSpan(new UnderlineSpan(), 0, msg.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(builder);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SiteCatalystHelper.sendPageName("OTHERAPP_CONTACTS");
                    // The picker returns a single contact URI, which onResume handles under
                    // REQUEST_SELECT_FROM_CONTACTS.
                    Intent it = new Intent(Intent.ACTION_PICK, android.provider.ContactsContract.Contacts.CONTENT_URI);
                    startActivityForResult(it, REQUEST_SELECT_FROM_CONTACTS);
                }
            });
            textView = (TextView) findViewById(R.id.ss_invite_mail_select_from_recently_used);
            msg = getString(R.string.str_action_general_selectfromrecentlyused);
            builder = new SpannableStringBuilder(msg);
            builder.setSpan(new UnderlineSpan(), 0, msg.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(builder);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppSettingStore settings = AppSettingStore.getInstance();
                    ArrayList<String> recipientList = settings.getRecentlyUsedRecipients();
                    // With no stored history a toast is shown instead of opening an empty
                    // selection list.
                    if (recipientList != null && !recipientList.isEmpty()) {
                        // 最近利用したアドレス選択画面起動
                        Intent it = new Intent(getApplicationContext(), CommonListActivity.class);
                        it.putExtra("INTENT_KEY_COMMONLIST_ACTIVITY_TITLE", getString(R.string.str_action_general_addsharingmembers));
                        it.putExtra("INTENT_KEY_COMMONLIST_CANCEL_BUTTON_LABEL", getString(R.string.str_btn_back));
                        it.putExtra("INTENT_KEY_COMMONLIST_OK_BUTTON_LABEL", getString(R.string.str_btn_add));
                        // The history goes out as a string array; the chosen labels come back
                        // under INTENT_KEY_COMMONLIST_SELECTED_LIST_LABELS.
                        it.putExtra("INTENT_KEY_COMMONLIST_LIST_ITEMS", recipientList.toArray(new String[0]));
                        it.putExtra("IINTENT_KEY_COMMONLIST_SOME_ITEM_SELECTABLE", true);
                        it.putExtra("INTENT_KEY_VIEW_NAME", "UI-ADD-RCPT_RECENT");
                        startActivityForResult(it, REQUEST_SELECT_FROM_RECENTLY_USED);
                    } else {
                        showToast(R.string.str_error_general_norecentlyused);
                    }
                }
            });
            textView = (TextView) findViewById(R.id.ss_invite_mail_enter_address);
            msg = getString(R.string.str_action_general_enteremailaddress);
            builder = new SpannableStringBuilder(msg);
            builder.setSpan(new UnderlineSpan(), 0, msg.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(builder);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showEnterEmailAddressDialog();
                }
            });

            // アドレス表示テーブルの生成
            mMailAddressTable = findViewById(R.id.ss_invite_mail_address_table);
            mMailAddressList = (ViewGroup) findViewById(R.id.ss_invite_mail_address_list);
            // No rows exist yet, so this call starts the table hidden.
            updateMailAddressTable();

            // 画面下ボタンのリスナー設定
            Button btn = (Button) findViewById(R.id.ss_invite_mail_btn_cancel);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDiscardChangesDialog();
                }
            });

            mSendButton = (Button) findViewById(R.id.ss_invite_mail_btn_send);
            mSendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendInvitaionMail();
                }
            });
            // Stays disabled until the first recipient is added.
            mSendButton.setEnabled(false);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();

            // onActivityResultよりも後に到達
            if (mActivityResult != null) {
                // The stored result is taken and cleared so a later resume does not add the same
                // addresses again.
                ActivityResultDto result = mActivityResult;
                mActivityResult = null;

                switch (result.mRequestCode) {
                case REQUEST_SELECT_FROM_CONTACTS:
                    if (result.mResultCode == Activity.RESULT_OK) {
                        // 端末の連絡帳から選択（選択された単一アドレス）
                        Uri contactData = result.mIntent.getData();
                        ContentResolver contentResolver = getContentResolver();
                        // First reads the contact's _ID, then queries the email table for rows
                        // whose CONTACT_ID equals that ID.
                        Cursor contactUser = contentResolver.query(contactData, null, null, null, null);
                        contactUser.moveToFirst();
                        String userId = contactUser.getString(contactUser.getColumnIndex(android.provider.ContactsContract.Contacts._ID));
                        contactUser.close();

                        String where = android.provider.ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?";
                        Cursor emails = contentResolver.query(android.provider.ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, where,
                                new String[] { userId }, null);

                        emails.moveToFirst();
                        ArrayList<String> emailList = new ArrayList<String>();
                        // The do-while body runs once even when the email cursor is empty, so the
                        // getCount check stops a read from an empty result; a contact with two
                        // addresses collects both, but only the first is added.
                        do {
                            int idx = emails.getColumnIndex(android.provider.ContactsContract.CommonDataKinds.Email.DATA);
                            if (emails.getCount() > 0) {
                                String address = emails.getString(idx);
                                emailList.add(address);
                            }
                        } while (emails.moveToNext());
                        emails.close();
                        if (!emailList.isEmpty()) {
                            // 1つだけ追加する
                            String emailAddress = emailList.get(0).toString();
                            addMailAddress(emailAddress);
                        }
                    }
                    break;
                case REQUEST_SELECT_FROM_RECENTLY_USED:
                    if (result.mResultCode == Activity.RESULT_OK) {
                        // 最近利用アドレス選択画面（選択されたアドレス）
                        String emailAddresses[] = result.mIntent.getStringArrayExtra("INTENT_KEY_COMMONLIST_SELECTED_LIST_LABELS");
                        // The array is null when nothing comes back; each selected address goes
                        // through addMailAddress, so invalid entries and duplicates are handled as
                        // typed ones are.
                        if (emailAddresses != null) {
                            for (String emailAddress : emailAddresses) {
                                addMailAddress(emailAddress);
                            }
                        }
                    }
                    break;
                default:
                    break;
                }
            }

            // A missing or empty collection ID throws into the catch, which shows a toast and
            // finishes with RESULT_CANCELED.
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        // The action bar icon behaves like back and asks before discarding the recipients.
        case R.id.actionbar_main_icon:
            showDiscardChangesDialog();
            handled = true;
            break;
        default:
            handled = super.onOptionsItemSelected(item);
            break;
        }

        return handled;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // Back is consumed and routed through the discard confirmation instead of closing
        // directly.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            showDiscardChangesDialog();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    /**
     * 画面上でメールアドレスを入力させるダイアログ表示
     */
    private void showEnterEmailAddressDialog() {
        try {
            LayoutInflater inflater = LayoutInflater.from(this);
            // Passing mBaseLayout with false gives the body layout parameters without attaching
            // it; the dialog attaches it through setView.
            View view = inflater.inflate(R.layout.email_address_enter_dialog_body, mBaseLayout, false);
            final EditText editText = (EditText) view.findViewById(R.id.edit_address);
            AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.str_action_general_enteremailaddress).setView(view)
                    .setNegativeButton(R.string.str_btn_cancel, null).setPositiveButton(R.string.str_btn_add, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The raw text is passed on; addMailAddress rejects empty, invalid and
                            // duplicate addresses.
                            addMailAddress(editText.getText().toString());
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(true);
            // The keyboard is requested once the dialog is showing, so it opens together with the
            // input field.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.showSoftInput(editText, 0);
                }
            });
            dialog.show();

            // The button is fetched after show() because an AlertDialog builds its buttons when
            // first shown, and getButton returns null before that.
            final Button addButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            addButton.setEnabled(false);

            // Add is enabled only while the field holds text; the address format is checked later
            // in addMailAddress.
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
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

    /**
     * メール送信を実行する
     */
    private void sendInvitaionMail() {
        try {
            // A missing collection ID raises IllegalStateException and gets the try-again toast,
            // while no usable recipients raise NotFoundException and get the no-input toast.
            if (TextUtils.isEmpty(mSsCollectionId)) {
                throw new IllegalStateException("mSsCollectionId == empty");
            }
            if (mRecipients == null || mRecipients.isEmpty()) {
                throw new NotFoundException("mRecipients == empty");
            }

            // Null entries and entries without an address are skipped with a log line; if every
            // entry is skipped, the case counts as no input.
            ArrayList<String> mailList = new ArrayList<String>(mRecipients.size());
            for (AddressInfo addressInfo : mRecipients) {
                if (addressInfo == null) {
                    PmoLog.e(TAG, "addressInfo == null");
                } else if (TextUtils.isEmpty(addressInfo.mEmailAddress)) {
                    PmoLog.e(TAG, "addressInfo.mEmailAddress == empty");
                } else {
                    mailList.add(addressInfo.mEmailAddress);
                }
            }
            if (mailList.isEmpty()) {
                throw new NotFoundException("mailList == empty");
            }

            // Returns once the request is started; the outcome arrives asynchronously in
            // onSsInvitationMailSent.
            requestToSendSsInvitationMail(mSsCollectionId, mailList);

        } catch (NotFoundException e) {
            // 入力なし
            showToast(R.string.str_error_general_noinput);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            showToast(R.string.str_error_general_tryagainlater);
        }
    }

    /**
     * 招待状送信要求 <br>
     * 受信時に onSsInvitationMailSent() で結果を受け取る <br>
     * 
     * @param collectionId コレクションID
     * @param mailList 招待状を送信するメールアドレスのリスト
     */
    private void requestToSendSsInvitationMail(String collectionId, ArrayList<String> mailList)
            throws IllegalArgumentException, IllegalStateException {
        PmoLog.v(TAG);

        try {
            // The progress dialog is not cancelable and stays up until onSsInvitationMailSent
            // dismisses it, or until the request fails to start.
            showSendingDialog();
            mPmoSsConnect.requestToSendSsInvitationMail(collectionId, mailList, this);

            // Analytics are sent only when starting the request did not throw; the count goes as
            // text, so three addresses send "3".
            SiteCatalystHelper.sendEvent("InviteToSsCollectionBy", "InviteBy", "email");
            SiteCatalystHelper.sendEvent("InviteCountToSsCollection", "InviteCount",
                    Integer.toString(mailList.size()));
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            // When the request could not start no callback will come, so the spinner is dismissed
            // here.
            dissmissSendingDialog();
            showToast(R.string.str_error_general_tryagainlater);
        }
    }

    /**
     * 招待状送信要求の結果受信
     */
    @Override
    public void onSsInvitationMailSent(ResponseStatus status, String collectionId, ArrayList<String> succeededMailList, ArrayList<String> failedMailList) {
        PmoLog.v(TAG);

        try {
            // The spinner is dismissed first, whatever the outcome.
            dissmissSendingDialog();

            // 戻り値に応じて処理を分岐させる
            if (status != ResponseStatus.SUCCEEDED || !failedMailList.isEmpty()) {
                showSendErrorDialog(status, succeededMailList, failedMailList);
                throw new IllegalStateException("status: " + status);
            }

            // 送信完了
            showToast(R.string.str_status_invitationsent);
            finishActivityBySucceeded();
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * 招待状送信エラーダイアログ表示
     * 
     * @param status
     * @param succeededMailList 招待できたメールアドレスのリスト
     * @param failedMailList 招待できなかったメールアドレスのリスト
     */
    private void showSendErrorDialog(final ResponseStatus status, final ArrayList<String> succeededMailList, ArrayList<String> failedMailList) {

        // 結果内容の文言生成
        StringBuilder message = new StringBuilder();
        // SUCCEEDED reaches this method only when some addresses failed, as onSsInvitationMailSent
        // decides.
        switch (status) {
        case SUCCEEDED:
            // ゲスト登録数超過
            message.append(getString(R.string.str_error_ss_guestslimit)).append("\n").append(getString(R.string.str_error_ss_failedtosendinvitation));
            break;
        case CONNECTION_ERROR:
            // 通信エラー
            message.append(getString(R.string.str_error_general_nonetwork));
            break;
        default:
            // その他のエラー
            message.append(getString(R.string.str_error_general_tryagainlater));
            break;
        }
        message.append("\n\n");

        // With CONNECTION_ERROR, succeeded [a@x] and failed [b@x], the message reads: network
        // error text, blank line, invited heading, a@x, blank line, failed heading, b@x. Empty
        // entries are left out.
        if (succeededMailList != null && !succeededMailList.isEmpty()) {
            // 招待に成功したメールアドレスの一覧
            message.append(getString(R.string.str_list_ss_invitated)).append("\n");
            for (String mail : succeededMailList) {
                if (!TextUtils.isEmpty(mail)) {
                    message.append(mail).append("\n");
                }
            }
        }
        message.append("\n");

        if (failedMailList != null && !failedMailList.isEmpty()) {
            // 招待に失敗したメールアドレス一覧
            message.append(getString(R.string.str_list_ss_failedtoinvite)).append("\n");
            for (String mail : failedMailList) {
                if (!TextUtils.isEmpty(mail)) {
                    message.append(mail).append("\n");
                }
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.str_status_failedtoinvite).setMessage(message.toString())
                .setPositiveButton(R.string.str_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // A SUCCEEDED batch finishes with RESULT_OK; otherwise the delivered
                        // addresses are removed, so a resend targets only the remaining
                        // recipients.
                        if (status == ResponseStatus.SUCCEEDED) {
                            finishActivityBySucceeded();
                        } else {
                            updateRecipientList(succeededMailList);
                        }
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * メールアドレス表示テーブルの更新
     * （受信者が存在する場合：表示、無い場合：非表示） <br>
     */
    private void updateMailAddressTable() {
        try {
            if (mMailAddressList == null) {
                throw new IllegalStateException("mMailAddressList == null");
            }
            if (mMailAddressTable == null) {
                throw new IllegalStateException("mMailAddressTable == null");
            }

            // INVISIBLE rather than GONE keeps the table's space in the layout when it is empty.
            if (mMailAddressList.getChildCount() > 0) {
                mMailAddressTable.setVisibility(View.VISIBLE);
            } else {
                mMailAddressTable.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * リストから削除 <br>
     * 送信に成功した受信者をリストから削除する <br>
     * 
     * @param succeededMailList 削除する受信者のリスト
     */
    private void updateRecipientList(ArrayList<String> succeededMailList) {
        if (succeededMailList != null) {
            for (String address : succeededMailList) {
                // The recipient is found by display name, then by address, ignoring case; rows are
                // matched against their shown text the same way.
                AddressInfo addressInfo = findRecipientByDisplayName(address);
                deleteFromRecipients(addressInfo);

                for (int i = 0; i < mMailAddressList.getChildCount(); i++) {
                    View mailAddress = mMailAddressList.getChildAt(i);
                    TextView textAddress = (TextView) mailAddress.findViewById(R.id.commonEdit_listTextView);
                    if (address.equalsIgnoreCase(textAddress.getText().toString())) {
                        mMailAddressList.removeView(mailAddress);
                    }
                }
            }
        }

        // アドレス表示テーブルの表示制御
        updateMailAddressTable();
    }

    /**
     * 送信中ダイアログ表示 <br>
     */
    private void showSendingDialog() {
        // A new dialog is built only when none is showing, so repeated calls do not stack
        // spinners; it cannot be cancelled, so it stays up until the reply.
        if (mSendingDialog == null || !mSendingDialog.isShowing()) {
            mSendingDialog = new ProgressDialog(this);
            mSendingDialog.setCancelable(false);
            mSendingDialog.setCanceledOnTouchOutside(false);
            mSendingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mSendingDialog.setMessage(getString(R.string.str_status_sending));
            mSendingDialog.show();
        }
    }

    /**
     * 送信中ダイアログOFF <br>
     */
    private void dissmissSendingDialog() {
        if (mSendingDialog != null && mSendingDialog.isShowing()) {
            mSendingDialog.dismiss();
        }

        // Cleared so the next showSendingDialog builds a fresh dialog.
        mSendingDialog = null;
    }

    /**
     * 中止確認ダイアログ表示
     */
    private void showDiscardChangesDialog() {

        // リスト内にデータがない
        if (mRecipients.isEmpty()) {
            // そのまま破棄
            finishActivityByCancelled();
            return;
        }

        // Confirmation is asked only when recipients exist; Discard finishes with RESULT_CANCELED,
        // and Cancel keeps the screen and its list.
        AlertDialog.Builder builder = null;
        builder = new AlertDialog.Builder(this).setTitle(R.string.str_notetitle_general_discardchanges)
                .setMessage(R.string.str_note_ss_cancelinvitation)
                .setPositiveButton(R.string.str_btn_discard, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishActivityByCancelled();
                    }
                }).setNegativeButton(R.string.str_btn_cancel, null);

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
        dialog.show();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing on destroy keeps the spinner from outliving the activity's window.
        dissmissSendingDialog();
    }

    /**
     * Activity 終了 （キャンセル）
     */
    private void finishActivityByCancelled() {
        PmoLog.v(TAG);

        // Cancel and back paths report RESULT_CANCELED, while a completed send reports RESULT_OK
        // with no data.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * Activity 終了 （正常実行）
     */
    private void finishActivityBySucceeded() {
        PmoLog.v(TAG);

        setResult(Activity.RESULT_OK, null);
        finish();
    }

    private boolean canUseAddress(String text) {
        // The format check is left entirely to Validator; addMailAddress is its caller.
        return Validator.validateMailAddress(text);
    }

    /**
     * <p>
     * 指定されたメールアドレスの表示項目、メールアドレスリスト、受信者リストの作成をする
     * </p>
     * 
     * @param address メールアドレス
     */
    private boolean addMailAddress(String address) {
        // Returns true only when a new row and recipient were added. After "a@x" is added, "A@X"
        // matches case-insensitively as a duplicate, so only the history is refreshed and false is
        // returned.
        boolean added = false;

        if (TextUtils.isEmpty(address)) {
            showToast(R.string.str_error_general_noinput);
        } else if (!canUseAddress(address)) {
            String text = getString(R.string.str_error_general_emailaddressinvalid, address);
            // A long toast with the rejected address inserted into the message.
            Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
        } else if (findRecipientByMailAddress(address) != null) {
            // 受信者リスト参照
            // 既にリストに有りアドレスは追加しない
            saveRecentlyRecipients(address);
        } else {
            // 最近利用アドレスへの履歴追加
            saveRecentlyRecipients(address);

            // リストへアドレスの追加の為に画面生成
            addToList(address);

            // 受信者リストにアドレス追加
            addToRecipients(address);

            added = true;
        }

        return added;
    }

    /**
     * <p>
     * TextViewとImageViewをセットにした部品をLayoutから取り出して リストに加えるViewGroupにadd
     * </p>
     * 
     * @param text TextViewにセットするText
     */
    private boolean addToList(String text) {
        boolean added = false;
        if (text != null && !text.isEmpty()) {
            LayoutInflater inflater = getLayoutInflater();

            // ImageButtonが有効化されるといけないのでListItemとして個別に設定
            View newRecipient = inflater.inflate(R.layout.common_edit_text_and_imgbutton, mMailAddressList, false);
            // -------　タッチ制御
            // 画面上からの重複削除を防ぐ
            newRecipient.setFocusableInTouchMode(false);
            newRecipient.setFocusable(false);

            TextView textAddress = (TextView) newRecipient.findViewById(R.id.commonEdit_listTextView);
            // 画面上からの重複削除を防ぐ
            textAddress.setFocusableInTouchMode(false);
            textAddress.setFocusable(false);
            textAddress.setText(text);

            ImageView imageBtn = (ImageView) newRecipient.findViewById(R.id.commonEdit_listImageBtn);
            imageBtn.setFocusableInTouchMode(false);
            imageBtn.setFocusable(false);
            imageBtn.setImageResource(R.drawable.img_btn_delete);

            // Tapping anywhere on the row opens a confirmation, and removal happens only after OK.
            View.OnClickListener listItemClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeListItem(v);
                }
            };
            newRecipient.setOnClickListener(listItemClickListener);

            // 画面の組み立て
            mMailAddressList.addView(newRecipient);

            // アドレス表示テーブルの表示制御
            updateMailAddressTable();

            added = true;
        }
        return added;
    }

    private void removeListItem(View v) {
        TextView textAddress = (TextView) v.findViewById(R.id.commonEdit_listTextView);
        // The dialog title is the row's address, so the user sees which one will be removed.
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(textAddress.getText().toString())
                .setMessage(R.string.str_note_mylists_removesharingmembers)
                .setPositiveButton(R.string.str_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteMailAddress(mDeleteItem);
                    }
                }).setNegativeButton(R.string.str_btn_cancel, null);

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
        dialog.show();

        // Stored after show(), which is still before the user can press OK; tapping another row
        // replaces it.
        mDeleteItem = v;
    }

    private void deleteMailAddress(View view) {

        // Called from removeListItem's OK button, where the view argument and mDeleteItem refer to
        // the same row.
        if (mDeleteItem != null) {

            TextView textView = (TextView) mDeleteItem.findViewById(R.id.commonEdit_listTextView);

            // 画面上のアドレスを削除
            mMailAddressList.removeView(view);

            // アドレス表示テーブルの表示制御
            updateMailAddressTable();

            // (AddressInfo)削除しようとしているcontentsから該当のcontentsを取得
            String dislayName = (String) textView.getText();
            // The recipient is looked up by the row text, which is the address as it was added.
            AddressInfo addressInfo = findRecipientByDisplayName(dislayName);
            deleteFromRecipients(addressInfo);
        }
    }

    /**
     * 受信者リスト内の検索
     * 
     * @param targetAddress 検索内容
     */
    private AddressInfo findRecipientByMailAddress(String targetAddress) {
        // Null or empty input returns null, which callers treat as not found.
        if (targetAddress == null || targetAddress.isEmpty()) {
            return null;
        }

        for (AddressInfo info : mRecipients) {
            if (targetAddress.equalsIgnoreCase(info.mEmailAddress)) {
                return info;
            }
        }

        return null;
    }

    /**
     * Rows show the address text, so when no display name matches, the fallback to
     * findRecipientByMailAddress finds the entry by address.
     */
    private AddressInfo findRecipientByDisplayName(String displayName) {
        if (displayName == null || displayName.isEmpty()) {
            return null;
        }

        for (AddressInfo info : mRecipients) {
            // 選択した名前で検索
            if (displayName.equalsIgnoreCase(info.mDisplayName)) {
                return info;
            }
        }

        return findRecipientByMailAddress(displayName);
    }

    /**
     * 受信者リストへの追加
     * 
     * @param newAddress リストへ追加するアドレス
     */
    private void addToRecipients(String newAddress) {
        if (newAddress != null && !newAddress.isEmpty()) {
            AddressInfo addressInfo = new AddressInfo();
            addressInfo.mEmailAddress = newAddress;

            mRecipients.add(addressInfo);

            // The send button follows the list size, so it becomes enabled on the first recipient.
            mSendButton.setEnabled(!(mRecipients.isEmpty()));
        }
    }

    private void deleteFromRecipients(AddressInfo addressInfo) {
        if (addressInfo != null) {
            mRecipients.remove(addressInfo);

            // Removing the last recipient disables the send button again.
            mSendButton.setEnabled(!(mRecipients.isEmpty()));
        }
    }

    /**
     * 最近利用したメールアドレスの保存（追加） <br>
     * 
     * @param newRecipient
     */
    private void saveRecentlyRecipients(String newRecipient) {
        // Keeps the history newest first and capped at 30: re-adding an existing address moves it
        // to index 0, and a new address into a full list of 30 drops the last entry and inserts at
        // index 0, leaving 30.
        AppSettingStore settings = AppSettingStore.getInstance();
        ArrayList<String> recipientList = settings.getRecentlyUsedRecipients();
        if (recipientList == null) {
            recipientList = new ArrayList<String>();
        }

        // contains and remove compare exactly, so the history is case-sensitive, unlike the
        // recipient lookup.
        if (recipientList.contains(newRecipient)) {
            // すでにあるアドレスが追加された場合
            recipientList.remove(newRecipient);
            recipientList.add(0, newRecipient);
        } else {
            // 追加したアドレスが、現在リストに無い場合
            if (MAX_RECENTLY_ADDRESS_COUNT <= recipientList.size()) {
                // 新規追加で溢れるようなら古いのを一つ削除
                recipientList.remove(recipientList.size() - 1);
            }
            recipientList.add(0, newRecipient);
        }
        // The history is written back on every call, including when an address only moved to the
        // front.
        settings.setRecentlyUsedRecipients(recipientList);
    }

}
