/*
 * Debug screen that shows the app's name, package, version and key hash, and lets a tester
 * schedule or cancel pull notifications. onCreate fills the info rows and wires three buttons.
 * While the activity is resumed, a Timer refreshes the current time and each stored alarm time
 * once a second. Scheduling runs confirmSetTime, where the tester picks a delay in seconds, then
 * finishActivityAndStartNotif, which confirms, stores the delay, starts PullNotificationService
 * with an appeal or recall action and finishes. Cancel stores -1 and sends the cancel action to
 * the same service.
 */
package com.draratro.pmo.pmoa.application.tester;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.draratro.pmo.pmoa.activity.actionbar.ActionBar;
import com.draratro.pmo.pmoa.activity.actionbar.ActionBarActivity;
import com.draratro.pmo.pmoa.application.ActivityResultDto;
import com.draratro.pmo.pmoa.application.PmoBaseActivity;
import com.draratro.pmo.pmoa.application.PmoWebConnect;
import com.draratro.pmo.pmoa.notification.pullnotification.PullNotificationDto;
import com.draratro.pmo.pmoa.notification.pullnotification.PullNotificationService;
import com.draratro.pmo.pmoa.notification.pullnotification.PullNotificationUtil;
import com.draratro.pmo.pmoa.util.PackageUtil;
import com.draratro.pmo.pmoa.util.PmoLog;

import java.util.Timer;
import java.util.TimerTask;

import jp.co.draratro.tablet.PersonalSpace.R;

public class TestActivity extends ActionBarActivity {
    private static final String TAG = "TestActivity";

    public TestActivity() {
        super(null);
    }

    @Override
    protected PmoWebConnect createPmoWebConnect(PmoBaseActivity activity) {
        // Returns null, so this screen gets no PmoWebConnect.
        return null;
    }

    /**
     * Main-looper handler that carries Timer ticks onto the UI thread; it is created lazily in
     * onResume and then kept for the activity's life.
     */
    private Handler mHandler = null;
    private TextView mTvPullNotifNowDate = null;
    private TextView mTvPullNotifSetDateAppeal = null;
    private TextView mTvPullNotifSetDateRpb = null;
    /**
     * Non-null only between onResume and onPause. A cancelled Timer cannot be scheduled again, so
     * onPause drops it and onResume builds a new one.
     */
    private Timer mPullNotifTimer = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any failure during setup is logged, and the screen stays open with whatever was filled
        // before the failure.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.test_activity);

            // Actionbar
            Resources resources = getResources();
            // Main title
            mActionBar.setMainTitleAndIcon(resources
            	    .getString(R.string.test_title), resources
            	    .getDrawable(R.drawable.img_appicon_actionbar_withindicator),
            		ActionBar.IconAction.ICON_ACTION_UP_NAVIGATION);
            
            // Must run before onResume starts the timer, because the ticks write to the TextViews
            // that initPullNotification looks up.
            initAppInfo();
            initPullNotification();
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mHandler == null) {
            mHandler = new Handler(this.getMainLooper());
        }

        if (mPullNotifTimer == null) {
            mPullNotifTimer = new Timer();
        }

        // Fires at once and then every 1000 ms on the Timer's own thread. The work is posted to
        // mHandler because the TextViews may only be touched on the main thread.
        mPullNotifTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mHandler.post(new Runnable() {
                    public void run() {
                        updatePullNotifNowDate();
                        updatePullNotifSetting();
                    }
                });
            }
        }, 0, 1000);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops the ticks while the screen is paused, so no updates are posted to it.
        if (mPullNotifTimer != null) {
            mPullNotifTimer.cancel();
            mPullNotifTimer = null;
        }
    }

    /**
     * Fills the four info rows in order; an exception at any step is logged and leaves the later
     * rows as laid out.
     */
    private void initAppInfo() {
        try {
            TextView appText = null;
            PackageInfo packageInfo = null;

            appText = (TextView) findViewById(R.id.test_app_name);
            appText.setText(PackageUtil.getAppName(this));

            appText = (TextView) findViewById(R.id.test_app_package);
            appText.setText("    Package: " + this.getPackageName());

            appText = (TextView) findViewById(R.id.test_app_version);
            packageInfo = PackageUtil.getPackageInfo(this);
            // A version name of 1.2 with code 12 gives "    Version: 1.2 (12)".
            appText.setText("    Version: " + packageInfo.versionName + " ("
                    + packageInfo.versionCode + ")");

            appText = (TextView) findViewById(R.id.test_app_key_hash);
            appText.setText("    KeyHash: " + PackageUtil.getKeyHash(this));
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    // Pull通知
    private void initPullNotification() {
        // The listeners use the application context for the stored setting and the service intent,
        // and use this activity only as the dialog's owner.
        final Context context = this.getApplicationContext();
        final Activity activity = this;

        mTvPullNotifNowDate = (TextView) findViewById(R.id.test_pull_notification_now_time);
        mTvPullNotifSetDateAppeal = (TextView) findViewById(R.id.test_pull_notification_set_time_app_apeal);
        mTvPullNotifSetDateRpb = (TextView) findViewById(R.id.test_pull_notification_set_time_rpb);

        // Fills the time rows once right away, so they are not blank before the first timer tick.
        updatePullNotifNowDate();
        updatePullNotifSetting();

        // ユーザーアポーアル通知登録
        Button notifAppeal = (Button) findViewById(R.id.test_pull_notification_btn_app_appeal);
        notifAppeal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmSetTime(new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int second) {
                        // The int passed here is the picker's value in seconds, not a button id,
                        // because confirmSetTime calls this listener itself.
                        finishActivityAndStartNotif(true, false, second);
                    }
                });
            }
        });

        // バックアップ通知登録
        Button notifRpb = (Button) findViewById(R.id.test_pull_notification_btn_rpb);
        notifRpb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmSetTime(new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int second) {
                        // Same flow as the appeal button, but rpb is set, which selects the recall
                        // action.
                        finishActivityAndStartNotif(false, true, second);
                    }
                });
            }
        });

        // Pull通知キャンセル
        Button notifCancel = (Button) findViewById(R.id.test_pull_notification_cancel);
        notifCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(activity)
                        .setMessage(
                                getText(R.string.test_pull_notification_confirm_cancel))
                        .setPositiveButton(getText(R.string.str_btn_ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int second) {
                                        // Stores -1 first, then refreshes the rows and asks
                                        // PullNotificationService to cancel its test alarm.
                                        PullNotificationUtil
                                                .forDebugUpdatePullNotificationSetTime(
                                                        context, -1);

                                        updatePullNotifSetting();

                                        Intent intent = new Intent(context,
                                                PullNotificationService.class);
                                        intent.setAction("com.draratro.pmo.pmoa.notification.pullnotification.ACTION_ON_TEST_CANCEL_ALARM");
                                        startService(intent);
                                    }
                                })
                        .setNegativeButton(getText(R.string.str_btn_cancel), null)
                        .show();
            }
        });
    }

    // Pull通知の設定・起動
    private void finishActivityAndStartNotif(final boolean appeal,
            final boolean rpb, final int second) {
        // Nothing is stored or started unless the tester presses OK; the dialog has no negative
        // button.
        final Context context = this.getApplicationContext();
        AlertDialog.Builder adBuilder = new AlertDialog.Builder(this);
        adBuilder.setTitle(getString(R.string.test_pull_notification_confirm));
        adBuilder
                .setMessage(getString(R.string.test_pull_notification_finis_activity));
        adBuilder.setPositiveButton(getText(R.string.str_btn_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        PullNotificationUtil
                                .forDebugUpdatePullNotificationSetTime(
                                        context, second);

                        Intent intent = new Intent(context,
                                PullNotificationService.class);
                        // appeal is checked first, so it wins if both flags are set; both callers
                        // pass exactly one true flag.
                        if (appeal) {
                            intent.setAction("com.draratro.pmo.pmoa.notification.pullnotification.ACTION_ON_TEST_SET_ALARM_APPAPPEAL");
                        } else if (rpb) {
                            intent.setAction("com.draratro.pmo.pmoa.notification.pullnotification.ACTION_ON_TEST_SET_ALARM_RECALL");
                        }
                        startService(intent);

                        // アクティビティ終了
                        setResult(ActivityResultDto.RESULT_FINISH_REQUIRED);
                        // The result code is set just before finishing, so the caller receives
                        // RESULT_FINISH_REQUIRED once this screen closes after starting the
                        // service.
                        TestActivity.super.finish();
                    }
                });

        AlertDialog dialog = adBuilder.create();
        dialog.show();
    }

    // Pull通知の設定時間
    private void confirmSetTime(final DialogInterface.OnClickListener listener) {
        // Before the picker is shown, the stored setting is written with -1, the same value the
        // cancel button stores, so this happens even if the picker is then cancelled.
        PullNotificationUtil.forDebugUpdatePullNotificationSetTime(
                getApplicationContext(), -1);
        final NumberPicker picker = new NumberPicker(this);
        // The delay ranges from 10 to 3600 seconds and starts at 10; choosing 60 makes the next
        // step store 60.
        picker.setMinValue(10);
        picker.setMaxValue(3600);
        picker.setValue(10);
        picker.setBackgroundColor(Color.GRAY);
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(
                        getText(R.string.test_pull_notification_notify_after_second))
                .setView(picker)
                .setPositiveButton(getText(R.string.str_btn_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // The picker's value is read after dismiss and handed to the
                                // listener in place of the usual which argument.
                                dialog.dismiss();
                                int second = picker.getValue();
                                listener.onClick(dialog, second);
                            }
                        })
                .setNegativeButton(getText(R.string.str_btn_cancel), null)
                .show();
    }

    // 現在時刻の表示
    private void updatePullNotifNowDate() {
        // Formats the current wall-clock time through the resource pattern; this runs on every
        // tick.
        long now = System.currentTimeMillis();
        String tmp = getString(R.string.test_pull_notification_now_time);
        mTvPullNotifNowDate.setText(String.format(tmp,
                PullNotificationUtil.forDebugGetTimeString(now)));
    }

    // 設定時刻の表示
    private void updatePullNotifSetting() {
        // Each notification type is restored from its own serialized file. A null result means no
        // alarm is stored, and the unset text is shown instead.
        String strUnset = getString(R.string.test_pull_notification_unset);
        String strSetTime;
        PullNotificationDto dto;

        // ユーザーアポーアル通知
        dto = PullNotificationUtil
                .restorePullNotificationDto("pull_notification_app_appeal.ser");
        if (dto != null) {
            strSetTime = PullNotificationUtil
                    .forDebugGetTimeString(dto.mAlermSetTime);
        } else {
            strSetTime = strUnset;
        }
        mTvPullNotifSetDateAppeal.setText(String.format(
                getString(R.string.test_pull_notification_set_time_app_apeal),
                strSetTime));

        // バックアップ通知
        dto = PullNotificationUtil
                .restorePullNotificationDto("pull_notification_recall.ser");
        // Recall is handled exactly like appeal, but from its own file and into its own row.
        if (dto != null) {
            strSetTime = PullNotificationUtil
                    .forDebugGetTimeString(dto.mAlermSetTime);
        } else {
            strSetTime = strUnset;
        }
        mTvPullNotifSetDateRpb.setText(String.format(
                getString(R.string.test_pull_notification_set_time_rpb),
                strSetTime));
    }
}
