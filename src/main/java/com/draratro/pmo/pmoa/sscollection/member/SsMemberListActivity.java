/*
 * Shows who shares one selective-share collection. The host's avatar and name go in a list header,
 * the other participants are guest rows through SsMemberListAdapter, and a footer link opens a
 * help page. onCreate builds the views, and onResume finds the collection by the ID extra from the
 * launching intent and calls updateParticipantList. That method asks the collection for its
 * participants with this activity as both fetch listener and image listener, so
 * onParticipantListFetched and onDataSetChanged each rerun it when new data arrives. The callbacks
 * share mSsCollection, set in onResume, and mPmoSsConnect, created lazily in createPmoWebConnect.
 */
package com.draratro.pmo.pmoa.sscollection.member;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.draratro.pmo.pmoa.activity.actionbar.ActionBarActivity;
import com.draratro.pmo.pmoa.application.PmoBaseActivity;
import com.draratro.pmo.pmoa.application.PmoWebConnect;
import com.draratro.pmo.pmoa.application.exception.NotReadyException;
import com.draratro.pmo.pmoa.application.locale.LocaleUtil;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmowebimagecache.PmoImageUtil;
import com.draratro.pmo.pmoa.sscollection.model.SelectiveShare;
import com.draratro.pmo.pmoa.sscollection.model.SsCollection;
import com.draratro.pmo.pmoa.sscollection.model.SsParticipant;
import com.draratro.pmo.pmoa.sscollection.pmo.PmoSsConnect;
import com.draratro.pmo.pmoa.util.PmoLog;

import java.util.ArrayList;

import jp.co.draratro.tablet.PersonalSpace.R;

public class SsMemberListActivity extends ActionBarActivity implements SsCollection.ParticipantListListener,
        PmoImageUtil.DataSetChangeListener {

    private final static String TAG = SsMemberListActivity.class.getSimpleName();

    /**
     * Process-wide collection registry, read in onResume to turn the intent's collection ID into
     * an SsCollection.
     */
    private SelectiveShare mSelectiveShare = SelectiveShare.getInstance();

    private SsCollection mSsCollection;
    private PmoSsConnect mPmoSsConnect;

    private ListView mGuestListView;
    private ImageView mHostAvatar;
    private TextView mHostName;
    private SsMemberListAdapter mGuestListAdapter;
    /**
     * Pixel size read from a dimension resource and used for the host avatar and for every guest
     * row.
     */
    private int mAvatarSize;

    public SsMemberListActivity() {
        // Passes this screen's identifier string to ActionBarActivity.
        super("UI-VIEW-1SS_RCPT");
    }

    /**
     * Builds a PmoSsConnect only on the first call and returns that same instance afterwards, so
     * the adapter and the participant fetches share one connection object.
     */
    protected PmoWebConnect createPmoWebConnect(PmoBaseActivity pmoBaseActiviy) {
        if (mPmoSsConnect == null) {
            mPmoSsConnect = new PmoSsConnect(pmoBaseActiviy);
        }
        return mPmoSsConnect;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any exception here is only logged, so the activity stays open with whatever views were
        // set up before the failure.
        try {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.ss_view_member_list_activity);

            Resources resources = this.getResources();
            LayoutInflater inflater = this.getLayoutInflater();

            Drawable icon = resources.getDrawable(R.drawable.img_appicon_actionbar_withindicator);
            mActionBar.setMainTitleAndIcon(resources.getString(R.string.str_list_ss_sharingmembers), icon, 1);

            mAvatarSize = getResources().getDimensionPixelSize(R.dimen.collection_member_avatar_size);

            mGuestListView = (ListView) findViewById(R.id.member_guests_listview);
            View footer = inflater.inflate(R.layout.ss_edit_member_list_footer, mGuestListView, false);
            // The footer is added as not selectable, so list item clicks ignore it and only its
            // own link view responds.
            mGuestListView.addFooterView(footer, null, false);

            View header = inflater.inflate(R.layout.ss_view_member_list_host_avator_and_name, mGuestListView, false);
            // Header and footer are attached before setAdapter, which older Android versions
            // require for addHeaderView and addFooterView.
            mGuestListView.addHeaderView(header);
            mHostAvatar = (ImageView) header.findViewById(R.id.member_host_avatar);
            mHostName = (TextView) header.findViewById(R.id.member_host_name);

            // The adapter keeps mPmoSsConnect as it is at this moment and uses it for every guest
            // row's image load.
            mGuestListAdapter = new SsMemberListAdapter(this, R.layout.ss_view_member_list_guest_avator_and_name, mPmoSsConnect,
                    mAvatarSize);
            mGuestListView.setAdapter(mGuestListAdapter);
            mGuestListView.setDivider(null);

            TextView txtLearnMoreMembers = (TextView) footer.findViewById(R.id.learn_more_members_txt);
            String txt = txtLearnMoreMembers.getText().toString();
            SpannableStringBuilder spannable = new SpannableStringBuilder(txt);
            // Underlines the whole label, from index 0 to its length, so it reads as a link.
            spannable.setSpan(new UnderlineSpan(), 0, txt.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            txtLearnMoreMembers.setText(spannable);

            View lnearnMoreMembers = footer.findViewById(R.id.learn_more_members);
            lnearnMoreMembers.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showLearnMoreAboutMembers();
                }
            });

        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    private void showLearnMoreAboutMembers() {
        Uri uri = Uri.parse(LocaleUtil.getSsHelpUrl(this));
        Intent it = new Intent(Intent.ACTION_VIEW, uri);
        // NEW_TASK lets the viewer for the help URL start in its own task.
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(it);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A missing intent, an empty collection ID or an unknown collection each throw into the
        // catch below, which shows a toast and closes the screen.
        try {
            Intent intent = getIntent();
            if (intent == null) {
                throw new IllegalStateException("intent == null");
            }

            String ssCollectionId = intent.getStringExtra("jp.co.draratro.tablet.PersonalSpace.KEY_SS_COLLECTION_ID");
            if (TextUtils.isEmpty(ssCollectionId)) {
                throw new IllegalStateException("KEY_SS_COLLECTION_ID == empty");
            }

            mSsCollection = mSelectiveShare.getSsCollection(ssCollectionId);
            if (mSsCollection == null) {
                throw new IllegalStateException("mSsCollection == null");
            }

            updateParticipantList(mSsCollection, mPmoSsConnect, this);

        } catch (Exception e) {
            PmoLog.e(TAG, e);
            showToast(R.string.str_error_general_tryagainlater);
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void updateParticipantList(SsCollection ssCollection, PmoSsConnect pmoSsConnect,
            final PmoImageUtil.DataSetChangeListener listener) {
        PmoLog.v(TAG);

        try {
            // The collection's modified date and this activity as ParticipantListListener go along
            // with the request, so a later onParticipantListFetched can rerun this method; a null
            // result counts as no data yet.
            ArrayList<SsParticipant> participantList = ssCollection.getParticipantList(pmoSsConnect, ssCollection.getModifiedDate(),
                    this);
            if (participantList == null) {
                // データが無い場合
                if (ssCollection.isHostCollection()) {
                    // With no list yet, the header can still show the current user's own image and
                    // name when this is the host's collection.
                    PmoImageUtil.getMyImageAndName(this, pmoSsConnect, mAvatarSize, mHostAvatar, mHostName, listener);
                }
                // Jumps to the empty NotReadyException catch, so the adapter is not touched and
                // any rows already shown stay as they are.
                throw new NotReadyException();
            }

            // Capacity leaves room for all but the host, e.g. 5 participants give 4; an empty list
            // gives max(-1, 0) = 0, because a negative capacity would throw.
            ArrayList<SsParticipant> guestList = new ArrayList<SsParticipant>(Math.max(participantList.size() - 1, 0));
            for (SsParticipant participant : participantList) {
                // Null entries and entries without a user ID are logged and left out of both
                // header and guest rows.
                if (participant == null) {
                    PmoLog.e(TAG, "participant == null");
                    continue;
                }

                String userId = participant.getUserId();
                if (TextUtils.isEmpty(userId)) {
                    PmoLog.e(TAG, "userId == empty");
                    continue;
                }

                // participant type 1 is the host
                if (participant.getParticipantType() == 1) {
                    // The name view comes before the avatar view here, the reverse of the
                    // getMyImageAndName call above.
                    PmoImageUtil.getUserImageAndName(this, participant, mAvatarSize, mHostName, mHostAvatar, mPmoSsConnect, listener);
                } else {
                    guestList.add(participant);
                }
            }

            // Replaces the adapter's list with this new one and redraws it; header and footer are
            // not part of this list.
            mGuestListAdapter.setGuestList(guestList);
            mGuestListAdapter.notifyDataSetChanged();

        } catch (NotReadyException e) {
            // 停止
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    @Override
    public void onParticipantListFetched(WebRequestManager.ResponseStatus status) {
        // Only a successful fetch rebuilds the list; a connection error and every other status
        // just show a toast.
        switch (status) {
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

    @Override
    public void onDataSetChanged() {
        // Each image update rebuilds the entire list, which includes asking the collection for its
        // participant list again.
        updateParticipantList(mSsCollection, mPmoSsConnect, this);
    }
}
