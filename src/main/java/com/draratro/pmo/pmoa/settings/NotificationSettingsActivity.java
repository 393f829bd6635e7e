/*
 * Runs a settings screen with two notification switches, recall playback and event detection, both
 * backed by AppSettingStore. onResume copies the stored values into the switches while
 * mRestoringSwitches is raised, so the listeners added in onCreate ignore those programmatic
 * changes. A real user toggle saves the new value, starts or informs the matching service, and
 * sends an On/Off analytics event. Any exception in onCreate or onResume is logged, shown as a
 * generic error toast, and closes the activity.
 */
package com.draratro.pmo.pmoa.settings;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.draratro.pmo.pmoa.activity.actionbar.ActionBar;
import com.draratro.pmo.pmoa.activity.actionbar.ActionBarActivity;
import com.draratro.pmo.pmoa.application.diskcache.AppSettingStore;
import com.draratro.pmo.pmoa.notification.pullnotification.PullNotificationService;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;
import com.draratro.pmo.pmoa.sscollection.eventdetection.EventDetectionService;
import com.draratro.pmo.pmoa.util.sitecatalyst.SiteCatalystHelper;

import jp.co.draratro.tablet.PersonalSpace.R;

public class NotificationSettingsActivity extends ActionBarActivity {
	private static final String TAG = "NotificationSettingsActivity";

	private Switch mRecallPlaybackSwitch;
	private Switch mEventDetectionSwitch;
	/**
	 * True only during the setChecked calls in onResume; both switch listeners check it before
	 * acting.
	 */
	private boolean mRestoringSwitches;
	
	public NotificationSettingsActivity() {
		super("UI-VIEW-SETTING_NOTIFICATION");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.settings_notification_activity);
			
			Resources res = getResources();
			this.mActionBar.setMainTitleAndIcon(
					res.getString(R.string.str_action_settings_notifications),
					res.getDrawable(R.drawable.img_appicon_actionbar_withindicator),
					ActionBar.IconAction.ICON_ACTION_UP_NAVIGATION);
			
			this.mRecallPlaybackSwitch = (Switch)findViewById(R.id.switch_recall_playback);
			this.mRecallPlaybackSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Without this guard, merely showing the screen could rewrite the store,
					// restart the service and send a spurious analytics event.
					if (!mRestoringSwitches) onRecallPlaybackSettingsChanged(isChecked);
				}
			});
			
			this.mEventDetectionSwitch = (Switch)findViewById(R.id.switch_event_detection);
			this.mEventDetectionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (!mRestoringSwitches) onEventDetectionSettingsChanged(isChecked);
				}
			});
		} catch (Exception e) {
			PmoLog.e(TAG, e);
			// The screen cannot run without its switches, so after a generic error message it
			// closes itself instead of staying half-built.
			showToast(R.string.str_error_general_withoutcode);
			this.finish();
		}
	}
	
	@Override
	protected void onResume() {
		try {
			super.onResume();
			
			final AppSettingStore store = AppSettingStore.getInstance(this);
			// setChecked calls the listeners set in onCreate whenever the stored value differs
			// from the switch's current state. While restoring, the listeners skip the store write,
			// the service call and the analytics event.
			this.mRestoringSwitches = true;
			this.mRecallPlaybackSwitch.setChecked(store.isRecallNotificationEnabled());
			this.mEventDetectionSwitch.setChecked(store.isEventDetectionEnabled());
			this.mRestoringSwitches = false;
		} catch (Exception e) {
			PmoLog.e(TAG, e);
			showToast(R.string.str_error_general_withoutcode);
			this.finish();
		}
	}
	
	private void onRecallPlaybackSettingsChanged(boolean isEnabled) {
		final AppSettingStore store = AppSettingStore.getInstance(this);
		// The value is stored before the service is told, so a service that reads AppSettingStore
		// sees the new state.
		store.setRecallNotificationEnabled(isEnabled);
		
		Intent serviceIntent = new Intent(this, PullNotificationService.class);
		// The service receives the new state through this action together with the boolean extra,
		// so the extra key and action string must match what PullNotificationService expects.
		serviceIntent.setAction("com.draratro.pmo.pmoa.notification.pullnotification.ACTION_ON_USER_SETTING_CHANGED");
		serviceIntent.putExtra("com.draratro.pmo.pmoa.notification.pullnotification.INTENT_KEY_PULL_NOTIF_USER_SETTING",
				isEnabled);
		this.startService(serviceIntent);
		
		// SiteCatalyst送信
		SiteCatalystHelper.sendEvent(
				"UpdateRecallNotificationSetting", 
				"UpdateRecallNotificationSetting",
				isEnabled ? "On" : "Off");
	}
	
	private void onEventDetectionSettingsChanged(boolean isEnabled) {
		final AppSettingStore store = AppSettingStore.getInstance(this);
		// As with recall playback, the store is written first, then the service is started or
		// stopped.
		store.setEventDetectionEnabled(isEnabled);
		
		if (isEnabled) {
			// サービスを開始
			EventDetectionService.startIfPossible(this);
		} else {
			// サービスを停止
			EventDetectionService.stop(this);
		}
		
		// SiteCatalyst送信
		SiteCatalystHelper.sendEvent(
				"UpdateEdNotificationSetting", 
				"UpdateEdNotificationSetting",
				isEnabled ? "On" : "Off");
	}
}
