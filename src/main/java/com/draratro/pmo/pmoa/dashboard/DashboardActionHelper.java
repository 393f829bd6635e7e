/*
 * Static helpers that the dashboard calls to open other screens, open web pages in an external
 * viewer, show the manual-upload photo picker and start announcement checks. Most of them wrap
 * their work in a try block, so any exception is logged and shown to the user as a long "try again
 * later" toast instead of propagating. startAnnouncementCheck only logs, and startManualUpload has
 * no such guard. Several helpers send an analytics event before starting the screen or page.
 */
package com.draratro.pmo.pmoa.dashboard;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.draratro.pmo.pmoa.application.PmoBaseActivity;
import com.draratro.pmo.pmoa.application.developer.DeveloperSettingsActivity;
import com.draratro.pmo.pmoa.application.locale.LocaleUtil;
import com.draratro.pmo.pmoa.application.tester.TestActivity;
import com.draratro.pmo.pmoa.calendar.cache.pmo.CalendarPrefetcher;
import com.draratro.pmo.pmoa.common.AddPhotoDialog;
import com.draratro.pmo.pmoa.settings.SettingsActivity;
import com.draratro.pmo.pmoa.sscollection.introduction.SsIntroductionActivity;
import com.draratro.pmo.pmoa.sscollection.list.SsCollectionListActivity;
import com.draratro.pmo.pmoa.sscollection.member.SsCollectionCreateControlActivity;
import com.draratro.pmo.pmoa.upload.UploadManagerActivity;
import com.draratro.pmo.pmoa.util.PmoLog;
import com.draratro.pmo.pmoa.util.announcement.PmoAnnouncementMgr;
import com.draratro.pmo.pmoa.util.sitecatalyst.SiteCatalystHelper;

import java.util.Locale;

import jp.co.draratro.tablet.PersonalSpace.R;

class DashboardActionHelper {

    private static final String TAG = DashboardActionHelper.class.getSimpleName();

    public static void showSettings(PmoBaseActivity activity) {
        try {
            Intent intent = new Intent(activity, SettingsActivity.class);
            activity.startActivity(intent);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            showToast(activity, R.string.str_error_general_tryagainlater);
        }
    }

    /**
     * requestCode is passed straight through, so the caller's onActivityResult can tell which
     * screen returned.
     */
    public static void showDeveloperSettings(PmoBaseActivity activity, int requestCode) {
        try {
            Intent intent = new Intent(activity, DeveloperSettingsActivity.class);
            activity.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            showToast(activity, R.string.str_error_general_tryagainlater);
        }
    }

    public static void startTestActivity(PmoBaseActivity activity, int requestCode) {
        try {
            Intent intent = new Intent(activity, TestActivity.class);
            activity.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            showToast(activity, R.string.str_error_general_tryagainlater);
        }
    }

    /**
     * Calendar prefetching is stopped first, then the start event is recorded, and only then is
     * the collection-creation screen launched.
     */
    public static void createSsCollection(PmoBaseActivity activity, int requestCode) {
        try {
            CalendarPrefetcher.stopPrefetching();

            SiteCatalystHelper.sendEvent("CreateSsCollection", "CreateSsCollectionFromDashboard", "Start");

            Intent intent = new Intent(activity, SsCollectionCreateControlActivity.class);
            activity.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            showToast(activity, R.string.str_error_general_tryagainlater);
        }
    }

    public static void showSsTutorial(PmoBaseActivity activity, int requestCode) {
        try {
            Intent intent = new Intent(activity, SsIntroductionActivity.class);
            activity.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            showToast(activity, R.string.str_error_general_tryagainlater);
        }
    }

    public static void showSsList(PmoBaseActivity activity) {
        try {
            // Calendar prefetching is stopped here as well before the list screen opens.
            CalendarPrefetcher.stopPrefetching();
            Intent intent = new Intent(activity, SsCollectionListActivity.class);
            activity.startActivity(intent);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            showToast(activity, R.string.str_error_general_tryagainlater);
        }
    }

    /**
     * Returns the dialog the caller should keep and pass back next time. If the given dialog is
     * still visible, it is returned unchanged and nothing else happens, so a second tap does not
     * open a second dialog. Otherwise the analytics are sent, and a new dialog is shown and
     * returned.
     */
    public static AddPhotoDialog startManualUpload(final PmoBaseActivity activity, final View guidanceView, AddPhotoDialog dlg, String siteCatalystListner) {
        if (dlg != null && dlg.isVisible() ) {
            // ダイアログ 表示中
            return dlg;
        }

        SiteCatalystHelper.sendEvent("UploadManually", siteCatalystListner, "Start");
        SiteCatalystHelper.sendPageName("UI-UL-ITEM_FROM");

        dlg = new AddPhotoDialog();

        dlg.show(activity, 4, new AddPhotoDialog.OnClickMenuListener() {
            @Override
            public void onMenuItemClick(int from) {
                Intent intent = new Intent(activity, UploadManagerActivity.class);
                intent.putExtra("INTENT_KEY_START_FROM_ID", 8);
                // The menu choice arrives as from and is forwarded unchanged to the upload screen.
                intent.putExtra("INTENT_KEY_SELECT_FROM_ID", from);
                activity.startActivity(intent);
            }
            @Override
            public void onCancelButtonClick() {
                // The page name reported on cancel depends on whether the guidance view is
                // visible. A null guidance view counts as not visible.
                if (guidanceView != null && guidanceView.getVisibility() == View.VISIBLE) {
                    SiteCatalystHelper.sendPageName("UI-GMENU_NO");
                } else {
                    SiteCatalystHelper.sendPageName("UI-GMENU");
                }
            }
        });
        return dlg;
    }

    // キャンペーンページのURLを開く
    public static void openCampaignPage(PmoBaseActivity activity) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(LocaleUtil.getPmoCampaignUrl()));
            // NEW_TASK starts the external viewer in its own task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            showToast(activity, R.string.str_error_general_tryagainlater);
        }
    }

    // ヘルプページを開く
    public static void openHelpPage(PmoBaseActivity activity) {
        try {
            SiteCatalystHelper.sendEvent("ShowWebHelp", "ShowWebHelp", "Tap");
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(LocaleUtil.getHelpUrl(activity)));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            showToast(activity, R.string.str_error_general_tryagainlater);
        }
    }

    // 公式ブログのお知らせの確認を行う
    public static void startAnnouncementCheck(PmoBaseActivity activity, PmoAnnouncementMgr announcement, PmoAnnouncementMgr.UpdateAnnounceInfoCacheListener listener) {
        // Unlike the other helpers, failures here, including a null manager, are only logged, with
        // no toast.
        try {
            if (announcement == null) {
                throw new IllegalStateException("announcement == null");
            }

            announcement.startUpdateCachedAnnounceInfo(activity, listener);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    // 公式ブログのトップページを開く
    public static void openBlogTopPage(PmoBaseActivity activity, PmoAnnouncementMgr announcement) {
        try {
            // The tap event is sent before any check, so it is recorded even when the page then
            // fails to open.
            SiteCatalystHelper.sendEvent("ShowInfomationBlog", "ShowInfomationBlog", "Tap");

            if (announcement == null) {
                throw new IllegalStateException("announcement == null");
            }

            String topUrl = LocaleUtil.getInformationUrl(activity);
            if (TextUtils.isEmpty(topUrl)) {
                throw new IllegalStateException("topUrl == empty");
            }

            Uri blogUri = Uri.parse(topUrl);
            if (blogUri == null) {
                throw new IllegalStateException("blogUri == null");
            }

            Intent intent = new Intent(Intent.ACTION_VIEW, blogUri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            showToast(activity, R.string.str_error_general_tryagainlater);
        }
    }

    // 公式ブログの記事ページを開く
    public static void openBlogArticlePage(PmoBaseActivity activity, PmoAnnouncementMgr announcement, PmoAnnouncementMgr.UpdateAnnounceInfoCacheListener listener) {
        try {
            // おしらせ内の詳細先ブログの場所を取得
            if (announcement == null) {
                throw new IllegalStateException("announcement == null");
            }

            Locale appLocale = LocaleUtil.getAppLocale(activity);
            if (appLocale == null) {
                throw new IllegalStateException("appLocale == null");
            }

            // The article URL is looked up for the app's current locale.
            String articleUrl = announcement.getAnnouncementEntryURL(appLocale);
            if (TextUtils.isEmpty(articleUrl)) {
                // When no article URL is available, a refresh of the announcement cache is started
                // with the caller's listener. The throw that follows still shows the error toast,
                // so the page is not opened on this call.
                startAnnouncementCheck(activity, announcement, listener);
                throw new IllegalStateException("articleUrl == empty");
            }

            Uri blogUri = Uri.parse(articleUrl);

            if (blogUri == null) {
                throw new IllegalStateException("blogUri == null");
            }

            Intent intent = new Intent(Intent.ACTION_VIEW, blogUri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            showToast(activity, R.string.str_error_general_tryagainlater);
        }
    }

    private static void showToast(PmoBaseActivity activity, int toastResId) {
        Toast.makeText(activity, toastResId, Toast.LENGTH_LONG).show();
    }
}
