/*
 * Runs a two-step flow from an activity with no screen content of its own: it opens the
 * collection-creation screen, then the guest-invitation screen for the new collection's ID, and
 * finishes with that ID as its result. Each onResume reads the inherited mActivityResult, picks
 * the next step with decideNextAction and carries it out with doNextAction. mSsCollectionId
 * carries the new ID between the steps. A cancelled creation or an exception finishes the activity
 * with RESULT_CANCELED.
 */
package com.draratro.pmo.pmoa.sscollection.member;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.draratro.pmo.pmoa.application.ActivityResultDto;
import com.draratro.pmo.pmoa.application.PmoBaseActivity;
import com.draratro.pmo.pmoa.application.PmoWebConnect;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;
import com.draratro.pmo.pmoa.util.SystemUiUtil;

import jp.co.draratro.tablet.PersonalSpace.R;

public class SsCollectionCreateControlActivity extends PmoBaseActivity {

    private static final String TAG = "SsCollectionCreateControlActivity";

    /**
     * Request codes let decideNextAction tell which child screen returned.
     */
    private static final int INTENT_REQUEST_CREATE_COLLECTION = 1;
    private static final int INTENT_REQUEST_INVITE_GUESTS = 2;

    /**
     * Action codes returned by decideNextAction and dispatched by doNextAction.
     */
    private static final int NEXT_ACTION_FINISH_ACTIVITY_BY_SUCCEEDED = 1;
    private static final int NEXT_ACTION_FINISH_ACTIVITY_BY_CANCELLED = 2;
    private static final int NEXT_ACTION_CREATE_COLLECTION = 3;
    private static final int NEXT_ACTION_INVITE_GUESTS = 4;

    /**
     * Set from the creation screen's result; while empty, the next resume starts creation.
     */
    private String mSsCollectionId;

    public SsCollectionCreateControlActivity() {
        super(null);
    }

    /**
     * Supplies no connection object; this activity only routes between screens.
     */
    @Override
    protected PmoWebConnect createPmoWebConnect(PmoBaseActivity parentActivity) {
        return null;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        PmoLog.v(TAG);

        super.onCreate(savedInstanceState);

        // If the layout setup fails, the activity finishes at once.
        try {
            SystemUiUtil.hideActionBarStep1(this);
            setContentView(R.layout.transparent_activity);
            SystemUiUtil.hideActionBarStep2(this);

        } catch (Exception e) {
            PmoLog.e(TAG, e);
            finish();
        }
    }

    @Override
    protected void onResume() {
        PmoLog.v(TAG);
        super.onResume();
        // The result is cleared after it is read, so a resume with no new result goes straight to
        // the ID check: a first launch starts creation, and a later one re-opens invitation if an
        // ID is held.
        int nextAction = decideNextAction(mActivityResult);
        mActivityResult = null;
        doNextAction(nextAction);
    }

    @Override
    protected void onPause() {
        PmoLog.v(TAG);
        super.onPause();
    }

    private int decideNextAction(final ActivityResultDto result) {

        PmoLog.v(TAG);

        // Stays the answer if an exception is thrown before a step is chosen.
        int nextAction = NEXT_ACTION_FINISH_ACTIVITY_BY_CANCELLED;

        try {
            if (result != null) {
                switch (result.mRequestCode) {

                case INTENT_REQUEST_CREATE_COLLECTION:
                    // Backing out of creation, or a result with no intent, ends the whole flow as
                    // cancelled.
                    if (result.mResultCode != RESULT_OK || result.mIntent == null) {
                        return NEXT_ACTION_FINISH_ACTIVITY_BY_CANCELLED;
                    }
                    mSsCollectionId = result.mIntent.getStringExtra("jp.co.draratro.tablet.PersonalSpace.KEY_SS_COLLECTION_ID");
                    break;

                // Any return from invitation, whatever its result code, counts as success, so the
                // new collection ID is still handed back.
                case INTENT_REQUEST_INVITE_GUESTS:
                    return NEXT_ACTION_FINISH_ACTIVITY_BY_SUCCEEDED;

                // An unknown code is only logged and falls through to the ID check.
                default:
                    PmoLog.e(TAG, "unknown request code:" + result.mRequestCode);
                    break;
                }
            }

            // Creation returning an ID leads to invitation; a RESULT_OK with no ID extra starts
            // creation again.
            if (TextUtils.isEmpty(mSsCollectionId)) {
                nextAction = NEXT_ACTION_CREATE_COLLECTION;
            } else {
                nextAction = NEXT_ACTION_INVITE_GUESTS;
            }

        } catch (Exception e) {
            PmoLog.e(TAG, e);
            showToast(R.string.str_error_general_tryagainlater);
        }

        return nextAction;
    }

    private void doNextAction(final int nextAction) {

        PmoLog.v(TAG);

        try {
            switch (nextAction) {
            case NEXT_ACTION_FINISH_ACTIVITY_BY_CANCELLED:
                finishActivityByCancelled();
                break;
            case NEXT_ACTION_FINISH_ACTIVITY_BY_SUCCEEDED:
                finishActivityBySucceeded(mSsCollectionId);
                break;
            case NEXT_ACTION_CREATE_COLLECTION:
                startCreateSsCollectionActivity();
                break;
            case NEXT_ACTION_INVITE_GUESTS:
                startInviteGuestsActivity(mSsCollectionId);
                break;
            default:
                // An unknown action is thrown so that the catch below finishes the activity as
                // cancelled.
                throw new IllegalStateException("invalid action: " + nextAction);
            }

        } catch (Exception e) {
            PmoLog.e(TAG, e);

            showToast(R.string.str_error_general_tryagainlater);

            // とりあえずActivityをfinishさせておく
            finishActivityByCancelled();
        }
    }

    private void finishActivityByCancelled() {
        PmoLog.v(TAG);
        setResult(RESULT_CANCELED);
        finish();
    }

    private void finishActivityBySucceeded(String newCollectionId) {
        PmoLog.v(TAG);
        Intent intent = new Intent();
        // Same extra key the creation result is read from in decideNextAction.
        intent.putExtra("jp.co.draratro.tablet.PersonalSpace.KEY_SS_COLLECTION_ID", newCollectionId);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void startCreateSsCollectionActivity() {
        PmoLog.v(TAG);
        Intent intent = new Intent(this, SsCreateCollectionActivity.class);
        startActivityForResult(intent, INTENT_REQUEST_CREATE_COLLECTION);
    }

    private void startInviteGuestsActivity(String newCollectionId) {
        PmoLog.v(TAG);
        Intent intent = new Intent(this, SsInviteGuestsActivity.class);
        // The action and the ID extra tell the invitation screen which new collection to invite
        // guests to.
        intent.setAction("jp.co.draratro.tablet.PersonalSpace.ACTION_INVITE_TO_NEW_SS_COLLECTION");
        intent.putExtra("jp.co.draratro.tablet.PersonalSpace.KEY_SS_COLLECTION_ID", newCollectionId);
        startActivityForResult(intent, INTENT_REQUEST_INVITE_GUESTS);
    }

}
