/*
 * Shows an edit screen laid out from a CommonEditActivitySettings object passed in the launching
 * intent. The screen can hold up to two single-line fields, one multi-line field and an optional
 * recipient list, with OK and Cancel buttons labelled from the settings. Recipients are added
 * through a chooser that leads to recently used addresses, the device contacts, or a nested
 * instance of this same screen for typing one address. Each sub-screen result is handled in
 * onResume and passed through addMailAddress, which keeps the on-screen rows and mRecipients
 * matched. OK validates all input and returns a CommonEditDto under INTENT_KEY_COMMONEDIT_RESULT,
 * while Cancel and Back return one holding only the caller's user data.
 */
package com.draratro.pmo.pmoa.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.draratro.pmo.pmoa.activity.actionbar.ActionBar;
import com.draratro.pmo.pmoa.activity.actionbar.ActionBarActivity;
import com.draratro.pmo.pmoa.application.ActivityResultDto;
import com.draratro.pmo.pmoa.application.PmoBaseActivity;
import com.draratro.pmo.pmoa.application.PmoWebConnect;
import com.draratro.pmo.pmoa.application.diskcache.RecentlyUsedAddressList;
import com.draratro.pmo.pmoa.common.CommonEditActivitySettings.AddressInfo;
import com.draratro.pmo.pmoa.common.CommonEditActivitySettings.AddressSelectionArea;
import com.draratro.pmo.pmoa.common.CommonEditActivitySettings.EditTextArea;
import com.draratro.pmo.pmoa.pmolib.util.Validator;
import com.draratro.pmo.pmoa.util.Keyboard;
import com.draratro.pmo.pmoa.util.PmoLog;
import com.draratro.pmo.pmoa.util.sitecatalyst.SiteCatalystHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.draratro.tablet.PersonalSpace.R;

public class CommonEditActivity extends ActionBarActivity {

    private final static String TAG = CommonEditActivity.class.getSimpleName();
    public static final String INTENT_KEY_COMMONEDIT_SETTINGS = "INTENT_KEY_COMMONEDIT_SETTINGS";
    public static final String INTENT_KEY_VIEW_NAME = "INTENT_KEY_VIEW_NAME";
    public static final String INTENT_KEY_COMMONEDIT_RESULT = "INTENT_KEY_COMMONEDIT_RESULT";

    /**
     * Request codes for the four sub-screens started with startActivityForResult. onResume
     * switches on them to decide how to read each returned intent, so they must stay distinct.
     */
    private final static int REQESTCODE_SELECT_ADDRESS_SELECTOR = 1;
    private final static int REQESTCODE_SELECTED_ADDRESS_BY_CONTACTS = 2;
    private final static int REQESTCODE_SELECTED_ADDRESS_BY_ENTERKEY = 3;
    private final static int REQUESTCODE_SELECTED_ADDRESSES_BY_RECENTLY = 4;
    // 受信アドレス選択画面起動時の画面タイトル
    private String mActivityTitleForRecipientSelection;
    /**
     * Chosen recipients. The default recipients and every address accepted by addMailAddress are
     * added here, each with a matching row in the on-screen list. deleteFromRecipients removes
     * entries, and finishActivityByOk reads the list to build the returned addresses.
     */
    private ArrayList<AddressInfo> mRecipients;
    /**
     * Settings read from the launching intent. The value is null when the extra or its
     * mActivityUiSettings is missing, and in that case onCreate cancels the screen straight away.
     */
    private CommonEditActivitySettings mSettings;

    /**
     * Row whose delete confirmation is open. removeListItem sets it, and deleteMailAddress reads
     * it when the dialog's OK is tapped.
     */
    private View mDeleteItem;

    public CommonEditActivity() {
        super(null);
    }

    @Override
    protected PmoWebConnect createPmoWebConnect(PmoBaseActivity activity) {
        // Supplies no PmoWebConnect for this screen.
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_edit_activity);

        mRecipients = new ArrayList<AddressInfo>();
        mDeleteItem = null;

        // The settings are read before setIntent(null) so that the intent is still available.
        // After that call getIntent returns null, so the rest of onCreate works from this local
        // reference.
        Intent intent = getIntent();
        mSettings = getSettings(intent);
        setIntent(null);

        // The view name is null when the caller did not put this extra.
        String viewName = intent.getStringExtra(CommonEditActivity.INTENT_KEY_VIEW_NAME);
        super.setViewName(viewName);

        // adjustDisplay returns false only for null settings. A caller that leaves out the
        // settings, or their mActivityUiSettings, therefore gets RESULT_CANCELED at once.
        boolean res = adjustDisplay(mSettings);
        if (!res) {
            finishActivityByCancel();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // mActivityResult is held by the base class and carries a sub-screen result that has not
        // been handled yet. It is copied and then cleared first, so a later resume does not
        // process the same result again.
        if (mActivityResult != null) {
            ActivityResultDto result = mActivityResult;
            mActivityResult = null;
            // Set when the user backed out of a way of adding recipients or it produced nothing,
            // so that the chooser opens again after the switch.
            boolean goBackHowToAdd = false;

            switch (result.mRequestCode) {
            case REQESTCODE_SELECT_ADDRESS_SELECTOR: // 受信アドレスの追加選択結果取得 
                if (result.mResultCode == Activity.RESULT_OK) {
                    // The chooser returns the index of the tapped row, and a missing extra
                    // defaults to 0. Index 0 means recent addresses, 1 means contacts and 2 means
                    // typing an address.
                    int pos = result.mIntent.getIntExtra("INTENT_KEY_COMMONLIST_SELECTED_LIST_POS", 0);
                    switch (pos) {
                    case 0: // よく使う受信者
                        List<String> recentlyUsedRecipients = RecentlyUsedAddressList.getAll(this);
                        // If no addresses have been used recently there is nothing to list. A
                        // toast is shown and goBackHowToAdd reopens the chooser.
                        if (recentlyUsedRecipients == null || recentlyUsedRecipients.isEmpty()) {
                            Toast.makeText(this, R.string.str_error_general_norecentlyused, Toast.LENGTH_SHORT).show();
                            goBackHowToAdd = true;
                        }
                        // 取得成功
                        else {
                            // Opens CommonListActivity with the recent addresses as its items and
                            // several of them selectable at once. The ticked labels come back
                            // under REQUESTCODE_SELECTED_ADDRESSES_BY_RECENTLY.
                            Intent it = new Intent(this, CommonListActivity.class);
                            it.putExtra("INTENT_KEY_COMMONLIST_ACTIVITY_TITLE", mActivityTitleForRecipientSelection);
                            it.putExtra("INTENT_KEY_COMMONLIST_CANCEL_BUTTON_LABEL", getString(R.string.str_btn_back));
                            it.putExtra("INTENT_KEY_COMMONLIST_OK_BUTTON_LABEL", getString(R.string.str_btn_add));
                            it.putExtra("INTENT_KEY_COMMONLIST_LIST_ITEMS",
                              recentlyUsedRecipients.toArray(new String[0]));
                            it.putExtra("IINTENT_KEY_COMMONLIST_SOME_ITEM_SELECTABLE", true);
                            it.putExtra(INTENT_KEY_VIEW_NAME, "UI-ADD-RCPT_RECENT");
                            startActivityForResult(it, REQUESTCODE_SELECTED_ADDRESSES_BY_RECENTLY);
                        }
                        break;

                    case 1: // コンタクト
                        openContacts();
                        break;

                    case 2: // 直接入力
                        // Builds settings for a nested CommonEditActivity. Only the title, the two
                        // button labels and one mail-address field are set. That nested screen
                        // checks the typed address with its own canUse when OK is tapped and
                        // returns it in mEditTextSingle1.
                        CommonEditActivitySettings settings = new CommonEditActivitySettings();
                        settings.mActivityUiSettings = new CommonEditActivitySettings.ActivityUiSettings();
                        settings.mActivityUiSettings.mActivityTitle = mActivityTitleForRecipientSelection;
                        settings.mActivityUiSettings.mBtnLabelOk = getString(R.string.str_btn_add);
                        settings.mActivityUiSettings.mBtnLabelCancel = getString(R.string.str_btn_back);
                        settings.mEditTextSingle1 = new CommonEditActivitySettings.EditTextArea();
                        settings.mEditTextSingle1.mHint = getString(R.string.str_common_pm_general_emailaddress);
                        settings.mEditTextSingle1.mIsMailAddress = true;

                        Intent it = new Intent(this, CommonEditActivity.class);
                        it.putExtra(INTENT_KEY_COMMONEDIT_SETTINGS, settings);
                        it.putExtra(INTENT_KEY_VIEW_NAME, "UI-ADD-RCPT_ENTER");
                        startActivityForResult(it, REQESTCODE_SELECTED_ADDRESS_BY_ENTERKEY);

                        break;
                    }
                }
                else if (result.mResultCode == Activity.RESULT_CANCELED) {
                }
                // When the chooser itself is cancelled nothing more happens, and the edit screen
                // stays as it was.
                break;

            case REQESTCODE_SELECTED_ADDRESS_BY_CONTACTS:
                if (result.mResultCode == Activity.RESULT_OK) {
                    // The URI of the picked contact is queried only to read its _ID, which selects
                    // the email rows below.
                    Uri contactData = result.mIntent.getData();
                    ContentResolver contentResolver = getContentResolver();
                    Cursor contactUser = contentResolver.query(contactData, null, null, null, null);
                    contactUser.moveToFirst();
                    String userId = contactUser.getString(contactUser.getColumnIndex(ContactsContract.Contacts._ID));
                    contactUser.close();

                    // Matches Email data rows by contact id, with the id bound as a query
                    // parameter rather than joined into the text.
                    String where = ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?";
                    // contactsに登録されているメールアドレスの取得
                    Cursor emails = contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, where, new String[] {userId}, null);
                    // カーソルの位置を一番最初に変更
                    emails.moveToFirst();
                    // Collects every address of the contact. With no email rows, moveToFirst
                    // leaves the cursor empty and getCount is 0, so one pass reads nothing,
                    // moveToNext returns false and emailList stays empty.
                    final ArrayList<String> emailList = new ArrayList<String>();
                    do {
                        final int numColumnIndex = emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
                        if (emails.getCount() > 0) {
                            final String address = emails.getString(numColumnIndex);
                            emailList.add(address);
                        }
                    } while (emails.moveToNext());
                    emails.close();

                    // A contact with no email address adds nothing. Because the picker's result
                    // was still OK, the chooser does not reopen in that case.
                    if (emailList.size() > 0) {
                        // 先頭のアドレス1件を採用
                        String email = emailList.get(0).toString();
                        addMailAddress(email);
                    }
                }
                else if (result.mResultCode == Activity.RESULT_CANCELED) {
                    goBackHowToAdd = true;
                }
                break;

            case REQESTCODE_SELECTED_ADDRESS_BY_ENTERKEY:
                if (result.mResultCode == Activity.RESULT_OK) {
                    // The nested edit screen returns its CommonEditDto. An empty or missing typed
                    // value is ignored quietly, with no toast.
                    CommonEditDto dto = (CommonEditDto) result.mIntent.getSerializableExtra(INTENT_KEY_COMMONEDIT_RESULT);

                    if (dto != null && dto.mEditTextSingle1 != null && !dto.mEditTextSingle1.isEmpty()) {
                        addMailAddress(dto.mEditTextSingle1);
                    }
                }
                else {
                    // Any result other than OK reopens the chooser. This includes Back in the
                    // nested screen, which finishes with RESULT_CANCELED.
                    goBackHowToAdd = true;
                }
                break;

            case REQUESTCODE_SELECTED_ADDRESSES_BY_RECENTLY:
                if (result.mResultCode == Activity.RESULT_OK) {
                    // Labels of the rows ticked in the list screen, each of which is an address.
                    // Every one passes through addMailAddress on its own, so an invalid or
                    // repeated entry only shows a toast or is skipped, and the remaining entries
                    // are still added.
                    String[] emailAddresses = result.mIntent.getStringArrayExtra("INTENT_KEY_COMMONLIST_SELECTED_LIST_LABELS");
                    if (emailAddresses != null) {
                        for (String emailAddress : emailAddresses) {
                            addMailAddress(emailAddress);
                        }
                    }
                }
                else {
                    goBackHowToAdd = true;
                }
                break;
            }

            if (goBackHowToAdd) {
                showHowToAddList(mActivityTitleForRecipientSelection);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean ret = false;
        // Back is handled here so that it returns RESULT_CANCELED together with the caller's user
        // data, just as the Cancel button does.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            finishActivityByCancel();
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // 表示
    //
    private CommonEditActivitySettings getSettings(Intent intent) {
        CommonEditActivitySettings settings = null;
        if (intent != null) {
            settings = (CommonEditActivitySettings) intent.getSerializableExtra(CommonEditActivity.INTENT_KEY_COMMONEDIT_SETTINGS);

            // Settings without mActivityUiSettings count as missing, because adjustActivityUi
            // reads that object without checking it for null.
            if (settings == null || settings.mActivityUiSettings == null) {
                settings = null;
            }
        }

        return settings;
    }

    /**
     * Lays out each part of the screen from its own settings, and any part whose settings are null
     * is hidden. The method returns false only when the settings as a whole are null.
     */
    private boolean adjustDisplay(CommonEditActivitySettings settings) {
        boolean ok = true;

        if (settings == null) {
            ok = false;
        } else {
            adjustActivityUi(settings);
            adjustRecipients(settings.mAddressSelection);

            // 編集可能項目
            adjustEditText(R.id.commonEdit_singleLine, settings.mEditTextSingle1);
            adjustEditText(R.id.commonEdit_singleLine2, settings.mEditTextSingle2);

            // 複数行入力
            adjustEditText(R.id.commonEdit_multiLine, settings.mEditTextMulti);
        }

        return ok;
    }

    // ActivityのUI
    //  Window
    //   WindowTitle
    //   ActionBar -> タイトル
    //  ContentArea
    //   -> ボタン(OK, Cancel)
    // 
    private void adjustActivityUi(CommonEditActivitySettings settings) {

        // タイトル
        String activityTitle = settings.mActivityUiSettings.mActivityTitle;
        // An empty or null title falls back to the generic edit-details string.
        if (TextUtils.isEmpty(activityTitle)) {
            activityTitle = getString(R.string.str_action_general_editdetails);
        }
        this.mActionBar.setMainTitleAndIcon(
                activityTitle, 
                getResources().getDrawable(R.drawable.img_appicon_actionbar_noindicator),
                ActionBar.IconAction.ICON_ACTION_NORMAL);

        Button b;

        // OK
        b = (Button) findViewById(R.id.commonEdit_rightBtn);
        String btnLabel = settings.mActivityUiSettings.mBtnLabelOk;
        // A null or empty label hides the button. For example, a null mBtnLabelOk leaves Cancel
        // and Back as the only ways out.
        if (btnLabel != null && !btnLabel.isEmpty()) {
            b.setVisibility(View.VISIBLE);
            b.setText(btnLabel);

            b.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    finishActivityByOk();
                }
            });
        } else {
            b.setVisibility(View.GONE);
        }

        // Cancel
        btnLabel = settings.mActivityUiSettings.mBtnLabelCancel;
        b = (Button) findViewById(R.id.commonEdit_leftBtn);
        if (btnLabel != null && !btnLabel.isEmpty()) {
            b.setVisibility(View.VISIBLE);
            b.setText(btnLabel);

            b.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    finishActivityByCancel();
                }
            });
        } else {
            b.setVisibility(View.GONE);
        }
    }

    /**
     * With null settings the whole recipient area is hidden. Otherwise it shows the optional note,
     * sets the chooser title, wires the add row and loads the default recipients.
     */
    private void adjustRecipients(AddressSelectionArea settings) {
        // タイトル
        TextView tv = (TextView) findViewById(R.id.commonEdit_note_about_share);
        TextView noteAboutShareLine = (TextView) findViewById(R.id.commonEdit_note_about_share_under_line);
        LinearLayout addRecipient = (LinearLayout) findViewById(R.id.commonEdit_addRecipient);
        TextView addRecipientLabel = (TextView) findViewById(R.id.commonEdit_listTextView);
        TextView addRecipientLine = (TextView) findViewById(R.id.commonEdit_addRecipient_under_line);
        LinearLayout adddedRecipientsList = (LinearLayout) findViewById(R.id.commonEdit_adddedRecipientsList);

        if (settings == null) {
            // 非表示
            tv.setVisibility(View.GONE);
            noteAboutShareLine.setVisibility(View.GONE);
            addRecipient.setVisibility(View.GONE);
            addRecipientLine.setVisibility(View.GONE);
            adddedRecipientsList.setVisibility(View.GONE);
        } else {
            if (settings.mShowNoteAboutShare) {
                tv.setVisibility(View.VISIBLE);
                noteAboutShareLine.setVisibility(View.VISIBLE);
            } else {
                tv.setVisibility(View.GONE);
                noteAboutShareLine.setVisibility(View.GONE);
            }
            addRecipient.setVisibility(View.VISIBLE);
            addRecipientLine.setVisibility(View.VISIBLE);
            adddedRecipientsList.setVisibility(View.VISIBLE);

            // タイトル
            mActivityTitleForRecipientSelection = settings.mTitleOfAddRecipientActivity;
            // The same title is used for the add row's label, the chooser, and the screens the
            // chooser opens.
            if (TextUtils.isEmpty(mActivityTitleForRecipientSelection)) {
                mActivityTitleForRecipientSelection = getString(R.string.str_action_general_addsharingmembers);
            }

            // "+"の横のラベル
            addRecipientLabel.setText(mActivityTitleForRecipientSelection);

            // "+"ボタン
            addRecipient.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showHowToAddList(mActivityTitleForRecipientSelection);
                }
            });

            // デフォルトアドレスリスト
            if (settings.mDefaultRecipients != null && settings.mDefaultRecipients.length > 0) {

                // リストを追加する
                for (AddressInfo ai : settings.mDefaultRecipients) {
                    String item = ai.mEmailAddress;
                    if (ai.mDisplayName != null && !ai.mDisplayName.isEmpty()) {
                        item = ai.mDisplayName;
                    }
                    addToList(item);
                }

                // 保持する
                mRecipients.addAll(Arrays.asList(settings.mDefaultRecipients));
            }
        }
    }

    // [+]で表示されるリストのうち選択したものに応じた画面を表示する
    private void showHowToAddList(String activityTitle) {
        // Opens the chooser. The index of the selected row comes back under
        // REQESTCODE_SELECT_ADDRESS_SELECTOR and is handled in onResume.
        Intent intent = new Intent(this, SelectMailAddressFromActivity.class);
        intent.putExtra("INTENT_KEY_COMMONLIST_ACTIVITY_TITLE", activityTitle);
        startActivityForResult(intent, REQESTCODE_SELECT_ADDRESS_SELECTOR);
    }

    /**
     * Configures one EditText from its EditTextArea, and a null area hides the field. A field with
     * settings but no hint is hidden as well, although it is still read when OK is tapped.
     */
    private void adjustEditText(int resourceId, EditTextArea settings) {
        EditText editText = (EditText) findViewById(resourceId);

        if (editText != null) {
            if (settings == null) {
                // 非表示
                editText.setVisibility(View.GONE);

            } else {
                // 表示

                final boolean isReadOnly = settings.mIsReadOnly;
                int maxLength = settings.mMaxLength;
                String hint = settings.mHint;
                String defaultText = settings.mText;
                final boolean isMailAddress = settings.mIsMailAddress;
                final boolean isName = settings.mIsName;
                // フォーカスが外れたらキーボードを閉じる
                editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            Keyboard.hide(CommonEditActivity.this, v);
                        }
                    }
                });
                // 読み取り専用
                if (isReadOnly) {
                    // A read-only field is disabled and cannot take focus, so its text is shown
                    // but cannot be edited. The text is still validated and returned on OK.
                    editText.setEnabled(false);
                    editText.setFocusable(false);
                    editText.setFocusableInTouchMode(false);
                }

                // 表示文字
                if (isName) {
                    // The length limit is chosen in order: the caller's mMaxLength first, then 30
                    // for names, then 255 for mail addresses. For example, a field flagged both as
                    // a name and as a mail address gets 255, because the mail check runs last.
                    maxLength = 30;
                }

                // メールアドレス
                if (isMailAddress) {
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    maxLength = 255;
                }

                // ヒントメッセージ
                if (hint != null && !hint.isEmpty()) {
                    editText.setVisibility(View.VISIBLE);
                    editText.setHint(hint);
                } else {
                    editText.setVisibility(View.GONE);
                }
                
                // デフォルト入力文字
                if (defaultText != null) {
                    editText.setText(defaultText);
                    // Puts the cursor after the default text.
                    editText.setSelection(editText.length());
                }

                // 最大文字数
                InputFilter[] filters = new InputFilter[1] ;
                if (filters != null) {
                    filters[0] = new InputFilter.LengthFilter(maxLength);
                    editText.setFilters(filters);
                }
            }
        }
    }

    /**
     * Returns true when the text suits the field. Non-empty text must pass the mail check when
     * mIsMailAddress is set and the name check when mIsName is set. Empty or null text passes only
     * when mBlankPermitted is set. Each failure shows a toast giving the reason, and settings must
     * not be null.
     */
    boolean canUse(EditTextArea settings, String text) {
        boolean ok = false;

        try {
            if (text != null && !text.isEmpty()) {
                if (settings.mIsMailAddress) {
                    if (!Validator.validateMailAddress(text)) {
                        // Invalid mail address
                        Toast.makeText(this, getString(R.string.str_error_general_emailaddressinvalid, text), Toast.LENGTH_LONG).show();
                        // The thrown exception is caught at the end of this method, so the caller
                        // simply gets false.
                        throw new IllegalArgumentException();
                    }
                }
                if (settings.mIsName) {
                    if (!Validator.validateUserNamePart(text)) {
                        // Invalid name part
                        Toast.makeText(this, getString(R.string.str_error_setting_accountnameinvalid, text), Toast.LENGTH_LONG).show();
                        return ok;
                    }
                }
                ok = true;
            } else {
                if (settings.mBlankPermitted) {
                    ok = true;
                } else {
                    // No input
                    Toast.makeText(this, getString(R.string.str_error_general_noinput, text), Toast.LENGTH_LONG).show();
                    throw new IllegalArgumentException();
                }
            }
        } catch (IllegalArgumentException e) {
        }

        return ok;
    }

    /**
     * Validates the recipients first, then the first single-line field, the second single-line
     * field and the multi-line field. The first failure shows its toast and returns, leaving the
     * screen open with the input unchanged. Only when every check passes is RESULT_OK set and the
     * screen finished.
     */
    private void finishActivityByOk() {
        CommonEditDto result = new CommonEditDto();

        // Check inputs
        try {
            if (mSettings == null) {
                throw new IllegalArgumentException();
            }
            // The caller's user data is copied into the result so it comes back along with the
            // edited values.
            result.mUserData = mSettings.mUserData;

            // ラベル選択
            if (mSettings.mAddressSelection != null) {
                // Every recipient, defaults included, must pass the mail check, and a single bad
                // address blocks OK. An empty list is allowed only when the address area sets
                // mBlankPermitted; otherwise mAddresses is left unset.
                if (!mRecipients.isEmpty()) {
                    ArrayList<String> addresses = new ArrayList<String>();
                    for (AddressInfo addressInfo : mRecipients) {
                        String address = addressInfo.mEmailAddress;
                        if (!Validator.validateMailAddress(address)) {
                            // Invalid mail address
                            Toast.makeText(this, getString(R.string.str_error_general_emailaddressinvalid, address), Toast.LENGTH_LONG).show();
                            throw new IllegalArgumentException();
                        } else {
                            addresses.add(address);
                        }
                    }
                    result.mAddresses = addresses.toArray(new String[0]);
                } else {
                    if (!mSettings.mAddressSelection.mBlankPermitted) {
                        // No input
                        Toast.makeText(this, R.string.str_error_general_noinput, Toast.LENGTH_LONG).show();
                        throw new IllegalArgumentException();
                    }
                }
            }
            // 編集可能項目
            EditText editText;
            String text;

            editText = (EditText) findViewById(R.id.commonEdit_singleLine);
            // A field is read only when both its settings and its view exist. A field hidden for
            // lack of a hint is still read and validated here.
            if (mSettings.mEditTextSingle1 != null && editText != null && editText.getText() != null) {
                text = editText.getText().toString();
                if (!canUse(mSettings.mEditTextSingle1, text)) {
                    throw new IllegalArgumentException();
                }
                // Save result
                result.mEditTextSingle1 = text;
            }

            editText = (EditText) findViewById(R.id.commonEdit_singleLine2);
            if (mSettings.mEditTextSingle2 != null && editText != null && editText.getText() != null) {
                text = editText.getText().toString();
                if (!canUse(mSettings.mEditTextSingle2, text)) {
                    throw new IllegalArgumentException();
                }
                // Save result
                result.mEditTextSingle2 = text;
            }

            editText = (EditText) findViewById(R.id.commonEdit_multiLine);
            if (mSettings.mEditTextMulti != null && editText != null && editText.getText() != null) {
                text = editText.getText().toString();
                if (!canUse(mSettings.mEditTextMulti, text)) {
                    throw new IllegalArgumentException();
                }
                // Save result
                result.mEditTextMulti = text;
            }

        } catch (IllegalArgumentException e) {
            // Finish
            return;
        }

        // Return result
        Intent it = new Intent();
        // The result is stored under the same key that onResume reads back for the nested edit
        // screen.
        it.putExtra(INTENT_KEY_COMMONEDIT_RESULT, result);
        this.setResult(RESULT_OK, it);
        this.finish();
    }

    /**
     * Returns RESULT_CANCELED with a CommonEditDto that carries only mUserData. It also works when
     * mSettings is null, which onCreate depends on when the settings are missing.
     */
    private void finishActivityByCancel() {
        CommonEditDto result = new CommonEditDto();

        // Save input data
        if (mSettings != null) {
            result.mUserData = mSettings.mUserData;
        }

        // Return result
        Intent it = new Intent();
        it.putExtra(INTENT_KEY_COMMONEDIT_RESULT, result);
        this.setResult(RESULT_CANCELED, it);
        this.finish(); 
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // アドレス選択
    //

    // メールアドレス追加（検証OKかつ未登録のものだけリストに追加）
    private boolean addMailAddress(String address) {
        boolean added = false;

        if (!Validator.validateMailAddress(address)) {
            // Invalid mail address
            Toast.makeText(this, getString(R.string.str_error_general_emailaddressinvalid, address), Toast.LENGTH_LONG).show();
        } else {
            // Add address to receipient list
            AddressInfo ai = findRecipientByMailAddress(address);
            if (ai != null) {
                // already exists
                RecentlyUsedAddressList.add(this, address);
            } else {
                RecentlyUsedAddressList.add(this, address);
                addToList(address);
                addToRecipients(address);
                added = true;
            }
        }
        
        return added;
    }

    // "リストに追加"
    private boolean addToList(String item) {
        boolean added = false;
        if (item != null && !item.isEmpty()) {
            // "リストに追加"
            LinearLayout adddedRecipientsList = (LinearLayout) findViewById(R.id.commonEdit_adddedRecipientsList);
            View newRecipient = getLayoutInflater().
                inflate(R.layout.common_edit_text_and_imgbutton, adddedRecipientsList, false);
            newRecipient.setFocusableInTouchMode(false);
            newRecipient.setFocusable(false);

            TextView textAddress = (TextView) newRecipient.findViewById(R.id.commonEdit_listTextView);
            textAddress.setFocusableInTouchMode(false);
            textAddress.setFocusable(false);
            textAddress.setText(item);

            ImageView imageBtn = (ImageView) newRecipient.findViewById(R.id.commonEdit_listImageBtn);
            imageBtn.setFocusableInTouchMode(false);
            imageBtn.setFocusable(false); 
            imageBtn.setImageResource(R.drawable.img_btn_delete);
            // The listener is set on the whole row, so tapping anywhere on it, not only the image,
            // asks whether to remove it.
            View.OnClickListener listItemClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeListItem(v);
                }
            };
            newRecipient.setOnClickListener(listItemClickListener);    
            adddedRecipientsList.addView(newRecipient);
            added = true;
        }
        return added;
    }

    // "選択したアドレスを取り消す"
    private void removeListItem(View v) {
        // アドレス
        TextView textAddress = (TextView) v.findViewById(R.id.commonEdit_listTextView);

        // 確認ダイアログ（"OK","キャンセル" ）
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this).
            setTitle(textAddress.getText().toString()).
            setMessage(R.string.str_note_mylists_removesharingmembers).
            setPositiveButton(R.string.str_btn_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    deleteMailAddress(mDeleteItem);
                }
            }).
            setNegativeButton(R.string.str_btn_cancel, null);
        AlertDialog dialog = alertDialog.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
        dialog.show();

        // The OK listener runs only when the user taps it, which is after this assignment, so it
        // sees this row.
        mDeleteItem = v;
    }

    // アドレス削除 
    private void deleteMailAddress(View view) {
        if (mDeleteItem != null) {
            TextView textView = (TextView) mDeleteItem.findViewById(R.id.commonEdit_listTextView);
            LinearLayout adddedRecipientsList = (LinearLayout) findViewById(R.id.commonEdit_adddedRecipientsList);

            // リストから削除
            adddedRecipientsList.removeView(view);

            // 一覧から削除
            String displayName = textView.getText().toString();
            AddressInfo ai = findRecipientByDisplayName(displayName);
            this.deleteFromRecipients(ai);
        }
    }

    /**
     * Finds a recipient by address, ignoring letter case, and returns the first match. Null or
     * empty input gives null.
     */
    private AddressInfo findRecipientByMailAddress(String targetAddress) {
        if (targetAddress != null && !targetAddress.isEmpty()) {
            for (AddressInfo ai : mRecipients) {
                if (targetAddress.equalsIgnoreCase(ai.mEmailAddress)) {
                    return ai;
                }
            }
        }

        return null;
    }

    /**
     * Tries display names first and then falls back to addresses, because a row shows the display
     * name when one exists and the address otherwise.
     */
    private AddressInfo findRecipientByDisplayName(String displayName) {

        if (displayName != null && !displayName.isEmpty()) {
            for (AddressInfo ai : mRecipients) {
                if (displayName.equalsIgnoreCase(ai.mDisplayName)) {
                    return ai;
                }
            }
            // or Email
            return findRecipientByMailAddress(displayName);
        }

        return null;
    }

    // "アドレスリストに追加"
    private void addToRecipients(String newAddress) {
        // The new entry has only an address and no display name, so its row and any later lookup
        // use that address.
        if (newAddress != null && !newAddress.isEmpty()) {
            AddressInfo addressInfo = new AddressInfo();
            addressInfo.mEmailAddress = newAddress;
            mRecipients.add(addressInfo);
        }
    }

    // "アドレスリストから削除"
    private void deleteFromRecipients(AddressInfo addressInfo) {
        // Null, which means no recipient matched, is ignored.
        if (addressInfo != null) {
            mRecipients.remove(addressInfo);
        }
    }

    // "コンタクト"から選択
    private void openContacts() {
        try {
            SiteCatalystHelper.sendPageName("OTHERAPP_CONTACTS");
            final Intent it = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            startActivityForResult(it, REQESTCODE_SELECTED_ADDRESS_BY_CONTACTS);
        } catch (Exception e) {
            PmoLog.e(TAG);
            showToast(R.string.str_error_general_tryagainlater);
        }
    }

}
