/*
 * Shows the Selective Share collections in a ListView fed by SsCollectionListAdapter, and in
 * select mode returns the tapped collection's ID to the caller instead of opening its detail
 * screen. onCreate builds the adapter, the OOBE view and the hidden update notification. onResume
 * handles any pending activity result, forwards a detail request carried by the launch intent,
 * then reloads the list and shows the OOBE view when the list is known to be empty. As the SsList
 * listener, the activity turns fetch, restore and update callbacks into OOBE visibility changes,
 * list reloads and error toasts, with mDoesShowError limiting repeated toasts. The PmoSsConnect
 * from createPmoWebConnect is shared with the adapter, and the shortcut observer is registered in
 * onResume and removed in onPause.
 */
package com.draratro.pmo.pmoa.sscollection.list;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.draratro.pmo.pmoa.activity.actionbar.ActionBar;
import com.draratro.pmo.pmoa.activity.actionbar.ActionBarActivity;
import com.draratro.pmo.pmoa.application.ActivityResultDto;
import com.draratro.pmo.pmoa.application.PmoBaseActivity;
import com.draratro.pmo.pmoa.application.PmoWebConnect;
import com.draratro.pmo.pmoa.application.locale.LocaleUtil;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.settings.SettingsActivity;
import com.draratro.pmo.pmoa.sscollection.detail.SsCollectionDetailActivity;
import com.draratro.pmo.pmoa.sscollection.introduction.SsIntroductionActivity;
import com.draratro.pmo.pmoa.sscollection.member.SsCollectionCreateControlActivity;
import com.draratro.pmo.pmoa.sscollection.model.SelectiveShare;
import com.draratro.pmo.pmoa.sscollection.model.SsCollection;
import com.draratro.pmo.pmoa.sscollection.model.SsList;
import com.draratro.pmo.pmoa.sscollection.pmo.PmoSsConnect;
import com.draratro.pmo.pmoa.sscollection.shortcut.SsShortcutSettings;
import com.draratro.pmo.pmoa.sscollection.shortcut.SsShortcutSettingsObserver;
import com.draratro.pmo.pmoa.util.OoBEUtil;
import com.draratro.pmo.pmoa.util.PmoLog;
import com.draratro.pmo.pmoa.util.UpdateNotficationUtil;
import com.draratro.pmo.pmoa.util.sitecatalyst.SiteCatalystHelper;

import java.util.ArrayList;

import jp.co.draratro.tablet.PersonalSpace.R;

/**
 * Show Selective Share collection list.
 */
public class SsCollectionListActivity
    extends ActionBarActivity 
    implements SsCollectionListItemView.OnSelectCollecitonListener,
               SsList.SsCollectionListListener,
               SsShortcutSettingsObserver {
    
    private static final String TAG = "SsCollectionListActivity";

    // Intent for this Activity (for internal use only)
    private static final int INTENT_REQUEST_CREATE_SS_COLLECTION = 1;
    /**
     * Request codes given to startActivityForResult and matched against
     * mActivityResult.mRequestCode in onResume; any other code makes onResume throw and log.
     */
    private static final int INTENT_REQUEST_SHOW_SS_COLLECTION_DETAIL = 2;

    // for Select Ss Collection
    public static final String INTENT_KEY_SELECTED_COLLECTION_IDS =
            "com.draratro.pmo.pmoa.sscollection.list.INTENT_KEY_SELECTED_COLLECTION_IDS";

    /**
     * Boolean extra read from the detail screen's result; true makes onResume clear the
     * new-collection list and refetch everything.
     */
    public static final String INTENT_KEY_IS_UPDATED_SS_COLLECTION =
            "com.draratro.pmo.pmoa.sscollection.list.INTENT_KEY_IS_UPDATED_SS_COLLECTION";

    /**
     * Zero means browse mode; set to 1 only when launched with the select action. Nonzero makes
     * item taps return IDs, makes the OOBE button cancel, and switches menu and title to select
     * mode on each resume.
     */
    private int mSelectableCount;
    private ListView mSsListView;
    private OoBEUtil mOobeUtil;
    private View mOobeView;
    private View mUpdateNotification;
    private SsCollectionListAdapter mSsListAdapter;
    private SelectiveShare mSelectiveShare;
    private PmoSsConnect mPmoSsConnect;
    /**
     * Lets one error toast through per run of failures; showResponseErrorToast clears it after a
     * toast, and a SUCCEEDED status or refreshSsList sets it back to true.
     */
    private boolean mDoesShowError = true;


    public SsCollectionListActivity() {
        super(null);
        // The shared SelectiveShare instance taken here is released in onDestroy.
        mSelectiveShare = SelectiveShare.getInstance();
    }
    
    @Override
    protected PmoWebConnect createPmoWebConnect(PmoBaseActivity activity) {
        // The connection is created once and reused; if the adapter already exists it gets the
        // connection here, otherwise onCreate passes it, so the adapter ends up with it whichever
        // runs later.
        if (mPmoSsConnect == null) {
            mPmoSsConnect = new PmoSsConnect(activity);
        }
        if (mSsListAdapter != null) {
            mSsListAdapter.setPmoSsConnect(mPmoSsConnect);
        }
        return mPmoSsConnect;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            setActionBarType(ActionBar.ActionBarType.ACTIONBAR_TYPE_OVERLAY);
            setActionBarMode(ActionBar.ActionBarMode.ACTIONBAR_MODE_TRANSLUCENT);

            super.onCreate(savedInstanceState);
            setContentView(R.layout.ss_collection_list_activity);

            Resources resources = getResources();

            mActionBar.setMainTitleAndIcon(
                    resources.getString(R.string.str_common_pm_ss),
                    resources.getDrawable(R.drawable.img_appicon_actionbar_withindicator),
                    ActionBar.IconAction.ICON_ACTION_UP_NAVIGATION);

            mSsListAdapter = new SsCollectionListAdapter(this, mSelectiveShare, this);
            mSsListAdapter.setDisplayMetrics(mDisplayMetrics);
            // mPmoSsConnect may still be null here; createPmoWebConnect hands it to the adapter
            // once it exists.
            mSsListAdapter.setPmoSsConnect(mPmoSsConnect);

            mSsListView = (ListView) findViewById(R.id.ss_list);
            mSsListView.setAdapter(mSsListAdapter);
            
            Intent intent = getIntent();
            if (intent != null) {
                String action = intent.getAction();
                if (action != null) {
                    // Only this exact action enables select mode; a missing or different action
                    // leaves mSelectableCount at 0.
                    if (action.equals("jp.co.draratro.tablet.PersonalSpace.ACTION_SELECT_SS_COOLECTION")) {
                        mSelectableCount = 1;
                    }
                }
            }
            
            mOobeUtil = new OoBEUtil();
            
            // The OOBE variant depends on the mode: in browse mode its button logs an event and
            // starts collection creation, in select mode it finishes with RESULT_CANCELED.
            if (mSelectableCount == 0) {
                mOobeView = mOobeUtil.addOobeView(this, 8);
                mOobeUtil.setOnOobeButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SiteCatalystHelper.sendEvent("CreateSsCollection", 
                                "CreateSsCollectionByOobeButton", "Start");

                        createSsCollection();
                    }
                });
            } else {
                mOobeView = mOobeUtil.addOobeView(this, 9);
                mOobeUtil.setOnOobeButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finishActivityWithResultCode(null, RESULT_CANCELED);
                    }
                });
            }
            // The OOBE view starts hidden; onResume shows it only after the list count is known.
            mOobeUtil.hide(mOobeView);
            mOobeUtil.setOnOobeLinkClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openSsUsagePage();
                }
            });

            // "New" view
            mUpdateNotification = UpdateNotficationUtil.addNotificationView(this);
            // Kept hidden until onCollectionListUpdateFound shows it; tapping it refetches the
            // list and hides it again.
            mUpdateNotification.setVisibility(View.GONE);
            
            mUpdateNotification.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    refreshSsList();
                }
            });
        }
        catch (Exception ex) {
            // Any failure during setup is logged and not rethrown, so the activity stays open.
            PmoLog.e(TAG, ex);
        }
    }

    /**
     * Sets mDoesShowError back to true so the first failure of the new fetch is toasted, has the
     * adapter drop its list and refetch with this activity as listener, then hides the "New"
     * notification.
     */
    private void refreshSsList() {
        try {
            mDoesShowError = true;

            if (mSsListAdapter == null) {
                throw new IllegalStateException("mSsListAdapter == null");
            }
            mSsListAdapter.refreshSsList(this);

            if (mUpdateNotification != null) {
                mUpdateNotification.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            PmoLog.e(TAG, ex);
        }
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();
            
            // The result is taken and cleared at once so a later onResume does not handle it a
            // second time.
            ActivityResultDto result = mActivityResult;
            mActivityResult = null;
            if (result != null) {
                switch (result.mRequestCode) {
                    // After a successful create, the new collection's detail screen opens and
                    // onResume returns early, skipping the list reload; the reload happens when
                    // the detail screen returns.
                    case INTENT_REQUEST_CREATE_SS_COLLECTION:
                        if (result.mResultCode == RESULT_OK) {
                            if (result.mIntent == null) {
                                throw new IllegalStateException("result.mIntent == null");
                            }

                            String collectionId = result.mIntent.getStringExtra(
                                    "jp.co.draratro.tablet.PersonalSpace.KEY_SS_COLLECTION_ID");
                            if (TextUtils.isEmpty(collectionId)) {
                                throw new IllegalStateException("collectionId == empty");
                            }

                            showSsCollectionDetail(collectionId);
                            return;
                        }
                        break;

                    // If the detail screen reports a change, the new-collection list is cleared
                    // and a full refetch starts; in every case the normal reload below still runs.
                    case INTENT_REQUEST_SHOW_SS_COLLECTION_DETAIL:
                        if (result.mIntent != null) {
                            if (result.mIntent.getBooleanExtra(INTENT_KEY_IS_UPDATED_SS_COLLECTION, false)) {
                                mSsListAdapter.clearNewCollectionList();
                                refreshSsList();
                            }
                        }
                        break;

                    // The exception is caught at the bottom of onResume and logged, so the rest of
                    // the resume work is skipped.
                    default:
                        throw new IllegalStateException("invalid result.mRequestCode: " + result.mRequestCode);
                }
            }

            // Check the intent requested SS Collection detail.
            Intent intent = getIntent();
            if (intent != null) {
                // Clearing the intent keeps the forwarded detail action from being replayed on the
                // next resume.
                setIntent(null);
                String action = intent.getAction();
                if (!TextUtils.isEmpty(action)) {
                    if (action.equals("jp.co.draratro.tablet.PersonalSpace.ACTION_SHOW_SS_COLLECTION_DETAIL")) {
                        showSsCollectionDetail(intent);
                        return;
                    }
                }
            }                

            // Clearing the loaded set makes every row bind as not yet loaded again.
            mSsListAdapter.clearLoadedStatus();

            mOobeUtil.setEnable(this, mOobeView);
            // updateSsList returns null when no list is available yet or the call failed; only a
            // known count of 0 shows the OOBE view. A null count, like a count of 3, hides it.
            Integer listCount = mSsListAdapter.updateSsList(this);
            
            boolean doesPageNameSent;
            if ((listCount != null) && (listCount == 0)) {
                doesPageNameSent = showOobe();
            } else {
                doesPageNameSent = hideOobe();
            }
            
            // showOobe and hideOobe send the page name only when visibility changes; otherwise it
            // is sent here from the current visibility, so each resume reaching this point sends
            // one list page name.
            if (!doesPageNameSent) {
                String pageName = mOobeUtil.isVisible() ? "UI-VIEW-SS_NO" : "UI-VIEW-SS";
                SiteCatalystHelper.sendPageName(pageName);
            }

            // Select mode is reapplied on every resume because the action bar and menu are set up
            // again.
            if (mSelectableCount != 0) {
                customizeViewToSelectMode();
            }
            // Registered here and removed in onPause, so update() only runs while the activity is
            // in the foreground.
            SsShortcutSettings.addObserver(this);
        }
        catch (Exception ex) {
            PmoLog.e(TAG, ex);
        }
    }
    
    /**
     * Switches to the select menu, the select title and icon, and the select-mode background, and
     * shows a back button that finishes with RESULT_CANCELED.
     */
    private void customizeViewToSelectMode() {
        Resources resources = getResources();
        replaceOptionsMenu(R.menu.ss_collection_list_select);

        mActionBar.setMainTitleAndIcon(
                resources.getString(R.string.str_action_general_selectmylists),
                resources.getDrawable(R.drawable.img_appicon_actionbar_noindicator),
                ActionBar.IconAction.ICON_ACTION_SELECT);
        mActionBar.setBackgroundSelectMode();

        Button backBtn = (Button) findViewById(R.id.ss_list_str_btn_back);
        if (backBtn != null) {
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishActivityWithResultCode(null, RESULT_CANCELED);
                }
            });
            backBtn.setVisibility(View.VISIBLE);
        }
        
        SiteCatalystHelper.sendPageName("UI-UL-ITEM_TOSS");
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        try {
            mOobeUtil.setDisable(mOobeView);
            SsShortcutSettings.removeObserver(this);
        }
        catch (Exception ex) {
            PmoLog.e(TAG, ex);
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the SelectiveShare instance taken in the constructor.
        SelectiveShare.releaseInstance();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        // The OOBE layout is recomputed for the new configuration, and the adapter gets the
        // current metrics so getView stops reusing rows built for the old width.
        mOobeUtil.updateLayout(this, mOobeView);
        
        if (mSsListAdapter != null) {
            mSsListAdapter.setDisplayMetrics(mDisplayMetrics);
        }
    }

    /**
     * Returns true only when the OOBE view was hidden before, the one case in which the page name
     * is sent here.
     */
    private boolean showOobe() {
        boolean doesPageNameSent = false;
        if (!mOobeUtil.isVisible()) {
            SiteCatalystHelper.sendPageName("UI-VIEW-SS_NO");
            doesPageNameSent = true;
        }
        mOobeUtil.show(this, mOobeView);
        return doesPageNameSent;
    }
    
    private boolean hideOobe() {
        boolean doesPageNameSent = false;
        if (mOobeUtil.isVisible()) {
            SiteCatalystHelper.sendPageName("UI-VIEW-SS");
            doesPageNameSent = true;
        }
        mOobeUtil.hide(mOobeView);
        
        return doesPageNameSent;
    }
    
    /*
     * OptionsMenu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ss_collection_list, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled menu items return true; unknown IDs are passed to the superclass and its answer
        // is returned.
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.menu_account_settings:
                showSettings();
                break;

            case R.id.menu_create_sscollection:
                // The event label records whether creation started while the OOBE view was
                // showing.
                if (mOobeUtil.isVisible()) {
                    SiteCatalystHelper.sendEvent("CreateSsCollection", 
                            "CreateSsCollectionByOobeActionbar", "Start");
                } else {
                    SiteCatalystHelper.sendEvent("CreateSsCollection", 
                            "CreateSsCollection", "Start");
                }
                
                createSsCollection();
                break;

            case R.id.menu_refresh:
                refreshSsList();
                break;

            case R.id.menu_view_ss_help_page:
                openSsHelpPage();
                break;

            case R.id.menu_view_ss_introduction:
                showSsIntroduction();
                break;

            case R.id.menu_view_ss_usage_page:
                openSsUsagePage();
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    private void showSettings() {
        try {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
        }
        catch (Exception ex) {
            PmoLog.e(TAG, ex);
            showToast(R.string.str_error_general_tryagainlater);
        }
    }

    private void createSsCollection() {
        Intent intent = new Intent(this, SsCollectionCreateControlActivity.class);
        startActivityForResult(intent, INTENT_REQUEST_CREATE_SS_COLLECTION);
    }

    private void showSsCollectionDetail(String collectionId) {
        Intent intent = new Intent(this, SsCollectionDetailActivity.class);
        // This is the same extra key onResume reads from a successful create result.
        intent.putExtra("jp.co.draratro.tablet.PersonalSpace.KEY_SS_COLLECTION_ID", collectionId);

        startActivityForResult(intent, INTENT_REQUEST_SHOW_SS_COLLECTION_DETAIL);
    }

    /**
     * Forwards the external intent's action and all its extras to the detail screen so it receives
     * the original request.
     */
    private void showSsCollectionDetail(Intent srcIntent) {
        Intent intent = new Intent(this, SsCollectionDetailActivity.class);
        intent.setAction(srcIntent.getAction());

        Bundle bundle = srcIntent.getExtras();
        if (bundle != null) {
            intent.putExtras(bundle);
        }

        startActivityForResult(intent, INTENT_REQUEST_SHOW_SS_COLLECTION_DETAIL);
    }

    private void showSsIntroduction() {
        Intent intent = new Intent(this, SsIntroductionActivity.class);
        startActivity(intent);
    }


    private void openSsUsagePage() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(LocaleUtil.getSsUsageUrl()));
        // The URL opens in a separate task with whatever app handles ACTION_VIEW.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void openSsHelpPage() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(LocaleUtil.getSsHelpUrl(this)));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
    
    
    /*
     *  implemented interfaces
     */

    /**
     * Called from {@link SsCollectionListItemView}.
     * @see SsCollectionListItemView.OnSelectCollecitonListener
     */
    @Override
    public void onCollectionSelected(SsCollection collection) {

        try {
            if (collection == null) {
                throw new IllegalStateException("collection == null");
            }

            String collectionId = collection.getCollectionId();
            if (TextUtils.isEmpty(collectionId)) {
                throw new IllegalStateException("collectionId == empty");
            }

            // In browse mode the tap opens the detail screen; in select mode a one-element ID list
            // is returned with RESULT_OK and the activity finishes. A null collection or empty ID
            // throws and shows a try-again toast.
            if (mSelectableCount == 0) {
                showSsCollectionDetail(collectionId);
            } else {
                ArrayList<String> collectionIds = new ArrayList<String>();
                collectionIds.add(collectionId);
                finishActivityWithResultCode(collectionIds, RESULT_OK);
            }
        } catch (Exception ex) {
            PmoLog.e(TAG, ex);
            showToast(R.string.str_error_general_tryagainlater);
        }
    }

    private void finishActivityWithResultCode(
            @Nullable ArrayList<String> collectionIds,
            int resultCode) {
        Intent intent = new Intent();
        // collectionIds is null on cancel; the extra is still put, so callers get an intent in
        // both cases.
        intent.putExtra(INTENT_KEY_SELECTED_COLLECTION_IDS, collectionIds);
        setResult(resultCode, intent);
        finish();
    }

    /**
     * Returns true for every status other than SUCCEEDED. A run of failures shows one toast: two
     * CONNECTION_ERROR statuses in a row show the no-network toast once, and a later SUCCEEDED
     * re-arms it.
     */
    private boolean showResponseErrorToast(WebRequestManager.ResponseStatus status) {
        boolean result = false;
        switch (status) {
            case SUCCEEDED:
                mDoesShowError = true;
                break;

            case CONNECTION_ERROR:
                if (mDoesShowError) {
                    showToast(R.string.str_error_general_nonetwork);
                    mDoesShowError = false;
                }
                result = true;
                break;

            default:
                if (mDoesShowError) {
                    mDoesShowError = false;
                    showToast(R.string.str_error_general_tryagainlater);
                }
                result = true;
                break;
        }
        return result;
    }

    @Override
    public void onCollectionListFetched(WebRequestManager.ResponseStatus status, int size) {
        PmoLog.d(TAG, "status: " + status);

        // OOBE visibility and the list are updated only on success; on error the current rows stay
        // as they are.
        if (!showResponseErrorToast(status)) {
            if (size == 0) {
                showOobe();
            } else {
                hideOobe();
            }
            mSsListAdapter.updateSsList(this);
        }
    }

    @Override
    public void onCollectionListRestored(WebRequestManager.ResponseStatus status, int size) {
        PmoLog.d(TAG, "status: " + status);
        // Unlike the fetch callback, OOBE visibility changes only on success, but the adapter
        // reloads for every status.
        if (status == WebRequestManager.ResponseStatus.SUCCEEDED) {
            if (size == 0) {
                showOobe();
            } else {
                hideOobe();
            }
        }
        mSsListAdapter.updateSsList(this);
    }

    @Override
    public void onCollectionListUpdateFound() {
        if (mUpdateNotification != null) {
            mUpdateNotification.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams params =
                    (RelativeLayout.LayoutParams) mUpdateNotification.getLayoutParams();
            // The top margin equals the action bar height so the notification sits below the
            // overlay action bar.
            params.topMargin = mActionBar.getHeight();
        }
    }

    @Override
    public void onErrorOccurred(WebRequestManager.ResponseStatus status) {
        PmoLog.d(TAG, "status: " + status);
        // The call is made for its toast and flag update; the return value is not used.
        if (showResponseErrorToast(status)) {
        }
    }

    @Override
    public void update() {
        // A shortcut settings change only redraws the existing rows; nothing is fetched.
        mSsListAdapter.notifyDataSetChanged();
    }
}
