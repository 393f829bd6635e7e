/*
 * Lets the user edit the title and description of one shared collection and saves them in two
 * server steps. The collection is looked up by the ID passed in the launching intent. The save
 * button sends an update request. When that succeeds, the update callback fetches the same
 * collection again. The fetch callback then copies the returned item into the local collection
 * object and finishes with RESULT_OK. The saving spinner shown before the update stays up across
 * both requests and is dismissed by whichever callback ends the chain.
 */
package com.draratro.pmo.pmoa.sscollection.edit;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.draratro.pmo.pmoa.activity.actionbar.ActionBarActivity;
import com.draratro.pmo.pmoa.application.PmoBaseActivity;
import com.draratro.pmo.pmoa.application.PmoWebConnect;
import com.draratro.pmo.pmoa.pmolib.api.result.data.SsCollectionItem;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.sscollection.model.SelectiveShare;
import com.draratro.pmo.pmoa.sscollection.model.SsCollection;
import com.draratro.pmo.pmoa.sscollection.pmo.PmoSsConnect;
import com.draratro.pmo.pmoa.util.PmoLog;
import com.draratro.pmo.pmoa.util.SpinnerDialogUtil;

import jp.co.draratro.tablet.PersonalSpace.R;

public class SsCollectionEditActivity extends ActionBarActivity 
                                      implements PmoSsConnect.SsCollecitonInfoUpdateListener, 
                                                 PmoSsConnect.SsCollecitonInfoListener {
    private static final String TAG = "SsCollectionEditActivity";
    /**
     * Shared holder in which onCreate looks up the collection to edit by its ID.
     */
    private SelectiveShare   mSelectiveShare = SelectiveShare.getInstance();
    private PmoSsConnect     mPmoSsConnect;
    /**
     * Spinner shown while a save is running; dismissed and set to null by the callback that ends
     * the save chain.
     */
    private ProgressDialog   mSavingDialog;
    private SsCollection     mSsCollection;
    private EditText         mTitleEditText;
    private EditText         mDescEditText;    
    
    public SsCollectionEditActivity() {
        super("UI-EDT-1SS_INFO");
    }    
    
    @Override
    protected PmoWebConnect createPmoWebConnect(PmoBaseActivity activity) {
        // Created once and cached, so the connection the base class receives is the same one this
        // activity uses for its update and fetch requests.
        if (mPmoSsConnect == null) {
            mPmoSsConnect = new PmoSsConnect(activity);
        }
        return mPmoSsConnect;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // All setup sits in one try, so a missing intent, an empty ID or an unknown collection all
        // reach the catch, which logs, toasts and closes instead of showing an empty editor.
        try {
            super.onCreate(savedInstanceState);
            
            setContentView(R.layout.collection_edit_activity);
            
            /* set actionbar */
            Resources res = getResources();
            mActionBar.setMainTitleAndIcon(res.getString(R.string.str_action_general_collectiondetails),
                    res.getDrawable(R.drawable.img_appicon_actionbar_noindicator), 0);
            
            /* get ssCollection */
            final Intent intent = getIntent();
            if (intent == null) {
                throw new IllegalStateException("intent == null");
            }
            
            // The ID extra is required; TextUtils.isEmpty rejects both null and zero-length
            // values.
            String id = intent.getStringExtra("jp.co.draratro.tablet.PersonalSpace.KEY_SS_COLLECTION_ID");
            if (TextUtils.isEmpty(id)) {
                throw new IllegalStateException("KEY_SS_COLLECTION_ID == empty");
            }
            
            mSsCollection = mSelectiveShare.getSsCollection(id);            
            if (mSsCollection == null) {
                throw new IllegalStateException("mSsCollection == null");
            }
    
            /* title editText */
            mTitleEditText = (EditText) findViewById(R.id.edit_title);
            mTitleEditText.setText(mSsCollection.getTitle());
            // Puts the cursor after the existing text, e.g. at index 5 for a five-character title,
            // so typing appends to it.
            mTitleEditText.setSelection(mTitleEditText.getText().length());
            
            /* description editText */
            mDescEditText = (EditText) findViewById(R.id.edit_desc);
            mDescEditText.setText(mSsCollection.getDescription());
            mDescEditText.setSelection(mDescEditText.getText().length());
            
            /* save button */
            final Button saveButton = (Button) findViewById(R.id.btn_save);
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateSsCollectionInfo();
                }
            });
            
            // Keeps the save button enabled only while the title is non-empty; afterTextChanged
            // sees the edited text and sets the final state after each change.
            mTitleEditText.addTextChangedListener(new TextWatcher() {                         
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
                
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    saveButton.setEnabled(!TextUtils.isEmpty(s));
                }
                
                @Override
                public void afterTextChanged(Editable s) {
                    saveButton.setEnabled(!TextUtils.isEmpty(s));
                }
            });
            
            // Cancel returns RESULT_CANCELED without sending anything to the server.
            Button cancelBtn = (Button) findViewById(R.id.btn_cancel);
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishActivityByCancel();
                }
            });
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            showToast(R.string.str_error_general_tryagainlater);
            finish();
        }
    }
    
    
    @Override
    public void onResume() {
        super.onResume();
        try {
            // Asks for the soft keyboard on the title field each time the screen comes to the
            // front; failures are only logged because the editor still works without it.
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.showSoftInput(mTitleEditText, 0);            
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        try {            
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // Hides the keyboard through the title field's window token when the screen leaves the
            // front.
            imm.hideSoftInputFromWindow(mTitleEditText.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);            
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    private void updateSsCollectionInfo() {
        PmoLog.v(TAG);
        try {
            
            // An empty title shows a no-input toast and then throws IllegalArgumentException,
            // which the first catch only logs, so no second, generic toast follows.
            CharSequence titleTxt = mTitleEditText.getText();
            if (TextUtils.isEmpty(titleTxt)) {
                showToast(R.string.str_error_general_noinput);
                throw new IllegalArgumentException("title == empty");                
            }

            CharSequence descriptionTxt = mDescEditText.getText();
            
            // The spinner goes up before the request is sent and stays until one of the two
            // callbacks dismisses it.
            mSavingDialog = SpinnerDialogUtil.show(this, R.string.str_status_saving);
            String collectionId = mSsCollection.getCollectionId();            
            String title = titleTxt.toString();
            // A null description is sent as an empty string, so the request always carries a
            // value.
            String description = (descriptionTxt != null) ? descriptionTxt.toString() : "";
            // The cover item is sent back unchanged; only the title and description are edited on
            // this screen.
            String coverItemId = mSsCollection.getCoverItemId();
            // This activity is passed as listener, so the outcome arrives in
            // onSsCollectionInfoUpdated.
            mPmoSsConnect.requestToUpdateSsCollectionInfo(collectionId, 
                                                          title, 
                                                          description, 
                                                          coverItemId, 
                                                          this);
        } catch (IllegalArgumentException e) {
            PmoLog.e(TAG, e);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            showToast(R.string.str_error_general_tryagainlater);
        }
    }

    @Override
    public void onSsCollectionInfoUpdated(WebRequestManager.ResponseStatus status,
            String collectionId) {
        // A successful update is followed by a fetch of the same collection, so the local copy is
        // refreshed from the server rather than from the edited fields. On failure the spinner is
        // closed here because no fetch will follow; on success it is left up for
        // onSsCollectionInfoFetched.
        try {
            if (status != WebRequestManager.ResponseStatus.SUCCEEDED) {
                throw new IllegalStateException("status: " + status);
            }
            mPmoSsConnect.requestSsCollectionInfo(collectionId, this);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            showToast(R.string.str_error_general_tryagainlater);
            if (mSavingDialog != null) {
                mSavingDialog.dismiss();
                mSavingDialog = null;
            }
        }
    }

    @Override
    public void onSsCollectionInfoFetched(WebRequestManager.ResponseStatus status,
            String collectionId, SsCollectionItem ssCollectionItem) {
        try {
            // The result is accepted only when the request succeeded and the returned ID matches
            // the collection being edited; a null or different ID is handled as an error. Only the
            // accepted case stores the item and closes the screen with RESULT_OK.
            if (status != WebRequestManager.ResponseStatus.SUCCEEDED) {
                throw new IllegalStateException("status: " + status);
            } else if (collectionId == null || !collectionId.equals(mSsCollection.getCollectionId())) {
                throw new IllegalStateException("collectionId: " + collectionId);
            } else {
                mSsCollection.setCollection(ssCollectionItem);
                finishActivityByOk();
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            showToast(R.string.str_error_general_tryagainlater);
        }
        // Sits outside the try, so the spinner is dismissed in every outcome, success or error.
        if (mSavingDialog != null) {
            mSavingDialog.dismiss();
            mSavingDialog = null;
        }
    }

    private void finishActivityByOk() {
        // RESULT_OK tells the caller that the collection was saved and refreshed.
        setResult(RESULT_OK);
        finish();
    }
    
    private void finishActivityByCancel() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
