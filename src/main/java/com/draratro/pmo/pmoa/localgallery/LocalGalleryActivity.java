/*
 * Shows local device media in a selectable list, lets the user either pick items or take a photo
 * with the camera, and returns the choice to the caller as an activity result. onCreate reads a
 * request DTO from the launching intent and wires the list view, adapter and image fetcher
 * together. onResume either consumes a pending camera result or restarts the fetcher and reloads
 * content, and onPause stops both. The adapter reports load progress and selection count back
 * through the two listener interfaces, which drive the progress bar, the action bar title and the
 * next button. Every exit goes through finishActivityWithResult, which attaches a
 * LocalGalleryResultIntentDto only for RESULT_OK.
 */
package com.draratro.pmo.pmoa.localgallery;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.draratro.pmo.pmoa.activity.actionbar.ActionBar;
import com.draratro.pmo.pmoa.activity.actionbar.ActionBarActivity;
import com.draratro.pmo.pmoa.application.ActivityResultDto;
import com.draratro.pmo.pmoa.application.PmoBaseActivity;
import com.draratro.pmo.pmoa.application.PmoWebConnect;
import com.draratro.pmo.pmoa.application.locale.LocaleUtil;
import com.draratro.pmo.pmoa.camera.CameraActivity;
import com.draratro.pmo.pmoa.common.CommonItemDto;
import com.draratro.pmo.pmoa.localgallery.imagefetcher.LocalImageFetcher;
import com.draratro.pmo.pmoa.util.DeviceUtil;
import com.draratro.pmo.pmoa.util.PmoLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.co.draratro.tablet.PersonalSpace.R;

/**
 * Implements both adapter listener interfaces so the adapter can report loading and selection
 * changes back to this activity.
 */
public class LocalGalleryActivity extends ActionBarActivity implements LocalGalleryAdapter.LoadStateListener,
    LocalGalleryAdapter.SelectedItemCountListener {

  private static final String TAG = "LocalGalleryActivity";

  /**
   * Request code for the camera launch; onResume matches the returned ActivityResultDto's
   * mRequestCode against it.
   */
  private static final int INTENT_REQUEST_CAMERA_PICTURE = 1;

  private LocalImageFetcher mLocalImageFetcher;

  private LocalGalleryListView mLocalGalleryTable;

  private LocalGalleryAdapter mLocalGalleryAdapter;

  private ProgressBar mLoadingProgress;

  private Button mNextButton;

  /**
   * Next-button label taken from the incoming intent and forwarded to CameraActivity, so both
   * screens show the same label.
   */
  private int mNextButtonTextIdInCameraActivity;

  private LocalGalleryRequestIntentDto mRequestData;

  public LocalGalleryActivity() {
    super("UI-UL-ITEM_DEVICE");
  }

  @Override
  protected PmoWebConnect createPmoWebConnect(PmoBaseActivity parent) {
    return null;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Any exception during setup ends in the catch below, which finishes with RESULT_CANCELED;
    // this includes the deliberate throws for a missing intent or a missing request DTO.
    try {
      // インテントを受け取る
      Intent intent = getIntent();

      if (intent == null) {
        throw new IllegalArgumentException();
      }

      // インテントをクリアする
      setIntent(null);

      // The request DTO supplies the selectable count and both filters used later, so a null here
      // aborts setup.
      mRequestData = intent.getParcelableExtra("INTENT_KEY_LOCAL_GALLERY_DATA");

      if (mRequestData == null) {
        throw new IllegalStateException();
      }

      // 戻るボタン・次へボタンに設定するテキスト
      int backBtnResId =
          intent.getIntExtra("INTENT_KEY_LOCAL_GALLERY_BACK_BTN_RES_ID",
              R.string.str_btn_cancel);
      // When the caller passes no resource ids, the back button defaults to the cancel label and
      // the next button to the upload label.
      int nextBtnResId =
          intent.getIntExtra("INTENT_KEY_LOCAL_GALLERY_NEXT_BTN_RES_ID",
              R.string.str_btn_upload);
      mNextButtonTextIdInCameraActivity = nextBtnResId;

      // イメージフェッチャ作成
      mLocalImageFetcher = new LocalImageFetcher(getApplication());

      setContentView(R.layout.local_gallery_activity);

      // テーブルビューの初期化
      mLocalGalleryTable = (LocalGalleryListView) findViewById(R.id.local_gallery_table);
      mLocalGalleryTable.setDivider(null);
      mLocalGalleryTable.setClickable(false);
      // The list view reports its measured size, and the adapter uses it to size its cells; the
      // null check covers a measure that arrives before the adapter is assigned just below.
      mLocalGalleryTable.setOnMesureListener(new LocalGalleryListView.OnMeasureListener() {
        @Override
        public void measure(int width, int height) {
          if (mLocalGalleryAdapter != null) {
            mLocalGalleryAdapter.setViewSize(mDisplayMetrics, width, height);
          }
        }
      });

      mLocalGalleryAdapter =
          new LocalGalleryAdapter(this, mRequestData.mSelectableCount, mLocalImageFetcher,
              mLocalGalleryTable, mDisplayMetrics, this, this, mRequestData.mFilterForAvator);
      mLocalGalleryTable.setAdapter(mLocalGalleryAdapter);

      Button backButton = (Button) findViewById(R.id.local_gallery_back_btn);
      backButton.setText(backBtnResId);
      backButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          finishActivityByCancel();
        }
      });

      mNextButton = (Button) findViewById(R.id.local_gallery_next_btn);
      mNextButton.setText(nextBtnResId);
      mNextButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          finishActivityForUpload();
        }
      });

      // Starts disabled; updateActionBar enables it only once the selection count is above zero.
      mNextButton.setEnabled(false);

      mLoadingProgress = (ProgressBar) findViewById(R.id.local_gallery_loading_progress);
      // Hidden until startLoadingLocalContents shows it on resume.
      mLoadingProgress.setVisibility(View.GONE);

      // 選択枚数の表示を初期化する
      updateActionBar(0);
    } catch (Exception ex) {
      // 引数が正しくない場合
      PmoLog.e(TAG, ex);
      setResult(Activity.RESULT_CANCELED);
      finish();
    }
  }

  /**
   * Formats the count for the locale and puts it in the title; the next button is enabled only for
   * a count above zero, so a count of 0 disables it. This relies on mActionBar and mNextButton, so
   * it must run only after onCreate has set them up.
   */
  private void updateActionBar(int selectedItemCount) {
    // タイトル更新（選択中のアイテム数）
    String countStr = LocaleUtil.formatIntString(this, selectedItemCount);
    mActionBar.setMainTitleAndIcon(getResources().getString(R.string.str_format_selected, countStr),
        getResources().getDrawable(R.drawable.img_action_done),
        ActionBar.IconAction.ICON_ACTION_SELECT);
    mActionBar.setBackgroundSelectMode();

    mNextButton.setEnabled(selectedItemCount > 0);
  }

  @Override
  protected void onResume() {
    super.onResume();

    // 子アクティビティの結果があれば取得
    if (mActivityResult != null) {

      // The pending result is cleared before it is handled, so it is processed only once.
      ActivityResultDto result = mActivityResult;
      mActivityResult = null;

      boolean success = false;

      switch (result.mRequestCode) {
        case INTENT_REQUEST_CAMERA_PICTURE:
          success = onActivityResultFromCamera(result);
          break;
        default:
          PmoLog.e(TAG, "unknown request code: " + result.mRequestCode);
          break;
      }

      // A successful camera result has already finished the activity with the photo, so the reload
      // is skipped. A cancelled or failed capture falls through and reloads the gallery.
      if (success) {
        return;
      }
    }

    mLocalImageFetcher.start();
    startLoadingLocalContents();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // The fetcher and any running load are stopped here, and onResume restarts both, so no load
    // continues while the activity is paused.
    mLocalImageFetcher.stop();

    // ローカルデータのロード中であれば止める
    mLocalGalleryAdapter.stopLoadingLocalContents();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // onCreate()で初期化に失敗した場合はアダプタが無い
    if (mLocalGalleryAdapter != null) {
      mLocalGalleryAdapter.release();
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    // The title count is read back from the adapter's selection, so it keeps the selection after
    // the change; the content is then reloaded for the new configuration.
    super.onConfigurationChanged(newConfig);
    // アクションバーのテキスト更新
    updateActionBar(mLocalGalleryAdapter.getSelectedItems().size());

    // 表示内容の再読み込み
    startLoadingLocalContents();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    int menuResourceId = 0;
    // The camera menu is inflated only on devices that have a camera.
    if (DeviceUtil.hasCamera(this)) {
      menuResourceId = R.menu.local_gallery_activity_with_camera;
    } else {
      menuResourceId = R.menu.local_gallery_activity;
    }
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(menuResourceId, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    boolean ret = true;

    // Handle item selection
    switch (item.getItemId()) {

      // The action bar icon cancels, the same as the back button and the back key.
      case R.id.actionbar_main_icon:
        // アクションバーのアイコン
        finishActivityByCancel();
        break;

      case R.id.menu_photo:
        // カメラボタン
        startCameraActivity();
        break;

      case R.id.menu_refresh:
        // リフレッシュボタン
        startLoadingLocalContents();
        break;

      default:
        ret = super.onOptionsItemSelected(item);
        break;
    }

    return ret;
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {

    boolean ret = true;

    // The back key goes through the same cancel path as the back button instead of the default
    // handling.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      // 戻るキー
      finishActivityByCancel();
    } else {
      ret = super.onKeyDown(keyCode, event);
    }

    return ret;
  }

  @Override
  public void onSelectedItemCountChanged(int count) {
    updateActionBar(count);
  }

  /**
   * onBeginRequest here is paired with onEndRequest in onLoadFinished.
   */
  @Override
  public void onLoadStarted() {
    // 読み込み開始
    onBeginRequest();
  }

  @Override
  public void onLoadUpdated() {
    // 読み込みが更新されたのでプログレスを非表示にする
    hideLoadingProgress();
  }

  @Override
  public void onLoadFinished(int count, boolean isCanceled) {
    // 一覧取得が完了した
    hideLoadingProgress();

    // The "item not found" toast is shown only for a load that was not cancelled. For example, a
    // load stopped by onPause that reports count 0 shows no toast.
    if (count <= 0) {
      if (!isCanceled) {
        // キャンセルでないのに、表示可能アイテムがない旨、トーストを表示する
        Toast toast = Toast.makeText(this, this.getString(R.string.str_error_general_itemnotfound),
            Toast.LENGTH_LONG);
        toast.show();
      }
    }

    // 読み込み完了
    onEndRequest();
  }

  /**
   * The progress bar shown here is hidden again by onLoadUpdated or onLoadFinished.
   */
  private void startLoadingLocalContents() {
    mLocalGalleryAdapter.startLoadingLocalContents(this, mRequestData.mDisplayContentTypeFilter);
    showLoadingProgress();
  }

  private void showLoadingProgress() {
    mLoadingProgress.setVisibility(View.VISIBLE);
  }

  private void hideLoadingProgress() {
    mLoadingProgress.setVisibility(View.GONE);
  }

  /**
   * カメラを起動
   * 
   * @return 起動の成否
   **/
  private boolean startCameraActivity() {

    boolean ret = false;

    // SDカードが使用できるか判定
    String mediaStatus = Environment.getExternalStorageState();
    // The camera is launched only when external storage reports MEDIA_MOUNTED; otherwise a toast
    // is shown and false is returned.
    if (mediaStatus.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {

      // SDカードが使用できる（存在する）場合

      // カメラ起動
      Intent intent = new Intent(this, CameraActivity.class);
      intent.putExtra("INTENT_KEY_CAMERA_IS_VIDEO_CAPTURE", false);
      intent.putExtra("INTENT_KEY_CAMERA_NEXT_BTN_RES_ID",
          mNextButtonTextIdInCameraActivity);
      // The result comes back through mActivityResult and is handled in onResume.
      startActivityForResult(intent, INTENT_REQUEST_CAMERA_PICTURE);

      ret = true;
    } else {

      // SDカードが使用できない（存在しない）場合

      // トーストを表示する
      Toast toast = Toast.makeText(this, this.getString(R.string.str_error_general_nosdcard), Toast.LENGTH_LONG);
      toast.show();
    }

    return ret;
  }

  /**
   * カメラアクティビティから戻った。
   * 
   * @param result アクティビティの戻り値
   **/
  private boolean onActivityResultFromCamera(ActivityResultDto result) {

    // Returns true only when RESULT_OK carried a CommonItemDto and the activity was finished with
    // it. A cancelled capture returns false, so onResume reloads the gallery. A missing intent or
    // extra throws, is caught, shows a toast and also returns false.
    boolean ret = false;
    try {
      // 引数チェック
      if (result == null) {
        throw new IllegalStateException("result == null");
      }

      if (result.mResultCode == Activity.RESULT_OK) {

        if (result.mIntent == null) {
          throw new IllegalStateException("result.mIntent == null");
        }

        ArrayList<CommonItemDto> selectedItemList = new ArrayList<CommonItemDto>(1);

        // 撮影したアイテムを取得
        Serializable item = result.mIntent.getSerializableExtra("INTENT_KEY_CAMERA_SELECTED_LOCAL_ITEM");
        if (item == null || !(item instanceof CommonItemDto)) {
          throw new IllegalStateException("invalid serializable");
        }
        selectedItemList.add((CommonItemDto) item);

        // Uses the from code 1, while the gallery upload path uses 3 and cancel uses 0.
        finishActivityWithResult(Activity.RESULT_OK, 1, selectedItemList);

        ret = true;
      }
    } catch (IllegalStateException ex) {
      PmoLog.e(TAG, ex);
      Toast toast =
          Toast.makeText(this, this.getString(R.string.str_error_general_itemnotfound),
              Toast.LENGTH_LONG);
      toast.show();
    }

    return ret;
  }

  /**
   * アクティビティ終了のリザルトを詰める
   * 
   * @param resultCode RESULT_OK,RESULT_CANCELED
   * @param from 選択元の領域
   * @param selectedItems 選択したアイテムリスト
   **/
  private void finishActivityWithResult(int resultCode, int from,
      ArrayList<CommonItemDto> selectedItems) {
    // On cancel the intent carries no extra, so a null item list is never wrapped.
    Intent intent = new Intent();
    if (resultCode == Activity.RESULT_OK) {
      LocalGalleryResultIntentDto resultDto = new LocalGalleryResultIntentDto(from, selectedItems);
      intent.putExtra("INTENT_KEY_LOCAL_GALLERY_RESULT", resultDto);
    }
    setResult(resultCode, intent);
    finish();
  }

  /**
   * キャンセルでアクティビティ終了
   **/
  private void finishActivityByCancel() {
    finishActivityWithResult(Activity.RESULT_CANCELED, 0, null);
  }

  /**
   * アップロードでアクティビティ終了
   **/
  private void finishActivityForUpload() {

    // Builds one CommonItemDto per selected entry and skips, with a log, any entry whose item or
    // content is null. If nothing is left, for example two selections that both lack content, the
    // no-selection toast is shown and the activity stays open.
    try {
      // 選択リスト取得
      HashMap<String, InlineItem> selectedItems = mLocalGalleryAdapter.getSelectedItems();
      if (selectedItems == null || selectedItems.isEmpty()) {
        throw new IllegalStateException("selectedItems == empty");
      }

      // リザルト用のリスト作成
      ArrayList<CommonItemDto> itemList = new ArrayList<CommonItemDto>(selectedItems.size());

      for (Map.Entry<String, InlineItem> entry : selectedItems.entrySet()) {
        InlineItem item = entry.getValue();
        if (item != null && item.mContent != null) {
          itemList
              .add(CommonItemDto.createFromFilePath(item.mFilePath, item.mContentType, item.mIsSoundPhoto, item.mContent.mCreatedDate));
        } else {
          PmoLog.e(TAG, "invalid item: " + entry.getKey());
        }
      }

      if (itemList.isEmpty()) {
        throw new IllegalStateException("itemList == empty");
      }

      // Uses the from code 3 for items picked from the gallery list.
      finishActivityWithResult(Activity.RESULT_OK, 3, itemList);

    } catch (IllegalStateException ex) {
      PmoLog.e(TAG, ex);
      showToast(R.string.str_error_general_noselection);
    }
  }
}
