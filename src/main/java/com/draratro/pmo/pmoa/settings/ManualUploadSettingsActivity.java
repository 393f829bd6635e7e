/*
 * Runs the manual-upload settings screen, which shows whether a manual upload is running or has
 * failed and which photo size (full or standard) manual uploads use. onCreate binds two rows.
 * Tapping the status row opens UploadItemListActivity. Tapping the conversion row opens
 * UploadSizeDialog, and its choice flows into updateUploadSize, which relabels the row and saves
 * the choice to AppSettingStore. Between onResume and onPause the activity is registered as an
 * UploadModelObserver, and every model change is posted through mHandler to refresh the status
 * text and spinner. onResume also re-reads the stored size, so both rows are current each time the
 * screen returns.
 */
package com.draratro.pmo.pmoa.settings;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.draratro.pmo.pmoa.activity.actionbar.ActionBar;
import com.draratro.pmo.pmoa.activity.actionbar.ActionBarActivity;
import com.draratro.pmo.pmoa.application.diskcache.AppSettingStore;
import com.draratro.pmo.pmoa.upload.model.UploadModelHelper;
import com.draratro.pmo.pmoa.upload.model.UploadModelObserver;
import com.draratro.pmo.pmoa.uploadprogress.UploadItemListActivity;
import com.draratro.pmo.pmoa.util.PmoLog;

import jp.co.draratro.tablet.PersonalSpace.R;

public class ManualUploadSettingsActivity extends ActionBarActivity implements UploadModelObserver {
	private static final String TAG = "ManualUploadSettingsActivity";
	
	private static final int INTENT_REQUEST_SHOW_UPLOAD_PROGRESS = 1;
	
	/**
	 * Created in onCreate, so it is bound to the main looper; updatedModel posts through it so
	 * that view changes run on the main thread whichever thread reports the change.
	 */
	private Handler mHandler;
	private ImageView mUploadProgress;
	private TextView mUploadStatusText;
	private TextView mUploadSizeText;
	
	public ManualUploadSettingsActivity() {
		super("UI-VIEW-SETTING_MUL");
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_manual_upload_activity);
		
        Resources res = getResources();
		this.mActionBar.setMainTitleAndIcon(
				res.getString(R.string.str_common_pm_setting_upload_manualupload),
				res.getDrawable(R.drawable.img_appicon_actionbar_withindicator),
				ActionBar.IconAction.ICON_ACTION_UP_NAVIGATION);
		
        // Upload Progress
		mUploadProgress = (ImageView)findViewById(R.id.manual_upload_settings_progress_icon);
		mUploadStatusText = (TextView)findViewById(R.id.manual_upload_settings_progress_desc);
		View uploadStatusView = findViewById(R.id.manual_upload_settings_progress_base);
		uploadStatusView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startUploadProgressActivity();
			}
		});
		
		// Photo Conversion
		mUploadSizeText = (TextView)findViewById(R.id.manual_upload_settings_conversion_desc);
		View photoConversionView = findViewById(R.id.manual_upload_settings_conversion_base);
		photoConversionView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showUploadSizeDialog();
			}
		});
		
		mHandler = new Handler();
	}
	
	private void startUploadProgressActivity() {
		Intent intent = new Intent(this, UploadItemListActivity.class);
		startActivityForResult(intent, INTENT_REQUEST_SHOW_UPLOAD_PROGRESS);
	}
	
	private void showUploadSizeDialog() {
		AppSettingStore settings = AppSettingStore.getInstance(this);
		boolean isOriginalUploadEnabled = settings.isOriginalUploadEnbledIfManual();
		UploadSizeDialog.show(this, isOriginalUploadEnabled, new UploadSizeDialog.OnSelectUploadSizeListener() {
			@Override
			public void onUploadSizeSelected(boolean isOriginalUploadEnabled) {
				updateUploadSize(isOriginalUploadEnabled);
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Registration here is paired with removal in onPause, so model callbacks arrive only
		// while the screen is in the foreground; the status is refreshed right after, to cover
		// changes made while paused.
		UploadModelHelper.addModelObserverForManual(this, this);
		
		// Upload Progress
		updateUploadStatus();
		
		// Photo Conversion
		AppSettingStore settings = AppSettingStore.getInstance(this);
		boolean isOriginalUploadEnabled = settings.isOriginalUploadEnbledIfManual();
		// Passes the stored value through updateUploadSize, which sets the label and also writes
		// the same value back to the store.
		updateUploadSize(isOriginalUploadEnabled);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		UploadModelHelper.removeModelObserverForManual(this, this);
	}
	
	@Override
	public void updatedModel(UploadModelObserver.ChangedStatus changedStatus) {
		// Every change type is handled the same way: the full status is recomputed rather than
		// using changedStatus.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				updateUploadStatus();
			}
		});
	}
	
	private void updateUploadStatus() {
		try {
			// While uploading, each refresh reloads and restarts the spin animation; otherwise the
			// spinner is cleared and hidden.
			if (UploadModelHelper.isManualUploading(this)) {
				this.mUploadProgress.setVisibility(View.VISIBLE);
				Animation anim = AnimationUtils.loadAnimation(this, R.anim.settings_sync_progress);
				this.mUploadProgress.startAnimation(anim);
				this.mUploadStatusText.setText(R.string.str_status_uploading);
				
			} else {
				this.mUploadProgress.setVisibility(View.GONE);
				this.mUploadProgress.clearAnimation();
				// When idle, a failed manual item takes priority, so the failure text shows
				// instead of the empty-queue text.
				if (UploadModelHelper.hasErrorManualUploadItem(this)) {
					this.mUploadStatusText.setText(R.string.str_error_upload_uploadfailed);
				} else {
					this.mUploadStatusText.setText(R.string.str_status_uploadnoqueue);
				}
			}
		} catch (Exception e) {
			// Failures are only logged, so the rows keep whatever text they last had.
			PmoLog.e(TAG, e);
		}
	}
	
	private void updateUploadSize(boolean isOriginalUploadEnabled) {
		try {
			// Thrown into the catch below, so a missing view is logged instead of crashing, and
			// the store is then left unchanged.
			if (this.mUploadSizeText == null) {
				throw new IllegalStateException("this.mUploadSizeText == null");
			}
			this.mUploadSizeText.setText(isOriginalUploadEnabled
					? R.string.str_option_upload_fullsize : R.string.str_option_upload_standardsize);
			
			AppSettingStore settings = AppSettingStore.getInstance(this);
			// Saving here is what makes a dialog selection persist; the dialog itself stores
			// nothing.
			settings.setOriginalUploadEnabledIfManual(isOriginalUploadEnabled);
		} catch (Exception e) {
			PmoLog.e(TAG, e);
		}
	}
}
