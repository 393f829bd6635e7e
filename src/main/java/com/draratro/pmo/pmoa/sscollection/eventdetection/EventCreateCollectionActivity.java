/*
 * Lets the user pick photos taken since an event started and create a shared collection from them.
 * onCreate builds the list and its header, with the title preset to the event's start date and a
 * count of selected photos, and then starts a loader for local photos from the event start until
 * now. When the photos arrive they are sorted newest first and handed to the adapter, which marks
 * every one as selected. The create button sends a creation request through SelectiveShare and
 * shows a progress dialog. onSsCollectionCreated closes the dialog and then either shows an error
 * or starts the upload, registers the shortcut settings and a notification, and returns the new
 * collection id to the caller.
 */
package com.draratro.pmo.pmoa.sscollection.eventdetection;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.util.LongSparseArray;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.draratro.pmo.pmoa.activity.actionbar.ActionBar;
import com.draratro.pmo.pmoa.activity.actionbar.ActionBarActivity;
import com.draratro.pmo.pmoa.application.PmoBaseActivity;
import com.draratro.pmo.pmoa.application.PmoWebConnect;
import com.draratro.pmo.pmoa.application.exception.ConnectFailedException;
import com.draratro.pmo.pmoa.application.exception.LimitReachedException;
import com.draratro.pmo.pmoa.application.locale.LocaleUtil;
import com.draratro.pmo.pmoa.localgallery.imagefetcher.LocalImageFetcher;
import com.draratro.pmo.pmoa.localphoto.LocalPhoto;
import com.draratro.pmo.pmoa.localphoto.LocalPhotoAsyncTaskLoader;
import com.draratro.pmo.pmoa.localphoto.RecordedDateAscComparator;
import com.draratro.pmo.pmoa.localphoto.RecordedDateDescComparator;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.sscollection.SsSiteCatalystHelper;
import com.draratro.pmo.pmoa.sscollection.model.SelectiveShare;
import com.draratro.pmo.pmoa.sscollection.model.SsList;
import com.draratro.pmo.pmoa.sscollection.pmo.PmoSsConnect;
import com.draratro.pmo.pmoa.sscollection.shortcut.ListedPhoto;
import com.draratro.pmo.pmoa.sscollection.shortcut.SsShortcutNotification;
import com.draratro.pmo.pmoa.sscollection.shortcut.SsShortcutSettings;
import com.draratro.pmo.pmoa.upload.UploadHelper;
import com.draratro.pmo.pmoa.util.DisplayUtil;
import com.draratro.pmo.pmoa.util.Keyboard;
import com.draratro.pmo.pmoa.util.PmoLog;
import com.draratro.pmo.pmoa.util.sitecatalyst.SiteCatalystHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import jp.co.draratro.tablet.PersonalSpace.R;

/**
 * Acts as the photo loader's callback, the listener for the collection-creation result and the
 * adapter's selection-count listener, so all three asynchronous paths come back into this
 * activity.
 */
public class EventCreateCollectionActivity extends ActionBarActivity implements
        LoaderManager.LoaderCallbacks<ArrayList<LocalPhoto>>,
        SsList.CreateSsCollectionListener,
        EventCreateCollectionListAdapter.SelectedCountListener {

    private static final String TAG = EventCreateCollectionActivity.class.getSimpleName();

    /**
     * The same connection is passed to createSsCollection and to requestAvatarImage after creation
     * succeeds.
     */
    private PmoSsConnect mPmoSsConnect; //Keep this instance
    /**
     * Taken from the singleton when the field is initialised; createSsCollection refuses to run if
     * it is null.
     */
    private SelectiveShare mSelectiveShare = SelectiveShare.getInstance();

    private EditText mTitleEditText;
    private TextView mSelectedPhotosText;
    private ProgressDialog mCreatingDialog;

    private LocalImageFetcher mImageFetcher;
    private ListView mListView;
    private EventCreateCollectionListAdapter mListAdapter;
    private View mSplashView;
    /**
     * Stays null until onLoadFinished gets a non-empty list; onResume uses this to tell whether
     * loading has finished, and uploadSelectedPhotos walks it to build the listed-photo map.
     */
    private ArrayList<LocalPhoto> mPhotoList;

    public EventCreateCollectionActivity() {
        // Analytics view name for a normal launch; onCreate replaces it when the activity was
        // started from the badge.
        super("UI-NEW_EVENT_STEP2");
    }

    @Override
    protected PmoWebConnect createPmoWebConnect(PmoBaseActivity activity){
        // Created once and then reused, so repeated calls return the same instance that is stored
        // in mPmoSsConnect.
        if (mPmoSsConnect == null) {
            mPmoSsConnect = new PmoSsConnect(activity);
        }
        return mPmoSsConnect;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // If any setup step throws, the error is logged, a try-again toast is shown and the
        // activity finishes with RESULT_CANCELED.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.event_create_collection_activity);

            /* launch action */
            Intent intent = getIntent();
            String action = null;
            if (intent != null) {
                action = intent.getAction();
            }

            final boolean startFromBadge;
            // A badge launch changes the analytics view name and sets a flag that the create
            // button's listener captures for the analytics events it later sends.
            if ("jp.co.draratro.tablet.PersonalSpace.ACTION_START_EVENT_DETECTION_FROM_BADGE".equals(action)) {
                setViewName("UI-NEW_EVENT_STEP2_BY_BADGE");
                startFromBadge = true;
            } else {
                startFromBadge = false;
            }

            /* Local Variables */
            Resources res = getResources();
            mActionBar.setMainTitleAndIcon(
                    res.getString(R.string.str_action_create_photo_album),
                    res.getDrawable(R.drawable.img_appicon_actionbar_noindicator),
                    ActionBar.IconAction.ICON_ACTION_NORMAL);
            mActionBar.setBackgroundSsDefault();

            mImageFetcher = new LocalImageFetcher(this);


            /* List View Adjustment */
            int columnMargin = res.getDimensionPixelSize(R.dimen.event_detection_photo_margin);
            Context context = this;
            DisplayMetrics displayMetrics = DisplayUtil.getDisplayMetrics(context);
            // Three columns share the screen width after four margins, two outer and two between
            // the cells; for example a width of 1080 px with a 12 px margin gives (1080 - 48) / 3
            // = 344 px per thumbnail.
            int photoSize = (displayMetrics.widthPixels - (columnMargin * 4)) / 3;
            LayoutInflater layoutInflater = getLayoutInflater();

            // List View
            mListView = (ListView) findViewById(R.id.list_view_photo_album);
            View headerView = layoutInflater.inflate(R.layout.event_create_collection_header, mListView, false);
            // The header is not selectable and is added before setAdapter, which older platform
            // versions require for header views.
            mListView.addHeaderView(headerView, null, false);

            // List Adapter
            mListAdapter = new EventCreateCollectionListAdapter(this, mImageFetcher, photoSize);
            mListAdapter.setSelectedCountListener(this);
            mListView.setAdapter(mListAdapter);
            mListView.setDivider(null);

            /* Header View Adjustment */
            // Album Title
            long eventStartedTime = EventStatus.getInstance(this).getEventStartedTime();
            String eventStartedDate =
                    LocaleUtil.getAbbreviatedYearMonthDayText(this, eventStartedTime);

            mTitleEditText = (EditText) headerView.findViewById(R.id.edit_title);
            mTitleEditText.setText(eventStartedDate);
            // Moves the cursor to the end of the preset date so typing adds to it rather than to
            // its start.
            mTitleEditText.setSelection(mTitleEditText.getText().length());

            // Summary Photos
            mSelectedPhotosText = (TextView) headerView.findViewById(R.id.txt_added_photos);
            // Runs before any photos are loaded, when the adapter has no selection yet, so the
            // label first shows 0.
            updateSelectedCount();

            Button createButton = (Button) findViewById(R.id.btn_create_photo_album);
            createButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The title is read when the button is tapped, so it includes any edits the
                    // user made to the preset date.
                    createSsCollection(mTitleEditText.getText().toString(), startFromBadge);
                }
            });

            /* transparent splash view for loading */
            mSplashView = findViewById(R.id.view_splash);

            // Loading is started last, once the adapter and the splash view it depends on are
            // ready.
            startLoadLocalPhotos();

        } catch (Exception e) {
            PmoLog.e(TAG, e);
            showToast(R.string.str_error_general_tryagainlater);
            finishActivityByCancel();
        }
    }

    @Override
    protected void updateStatusBarColorIfLollipop() {
        setStatusBarColorIfLollipop(R.color.status_bar_white);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The thumbnail fetcher runs only while the activity is in the foreground; onPause stops
        // it again.
        mImageFetcher.start();

        // Only the grid is redrawn here, so the current selection is kept when coming back from
        // pause.
        if (mPhotoList != null) {
            //close transparent view
            mSplashView.setVisibility(View.GONE);
            //Update thumbnail grid
            mListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping the fetcher here pairs with the start in onResume.
        mImageFetcher.stop();
        //Hide Software Keyboard
        Keyboard.hide(this, mTitleEditText);
    }

    private void startLoadLocalPhotos() {
        LoaderManager loaderManager = this.getLoaderManager();
        // Uses loader id 0; if a loader with that id already exists, for example after a rotation,
        // it is reused and onCreateLoader is not called again.
        loaderManager.initLoader(0, null, this);
    }

    @Override
    public Loader<ArrayList<LocalPhoto>> onCreateLoader(int id, Bundle bundle) {
        // asynctaskloader stores the result as local cache
        // when orientation change occurs, the app uses the cache.
        EventStatus eventCache = EventStatus.getInstance(this);
        // The photo window runs from the event start time up to the moment the loader is created.
        long startTime = eventCache.getEventStartedTime();
        long endTime = System.currentTimeMillis();
        Loader<ArrayList<LocalPhoto>> loader =
                new LocalPhotoAsyncTaskLoader(this, startTime, endTime, 1);
        // forceLoad starts the background load as soon as the loader is created.
        loader.forceLoad();
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<LocalPhoto>> loader,
            ArrayList<LocalPhoto> photoList) {
        // With no photos there is nothing to select, so the activity shows an error and finishes
        // without setting a result.
        if (photoList == null || photoList.isEmpty()) {
            showToast(R.string.str_error_general_withoutcode);
            this.finish();

        } else {
            // Newest photos first
            Collections.sort(photoList, new RecordedDateDescComparator());
            // This is the only place mPhotoList is set, and from here on the adapter holds the
            // same list object.
            mPhotoList = photoList;
            // Update the adapter with the current list.
            mListAdapter.setPhotoList(mPhotoList);
            mListAdapter.notifyDataSetChanged();
            // setPhotoList has just selected every loaded photo, so the label now matches the list
            // size, for example 7 photos loaded gives a count of 7.
            updateSelectedCount();
            //close transparent view
            mSplashView.setVisibility(View.GONE);
        }
    }

    /**
     * Nothing is released here; the adapter keeps its reference to the last delivered list.
     */
    @Override
    public void onLoaderReset(Loader<ArrayList<LocalPhoto>> loader) {
    }

    private void updateSelectedCount() {
        // Asks the adapter for its count, which is 0 before the photo list has been set.
        int selectedCount = mListAdapter.getSelectedCount();
        mSelectedPhotosText.setText(getString(R.string.str_label_added_photos, selectedCount));
    }

    @Override
    public void onSelectedCountChanged(int selectedCount) {
        // Called by the adapter after each thumbnail tap, with the new size of the selection.
        mSelectedPhotosText.setText(getString(R.string.str_label_added_photos, selectedCount));
    }

    /**
     * Validation failures are thrown and caught below, where they are only logged. The result of
     * the request arrives later in onSsCollectionCreated, which also closes the progress dialog
     * shown here.
     */
    private void createSsCollection(String title, boolean startFromBadge) {
        PmoLog.v(TAG);

        try {
            if (mSelectiveShare == null) {
                throw new IllegalStateException("mSelectiveShare == null");
            }

            // Check: title is empty?
            if (TextUtils.isEmpty(title)) {
                showToast(R.string.str_error_general_noinput);
                // Thrown only to skip the request; the user has already seen the no-input toast.
                throw new IllegalArgumentException("title == empty");
            }

            // Passes this activity as the listener, so the result is delivered to
            // onSsCollectionCreated.
            mSelectiveShare.createSsCollection(title, "", mPmoSsConnect,
                    this);
            showCreatingProgress();

            // Analytics are sent when the request is issued, before it is known whether creation
            // succeeded.
            sendCreateEventToSiteCatalyst(this, mListAdapter.getSelectedItems(), startFromBadge);

        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * Sends nothing when the selection is null or empty. A badge launch is tagged as such;
     * otherwise notification type 1 maps to the detection tag and 2 to the reminder tag, and any
     * other type is logged and nothing is sent.
     */
    private static void sendCreateEventToSiteCatalyst(final Context context,
                                                      LongSparseArray<LocalPhoto> selectedItems,
                                                      boolean startFromBadge) {
        if (selectedItems != null && selectedItems.size() > 0) {

            String notifyType;

            if (startFromBadge) {
                notifyType = "EdLaunchFromBadge";

            } else {
                EventStatus eventStatus = EventStatus.getInstance(context);
                int notificationType = eventStatus.getShownNotificationType();

                switch (notificationType) {
                    case 1:
                        notifyType = "EdNotifDetection";
                        break;
                    case 2:
                        notifyType = "EdNotifRemind";
                        break;
                    default:
                        PmoLog.e(TAG, "Illegal Notification Type: " + notificationType);
                        return;
                }
            }

            // Sends two events in a row, first the origin of the added items and then the finished
            // creation.
            SiteCatalystHelper.sendEvent("AddItemToSsCollectionFrom",
                    "AddItemFrom",
                    notifyType);

            SiteCatalystHelper.sendEvent("CreateSsCollection",
                    "CreateSsCollection",
                    "Finish");
        }
    }

    /**
     * Each status is turned into an exception so that one catch block per outcome chooses the user
     * feedback. Only a success with a non-empty id goes on to the upload and shortcut steps.
     */
    @Override
    public void onSsCollectionCreated(WebRequestManager.ResponseStatus status, String collectionId, String title) {
        PmoLog.v(TAG, "ResponseStatus: " + status);

        // The dialog is closed before the status is checked, so it goes away on every outcome.
        dismissCreatingProgress();

        try {
            switch (status) {
                case SUCCEEDED:
                    // A success without an id is handled like any other unexpected status, as a
                    // general error.
                    if (TextUtils.isEmpty(collectionId)) {
                        // not chance
                        throw new IllegalStateException("collectionId == empty");
                    }
                    break;
                case LIMIT_REACHED:
                    throw new LimitReachedException();
                case CONNECTION_ERROR:
                    throw new ConnectFailedException();
                default:
                    // not chance
                    throw new IllegalStateException("status: " + status);
            }
        } catch (LimitReachedException e) {
            PmoLog.e(TAG, e);
            showCreateLimitErrorDialog();
            return;
        } catch (ConnectFailedException e) {
            // After a network error the activity stays open, so the user can tap create again.
            PmoLog.e(TAG, e);
            showToast(R.string.str_error_general_nonetwork);
            return;
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            showToast(R.string.str_error_general_tryagainlater);
            return;
        }

        // The event's reminder is held back once a collection is made from it.
        EventStatus.getInstance(this).setNowAsCollectionCreatedTime();

        //Request to set selective share avatar image
        EventCollectionCreatedImage.requestAvatarImage(this, mPmoSsConnect);

        //upload selected photos
        Pair<LocalPhoto, HashMap<Long, ListedPhoto>> result = uploadSelectedPhotos(collectionId);
        // Null when nothing was selected; the shortcut notification is still posted in that case.
        LocalPhoto coverPhoto = result.first;
        HashMap<Long, ListedPhoto> listedPhotoMap = result.second;

        //ss collection apply shortcut
        startShortcutNotification(this, collectionId, title, coverPhoto, listedPhotoMap);
        // Called only after the upload has been started and the shortcut has been registered.
        finishActivityByOk(collectionId);
    }

    private void showCreatingProgress() {
        PmoLog.v(TAG);

        // If a dialog is already referenced, a second one is not created; the error is logged and
        // the existing dialog is kept.
        if (mCreatingDialog != null) {
            PmoLog.e(TAG, "mCreatingDialog != null");

        } else {
            mCreatingDialog = new ProgressDialog(this);
            mCreatingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mCreatingDialog.setMessage(getString(R.string.str_status_creating));
            mCreatingDialog.setCancelable(false);
            mCreatingDialog.setCanceledOnTouchOutside(false);
            mCreatingDialog.show();
        }
    }

    private void dismissCreatingProgress() {
        PmoLog.v(TAG);

        // The field is cleared only when the dialog was showing, which lets showCreatingProgress
        // build a new one the next time.
        if (mCreatingDialog != null && mCreatingDialog.isShowing()) {
            mCreatingDialog.dismiss();
            mCreatingDialog = null;
        }
    }

    private void showCreateLimitErrorDialog() {
        // The dialog cannot be cancelled or dismissed by an outside touch, so its OK button is the
        // only way out, and that button finishes the activity with RESULT_CANCELED.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK)
                .setTitle(R.string.str_status_failedtocreate)
                .setMessage(R.string.str_error_ss_createlimit)
                .setPositiveButton(R.string.str_btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finishActivityByCancel();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * @param newCollectionId created ss collection id
     * @return cover photo (null if no photo is selected) and listed photos of all loaded photos
     */
    @SuppressLint("UseSparseArrays")
    private Pair<LocalPhoto, HashMap<Long, ListedPhoto>> uploadSelectedPhotos(String newCollectionId) {

        // Every loaded photo goes into the map, whether it was selected or not. Only the selected
        // photos are sorted oldest first and uploaded. The cover is the oldest selected photo: for
        // example, with selected photos taken at 10:00 and 09:00, the sort puts the 09:00 photo
        // first and it becomes the cover.
        LocalPhoto coverPhoto = null;
        // Sized for all loaded photos, because every photo gets an entry and not only the selected
        // ones.
        HashMap<Long, ListedPhoto> listedPhotoMap = new HashMap<Long, ListedPhoto>(mPhotoList.size());

        LongSparseArray<LocalPhoto> selectedItems = mListAdapter.getSelectedItems();

        ArrayList<LocalPhoto> uploadPhotoList = new ArrayList<LocalPhoto>(selectedItems.size());

        //Extract selected photos & regist all photos to shortcutSettings db
        for (LocalPhoto photo : mPhotoList) {
            if (photo == null) {
                // Impossible case
                PmoLog.e(TAG, "photo == null");
                continue;
            }

            // Selection is tested by content id, the key the adapter uses in its selection array.
            boolean isSelected = (selectedItems.indexOfKey(photo.mContentId) >= 0);
            if (!isSelected) {
                // got here in unselected photos
                listedPhotoMap.put(photo.mContentId, new ListedPhoto(photo, 3));
                continue;
            }

            // got here in selected photos
            listedPhotoMap.put(photo.mContentId, new ListedPhoto(photo, 1));
            uploadPhotoList.add(photo);
        }

        // Nothing was selected, so no upload is started; the cover stays null while the full map
        // is still returned for the shortcut settings.
        if (uploadPhotoList.isEmpty()) {
            PmoLog.e(TAG, "uploadItemList == empty");
            return new Pair<LocalPhoto, HashMap<Long, ListedPhoto>>(coverPhoto, listedPhotoMap);
        }

        // Uploading photos
        // notes:
        // uploadItemList is already contains at least 1 element
        Collections.sort(uploadPhotoList, new RecordedDateAscComparator());
        UploadHelper.startUploadPhotosToSsCollection(this, newCollectionId, uploadPhotoList);
        // The content id of the first photo after the sort is looked up in the selection array to
        // get the cover's LocalPhoto.
        coverPhoto = selectedItems.get(uploadPhotoList.get(0).mContentId);

        return new Pair<LocalPhoto, HashMap<Long, ListedPhoto>>(coverPhoto, listedPhotoMap);
    }

    private void startShortcutNotification(final Context          context,
                                           final String           albumId,
                                           final String           albumTitle,
                                           final LocalPhoto       coverItem,
                                           final HashMap<Long, ListedPhoto> contentIdListedPhotoHashMap) {
        //Set Shortcut Setting DB from EventStatus
        EventStatus eventStatus = EventStatus.getInstance(this);
        // The shortcut settings are keyed by the album id and record the event start time together
        // with the map of listed photos by content id. The notification uses the cover photo,
        // which may be null.
        long eventStartedTime = eventStatus.getEventStartedTime();
        SsShortcutSettings ssShortcutSettings = SsShortcutSettings.getInstance(context);
        ssShortcutSettings.setShortcutSettings(albumId, eventStartedTime, contentIdListedPhotoHashMap);

        //Shortcut Notify
        SsShortcutNotification.notifyWithPhoto(this, albumId, albumTitle, coverItem);

        //Add SC signal for SS Shortcut
        SsSiteCatalystHelper.sendSsShortcutEnabledAutomatically();
    }

    private void finishActivityByOk(String newCollectionId) {
        // pass createdSsCollectionId to caller activity
        Intent intent = new Intent();
        // The caller reads the new collection id from the result intent under this key.
        intent.putExtra("jp.co.draratro.tablet.PersonalSpace.KEY_SS_COLLECTION_ID", newCollectionId);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void finishActivityByCancel() {
        // Used both for setup failures and for the creation-limit dialog.
        setResult(RESULT_CANCELED);
        finish();
    }

}// end of EventCreateCollectionActivity.java
