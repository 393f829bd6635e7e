/*
 * Lists upload items and reacts to taps on them. `onResume` registers this activity as an upload
 * model observer and `onPause` removes it. Model changes are posted through a main-thread
 * `Handler` to refresh the adapter. Tapping a succeeded item starts `StartupActivity` with an
 * action for its collection, open collection or calendar, then finishes this screen. Tapping any
 * other item opens `UploadItemDialog`, whose callbacks retry or cancel the upload by source path.
 * Each resume also shows or hides an auto-upload note from the saved setting and checks the hash
 * library, showing a blocking error dialog if it cannot be linked.
 */
package com.draratro.pmo.pmoa.uploadprogress;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.draratro.pmo.pmoa.activity.actionbar.ActionBar;
import com.draratro.pmo.pmoa.activity.actionbar.ActionBarActivity;
import com.draratro.pmo.pmoa.application.PmoBaseActivity;
import com.draratro.pmo.pmoa.application.PmoWebConnect;
import com.draratro.pmo.pmoa.application.diskcache.AppSettingStore;
import com.draratro.pmo.pmoa.startup.StartupActivity;
import com.draratro.pmo.pmoa.upload.model.UploadItemDto;
import com.draratro.pmo.pmoa.upload.model.UploadItemResult;
import com.draratro.pmo.pmoa.upload.model.UploadModelHelper;
import com.draratro.pmo.pmoa.upload.model.UploadModelObserver;
import com.draratro.pmo.pmoa.util.PmoLog;
import com.draratro.pmo.pmoa.util.SQHashUtil;
import com.draratro.pmo.pmoa.util.sitecatalyst.SiteCatalystHelper;

import jp.co.draratro.tablet.PersonalSpace.R;

public class UploadItemListActivity extends ActionBarActivity
    implements AdapterView.OnItemClickListener, UploadModelObserver {

    private static final String TAG = UploadItemListActivity.class.getSimpleName();

    private Handler mHandler;

    private UploadItemListAdapter mListAdaptar;
    private TextView mAllSyncTextView;

    public UploadItemListActivity() {
        super("UI-UL-ITEM_PROGRESS");
    }
    @Override
    protected PmoWebConnect createPmoWebConnect(PmoBaseActivity activity) {
        // Returns null rather than a connection object for this screen.
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any exception during setup is only logged, which can leave `mListAdaptar`,
        // `mAllSyncTextView` or `mHandler` unset for the later callbacks.
        try {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.upload_item_list_activity);
            Resources res = getResources();

            // up ナビゲーションを実装するかどうか
            boolean isUpNavigation = true;

            // インテントのチェック
            Intent intent = getIntent();
            // Up navigation stays on unless the intent carries exactly the show-upload-progress
            // action; a null intent or empty action keeps the default.
            if (intent != null) {
                String action = intent.getAction();
                if (!TextUtils.isEmpty(action)) {
                    if (action.equals("jp.co.draratro.tablet.PersonalSpace.ACTION_SHOW_UPLOAD_PROGRESS")) {
                        // この action で起動された場合は、Upの矢印は無し
                        isUpNavigation = false;
                    }
                }
            }

            if (isUpNavigation) {
                // The icon drawable and the icon action are switched together, so the arrow
                // indicator appears only when up navigation is active.
                mActionBar.setMainTitleAndIcon(
                    res.getString(R.string.str_status_uploadprogress),
                    res.getDrawable(R.drawable.img_appicon_actionbar_withindicator),
                    ActionBar.IconAction.ICON_ACTION_UP_NAVIGATION);
            }
            else {
                mActionBar.setMainTitleAndIcon(
                    res.getString(R.string.str_status_uploadprogress),
                    res.getDrawable(R.drawable.img_appicon_actionbar_noindicator),
                    ActionBar.IconAction.ICON_ACTION_NORMAL);
            }

            UploadItemListView listView = (UploadItemListView)findViewById(R.id.uploadItemList_listView);
            mListAdaptar = new UploadItemListAdapter(this, getApplication(), R.layout.upload_item_list_item);
            listView.setAdapter(mListAdaptar);
            listView.setOnItemClickListener(this);

            mAllSyncTextView = (TextView)findViewById(R.id.uploadItemList_textView);
            mAllSyncTextView.setText(R.string.str_note_upload_allsync);
            // A tap sends the "Finish" event, pairing with the "Start" event sent when the note
            // becomes visible, then opens the settings screen.
            mAllSyncTextView.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SiteCatalystHelper.sendEvent("ShowAllSyncSolicitation",
                            "ShowAllSyncSolicitation", "Finish");
                    startAllSyncSettingsActivity();
                }
            });
            // The note starts hidden so that the first `showAllSyncText` call from `onResume` sees
            // a change and sends its "Start" event.
            hideAllSyncText();

            // A `Handler` built with no arguments binds to the creating thread's looper, here the
            // UI thread, which `updatedModel` relies on.
            mHandler = new Handler();

        }
        catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();

            // Registration here and removal in `onPause` limit model notifications to the time the
            // screen is in the foreground.
            UploadModelHelper.addModelObserverForManual(this, this);

            updateListView();
            mListAdaptar.onActivityResume();

            // The library is probed on every resume, so the error dialog can reappear each time
            // the screen returns.
            showErrorDialogIfLibNotFound(this);
        }
        catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    @Override
    protected void onPause() {
        try {
            super.onPause();

            UploadModelHelper.removeModelObserverForManual(this, this);
            mListAdaptar.onActivityPause();
        }
        catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void updatedModel(UploadModelObserver.ChangedStatus status) {

        // `notifyDataSetChanged` is posted rather than called directly so it runs on the UI
        // thread; if `onCreate` failed before creating the handler, updates are dropped.
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListAdaptar.notifyDataSetChanged();
                }
            });
        }
    }

    /* アイテムをクリックしたときの処理 */
    @Override
    public void onItemClick(AdapterView<?> paramAdapterView, View paramView, int position, long paramLong) {

        try {
            final UploadItemDto item = mListAdaptar.getItem(position);

            if (item == null) {
                throw new IllegalStateException("item == null");
            }

            UploadItemResult result = item.mResult;
            // 成功していたら、画像が所属する場所を開く
            if (result == UploadItemResult.SUCCEEDED) {

                String pmoItemId = item.mPmoItemId;
                String collectionId = item.mAlbumId;
                String ssColectionId = item.mSsCollectionId;

                // Destination precedence is album id, then open collection id, then calendar. For
                // example, an item with both ids set opens the album.
                if (!TextUtils.isEmpty(collectionId)) {
                    startMyCollectionActivity(collectionId, pmoItemId);
                }
                else if (!TextUtils.isEmpty(ssColectionId)) {
                    startSsCollectionActivity(ssColectionId, pmoItemId);
                }
                else {
                    startCalendarActivity(pmoItemId);
                }
            }
            else {

                // Both callbacks act on the same captured item, which is final so the anonymous
                // class can use it.
                UploadItemDialog.DialogActionListener listener = new UploadItemDialog.DialogActionListener() {

                    @Override
                    public void onRetryClicked() {
                        retryUpload(item);
                    }

                    @Override
                    public void onCancelClicked() {
                        deleteUploadItem(item);
                    }
                };
                UploadItemDialog.show(this, item, listener);
            }
        }
        catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    private void startCalendarActivity(String pmoItemId) {

        // `FLAG_ACTIVITY_CLEAR_TOP` together with `finish()` means this list is not left on the
        // back stack after navigating away.
        Intent intent = new Intent(this, StartupActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction("jp.co.draratro.tablet.PersonalSpace.ACTION_SHOW_CALENDAR");
        intent.putExtra("jp.co.draratro.tablet.PersonalSpace.KEY_ITEM_ID", pmoItemId);
        startActivity(intent);
        finish();
    }

    private void startMyCollectionActivity(String collectionId, String pmoItemId) {

        Intent intent = new Intent(this, StartupActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction("jp.co.draratro.tablet.PersonalSpace.ACTION_SHOW_MY_COLLECTION_DETAIL");
        intent.putExtra("jp.co.draratro.tablet.PersonalSpace.KEY_MY_COLLECTION_ID", collectionId);
        intent.putExtra("jp.co.draratro.tablet.PersonalSpace.KEY_ITEM_ID", pmoItemId);
        this.startActivity(intent);
        finish();
    }

    private void startSsCollectionActivity(String ssCollectionId, String pmoItemId) {

        Intent intent = new Intent(this, StartupActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction("jp.co.draratro.tablet.PersonalSpace.ACTION_SHOW_SS_COLLECTION_DETAIL");
        intent.putExtra("jp.co.draratro.tablet.PersonalSpace.KEY_SS_COLLECTION_ID", ssCollectionId);
        intent.putExtra("jp.co.draratro.tablet.PersonalSpace.KEY_ITEM_ID", pmoItemId);
        this.startActivity(intent);
        finish();
    }

    private void startAllSyncSettingsActivity() {

        Intent intent = new Intent(this, StartupActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction("jp.co.draratro.tablet.PersonalSpace.ACTION_SHOW_ALLSYNC_SETTINGS");
        this.startActivity(intent);
        finish();
    }

    private void updateListView() {
        updateAllSyncSettingView();
        if(null != mListAdaptar) {
            mListAdaptar.notifyDataSetChanged();
        }
    }

    /**
     * The note is shown only while auto upload is disabled in the stored settings.
     */
    private void updateAllSyncSettingView() {
        AppSettingStore settings = AppSettingStore.getInstance(UploadItemListActivity.this);
        if(!settings.isAutoUploadEnbled()) {
            showAllSyncText();
        } else {
            hideAllSyncText();
        }
    }

    private void showAllSyncText() {
        // The "Start" event fires only on a hidden-to-visible change, so repeated resumes with the
        // note already visible send nothing.
        if(mAllSyncTextView.getVisibility() != View.VISIBLE) {
            mAllSyncTextView.setVisibility(View.VISIBLE);
            SiteCatalystHelper.sendEvent("ShowAllSyncSolicitation",
                    "ShowAllSyncSolicitation", "Start");
        }
    }

    private void hideAllSyncText() {
        mAllSyncTextView.setVisibility(View.GONE);
    }

    private void retryUpload(UploadItemDto item) {
        try {
            // The retry is keyed by the item's source path; failures are logged and the dialog has
            // already been dismissed.
            UploadModelHelper.retryManualUploadOneItemByUser(this, item.mSrcPath);
        }
        catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    private void deleteUploadItem(UploadItemDto item) {

        // Each failed check throws into the local catch, which logs it and skips the cancel call.
        try {
            if (item == null) {
                throw new IllegalStateException("item is null.");
            }
            if (TextUtils.isEmpty(item.mSrcPath)) {
                throw new IllegalStateException("srcPath is empty");
            }
            if (item.mStatus == null) {
                throw new IllegalStateException("item.mStatus is null.");
            }

            UploadModelHelper.cancelManualUploadOneItemByUser(this, item.mSrcPath);
        }
        catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    private static void showErrorDialogIfLibNotFound(Activity activity) {

        try {
            // The call serves as a probe: `UnsatisfiedLinkError` means the native library could
            // not be linked. It is caught before the broader `Error` because it is a subclass;
            // other errors are only logged.
            SQHashUtil.getLibraryVersion();
        }
        catch (UnsatisfiedLinkError ule) {
            showNoLibraryErrorDialog(activity);
            return;
        }
        catch (Error err) {
            PmoLog.e(TAG, err);
            return;
        }
    }

    /**
     * The dialog cannot be cancelled or dismissed by an outside touch, so OK is the only way out,
     * and OK finishes the calling activity.
     */
    private static void showNoLibraryErrorDialog(final Activity activity) {

        SiteCatalystHelper.sendPageName("UI-ERR-NOLIB_UPLOAD");
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.str_error_upload_uploadfailed);
        builder.setMessage(R.string.str_error_upload_nohashlibrary);
        builder.setPositiveButton(
            R.string.str_btn_ok,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    activity.finish();
                }
            }
        );
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

}
