/*
 * Shows a modal dialog that lets the user pick local photos to upload into one collection and
 * records the state of every photo it offered. show builds the view, starts a LocalImageFetcher
 * and starts a loader whose ListedPhotoAsyncTaskLoader result fills the grid adapter. The adapter
 * reports selection counts through onSelectedCountChanged, which updates the label and enables
 * Add. Add hands the selected photos to UploadHelper, and both Add and Close write a per-photo
 * status into SsShortcutSettings before dismiss stops the fetcher, the loader and the listener.
 * The callbacks rely on fields that show sets.
 */
package com.draratro.pmo.pmoa.sscollection.shortcut;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.draratro.pmo.pmoa.localgallery.imagefetcher.LocalImageFetcher;
import com.draratro.pmo.pmoa.localphoto.LocalPhoto;
import com.draratro.pmo.pmoa.localphoto.RecordedDateAscComparator;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;
import com.draratro.pmo.pmoa.sscollection.model.SsCollection;
import com.draratro.pmo.pmoa.upload.UploadHelper;
import com.draratro.pmo.pmoa.util.sitecatalyst.SiteCatalystHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import jp.co.draratro.tablet.PersonalSpace.R;

public class SsShortcutUploadDialog implements
        LoaderManager.LoaderCallbacks<ArrayList<ListedPhoto>>, SsShortcutLocalPhotoListAdapter.SelectedCountListener {

    private static final String TAG = SsShortcutUploadDialog.class.getSimpleName();

    /**
     * initLoader and destroyLoader both use this id. It must be unique among the loaders of the
     * host Activity, because that LoaderManager belongs to the activity.
     */
    private static final int LOAD_ID = 0;

    private Activity mActivity;
    private AlertDialog mDialog;

    private String mCollectionId;

    private LocalImageFetcher mImageFetcher;

    private SsShortcutLocalPhotoListAdapter mListAdapter;
    private LoaderManager mLoaderManager;
    private View mNoPhotosView;
    private GridView mPhotoGridView;
    private Button mAddButton;
    private TextView mSelectedItemsText;

    /**
     * This list stays null until the loader delivers a non-empty list. While it is null, Close
     * saves nothing, and the save inside Add logs an error and returns.
     */
    private ArrayList<ListedPhoto> mPhotoList;

    @SuppressLint("InflateParams")
    public void show(final Activity activity, final SsCollection collection) {
        PmoLog.v(TAG);

        // A second show while the dialog is visible is ignored and keeps the existing fetcher and
        // loader. After dismiss, every field is rebuilt.
        if (mDialog != null && mDialog.isShowing()) {
            return;
        }

        mActivity = activity;
        // Clearing the list keeps a list from an earlier showing from being saved against the new
        // collection before the loader reports.
        mPhotoList = null;

        View body = LayoutInflater.from(activity).inflate(R.layout.ss_shortcut_upload_dialog_body, null);

        Resources res = activity.getResources();
        mCollectionId = collection.getCollectionId();
        // This check runs before the fetcher or loader start, so a failure leaves nothing running;
        // the exception propagates to the caller of show.
        if (TextUtils.isEmpty(mCollectionId)) {
            PmoLog.e(TAG, "mCollectionId == empty");
            throw new IllegalArgumentException("mCollectionId == empty");
        }
        TextView collectionNameText = (TextView)body.findViewById(R.id.text_collection_name);
        collectionNameText.setText(
                res.getString(R.string.str_label_collection_title, collection.getTitle()));

        mNoPhotosView = body.findViewById(R.id.scroll_no_photos);
        mPhotoGridView = (GridView)body.findViewById(R.id.grid_photos);
        mImageFetcher = new LocalImageFetcher(mActivity);
        mImageFetcher.start();

        mListAdapter = new SsShortcutLocalPhotoListAdapter(mActivity, mImageFetcher);
        mListAdapter.setSelectedCountListener(this);
        mPhotoGridView.setAdapter(mListAdapter);
        mLoaderManager = mActivity.getLoaderManager();
        // initLoader reuses a loader that still exists under this id. dismiss destroys it, so each
        // new show triggers a fresh load.
        mLoaderManager.initLoader(LOAD_ID, null, this);

        mAddButton = (Button)body.findViewById(R.id.btn_add);
        mAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The upload and save run first, and dismiss then stops the fetcher and destroys
                // the loader whether or not they succeeded, because onClickAdd catches its own
                // exceptions.
                onClickAdd(activity);
                dismiss();
            }
        });

        Button closeButton = (Button)body.findViewById(R.id.btn_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickClose();
                dismiss();
            }
        });

        mSelectedItemsText = (TextView)body.findViewById(R.id.text_selected_items);
        // The label starts at zero and Add stays disabled until the adapter reports a selection.
        updateSelectedCount(0);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.str_action_add_photo)
                .setView(body);

        mDialog = builder.create();
        // With both cancel paths turned off, the user can close the dialog only through Add or
        // Close, so one of the save paths runs first.
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setCancelable(false);
        mDialog.show();

        SiteCatalystHelper.sendPageName("UI-DLG-1SS_UPLOAD_SHORTCUT");
    }

    /**
     * Each step is null-guarded, so dismiss works before show or when called twice. The dialog
     * object is kept, and its isShowing check lets a later show proceed.
     */
    public void dismiss() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        if (mListAdapter != null) {
            mListAdapter.setSelectedCountListener(null);
        }
        if (mLoaderManager != null) {
            mLoaderManager.destroyLoader(LOAD_ID);
        }
        if (mImageFetcher != null) {
            mImageFetcher.stop();
        }
    }

    private void onClickAdd(Context context) {
        try {
            LongSparseArray<LocalPhoto> selectedItems = mListAdapter.getSelectedItems();
            uploadSelectedPhotos(context, mCollectionId, selectedItems);
            // This runs only if uploadSelectedPhotos returns without throwing; an exception skips
            // both the status save and the event.
            saveListedPhotosStatus(mActivity, mPhotoList, selectedItems, true);
            SiteCatalystHelper.sendEvent("AddItemToSsCollectionFrom",
                    "AddItemFrom",
                    "SsUploadShortcut");
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    private void onClickClose() {
        try {
            // If nothing was loaded, no photo was offered, so there is no status to record.
            if (mPhotoList == null || mPhotoList.isEmpty()) {
                return;
            }
            LongSparseArray<LocalPhoto> selectedItems = mListAdapter.getSelectedItems();
            saveListedPhotosStatus(mActivity, mPhotoList, selectedItems, false);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    private static void uploadSelectedPhotos(Context context, String collectionId,
            LongSparseArray<LocalPhoto> selectedPhotos) {
        if (selectedPhotos == null) {
            PmoLog.e(TAG, "selectedItems == null");
            return;
        }
        // Null values in the selection are skipped. For example, three selected entries with one
        // null value queue two uploads.
        ArrayList<LocalPhoto> uploadPhotoList = new ArrayList<LocalPhoto>(selectedPhotos.size());
        for (int i = 0; i < selectedPhotos.size(); i++) {
            LocalPhoto photo = selectedPhotos.valueAt(i);
            if (photo == null) {
                PmoLog.e(TAG, "photo == null");
                continue;
            }
            uploadPhotoList.add(photo);
        }

        // The order that RecordedDateAscComparator gives here is the order the photos reach
        // UploadHelper.
        Collections.sort(uploadPhotoList, new RecordedDateAscComparator());

        UploadHelper.startUploadPhotosToSsCollection(context, collectionId, uploadPhotoList);
    }

    @SuppressLint("UseSparseArrays")
    private static void saveListedPhotosStatus(Context context, ArrayList<ListedPhoto> photoList,
            LongSparseArray<LocalPhoto> selectedItems, boolean isUploaded) {
        if (photoList == null) {
            PmoLog.e(TAG, "photoList == null");
            return;
        }
        SsShortcutSettings settings = SsShortcutSettings.getInstance(context);
        // The statuses are merged into the previously saved map. Entries for photos absent from
        // this list are kept, and an entry with the same content id is replaced.
        HashMap<Long, ListedPhoto> listedPhotoList = settings.getLastListedPhotos();
        if (listedPhotoList == null) {
            listedPhotoList = new HashMap<Long, ListedPhoto>(photoList.size());
        }
        for (ListedPhoto listedPhoto : photoList) {
            if (listedPhoto == null) {
                PmoLog.e(TAG, "photo == null");
                continue;
            }
            if (listedPhoto.mLocalPhoto == null) {
                PmoLog.e(TAG, "listedPhoto.mLocalPhoto == null");
                continue;
            }
            long contentId = listedPhoto.mLocalPhoto.mContentId;
            // Selection is tested by looking up the LocalPhoto's mContentId as a key in the
            // selected array.
            final boolean isSelected = (selectedItems.indexOfKey(contentId) >= 0);
            if (isSelected) {
                // Selected photos get 1 on Add and 2 on Close, and unselected photos get 3 on
                // either button. For example, with five listed and two selected, Close stores 2
                // twice and 3 three times. The ListedPhoto objects in mPhotoList are modified in
                // place.
                listedPhoto.mStauts = isUploaded ? 1 : 2;
            } else {
                listedPhoto.mStauts = 3;
            }
            listedPhotoList.put(contentId, listedPhoto);
        }
        // The whole merged map is written back on every call.
        settings.setLastListedPhotos(listedPhotoList);
    }

    @Override
    public Loader<ArrayList<ListedPhoto>> onCreateLoader(int id, Bundle args) {
        Loader<ArrayList<ListedPhoto>> loader = new ListedPhotoAsyncTaskLoader(mActivity);
        // forceLoad starts the background load at once instead of waiting for the LoaderManager to
        // start it.
        loader.forceLoad();
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<ListedPhoto>> loader, ArrayList<ListedPhoto> photoList) {
        // A null or empty result swaps the grid for the no-photos view and leaves mPhotoList null,
        // so Add stays disabled and Close saves nothing.
        if (photoList == null || photoList.isEmpty()) {
            mPhotoGridView.setVisibility(View.GONE);
            mNoPhotosView.setVisibility(View.VISIBLE);
            return;
        }
        mPhotoList = photoList;
        mListAdapter.setPhotoList(mPhotoList);
        mListAdapter.notifyDataSetChanged();
        // The count is recomputed from the adapter rather than assumed to be zero, because the
        // adapter may already hold selections.
        updateSelectedCount();
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<ListedPhoto>> loader) {
    }

    @Override
    public void onSelectedCountChanged(int selectedCount) {
        updateSelectedCount(selectedCount);
    }

    private void updateSelectedCount() {
        if (mListAdapter == null) {
            PmoLog.e(TAG, "mListAdapter == null");
            return;
        }
        final int selectedCount = mListAdapter.getSelectedCount();
        updateSelectedCount(selectedCount);
    }

    /**
     * The null checks cover calls made before show sets the fields. Add is enabled only for a
     * positive count, so a count of 0 disables it.
     */
    private void updateSelectedCount(int selectedCount) {
        if (mActivity == null) {
            PmoLog.e(TAG, "mActivity == null");
            return;
        }
        if (mSelectedItemsText == null) {
            PmoLog.e(TAG, "mSelectedItemsText == null");
            return;
        }
        Resources res = mActivity.getResources();
        mSelectedItemsText.setText(
                res.getString(R.string.str_format_selected, selectedCount));
        if (mAddButton != null) {
            mAddButton.setEnabled((selectedCount <= 0) ? false : true);
        }
    }
}
