/*
 * Settings screen for automatic upload: a master switch, a timing choice (Wi-Fi or mobile versus
 * Wi-Fi only), a charging-only box and a roaming box. Each change writes the flags to
 * AppSettingStore and then starts or stops the automatic upload service to match what the settings
 * now allow. onCreate loads the stored values into the views. onResume registers this activity as
 * an observer of the automatic-upload model and refreshes the spinner, last-upload date and row
 * enablement, and onPause removes the observer. Observer callbacks are routed through mHandler
 * before they touch views.
 */
package com.draratro.pmo.pmoa.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.draratro.pmo.pmoa.activity.actionbar.ActionBar;
import com.draratro.pmo.pmoa.activity.actionbar.ActionBarActivity;
import com.draratro.pmo.pmoa.application.PmoApplication;
import com.draratro.pmo.pmoa.application.diskcache.AppSettingStore;
import com.draratro.pmo.pmoa.application.locale.LocaleUtil;
import com.draratro.pmo.pmoa.upload.UploadControlService;
import com.draratro.pmo.pmoa.upload.model.UploadModelHelper;
import com.draratro.pmo.pmoa.upload.model.UploadModelObserver;
import com.draratro.pmo.pmoa.util.PmoLog;
import com.draratro.pmo.pmoa.util.sitecatalyst.SiteCatalystHelper;

import java.util.Date;

import jp.co.draratro.tablet.PersonalSpace.R;

public class AllSyncSettingsActivity extends ActionBarActivity implements
		CompoundButton.OnCheckedChangeListener, UploadModelObserver {

	private static final String TAG = AllSyncSettingsActivity.class
			.getSimpleName();

	// 端末のデータを自動で保存
	private Switch mAllSyncSwitch;
	private TextView mAllSyncSwitchText;

	// 前回データを保存した日付
	private TextView mAllSyncLastSyncDate;

	private ImageView mAllSyncSpinProgress;
	private Handler mHandler;

	// データ保存のタイミング
	private LinearLayout mAllSyncTimingView;
	/**
	 * Index into the timing choices: 0 means Wi-Fi or mobile and 1 means Wi-Fi only;
	 * updateAllSyncSettings saves it as "mobile allowed" when it is 0.
	 */
	private int mAllSyncTimingIndex;
	private CheckBox mAllSyncChargingCheck;
	private TextView mAllSyncTimingDesc;
	private TextView mAllSyncTimingText;
	private FrameLayout mAllSyncChargingView;
	private TextView mAllSyncChargingText;
	private CheckBox mAllSyncRoamingCheck;
	private FrameLayout mAllSyncRoamingView;
	private TextView mAllSyncRoamingText;

	private AppSettingStore mAppSettings;

	public AllSyncSettingsActivity() {
		super("UI-VIEW-SETTING_AUL");
	}

	/**
	 * ActivityのonCreate
	 * 
	 * @param savedInstanceState
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_allsync_activity);
		Resources res = getResources();

		// アクションバー設定
		mActionBar
				.setMainTitleAndIcon(
						res.getString(R.string.str_common_pm_setting_upload_allsync),
						res.getDrawable(R.drawable.img_appicon_actionbar_withindicator),
						ActionBar.IconAction.ICON_ACTION_UP_NAVIGATION);

		// 設定情報を取得する。
		mAppSettings = AppSettingStore.getInstance(this);

		// ----------------------------------------------------------------

		// 「プログレスバー」自動データ保存待機(同期)中の表示
		mAllSyncSpinProgress = (ImageView) findViewById(R.id.allsync_settings_allSync_spinProgress);

		// ハンドルオブジェクト生成
		mHandler = new Handler();

		// 「端末のデータを自動保存」スイッチ
		mAllSyncSwitchText = (TextView) findViewById(R.id.allsync_settings_allsync_switch_text);
		mAllSyncSwitch = (Switch) findViewById(R.id.allsync_settings_allsync_switch);
		// The stored state is applied before the listener is attached, so loading the screen does
		// not run onCheckedChanged, which would write the setting and start or stop the service.
		mAllSyncSwitch.setChecked(mAppSettings.isAutoUploadEnbled());
		mAllSyncSwitch.setOnCheckedChangeListener(this);

		// 前回データを保存した日付
		mAllSyncLastSyncDate = (TextView) findViewById(R.id.allsync_settings_allSync_lastSyncDate);

		// ----------------------------------------------------------------

		// 保存タイミングの設定
		mAllSyncTimingView = (LinearLayout) findViewById(R.id.allsync_settings_allsync_when);
		mAllSyncTimingText = (TextView) findViewById(R.id.allsync_settings_allsync_when_text);
		mAllSyncTimingDesc = (TextView) findViewById(R.id.allsync_settings_allsync_when_desc);
		final CharSequence[] timings = { getString(R.string.str_option_upload_wifiormobile),
				getString(R.string.str_option_upload_wifionly) };
		// For example, when mobile upload is allowed the index is 0 and the description shows the
		// first choice.
		mAllSyncTimingIndex = mAppSettings
				.canAutoUploadByMobileNetwork() ? 0 : 1;
		mAllSyncTimingDesc.setText(timings[mAllSyncTimingIndex]);
		mAllSyncTimingView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The dialog preselects the current index; picking an item updates the label and
				// index, closes the dialog and saves; the positive button, labelled cancel, has no
				// listener and only closes it.
				AlertDialog.Builder ad = new AlertDialog.Builder(
						AllSyncSettingsActivity.this)
						.setTitle(getString(R.string.str_option_upload_when))
						.setSingleChoiceItems(timings, mAllSyncTimingIndex,
								new DialogInterface.OnClickListener() {
									public void onClick(
											final DialogInterface dialog,
											int which) {
										mAllSyncTimingDesc
												.setText(timings[which]);
										// The index must be stored before updateAllSyncSettings
										// runs, since that method reads it to set the
										// mobile-network flag.
										mAllSyncTimingIndex = which;
										dialog.dismiss();
										updateAllSyncSettings();
									}
								}).setPositiveButton(
								getString(R.string.str_btn_cancel), null);
				AlertDialog dialog = ad.create();
				dialog.setCancelable(true);
				dialog.setCanceledOnTouchOutside(true);
				dialog.show();
			}
		});

		// 保存タイミングの設定(充電中のみ保存)
		mAllSyncChargingText = (TextView) findViewById(R.id.allsync_settings_allsync_charging_text);
		mAllSyncChargingCheck = (CheckBox) findViewById(R.id.allsync_settings_allsync_charging_check);
		// The box itself ignores taps; the surrounding frame toggles it, so one tap anywhere in
		// the row flips it exactly once and saves.
		mAllSyncChargingCheck.setClickable(false);
		// The box shows the inverse of canAutoUploadIfNotCharging: checked means upload only while
		// charging, and updateAllSyncSettings writes the negation back.
		mAllSyncChargingCheck.setChecked(mAppSettings
				.canAutoUploadIfNotCharging() ? false : true);
		mAllSyncChargingView = (FrameLayout) findViewById(R.id.allsync_settings_allsync_charging);
		mAllSyncChargingView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mAllSyncChargingCheck.setChecked(!mAllSyncChargingCheck
						.isChecked());
				updateAllSyncSettings();
			}
		});

		// 保存タイミングの設定(ローミング中の保存)
		mAllSyncRoamingText = (TextView) findViewById(R.id.allsync_settings_allsync_roaming_text);
		mAllSyncRoamingCheck = (CheckBox) findViewById(R.id.allsync_settings_allsync_roaming_check);
		mAllSyncRoamingCheck.setClickable(false);
		mAllSyncRoamingCheck.setChecked(mAppSettings
				.canAutoUploadByRoaming());
		mAllSyncRoamingView = (FrameLayout) findViewById(R.id.allsync_settings_allsync_roaming);
		mAllSyncRoamingView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mAllSyncRoamingCheck.setChecked(!mAllSyncRoamingCheck
						.isChecked());
				updateAllSyncSettings();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/**
	 * ActivityのonResume
	 */
	@Override
	protected void onResume() {
		// Observer registration here pairs with its removal in onPause, so model changes are only
		// received while the screen is in the foreground.
		super.onResume();
		getIntent();

		// 自動保存のモデルにOBSを登録する。
		UploadModelHelper.addModelObserverForAuto(this, this);

		// プログレスバー表示
		boolean isDoing = SettingsUtil
				.doingAndCanExecuteAllSync((PmoApplication)getApplication());
		// Progress reflects whether SettingsUtil reports the automatic upload as running and still
		// allowed; this also refreshes the last-upload date.
		updateAllSyncProgress(isDoing);
		// The dependent rows are enabled only while automatic upload is switched on in the store.
		setAllSyncSettingsEnabled(mAppSettings.isAutoUploadEnbled());
	}

	/**
	 * ActivityのonPause
	 */
	@Override
	protected void onPause() {
		// Removing the observer here balances the registration in onResume.
		super.onPause();

		// 自動保存のモデルにOBSを削除する。
		UploadModelHelper.removeModelObserverForAuto(this, this);
	}

	/**
	 * 自動保存のControlServiceからのModelChangeをObserveして処理する。 多くの場合、プログレスバーの表示に利用される。
	 */
	@Override
	public void updatedModel(ChangedStatus changedStatus) {
		// The refresh runs through mHandler, which was created on the main thread in onCreate, so
		// views are touched on that thread whichever thread delivers the change.
		mHandler.post(new Runnable() {
			public void run() {
				// プログレスバー制御処理
				boolean isDoing = SettingsUtil
						.doingAndCanExecuteAllSync((PmoApplication)getApplication());
				updateAllSyncProgress(isDoing);
			}
		});
	}

	/**
	 * まとめて保存のSettingsコンポーネントの表示状態を設定する。
	 * 
	 * @param isEnabled
	 */
	private void setAllSyncSettingsEnabled(boolean isEnabled) {

		// Text colours come from SettingsUtil, which picks them from the enabled flag.
		int colorLarge = SettingsUtil.getLargeTextColor(isEnabled, this);
		int colorSmall = SettingsUtil.getSmallTextColor(isEnabled, this);

		// 保存タイミングの設定
		mAllSyncTimingView.setEnabled(isEnabled);
		mAllSyncTimingText.setTextColor(colorLarge);
		mAllSyncTimingDesc.setTextColor(colorSmall);
		mAllSyncChargingView.setEnabled(isEnabled);
		mAllSyncChargingText.setTextColor(colorLarge);
		mAllSyncChargingCheck.setEnabled(isEnabled);
		mAllSyncRoamingView.setEnabled(isEnabled);
		mAllSyncRoamingText.setTextColor(colorLarge);
		mAllSyncRoamingCheck.setEnabled(isEnabled);

	}

	/**
	 * まとめて保存のSwitchコンポーネントの表示状態を設定する。
	 * 
	 * @param isEnabled
	 */
	private void setAllSyncSwitchEnabled(boolean isEnabled) {

		// The switch label greys out together with the switch.
		int color = isEnabled ? getResources().getColor(
				R.color.settings_line_primary_text) : getResources().getColor(
				R.color.settings_line_primary_text_diabled);

		mAllSyncSwitch.setEnabled(isEnabled);
		mAllSyncSwitchText.setTextColor(color);
	}

	/**
	 * 現在の設定をSSに保存する。
	 */
	private void updateAllSyncSettings() {
		// SSの更新
		mAppSettings.setAutoUploadEnabledByMobileNetwork(
				mAllSyncTimingIndex == 0);
		// All three flags are rewritten from the current view state on every change, so the store
		// always matches what the screen shows.
		mAppSettings.setAutoUploadEnabledByRoaming(mAllSyncRoamingCheck
				.isChecked());
		mAppSettings.setAutoUploadEnabledIfNotCharging(!mAllSyncChargingCheck
				.isChecked());

		// サービス制御
		if (UploadModelHelper.canAutoUploadBySetting(this)) {
			// The service is started only if settings allow it and it is not already running, and
			// stopped only if it is running but no longer allowed; a matching state triggers no
			// call.
			if (!UploadModelHelper.isAutoUploading(this)) {
				// 開始条件がOKになったらTransferを開始する。
				UploadControlService.startUploadControlServiceForAuto(this);
			}
		} else {
			if (UploadModelHelper.isAutoUploading(this)) {
				UploadModelHelper.stopAutoUpload(this);
			}
		}
	}

	/**
	 * まとめて保存の自動保存の実行有無をプログレスアニメーションに反映する。 実行されるべきタイミングは本メソッドを呼び出す前に本来判定が必要。
	 * 
	 * @param isAutoAllSyncDoing
	 */
	private void updateAllSyncProgress(boolean isAutoAllSyncDoing) {

		// プログレス制御
		if (mAllSyncSpinProgress == null) {
			PmoLog.e(TAG, "mAllSyncProgress == null");
		} else {
			// SettingsUtil returns the view to keep, and the field is replaced with it; the
			// last-upload date is refreshed with every progress update.
			mAllSyncSpinProgress = SettingsUtil.setAllSyncProgress(
					isAutoAllSyncDoing, this, mAllSyncSpinProgress);
			updateAllSyncLastSyncDate(mAppSettings
					.getLastAutoUploadedDate());
		}
	}

	/**
	 * 前回自動保存の日付を各端末のタイムゾーンに応じた形式に更新する。
	 * 
	 * @param date
	 */
	private void updateAllSyncLastSyncDate(Date date) {
		if (mAllSyncLastSyncDate == null) {
			PmoLog.e(TAG, "mAllSyncLastSyncDate == null");
		} else {
			// With no recorded upload, the "never" text is shown instead of a date.
			if (null != date) {
				String dateTime = LocaleUtil.getDateTimeTextByLocalTime(this,
						date);
				mAllSyncLastSyncDate.setText(dateTime);
			} else {
				mAllSyncLastSyncDate.setText(getResources().getText(
						R.string.str_status_never));
			}
		}
	}

	/**
	 * 自動保存の有効無効の設定が変更された際に呼ばれる。 SSへの保存・サービスの開始等の制御はここで実行される。 表示上の変更は
	 * changeAllSyncSetting() で実行。
	 * 
	 * @param buttonView
	 * @param isChecked
	 */
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// SSの更新
		mAppSettings.setAutoUploadEnabled(isChecked);
		// 各コンポーネントの制御
		changeAllSyncSetting();

		// An analytics event records the new switch position as "On" or "Off".
		SiteCatalystHelper.sendEvent("UpdateAllSyncSetting",
				"UpdateAllSyncSetting", isChecked ? "On" : "Off");

	}

	/**
	 * まとめて保存の表示上の制御を集約して実行する。 スイッチ変化時の制御を実行。
	 */
	private void changeAllSyncSetting() {
		// 実パラメータ算出
		ToggleSettings settings = changeAllSyncSettingInside(mAppSettings);

		// 各コンポーネントの表示上の切替
		mAllSyncSwitch.setChecked(settings.toggleCheck);
		// The dependent rows follow the check state, and the switch enable follows toggleEnable,
		// which every path in the shown code sets to true.
		setAllSyncSettingsEnabled(settings.toggleCheck);
		setAllSyncSwitchEnabled(settings.toggleEnable);
	}

	/**
	 * 端末のデータの自動保存設定実行処理 実行時はSSを、保存の状態変更 ->
	 * まとめて保存サービスの制御等を実行する。
	 * 
	 * @param pmoPref
	 * @return
	 */
	private static ToggleSettings changeAllSyncSettingInside(
			AppSettingStore pmoPref) {
		// These defaults are what the caller gets if reading the store or controlling the service
		// throws: unchecked and enabled.
		ToggleSettings settings = new ToggleSettings();
		settings.toggleEnable = true;
		settings.toggleCheck = false;

		try {
			PmoApplication application = PmoApplication.getPmoApplication();
			boolean isEnabledAllSync = pmoPref.isAutoUploadEnbled();
			// When enabled, the service starts only if it is not already uploading; when disabled,
			// stopAutoUpload is called whatever the current state.
			if (isEnabledAllSync) {

				settings.toggleEnable = true;
				settings.toggleCheck = true;
				// サービス起動
				if (!UploadModelHelper.isAutoUploading(application)) {
					UploadControlService
							.startUploadControlServiceForAuto(application);
				}
			} else {
				settings.toggleEnable = true;
				settings.toggleCheck = false;

				// サービス停止
				UploadModelHelper.stopAutoUpload(application);
			}
		} catch (Exception e) {
			PmoLog.e(TAG, e);
		}

		return settings;

	}

}
