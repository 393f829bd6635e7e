/*
 * Shows the details screen for one shared collection: its title, description, host, guest list and
 * a shortcut switch. onCreate looks the collection up by an intent id in the SelectiveShare
 * singleton and builds a ListView with header and footer views. onResume then asks PmoSsConnect
 * and SsCollection for fresh data, and the answers come back through the listener callbacks this
 * activity implements (onParticipantListFetched, onSsCollectionInfoFetched,
 * onSsCollectionInfoUpdated, onParticipantRemoved). Title and description edits and guest removal
 * each run a dialog, then a request with a spinner, then a refetch. The switch stays in step with
 * SsShortcutSettings through an observer that is registered in onResume and removed in onPause.
 */
package com.draratro.pmo.pmoa.sscollection.member;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.draratro.pmo.pmoa.activity.actionbar.ActionBar;
import com.draratro.pmo.pmoa.activity.actionbar.ActionBarActivity;
import com.draratro.pmo.pmoa.application.PmoBaseActivity;
import com.draratro.pmo.pmoa.application.PmoWebConnect;
import com.draratro.pmo.pmoa.application.exception.NotFoundException;
import com.draratro.pmo.pmoa.application.exception.NotReadyException;
import com.draratro.pmo.pmoa.application.locale.LocaleUtil;
import com.draratro.pmo.pmoa.pmolib.api.result.data.SsCollectionItem;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmowebimagecache.PmoImageUtil;
import com.draratro.pmo.pmoa.sscollection.SsSiteCatalystHelper;
import com.draratro.pmo.pmoa.sscollection.model.SelectiveShare;
import com.draratro.pmo.pmoa.sscollection.model.SsCollection;
import com.draratro.pmo.pmoa.sscollection.model.SsParticipant;
import com.draratro.pmo.pmoa.sscollection.pmo.PmoSsConnect;
import com.draratro.pmo.pmoa.sscollection.shortcut.SsShortcutNotification;
import com.draratro.pmo.pmoa.sscollection.shortcut.SsShortcutSettings;
import com.draratro.pmo.pmoa.sscollection.shortcut.SsShortcutSettingsObserver;
import com.draratro.pmo.pmoa.sscollection.shortcut.SsShortcutStartIntentService;
import com.draratro.pmo.pmoa.util.Keyboard;
import com.draratro.pmo.pmoa.util.PmoLog;
import com.draratro.pmo.pmoa.util.SpinnerDialogUtil;
import com.draratro.pmo.pmoa.util.sitecatalyst.SiteCatalystHelper;

import java.util.ArrayList;

import jp.co.draratro.tablet.PersonalSpace.R;

/**
 * The activity passes itself as the callback object to PmoSsConnect, SsCollection and
 * PmoImageUtil, so each implemented interface is one route by which a request result comes back to
 * this screen.
 */
public class SsCollectionInfoActivity extends ActionBarActivity
        implements PmoSsConnect.SsCollecitonInfoUpdateListener,
                   PmoSsConnect.SsCollecitonInfoListener,
                   SsCollection.ParticipantListListener,
                   PmoImageUtil.DataSetChangeListener,
                   SsCollection.RemoveParticipantListener,
                   SsShortcutSettingsObserver {

    /**
     * Tag passed to every PmoLog call in this class.
     */
    private static final String TAG = "SsCollectionInfoActivity";

    /**
     * Set in the constructor; onCreate reads from it to resolve the collection id from the intent.
     */
    private SelectiveShare mSelectiveShare;
    /**
     * Assigned once in onCreate, and onCreate finishes the activity if it is null; every later
     * method reads it without a null check.
     */
    private SsCollection mSsCollection;
    /**
     * Built in onCreate with the host flag; updateParticipantList hands it the rebuilt guest list
     * and notifies it.
     */
    private SsCollectionInfoGuestListAdapter mSsGuestListAdapter;
    /**
     * One list instance for the whole activity: updateParticipantList clears and refills it on
     * each call, the adapter shows it, and removeGuest searches it by user id.
     */
    private ArrayList<SsParticipant> mSsGuestList;

    private ListView mSsGuestListView;
    private TextView mTitleText;
    private TextView mDescText;
    private ImageView mEditTitleBtn;
    private ImageView mEditDescBtn;
    private Switch mShortcutSwitch;
    private ImageView mHostAvatar;
    private TextView mHostName;

    /**
     * Avatar size in pixels, read once from resources and shared by the guest adapter and the host
     * avatar loader.
     */
    private int mAvatarSize;

    /**
     * Spinner for title and description saves; it is set when a save starts and dismissed and
     * nulled either in onSsCollectionInfoFetched or when the update callback reports a failure.
     */
    private ProgressDialog mSavingDialog;
    /**
     * Spinner for guest removal, managed only by showRemovingDialog and dismissRemovingDialog.
     */
    private ProgressDialog mRemovingDialog;
    /**
     * The single connection used for every request on this screen; it is filled by
     * createPmoWebConnect and also passed to the adapter and image loader.
     */
    private PmoSsConnect mPmoSsConnect;

    /**
     * The view name given to the base class is the editor one; onCreate switches it to the viewer
     * name when the collection is not a host collection.
     */
    public SsCollectionInfoActivity() {
        super("UI-EDT-1SS_INFO");
        mSelectiveShare = SelectiveShare.getInstance();
    }

    /**
     * Creates the PmoSsConnect on the first call and returns the cached one after that, so every
     * caller and mPmoSsConnect share one instance.
     */
    @Override
    protected PmoWebConnect createPmoWebConnect(PmoBaseActivity pmoBaseActivity) {
        if (mPmoSsConnect == null) {
            mPmoSsConnect = new PmoSsConnect(pmoBaseActivity);
        }
        return mPmoSsConnect;
    }

    /**
     * The whole setup runs inside one try block: a missing intent, an empty collection id, an
     * unknown collection or any view lookup failure is logged, shown as a general error toast and
     * ends the activity with finish().
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.ss_collection_info_activity);

            Resources r = getResources();
            mActionBar.setMainTitleAndIcon(r.getString(R.string.str_label_collection_details),
                    r.getDrawable(R.drawable.img_appicon_actionbar_withindicator),
                    ActionBar.IconAction.ICON_ACTION_UP_NAVIGATION);
            mActionBar.setBackgroundSsDefault();

            Intent intent = getIntent();
            if (intent == null) {
                throw new IllegalStateException("intent == null");
            }

            // The same extra key is used again in startInviteGuestsActivity to pass this id on to
            // the invite screen.
            final String collectionId = intent.getStringExtra("jp.co.draratro.tablet.PersonalSpace.KEY_SS_COLLECTION_ID");
            if (TextUtils.isEmpty(collectionId)) {
                throw new IllegalStateException("KEY_SS_COLLECTION_ID == empty");
            }

            // Only the locally cached collection is used here; an id that the SelectiveShare
            // singleton does not know ends in the catch block below.
            mSsCollection = mSelectiveShare.getSsCollection(collectionId);
            if (mSsCollection == null) {
                throw new IllegalStateException("mSsCollection == null");
            }

            // This one flag chooses the view name, the visibility of the edit buttons and invite
            // area, and the mode the guest adapter is built in.
            final boolean isHostCollection = mSsCollection.isHostCollection();

            setViewName(isHostCollection
                    ? "UI-EDT-1SS_INFO"
                    : "UI-VIEW-1SS_INFO");

            LayoutInflater inflater = getLayoutInflater();

            mSsGuestListView = (ListView) findViewById(R.id.ss_info_list_view);

            // The header is inflated with the list as parent but not attached, then added as a
            // header that cannot be selected, so title, description and host scroll together with
            // the guests.
            View headerView = inflater.inflate(R.layout.ss_collection_info_header, mSsGuestListView, false);
            mSsGuestListView.addHeaderView(headerView, null, false);

            // The footer is added the same way; it holds the learn-more link.
            View footerView = inflater.inflate(R.layout.ss_collection_info_footer, mSsGuestListView, false);
            mSsGuestListView.addFooterView(footerView, null, false);

            mSsGuestList = new ArrayList<SsParticipant>();
            mAvatarSize = r.getDimensionPixelSize(R.dimen.collection_member_avatar_size);
            // The adapter gets the shared connection and avatar size; its remove button reports a
            // user id, which is routed to removeGuest for the confirmation dialog.
            mSsGuestListAdapter = new SsCollectionInfoGuestListAdapter(this,
                    mPmoSsConnect, isHostCollection, mAvatarSize);
            mSsGuestListAdapter.setRemoveButtonListener(new SsCollectionInfoGuestListAdapter.RemoveButtonListener() {
                @Override
                public void onClick(String userId) {
                    removeGuest(userId);
                }
            });
            mSsGuestListView.setAdapter(mSsGuestListAdapter);
            // A null divider removes the line between list rows.
            mSsGuestListView.setDivider(null);

            // Editing controls are only shown to the host
            final int editGroupVisibility = isHostCollection
                    ? View.VISIBLE
                    : View.GONE;

            // The title and description are shown from the cached collection right away;
            // onSsCollectionInfoFetched later replaces them with the server values.
            mTitleText = (TextView)headerView.findViewById(R.id.txt_title);
            mTitleText.setText(mSsCollection.getTitle());

            mEditTitleBtn = (ImageView) headerView.findViewById(R.id.btn_edit_title);
            mEditTitleBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showEditTitleDialog();
                }
            });
            mEditTitleBtn.setVisibility(editGroupVisibility);

            mDescText = (TextView)headerView.findViewById(R.id.txt_description);
            mDescText.setText(mSsCollection.getDescription());

            mEditDescBtn = (ImageView) headerView.findViewById(R.id.btn_edit_description);
            mEditDescBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showEditDescriptionDialog();
                }
            });
            mEditDescBtn.setVisibility(editGroupVisibility);

            // The switch is looked up in the activity layout, not in the header.
            // updateShortcutSwitch also fires this listener when it calls setChecked;
            // onShortcutEnabled and onShortcutDisabled first check the stored setting, so a sync
            // that matches the settings sends no event and starts no service.
            mShortcutSwitch = (Switch) findViewById(R.id.switch_ss_shortcut);
            mShortcutSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        onShortcutEnabled();
                    } else {
                        onShortcutDisabled();
                    }
                }
            });

            mHostAvatar = (ImageView)headerView.findViewById(R.id.img_host_avatar);
            mHostName = (TextView)headerView.findViewById(R.id.txt_host_name);

            // The footer text is wrapped in a span builder and underlined from index 0 to its full
            // length; SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge from taking the
            // underline.
            TextView learnMoreMemberTxt = (TextView) footerView.findViewById(R.id.learn_more_members_txt);
            String learnMoreText = learnMoreMemberTxt.getText().toString();
            SpannableStringBuilder spannableMsgBuilder = new SpannableStringBuilder(learnMoreText);
            spannableMsgBuilder.setSpan(new UnderlineSpan(), 0, learnMoreText.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            learnMoreMemberTxt.setText(spannableMsgBuilder);
            View learnMoreMembersBtn = footerView.findViewById(R.id.learn_more_members);
            learnMoreMembersBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showLearnMoreAboutMembers();
                }
            });

            // The invite button area uses the same host-only visibility as the edit buttons.
            View footerButtonArea = findViewById(R.id.view_invite_guests);
            footerButtonArea.setVisibility(editGroupVisibility);

            Button inviteGuestsButton = (Button) findViewById(R.id.btn_invite_guests);
            inviteGuestsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // collectionId is a final local, so this click handler always opens the invite
                    // screen for the collection this activity was started with.
                    startInviteGuestsActivity(collectionId);
                }
            });

        } catch (Exception e) {
            // After any setup failure the activity logs, shows the try-again toast and closes.
            PmoLog.e(TAG, e);
            showToast(R.string.str_error_general_tryagainlater);
            finish();
        }
    }

    /**
     * Runs on every return to the foreground, for example after the invite screen, so the member
     * list and collection info are fetched again each time. The switch is synced before the
     * observer is added, and exceptions are only logged.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            updateCollectionInfo();
            updateShortcutSwitch();
            SsShortcutSettings.addObserver(this);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * Hides the soft keyboard, using mTitleText as the anchor view, and removes the observer that
     * onResume added, so settings changes are not pushed to a paused screen.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            Keyboard.hide(this, mTitleText);
            SsShortcutSettings.removeObserver(this);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * Observer callback from SsShortcutSettings; it re-reads the stored setting into the switch.
     */
    @Override
    public void update() {
        updateShortcutSwitch();
    }

    /**
     * Adds the member-list menu, which holds the refresh item, before the base class adds its own
     * items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ss_collection_member_list, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Refresh uses its own anonymous listener instead of this activity. On SUCCEEDED it reruns
     * updateCollectionInfo, which fetches both the participant list and the collection info. A
     * connection error shows the no-network toast, any other status shows the try-again toast, and
     * a null status throws IllegalStateException from inside the callback.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.menu_refresh:
                mSsCollection.refreshParticipantList(mPmoSsConnect,
                        new SsCollection.ParticipantListListener() {
                            @Override
                            public void onParticipantListFetched(WebRequestManager.ResponseStatus httpStatus) {
                                if (httpStatus == null) {
                                    throw new IllegalStateException("status == null");
                                }
                                switch (httpStatus) {
                                    case SUCCEEDED:
                                        updateCollectionInfo();
                                        break;

                                    case CONNECTION_ERROR:
                                        Toast.makeText(SsCollectionInfoActivity.this,
                                                R.string.str_error_general_nonetwork,
                                                Toast.LENGTH_LONG).show();
                                        break;

                                    default:
                                        Toast.makeText(SsCollectionInfoActivity.this,
                                                R.string.str_error_general_tryagainlater,
                                                Toast.LENGTH_LONG).show();
                                        break;
                                }
                            }
                        });
                break;

            default:
                // Items other than refresh, such as up navigation, go to the base class, and its
                // return value is passed on.
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Starts both fetches: first the participant list, then the collection info. Failures here are
     * only logged; each helper shows its own toast for its own errors.
     */
    private void updateCollectionInfo() {
        try {
            updateParticipantList(mSsCollection, mPmoSsConnect, this);
            updateCollectionInfo(mSsCollection.getCollectionId(), mPmoSsConnect);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * InflateParams is suppressed because the dialog layout is inflated with no parent;
     * AlertDialog attaches it through setView.
     */
    @SuppressLint("InflateParams")
    private void showEditTitleDialog() {
        try {
            // Reports the title dialog as its own page to the SiteCatalyst analytics helper.
            SiteCatalystHelper.sendPageName("UI-DLG-1SS_HOST_TITLE");

            View dlgView = LayoutInflater.from(this).inflate(R.layout.ss_collection_dlg_title_edit, null);
            final EditText editText = (EditText)dlgView.findViewById(R.id.edit_title);
            // The dialog starts with the title currently on screen, not with the value stored on
            // the collection.
            editText.setText(mTitleText.getText());

            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.str_hint_generalviewgroup_name)
                .setView(dlgView)
                .setNegativeButton(R.string.str_btn_cancel, null)
                .setPositiveButton(R.string.str_btn_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updateSsCollectionTitle(editText.getText().toString());
                    }
                });

            AlertDialog dialog = builder.create();
            // Touching outside the dialog does not close it, but the back key still cancels it,
            // and Cancel discards the edit.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(true);
            // When the dialog appears, the caret moves to the end of the text and the soft
            // keyboard opens for the field.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dlg) {
                    editText.setSelection(editText.getText().length());
                    Keyboard.show(SsCollectionInfoActivity.this, editText);
                }
            });
            dialog.show();

            // AlertDialog creates its buttons only once the dialog is shown, so the Save button
            // can be fetched only after show().
            final Button saveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            // The watcher turns Save off while the field is empty. Until the first edit, Save
            // keeps its default state, and updateSsCollectionTitle rejects an empty title in any
            // case.
            editText.addTextChangedListener(new TextWatcher() {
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
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * Same dialog pattern as the title editor, but there is no text watcher, so Save is always
     * enabled and an empty description can be submitted.
     */
    @SuppressLint("InflateParams")
    private void showEditDescriptionDialog() {
        try {
            // Reports the description dialog as its own page to the analytics helper.
            SiteCatalystHelper.sendPageName("UI-DLG-1SS_HOST_DESCRIPTION");

            View dlgView = LayoutInflater.from(this).inflate(R.layout.ss_collection_dlg_description_edit, null);
            final EditText editText = (EditText)dlgView.findViewById(R.id.edit_description);
            editText.setText(mDescText.getText());

            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.str_hint_generalviewgroup_descriptionoptional)
                .setView(dlgView)
                .setNegativeButton(R.string.str_btn_cancel, null)
                .setPositiveButton(R.string.str_btn_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updateSsCollectionDescription(editText.getText().toString());
                    }
                });

            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(true);
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    editText.setSelection(editText.getText().length());
                    Keyboard.show(SsCollectionInfoActivity.this, editText);
                }
            });
            dialog.show();
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * An empty title shows the no-input toast and throws IllegalArgumentException; the first catch
     * only logs it, so the user gets one toast and no request is sent. Otherwise the spinner is
     * shown and an update is sent with only the title argument set.
     */
    private void updateSsCollectionTitle(String title) {
        PmoLog.v(TAG);
        try {
            if (TextUtils.isEmpty(title)) {
                showToast(R.string.str_error_general_noinput);
                throw new IllegalArgumentException("title == empty");
            }

            mSavingDialog = SpinnerDialogUtil.show(this, R.string.str_status_saving);
            mPmoSsConnect.requestToUpdateSsCollectionInfo(mSsCollection.getCollectionId(), title, null, null, this);
        } catch (IllegalArgumentException e) {
            PmoLog.e(TAG, e);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            showToast(R.string.str_error_general_tryagainlater);
        }
    }

    /**
     * Has no empty check: whatever the dialog holds, including an empty string, is sent as the
     * description, with null for the title and the fourth argument.
     */
    private void updateSsCollectionDescription(String description) {
        PmoLog.v(TAG);
        try {
            mSavingDialog = SpinnerDialogUtil.show(this, R.string.str_status_saving);
            mPmoSsConnect.requestToUpdateSsCollectionInfo(mSsCollection.getCollectionId(), null, description, null, this);
        } catch (IllegalArgumentException e) {
            PmoLog.e(TAG, e);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            showToast(R.string.str_error_general_tryagainlater);
        }
    }

    /**
     * On success this starts a fresh info fetch, and the saving spinner stays up until
     * onSsCollectionInfoFetched dismisses it. Any other status shows a toast and dismisses the
     * spinner here instead.
     */
    @Override
    public void onSsCollectionInfoUpdated(WebRequestManager.ResponseStatus status, String collectionId) {
        try {
            if (status != WebRequestManager.ResponseStatus.SUCCEEDED) {
                throw new IllegalStateException("status: " + status);
            }
            updateCollectionInfo(collectionId, mPmoSsConnect);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            showToast(R.string.str_error_general_tryagainlater);
            if (mSavingDialog != null) {
                mSavingDialog.dismiss();
                mSavingDialog = null;
            }
        }
    }

    /**
     * Sets the switch from the stored per-collection setting. Because this goes through
     * setChecked, it triggers the checked-change listener; see the switch setup in onCreate.
     */
    private void updateShortcutSwitch() {
        try {
            final String collectionId = mSsCollection.getCollectionId();
            final SsShortcutSettings ssShortcutSettings = SsShortcutSettings.getInstance(this);
            mShortcutSwitch.setChecked(ssShortcutSettings.isShortcutEnabled(collectionId));
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * Does nothing if this collection is already the shortcut collection. Otherwise, if another
     * collection id is stored (it cannot be this one at that point), an automatic-disable event is
     * sent first. Then this collection is stored with the current time, the shortcut service is
     * started with its title and cover item id, and a manual-enable event is sent.
     */
    private void onShortcutEnabled() {
        try {
            final String collectionId = mSsCollection.getCollectionId();
            final SsShortcutSettings ssShortcutSettings = SsShortcutSettings.getInstance(this);

            if (!ssShortcutSettings.isShortcutEnabled(collectionId)) {
                if (ssShortcutSettings.hasShortcutCollectionId()) {
                    SsSiteCatalystHelper.sendSsShortcutDisabledAutomatically(this);
                }
                final long nowMillis = System.currentTimeMillis();
                ssShortcutSettings.setShortcutSettings(collectionId, nowMillis, null);
                SsShortcutStartIntentService.startSsShortcut(this, collectionId,
                        mSsCollection.getTitle(), mSsCollection.getCoverItemId());
                SsSiteCatalystHelper.sendSsShortcutEnabledManually();
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * Only acts when the stored setting says this collection's shortcut is on: it sends a
     * manual-disable event and hands the clearing to SsShortcutNotification.
     */
    private void onShortcutDisabled() {
        try {
            final String collectionId = mSsCollection.getCollectionId();
            final SsShortcutSettings ssShortcutSettings = SsShortcutSettings.getInstance(this);

            if (ssShortcutSettings.isShortcutEnabled(collectionId)) {
                SsSiteCatalystHelper.sendSsShortcutDisabledManually(this);
                SsShortcutNotification.clearAndStartDetectionIfNeeded(this, collectionId);
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * Sends the info request with this activity as the listener; the result arrives in
     * onSsCollectionInfoFetched. Only a failure to send the request shows a toast here.
     */
    private void updateCollectionInfo(String collectionId, PmoSsConnect pmoSsConnect) {
        try {
            pmoSsConnect.requestSsCollectionInfo(collectionId, this);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            showToast(R.string.str_error_general_tryagainlater);
        }
    }

    /**
     * A result is applied only if the status is SUCCEEDED and the id matches this screen's
     * collection, so a response for another id is rejected and shown as an error. For example, a
     * CONNECTION_ERROR status gives the no-network toast, and any other failure gives the
     * try-again toast.
     */
    @Override
    public void onSsCollectionInfoFetched(WebRequestManager.ResponseStatus status, String collectionId, SsCollectionItem collectionInfo) {
        try {
            if (status != WebRequestManager.ResponseStatus.SUCCEEDED) {
                throw new IllegalStateException("status: " + status);
            }
            if (collectionId == null || !collectionId.equals(mSsCollection.getCollectionId())) {
                throw new IllegalStateException("collectionId: " + collectionId);
            }

            // The fetched item updates the shared SsCollection model first, and then the header
            // text is read back from the model.
            mSsCollection.setCollection(collectionInfo);
            mTitleText.setText(mSsCollection.getTitle());
            mDescText.setText(mSsCollection.getDescription());
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            if (status == WebRequestManager.ResponseStatus.CONNECTION_ERROR) {
                showToast(R.string.str_error_general_nonetwork);
            } else {
                showToast(R.string.str_error_general_tryagainlater);
            }
        }
        // This sits outside the try block, so the saving spinner is closed after every result,
        // whether it succeeded or failed.
        if (mSavingDialog != null) {
            mSavingDialog.dismiss();
            mSavingDialog = null;
        }
    }

    /**
     * Splits the participants into one host and the guests. For example, [host, A, null, B] shows
     * the host in the header, gives the adapter [A, B] and logs the null entry. If no participant
     * has type 1, an IllegalStateException shows the try-again toast and the adapter is not
     * notified.
     */
    private void updateParticipantList(
            SsCollection ssCollection,
            PmoSsConnect pmoSsConnect,
            PmoImageUtil.DataSetChangeListener dataSetChangeListener) {
        PmoLog.v(TAG);
        try {
            // The list is cleared first because this method runs many times (resume, refresh,
            // removal, data-set changes); without the clear, guests would be added again on each
            // run.
            mSsGuestList.clear();
            // The collection's modified date and this activity as listener are passed along, so a
            // list that is not ready yet leads to a later onParticipantListFetched callback.
            ArrayList<SsParticipant> participantList = ssCollection.getParticipantList(
                    pmoSsConnect, ssCollection.getModifiedDate(), this);

            SsParticipant ssHostUser = null;

            // A null or empty list means the members are still loading: the adapter gets the
            // emptied list, and onParticipantListFetched rebuilds it.
            if (participantList == null || participantList.isEmpty()) {
                throw new NotReadyException("participantList == empty");
            }

            for (SsParticipant participant : participantList) {
                if (participant == null) {
                    PmoLog.e(TAG, "member == null");
                    continue;
                }
                // participant type 1: host
                if (participant.getParticipantType() == 1) {
                    ssHostUser = participant;
                } else {
                    mSsGuestList.add(participant);
                }
            }

            if (ssHostUser == null) {
                throw new IllegalStateException("ssHostUser == null");
            }

            updateHostUserInfo(ssHostUser);
            mSsGuestListAdapter.setGuestList(mSsGuestList);
            mSsGuestListAdapter.notifyDataSetChanged();
        } catch (NotReadyException e) {
            // When the list is not ready, the adapter still gets the emptied list, so guests from
            // an earlier run are not left on screen.
            mSsGuestListAdapter.setGuestList(mSsGuestList);
            mSsGuestListAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            showToast(R.string.str_error_general_tryagainlater);
        }
    }

    /**
     * The fields are copied into final locals for the callback below. The first load passes a
     * listener that repeats the load once with a null listener, so the repeat does not set up
     * another repeat.
     */
    private void updateHostUserInfo(
            final SsParticipant hostUser) {
        final Context context = getApplicationContext();
        final int avatarSize = mAvatarSize;
        final TextView hostName = mHostName;
        final ImageView hostAvatar = mHostAvatar;
        final PmoSsConnect pmoSsConnect = mPmoSsConnect;

        PmoImageUtil.getUserImageAndName(context, hostUser,
                avatarSize, hostName, hostAvatar, pmoSsConnect,
                new PmoImageUtil.DataSetChangeListener() {
                    @Override
                    public void onDataSetChanged() {
                        PmoImageUtil.getUserImageAndName(context, hostUser,
                                avatarSize, hostName, hostAvatar, pmoSsConnect, null);
                    }
                });
    }

    /**
     * Used both as the ParticipantListListener for fetches started by updateParticipantList and
     * for the result of the removal flow. On success the list is rebuilt from the model; on
     * failure only a toast is shown.
     */
    @Override
    public void onParticipantListFetched(WebRequestManager.ResponseStatus httpStatus) {
        switch (httpStatus) {
            case SUCCEEDED:
                updateParticipantList(mSsCollection, mPmoSsConnect, this);
                break;

            case CONNECTION_ERROR:
                showToast(R.string.str_error_general_nonetwork);
                break;

            default:
                showToast(R.string.str_error_general_tryagainlater);
                break;
        }
    }

    /**
     * Searches the shown guest list for the user id, ignoring case; if the id appears more than
     * once, the last match is used. An unknown id throws NotFoundException and a host-type target
     * throws IllegalStateException, and both lead to the try-again toast. A valid target gets a
     * confirmation dialog, and only Remove sends the request.
     */
    private void removeGuest(final String userId) {
        try {
            if (mSsGuestList == null || mSsGuestList.isEmpty()) {
                throw new IllegalStateException("mSsMemberList == empty");
            }

            SsParticipant target = null;

            for (SsParticipant participant : mSsGuestList) {
                if (participant == null) {
                    PmoLog.e(TAG, "participant == null");
                    continue;
                }
                if (userId.equalsIgnoreCase(participant.getUserId())) {
                    target = participant;
                }
            }

            if (target == null) {
                throw new NotFoundException("userId: " + userId);
            }

            // participant type 1: host
            if (target.getParticipantType() == 1) {
                throw new IllegalStateException("PARTICIPANT_TYPE_HOST");
            }

            // The target is copied into a final local so the click handler can use it.
            final SsParticipant finalTarget = target;
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.str_notetitle_ss_removeguest)
                    .setMessage(R.string.str_note_ss_removeguest)
                    .setNegativeButton(R.string.str_btn_cancel, null)
                    .setPositiveButton(R.string.str_btn_remove, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestToRemoveGuest(mSsCollection, finalTarget, mPmoSsConnect);
                        }
                    });
            AlertDialog dialog = builder.create();
            // Unlike the edit dialogs, this one closes on a touch outside it, which cancels the
            // removal.
            dialog.setCanceledOnTouchOutside(true);
            dialog.setCancelable(true);
            dialog.show();
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            showToast(R.string.str_error_general_tryagainlater);
        }
    }

    /**
     * Checks all three arguments first, then sends the removal through the model and shows the
     * spinner. The result comes back in onParticipantRemoved.
     */
    private void requestToRemoveGuest(SsCollection ssCollection, SsParticipant target, final PmoSsConnect pmoSsConnect) {
        try {
            if (ssCollection == null) {
                throw new IllegalStateException("collection == null");
            }
            if (target == null) {
                throw new IllegalStateException("participant == null");
            }
            if (pmoSsConnect == null) {
                throw new IllegalStateException("pmoSsConnect == null");
            }
            ssCollection.removeParticipant(target, pmoSsConnect, this);
            showRemovingDialog();
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            showToast(R.string.str_error_general_tryagainlater);
        }
    }

    /**
     * The removing spinner is closed before the status is checked, so it closes on every result;
     * only SUCCEEDED rebuilds the guest list from the model.
     */
    @Override
    public void onParticipantRemoved(WebRequestManager.ResponseStatus httpStatus) {
        dismissRemovingDialog();
        switch (httpStatus) {
            case SUCCEEDED:
                updateParticipantList(mSsCollection, mPmoSsConnect, this);
                break;

            case CONNECTION_ERROR:
                showToast(R.string.str_error_general_nonetwork);
                break;

            default:
                showToast(R.string.str_error_general_tryagainlater);
                break;
        }
    }

    /**
     * A new dialog is created only when none is showing, so repeated calls never stack spinners.
     * The dialog cannot be cancelled by the back key or an outside touch, so only
     * dismissRemovingDialog closes it.
     */
    private void showRemovingDialog() {
        if (mRemovingDialog == null || (mRemovingDialog != null && !mRemovingDialog.isShowing())) {
            mRemovingDialog = new ProgressDialog(this);
            mRemovingDialog.setCancelable(false);
            mRemovingDialog.setCanceledOnTouchOutside(false);
            mRemovingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mRemovingDialog.setMessage(this.getString(R.string.str_status_removing));
            mRemovingDialog.show();
        }
    }

    /**
     * The field is nulled even when the dialog was not showing, so the next showRemovingDialog
     * always builds a new one.
     */
    private void dismissRemovingDialog() {
        if (mRemovingDialog != null && mRemovingDialog.isShowing()) {
            mRemovingDialog.dismiss();
        }
        mRemovingDialog = null;
    }

    /**
     * PmoImageUtil callback: when user images or names change, the whole participant list is
     * rebuilt so the rows show the new data.
     */
    @Override
    public void onDataSetChanged() {
        updateParticipantList(mSsCollection, mPmoSsConnect, this);
    }

    /**
     * Opens the invite screen with an action that says invites go to an existing collection, and
     * passes the id under the same extra key that onCreate reads.
     */
    private void startInviteGuestsActivity(String collectionId) {
        PmoLog.v(TAG);

        Intent intent = new Intent(this, SsInviteGuestsActivity.class);
        intent.setAction("jp.co.draratro.tablet.PersonalSpace.ACTION_INVITE_TO_EXISTING_SS_COLLECTION");
        intent.putExtra("jp.co.draratro.tablet.PersonalSpace.KEY_SS_COLLECTION_ID", collectionId);
        startActivity(intent);
    }

    /**
     * Opens the locale-specific help URL in an outside viewer; FLAG_ACTIVITY_NEW_TASK starts it in
     * its own task.
     */
    private void showLearnMoreAboutMembers() {
        String url = LocaleUtil.getSsHelpUrl(this);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

}
