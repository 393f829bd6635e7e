/*
 * Screen for entering an album's title and description, used both when creating and when editing
 * an album. onCreate fills the two fields from the launching intent's extras and wires the save
 * and cancel buttons. It also keeps save enabled only while the title is non-empty. Saving returns
 * the edited texts under the same extra keys with RESULT_OK; cancelling returns RESULT_CANCELED
 * with no data.
 */
package com.draratro.pmo.pmoa.album;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.draratro.pmo.pmoa.activity.actionbar.ActionBar;
import com.draratro.pmo.pmoa.activity.actionbar.ActionBarActivity;
import com.draratro.pmo.pmoa.application.PmoBaseActivity;
import com.draratro.pmo.pmoa.application.PmoWebConnect;
import com.draratro.pmo.pmoa.util.PmoLog;

import jp.co.draratro.tablet.PersonalSpace.R;

/**
 * アルバム編集画面のActivityクラス。
 * アルバム作成時とアルバム編集時に使用される
 *
 */
public class AlbumEditActivity extends ActionBarActivity {

    /**
     * Tag.
     */
    private static final String TAG = "AlbumEditActivity";

    /**
     * インテントキー : アルバムのタイトル。
     */
    public static final String INTENT_KEY_ALBUM_TITLE = "INTENT_KEY_ALBUM_TITLE";

    /**
     * インテントキー : アルバムの説明。
     */
    public static final String INTENT_KEY_ALBUM_DESCRIPTION = "INTENT_KEY_ALBUM_DESCRIPTION";

    /**
     * インテントキー : ItemSourceId。
     */
    public static final String INTENT_KEY_ITEM_SOURCE_ID = "INTENT_KEY_ITEM_SOURCE_ID";
    
    /**
     * インテントキー : 新規アルバムか。
     */
    public static final String INTENT_KEY_NEW_ALBUM = "INTENT_KEY_NEW_ALBUM";

    /**
     * アルバムのタイトル編集フィールド。
     */
    private EditText mTitleEditText;

    /**
     * アルバムの説明編集フィールド。
     */
    private EditText mDescEditText;

    /**
     * コンストラクタ
     */
    public AlbumEditActivity() {
        super(null);
    }

    /** 
     * 親クラスのメソッドをオーバーライド
     */
    @Override
    protected PmoWebConnect createPmoWebConnect(PmoBaseActivity activity) {
        // No PmoWebConnect is created for this screen; its work is limited to collecting text and
        // handing it back in its result.
        return null;
    }

    /**
     * onCreate.
     * @param savedInstanceState インスタンス保存(Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Any failure during setup, including a missing intent, is logged, shown as a generic
        // retry toast, and closes the screen, so the caller sees no RESULT_OK.
        try {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.collection_edit_activity);
            Resources res = this.getResources();
            
            mActionBar.setMainTitleAndIcon(
                    res.getString(R.string.str_action_general_collectiondetails),
                    res.getDrawable(R.drawable.img_appicon_actionbar_noindicator),
                    ActionBar.IconAction.ICON_ACTION_NORMAL);

            final Intent intent = getIntent();
            if (null == intent) {
                throw new IllegalStateException("intent == null");
            }

            final String albumTitle = intent.getStringExtra(AlbumEditActivity.INTENT_KEY_ALBUM_TITLE);
            final String albumDesc  = intent.getStringExtra(AlbumEditActivity.INTENT_KEY_ALBUM_DESCRIPTION);
            // When these extras are missing they fall back to false and 0, which is treated as an
            // edit of an existing album with the layout's own button labels.
            final boolean newAlbum = intent.getBooleanExtra(INTENT_KEY_NEW_ALBUM, false);
            final int itemSourceId = intent.getIntExtra(INTENT_KEY_ITEM_SOURCE_ID, 0);

            mTitleEditText = (EditText) findViewById(R.id.edit_title);
            mTitleEditText.setText(albumTitle);
            // Places the cursor after the existing title so typing appends to it.
            mTitleEditText.setSelection(mTitleEditText.getText().length());

            mDescEditText = (EditText) findViewById(R.id.edit_desc);
            mDescEditText.setText(albumDesc);

            final Button saveBtn = (Button) findViewById(R.id.btn_save);
            saveBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishActivityByOk();
                }
            });
            // beforeTextChanged sees the old text and afterTextChanged the new one; because
            // afterTextChanged runs last, the button ends up enabled exactly when the new title is
            // non-empty.
            mTitleEditText.addTextChangedListener(new TextWatcher() {
                
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
                
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    saveBtn.setEnabled(!TextUtils.isEmpty(s));
                }
                
                @Override
                public void afterTextChanged(Editable s) {
                    saveBtn.setEnabled(!TextUtils.isEmpty(s));
                }
            });

            Button cancelBtn = (Button) findViewById(R.id.btn_cancel);
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishActivityByCancel();
                }
            });

            // Only a new album changes the labels: item source ID 4 or 7 gives create/back, and
            // any other ID gives next/cancel; when editing, the layout's labels stay.
            if (newAlbum) {
                // ItemSourceIdによってボタンの表示を切り替える
                switch (itemSourceId) {
                case 4:
                case 7:
                    saveBtn.setText(R.string.str_btn_create);
                    cancelBtn.setText(R.string.str_btn_back);
                    break;
                default:
                    saveBtn.setText(R.string.str_btn_next);
                    cancelBtn.setText(R.string.str_btn_cancel);
                    break;
                }
            }

            // Screen name passed to the base class; it differs between the create and edit flows.
            setViewName(newAlbum ? "UI-NEW-ALB_INFO" : "UI-EDT-1ALB_INFO");
        }
        catch (Exception e) {
            PmoLog.e(TAG, e);
            showToast(R.string.str_error_general_tryagainlater);
            finish();
        }
    }

    /**
     * 画面を閉じる(OK押下)。
     */
    private void finishActivityByOk() {

        try {
            final CharSequence albumTitle = mTitleEditText.getText();
            // Re-checks the title because the save button's enabled state is only updated when the
            // text changes.
            if (TextUtils.isEmpty(albumTitle)) {
                showToast(R.string.str_error_general_noinput);
                // Thrown only to reach the catch below, which logs it; the screen stays open so
                // the user can enter a title.
                throw new IllegalArgumentException("title == empty");
            }

            final CharSequence albumDesc = mDescEditText.getText();

            final Intent intent = new Intent();
            // The extras use the same keys as the launch intent, so the caller reads the results
            // back the way it supplied them; the description may be an empty string.
            intent.putExtra(AlbumEditActivity.INTENT_KEY_ALBUM_TITLE, albumTitle.toString());
            intent.putExtra(AlbumEditActivity.INTENT_KEY_ALBUM_DESCRIPTION, albumDesc.toString());

            setResult(RESULT_OK, intent);
            finish();
        }
        catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * 画面を閉じる(キャンセル押下)。
     */
    private void finishActivityByCancel() {
        // No data intent is attached, so the caller should not read extras on cancel.
        setResult(RESULT_CANCELED);
        finish();
    }
}
