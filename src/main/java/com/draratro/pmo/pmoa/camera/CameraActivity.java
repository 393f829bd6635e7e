/*
 * Launches the system camera app for a photo or a video, shows a preview of what was captured, and
 * hands the captured item back to the caller with RESULT_OK, or finishes with RESULT_CANCELED.
 * When not yet in preview mode, onResume starts the camera. The camera's result, held in
 * mActivityResult, is consumed on the next onResume and routed by request code to the photo or
 * video handler, which builds the item and its preview bitmap. The preview flag, capture kind,
 * button label, item and output Uri survive recreation through the state bundle; the bitmap is
 * rebuilt. The retake button relaunches the camera, and the OK button returns mContentData.
 */
package com.draratro.pmo.pmoa.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.draratro.pmo.pmoa.activity.actionbar.ActionBar;
import com.draratro.pmo.pmoa.activity.actionbar.ActionBarActivity;
import com.draratro.pmo.pmoa.application.ActivityResultDto;
import com.draratro.pmo.pmoa.application.PmoBaseActivity;
import com.draratro.pmo.pmoa.application.PmoWebConnect;
import com.draratro.pmo.pmoa.common.CommonItemDto;
import com.draratro.pmo.pmoa.util.BitmapUtil;
import com.draratro.pmo.pmoa.util.MediaStoreUtil;
import com.draratro.pmo.pmoa.util.PmoLog;
import com.draratro.pmo.pmoa.util.ThumbnailUtil;
import com.draratro.pmo.pmoa.util.imagecache.ImageCache;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.co.draratro.tablet.PersonalSpace.R;

/**
 * Camera Activity
 *
 */
public class CameraActivity extends ActionBarActivity implements View.OnClickListener {
	private static final String TAG = "UploadCameraActivity";

	/**
	 * Request codes passed to startActivityForResult and matched against result.mRequestCode in
	 * onResume.
	 */
	private static final int TAKE_PICTURE_ACTIVITY_CODE = 1;
	private static final int TAKE_VIDEO_ACTIVITY_CODE = 2;

	/**
	 * The only type getOutputMediaFile accepts; any other type makes it return null.
	 */
	private static final int MEDIA_TYPE_PHOTO = 1;

	/**
	 * Result extra that ok() fills with mContentData, which is still null if no capture produced a
	 * path.
	 */
	public static final String INTENT_KEY_CAMERA_SELECTED_LOCAL_ITEM = "INTENT_KEY_CAMERA_SELECTED_LOCAL_ITEM";
	/**
	 * Caller-supplied string resource id for the OK button label; str_btn_upload is used when
	 * absent.
	 */
	public static final String INTENT_KEY_CAMERA_NEXT_BTN_RES_ID = "INTENT_KEY_CAMERA_NEXT_BTN_RES_ID";
	/**
	 * Caller-supplied flag: true records video, false takes a photo.
	 */
	public static final String INTENT_KEY_CAMERA_IS_VIDEO_CAPTURE = "INTENT_KEY_CAMERA_IS_VIDEO_CAPTURE";


	// View
	private ImageView mImageView;
	Button mBtnRetake;
	Button mBtnUpload;

	/**
	 * Kept through onPause so onResume can show it again; rebuilt rather than saved on recreation.
	 */
	private Bitmap mPreviewImage;
	/**
	 * File Uri given to the camera as EXTRA_OUTPUT. It is saved in the bundle because the activity
	 * may be recreated while the camera runs, and the photo handler needs it when no data Uri
	 * comes back.
	 */
	private Uri mPictureOutputUri;

	/**
	 * Set once the camera has been started; while false, onResume launches the camera.
	 */
	private boolean mPreviewMode;
	/**
	 * True means video, for both launching and building the preview.
	 */
	private boolean mCaptureMode;
	private int mOkButtonResId;

	/**
	 * Item from the last successful capture, updated only when the handler gets a usable path.
	 */
	private CommonItemDto mContentData;


	/**
	 * コンストラクタ
	 */
	public CameraActivity() {
		super("UI-UL-ITEM_CAMERA");
	}

	/**
	 * Returning null means this screen opens no web connection.
	 */
	@Override
	protected PmoWebConnect createPmoWebConnect(PmoBaseActivity pmoBaseActivity) {
		// no connection between a consumer and platform.
		// So this class doesn't use WebAPI.
		return null;
	}


	/**
	 * アクティビティ生成（ライフサイクルイベント）
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Layout
		setContentView(R.layout.upload_camera);
		mActionBar.setMainTitleAndIcon(
				getString(R.string.str_action_upload_preview),
				getResources().getDrawable(R.drawable.img_appicon_actionbar_withindicator),
				ActionBar.IconAction.ICON_ACTION_UP_NAVIGATION);

		initActivity();
	}


	/**
	 * 状態保存（ライフサイクルイベント）
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		PmoLog.d(TAG);

		super.onSaveInstanceState(outState);

		outState.putBoolean("PREVIEW_MODE", mPreviewMode);
		outState.putBoolean("CAPTURE_MODE", mCaptureMode);
		outState.putInt("OK_BUTTON_LABEL", mOkButtonResId);
		outState.putSerializable("CONTENT_DATA", mContentData);
		outState.putParcelable("PICTURE_OUTPUT_URI", mPictureOutputUri);
	}

	/**
	 * 状態復元（ライフサイクルイベント）
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		PmoLog.d(TAG);

		super.onRestoreInstanceState(savedInstanceState);

		mPreviewMode = savedInstanceState.getBoolean("PREVIEW_MODE");
		mCaptureMode = savedInstanceState.getBoolean("CAPTURE_MODE");
		mOkButtonResId = savedInstanceState.getInt("OK_BUTTON_LABEL");
		// Must be restored before the next line, since createPreviewImage reads mContentData and
		// mCaptureMode.
		mContentData = (CommonItemDto) savedInstanceState.getSerializable("CONTENT_DATA");
		// The preview bitmap is not kept in the state bundle; it is rebuilt from the content.
		mPreviewImage = mPreviewMode ? createPreviewImage() : null;
		mPictureOutputUri = (Uri) savedInstanceState.getParcelable("PICTURE_OUTPUT_URI");
	}

	/**
	 * アクティビティ開始（ライフサイクルイベント）
	 */
	@Override
	protected void onStart() {
		PmoLog.d(TAG);

		super.onStart();
	}

	/**
	 * アクティビティ再開（ライフサイクルイベント）
	 */
	@Override
	protected void onResume() {
		PmoLog.d(TAG);

		super.onResume();

		// カメラアプリの結果があれば処理する
		if (mActivityResult != null) {
			// Cleared before handling so later resumes do not process the same result again.
			ActivityResultDto result = mActivityResult;
			mActivityResult = null;
			// Any non-OK result, including backing out of a retake, finishes the whole activity as
			// canceled and drops an earlier capture.
			if (result.mResultCode != Activity.RESULT_OK) {
				cancel();
			} else if (result.mRequestCode == TAKE_PICTURE_ACTIVITY_CODE) {
				onTakePictureSuccess(result.mIntent);
			} else if (result.mRequestCode == TAKE_VIDEO_ACTIVITY_CODE) {
				onTakeRecordingSuccess(result.mIntent);
			}
		} else if (!mPreviewMode) {
			// show guidance, then start the camera app once (mPreviewMode is set, and restored, from then on)
			String text = getResources().getString(R.string.str_prompt_to_launch_camera_app);
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
			// launchCameraApp sets mPreviewMode, so returning from the camera does not relaunch
			// it.
			launchCameraApp();
		} else {
			// onPause took the preview off the view
			setPreviewImage(mPreviewImage);
		}
	}

	/**
	 * アクティビティ一時停止（ライフサイクルイベント）
	 */
	@Override
	protected void onPause() {
		PmoLog.d(TAG);

		super.onPause();

		// The bitmap itself stays in mPreviewImage so onResume can show it again.
		if (mImageView != null) {
			// Only the view's drawable is cleared here.
			mImageView.setImageDrawable(null);
		}
	}

	/**
	 * アクティビティ停止（ライフサイクルイベント）
	 */
	@Override
	protected void onStop() {
		PmoLog.d(TAG);

		super.onStop();
	}

	/**
	 * アクティビティ破棄（ライフサイクルイベント）
	 */
	@Override
	protected void onDestroy() {
		PmoLog.d(TAG);

		super.onDestroy();

		// Drops both the view's drawable and the field's reference.
		releaseBitmap();
	}


	/**
	 * onKeyDown
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns RESULT_CANCELED to the caller instead of the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			cancel();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}


	//==========================================================================
	// Private Method
	//==========================================================================

	/**
	 * Initialize Activity.<br>
	 * <br>
	 * Activityの初期化処理
	 */
	private void initActivity() {

		mImageView = (ImageView) findViewById(R.id.uploadCamera_previewImage);

		mBtnRetake = (Button) findViewById(R.id.uploadCamera_str_btn_retake);
		mBtnUpload = (Button) findViewById(R.id.uploadCamera_str_btn_upload);

		mBtnRetake.setOnClickListener(this);
		mBtnUpload.setOnClickListener(this);

		// The caller's capture kind and label for the OK button.
		mCaptureMode = getIntent().getBooleanExtra(INTENT_KEY_CAMERA_IS_VIDEO_CAPTURE, false);
		// initActivity runs from onCreate before onRestoreInstanceState, so on recreation these
		// intent values are then overwritten by the saved ones.
		mOkButtonResId = getIntent().getIntExtra(INTENT_KEY_CAMERA_NEXT_BTN_RES_ID, R.string.str_btn_upload);
		mBtnUpload.setText(mOkButtonResId);
	}


	private void releaseBitmap() {

		if (mImageView != null) {
			mImageView.setImageDrawable(null);
		}
		mPreviewImage = null;
	}

	private int getScreenMaxSize() {
		// The longer screen edge, used as both decode bounds, e.g. 1080x1920 gives 1920.
		int size = mDisplayMetrics.widthPixels > mDisplayMetrics.heightPixels ? mDisplayMetrics.widthPixels : mDisplayMetrics.heightPixels;
		return size;
	}

	private Bitmap getBrokenPhotoImage() {
		int iconSize = getResources().getDimensionPixelSize(R.dimen.content_viewer_icon_size);
		// Placeholder bitmap sized to the full screen, used whenever there is no usable capture.
		Bitmap image = ThumbnailUtil.createBrokenThumbnail(getApplicationContext(), mDisplayMetrics.widthPixels, mDisplayMetrics.heightPixels, iconSize);
		return image;
	}

	private Bitmap createPreviewImage() {
		// No item or an empty path gives the placeholder instead of null.
		if (mContentData == null || TextUtils.isEmpty(mContentData.mPath)) {
			return getBrokenPhotoImage();
		}
		if (mCaptureMode) {
			// Video preview is the mini thumbnail of the file, which may be null.
			return ThumbnailUtils.createVideoThumbnail(mContentData.mPath, MediaStore.Video.Thumbnails.MINI_KIND);
		}
		return getPreviewPhotoImage(mContentData.mPath);
	}

	/**
	 * The Preview of photograph content.<br>
	 * <br>
	 */
	private Bitmap getPreviewPhotoImage(String filePath) {
		// Bitmap
		int maxSize = getScreenMaxSize();
		Bitmap orgBmp = null;
		Bitmap retBmp = null;

		try {
			// Load and resize.
			try {
				// read uri of image and decode
				orgBmp = BitmapUtil.decodeFile(filePath, maxSize, maxSize);
			} catch (OutOfMemoryError e) {
				// retry once after freeing half of the memory cache
				ImageCache.evictHalfFromMemCache();
				// A second OutOfMemoryError goes to the outer catch, which logs it and returns
				// null.
				orgBmp = BitmapUtil.decodeFile(filePath, maxSize, maxSize);
			}
			if (orgBmp == null) {
				// Decode failure returns null; the caller shows it as no preview.
				return retBmp;
			}

			// check orientation and rotation.
			ExifInterface ei = new ExifInterface(filePath);
			int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			// Flipped and transposed EXIF values fall to the default case and are not rotated.
			if (orientation >= 0) {
				Matrix mat = new Matrix();
				switch (orientation) {
				case ExifInterface.ORIENTATION_NORMAL:
					mat.postRotate(0f);
					break;
				case ExifInterface.ORIENTATION_ROTATE_90:
					mat.postRotate(90f);
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					mat.postRotate(180f);
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					mat.postRotate(270f);
					break;
				default:
					mat.postRotate(0f);
					break;
				}
				// A 90 or 270 turn swaps the sides, e.g. a 1920x1440 decode becomes 1440x1920.
				retBmp = Bitmap.createBitmap(orgBmp, 0, 0, orgBmp.getWidth(), orgBmp.getHeight(), mat, true);
			}

		} catch (OutOfMemoryError e) {
			PmoLog.e(TAG, "file: " + filePath, e);
		} catch (IllegalArgumentException e) {
			PmoLog.e(TAG, "file: " + filePath, e);
		} catch (IllegalStateException e) {
			PmoLog.e(TAG, "file: " + filePath, e);
		} catch (IOException e) {
			PmoLog.e(TAG, "file: " + filePath, e);
		}

		// Null whenever one of the caught errors occurred.
		return retBmp;
	}

	/**
	 * Set the image to mImageView if it is not null
	 */
	private void setPreviewImage(Bitmap image) {

		// A null image leaves the view unchanged but still clears mPreviewImage.
		if (image != null) {
			mImageView.setImageDrawable(null);
			mImageView.setImageBitmap(image);
		}
		mPreviewImage = image;
	}

	//-------
	// CAMERA
	//-------
	/**
	 * カメラを起動する
	 */
	private void launchCameraApp() {
		// The old preview is dropped before the camera starts, to free its memory.
		if (mImageView != null) {
			mImageView.setImageDrawable(null);
		}
		mPreviewImage = null;

		if (mCaptureMode) {
			takeRecording();
		} else {
			takePicture();
		}

		mPreviewMode = true;
	}

	/**
	 * カメラを起動して写真を撮影する
	 */
	private void takePicture() {
		Intent in = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		// No storage or no free directory ends the activity as canceled.
		File file = getOutputMediaFile(MEDIA_TYPE_PHOTO);
		if (file == null) {
			cancel();
			return;
		}
		// File Uri read back in onTakePictureSuccess when the camera returns no data.
		mPictureOutputUri = Uri.fromFile(file); // create
		in.putExtra(MediaStore.EXTRA_OUTPUT, mPictureOutputUri);
		startActivityForResult(in, TAKE_PICTURE_ACTIVITY_CODE);
	}

	/**
	 * カメラを起動して動画を撮影する
	 */
	private void takeRecording() {
		// Video capture passes no output location and relies on the Uri returned in the result
		// intent.
		Intent i = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		startActivityForResult(i, TAKE_VIDEO_ACTIVITY_CODE);
	}

	//----------
	// ボタン処理
	//----------
	/**
	 * retake button clicked
	 */
	private void retake() {
		launchCameraApp();
	}

	/**
	 * ok button clicked
	 */
	private void ok() {
		// result ok
		Intent it = new Intent();
		// The item is passed as a Serializable extra.
		it.putExtra(INTENT_KEY_CAMERA_SELECTED_LOCAL_ITEM, (Serializable) mContentData);
		setResult(Activity.RESULT_OK, it);
		finish();
	}

	/**
	 * cancel button clicked
	 */
	private void cancel() {
		// result cancel
		Intent it = new Intent();
		// An empty result intent; the caller gets only the canceled code.
		setResult(Activity.RESULT_CANCELED, it);
		finish();
	}

	//------------------
	// Camera結果ハンドリング
	//------------------
	/**
	 * takePicture() の結果イベントハンドラ
	 */
	private void onTakePictureSuccess(Intent data) {

		CommonItemDto item = null;
		if ((data != null) && (data.getData() != null)) {

			// URI 返却の場合
			Uri uri = data.getData();
			// Only file and content Uris are used; any other scheme leaves item null, which shows
			// the placeholder.
			if (uri.toString().startsWith("file://") || uri.toString().startsWith("content://")) {
				item = CommonItemDto.createFromUri(this, uri);

				// ギャラリーに登録するために画像情報から登録
				MediaStoreUtil.registerContentByScanningFile(getApplication(), uri.getPath(), null/*not scan dir*/);
			}

		} else {
			// URI 返却無し
			Boolean isSoundPhoto = false;
			// The numeric media type passed to the item: 2 when mCaptureMode is set, otherwise 1.
			int fileType = mCaptureMode ? 2 : 1;
			item = CommonItemDto.createFromFilePath(mPictureOutputUri.getPath(), fileType, isSoundPhoto, null/*album Id*/);
			// ギャラリーに登録するために画像情報から登録
			MediaStoreUtil.registerContentByScanningFile(getApplication(), mPictureOutputUri.getPath(), null/*not scan dir*/);
		}

		Bitmap previewImage = null;
		// On failure mContentData keeps its earlier value, so after a failed retake OK still
		// returns the previous capture while the placeholder is shown.
		if (item != null && !TextUtils.isEmpty(item.mPath)) {
			previewImage = getPreviewPhotoImage(item.mPath);
			mContentData = item;
		} else {
			previewImage = getBrokenPhotoImage();
		}
		setPreviewImage(previewImage);
	}

	/**
	 * takeRecording() の結果イベントハンドラ
	 */
	private void onTakeRecordingSuccess(Intent data) {

		CommonItemDto item = null;
		if ((data != null) && (data.getData() != null)) {

			// Uri クエリー
			Uri contentUri = data.getData();
			item = CommonItemDto.createFromUri(this, contentUri);
		}

		Bitmap previewImage = null;
		// Checks only for null, whereas the photo handler also rejects an empty path.
		if ((item != null) && (item.mPath != null)) {
			previewImage = ThumbnailUtils.createVideoThumbnail(item.mPath, MediaStore.Video.Thumbnails.MINI_KIND);
			mContentData = item;
		} else {
			previewImage = getBrokenPhotoImage();
		}
		setPreviewImage(previewImage);
	}


	//==========================================================================
	// Implements OnClickListener
	//==========================================================================
	@Override
	public void onClick(View v) {

		if (v != null) {
			// Clicks from any other view are ignored.
			switch (v.getId()) {
			case R.id.uploadCamera_str_btn_retake:
				retake();
				break;

			case R.id.uploadCamera_str_btn_upload:
				ok();
				break;

			default:
				break;
			}
		}
	}


	//==========================================================================
	// Static Method
	//==========================================================================
	/**
	 * Create a File for saving an image
	 */
	private static File getOutputMediaFile(int type) {
		File mediaFile = null;

		// Without mounted external storage the method returns null and takePicture cancels.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_PICTURES), "PlayMemories Online");
			// Create the storage directory if it does not exist
			if (!mediaStorageDir.exists()) {
				// A directory that cannot be created also gives null.
				if (!mediaStorageDir.mkdirs()) {
					return null;
				}
			}

			// Create a media file name
			Locale currentLocale = Locale.getDefault();
			// Names use seconds, so two photos in the same second become "2024-01-01-120000.jpg"
			// and then "2024-01-01-120000(1).jpg".
			String timeStamp = new SimpleDateFormat("yyyy-MM-dd-HHmmss", currentLocale).format(new Date());
			switch (type) {
			case MEDIA_TYPE_PHOTO:
				// Counts up until a name that does not yet exist is found; the file itself is not
				// created here.
				for (int dupCnt = 0; true; dupCnt++) {
					if (dupCnt > 0) {
						mediaFile = new File(mediaStorageDir.getPath() + File.separator + timeStamp + "(" + dupCnt
								+ ")" + ".jpg");
					} else {
						mediaFile = new File(mediaStorageDir.getPath() + File.separator + timeStamp
								+ ".jpg");
					}
					if (!mediaFile.exists()) {
						break;
					}
				}
				break;
			default:
				return null;
			}
		}

		return mediaFile;
	}


}
