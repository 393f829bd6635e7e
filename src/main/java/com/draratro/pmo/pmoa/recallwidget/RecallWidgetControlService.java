/*
 * Acts as the background hub for the recall home-screen widget. The widget provider and other
 * parts of the app post action intents through the static senders, and onHandleIntent dispatches
 * each action to a handler on the IntentService worker thread, one intent at a time. Handlers use
 * AppWidgetManager to check that a widget instance exists and read the shared RecallWidgetModel
 * singleton's in-memory status. They then start a fetch, reset the model, start
 * RecallWidgetViewService or open StartupActivity, sending SiteCatalyst events along the way.
 * Inside onHandleIntent, failures are logged and swallowed.
 */
package com.draratro.pmo.pmoa.recallwidget;

import android.app.IntentService;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.draratro.pmo.pmoa.application.account.AccountManager;
import com.draratro.pmo.pmoa.dashboard.RecallPlaybackBean;
import com.draratro.pmo.pmoa.startup.StartupActivity;
import com.draratro.pmo.pmoa.util.PmoLog;
import com.draratro.pmo.pmoa.util.sitecatalyst.SiteCatalystHelper;

import java.util.Hashtable;

public class RecallWidgetControlService extends IntentService {

    private static final String TAG = "RecallWidgetControlService";

    public static final String ACTION_ENABLED_WIDGET = "com.draratro.pmo.pmoa.recallwidget.RecallWidgetControlService.ACTION_ENABLED_WIDGET";
    public static final String ACTION_UPDATE_WIDGET = "com.draratro.pmo.pmoa.recallwidget.RecallWidgetControlService.ACTION_UPDATE_WIDGET";
    public static final String ACTION_DELETED_WIDGET = "com.draratro.pmo.pmoa.recallwidget.RecallWidgetControlService.ACTION_DELETED_WIDGET";
    public static final String ACTION_DISABLED_WIDGET = "com.draratro.pmo.pmoa.recallwidget.RecallWidgetControlService.ACTION_DISABLED_WIDGET";
    /**
     * This action, like ACTION_CLICKED_LOADING_BUTTON and ACTION_RETRY_BY_ITEM_NOT_FOUND, has no
     * static sender in this class, so an intent for it must name this service and set the action
     * string directly.
     */
    public static final String ACTION_CLICKED_RECALL_WIDGET = "com.draratro.pmo.pmoa.recallwidget.RecallWidgetControlService.ACTION_CLICKED_RECALL_WIDGET";
    public static final String ACTION_CLICKED_LOADING_BUTTON = "com.draratro.pmo.pmoa.recallwidget.RecallWidgetControlService.ACTION_CLICKED_LOADING_BUTTON";

    public static final String ACTION_CREATED_APPLICATION = "com.draratro.pmo.pmoa.recallwidget.RecallWidgetControlService.ACTION_CREATED_APPLICATION";

    public static final String ACTION_FINISHED_UPLOAD = "com.draratro.pmo.pmoa.recallwidget.RecallWidgetControlService.ACTION_FINISHED_UPLOAD";

    public static final String ACTION_AUTHENTICATE_CHANGE = "com.draratro.pmo.pmoa.recallwidget.RecallWidgetControlService.ACTION_AUTHENTICATE_CHANGE";

    public static final String ACTION_RETRY_BY_ITEM_NOT_FOUND = "com.draratro.pmo.pmoa.recallwidget.RecallWidgetControlService.ACTION_RETRY_BY_ITEM_NOT_FOUND";


    public RecallWidgetControlService() {
        super("RecallWidgetControlService");
    }

    public static void sendActionEnableWidget(Context context) {
        sendAction(ACTION_ENABLED_WIDGET, context);
    }

    public static void sendActionUpdateWidget(Context context) {
        sendAction(ACTION_UPDATE_WIDGET, context);
    }

    public static void sendActionDeleteWidget(Context context) {
        sendAction(ACTION_DELETED_WIDGET, context);
    }

    public static void sendActionDisableWidget(Context context) {
        sendAction(ACTION_DISABLED_WIDGET, context);
    }


    public static void sendActionChangeAuthentication(Context context) {
        sendAction(ACTION_AUTHENTICATE_CHANGE, context);
    }
    public static void sendActionCreatePmoApplication(Context context) {
        sendAction(ACTION_CREATED_APPLICATION, context);
    }
    public static void sendActionUploadFinish(Context context) {
        sendAction(ACTION_FINISHED_UPLOAD, context);
    }

    /**
     * Builds an explicit intent so only this service receives the action, and repeated calls are
     * queued and handled in order rather than in parallel.
     */
    private static void sendAction(String action, Context context) {
        Intent intent = new Intent(context, RecallWidgetControlService.class);
        intent.setAction(action);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Every exception below ends in the catch, including the IllegalStateException from
        // getModel or from these checks, so one bad intent is logged and dropped without affecting
        // later ones.
        try {
            if (intent == null) {
                throw new IllegalStateException("intent is null.");
            }

            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                throw new IllegalStateException("intent.getAction() is empty.");
            }

            // Actions are matched by exact string equality, and any value not listed falls through
            // to the final else, where it is only logged.
            if (action.equals(ACTION_CREATED_APPLICATION)) {
                PmoLog.d(TAG, "action : ACTION_CREATED_APPLICATION");
                this.onCreatedPmoApplication();

            } else if (action.equals(ACTION_ENABLED_WIDGET)) {
                PmoLog.d(TAG, "action : ACTION_ENABLED_WIDGET");

                Hashtable<String, Object> data = new Hashtable<String, Object>();
                data.put("AddWidget", "RecallWidget");
                SiteCatalystHelper.sendEvent("AddWidget", data);

            } else if (action.equals(ACTION_UPDATE_WIDGET)) {
                PmoLog.d(TAG, "action : ACTION_UPDATE_WIDGET");

                this.onUpdateWidgetAutomatically();

            } else if (action.equals(ACTION_DELETED_WIDGET)) {
                // Removing one instance only logs; the model is reset only on
                // ACTION_DISABLED_WIDGET, when the last instance goes.
                PmoLog.d(TAG, "action : ACTION_DELETED_WIDGET");

            } else if (action.equals(ACTION_DISABLED_WIDGET)) {
                PmoLog.d(TAG, "action : ACTION_DISABLED_WIDGET");

                Hashtable<String, Object> data = new Hashtable<String, Object>();
                data.put("DeleteWidget", "RecallWidget");
                SiteCatalystHelper.sendEvent("DeleteWidget", data);

                RecallWidgetModel model = getModel();
                model.onDeletedWidget();

            } else if (action.equals(ACTION_CLICKED_RECALL_WIDGET)) {
                PmoLog.d(TAG, "action : ACTION_CLICKED_RECALL_WIDGET");
                this.onClickedRecallWidget();

            } else if (action.equals(ACTION_CLICKED_LOADING_BUTTON)) {
                PmoLog.d(TAG, "action : ACTION_CLICKED_LOADING_BUTTON");
                this.onClickedUpdateBtn();

            } else if (action.equals(ACTION_FINISHED_UPLOAD)) {
                PmoLog.d(TAG, "action : ACTION_FINISHED_UPLOAD");
                this.startFetchRecallInfoIfNeed();

            } else if (action.equals(ACTION_AUTHENTICATE_CHANGE)) {
                PmoLog.d(TAG, "action : ACTION_AUTHENTICATE_CHANGE");
                this.onChangedAuthentication();

            } else if (action.equals(ACTION_RETRY_BY_ITEM_NOT_FOUND)) {
                PmoLog.d(TAG, "action : ACTION_RETRY_BY_ITEM_NOT_FOUND");

                onRetryByItemNotFound();

            } else {
                PmoLog.e(TAG, "unknown action : " + action);
            }

        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * The RecallAuto event counts only fetches that really started, so nothing is sent when no
     * widget exists, the status is LOADING_INFO, or the model returns false.
     */
    private void onUpdateWidgetAutomatically() {
        boolean isStarted = this.startFetchRecallInfoIfNeed();
        if(isStarted) {
            /** SiteCatalyst */
            Hashtable<String, Object> data = new Hashtable<String, Object>();
            data.put("RefreshWidget", "RecallAuto");
            SiteCatalystHelper.sendEvent("RefreshWidget", data);
        }
    }

    private void onClickedRecallWidget() {

        /** SiteCatalyst */
        Hashtable<String, Object> data = new Hashtable<String, Object>();
        // The tap is counted before the status check, so every tap is recorded whatever happens
        // next.
        data.put("TapWidget", "RecallWidget");
        SiteCatalystHelper.sendEvent("TapWidget", data);


        RecallWidgetModel model = getModel();
        RecallWidgetModel.WidgetStatus status = model.getRecallWidgetStatusMemCache();
        // The status comes from the model's memory cache; while LOADING_INFO a tap hands over to
        // RecallWidgetViewService, and any other status opens the app.
        switch (status) {
            case LOADING_INFO: {
                Context ctx = this.getApplicationContext();
                Intent service = new Intent(ctx , RecallWidgetViewService.class);
                ctx.startService(service);
                break;
            }

            default: {
                PmoLog.d(TAG, "launch App! status = " + status);
                this.launchPmoApplication();
            }
        }
    }

    private void onClickedUpdateBtn() {

        /** SiteCatalyst */
        Hashtable<String, Object> data = new Hashtable<String, Object>();
        // Unlike the automatic path, the manual refresh event is sent whether or not a fetch
        // actually starts.
        data.put("RefreshWidget", "RecallManual");
        SiteCatalystHelper.sendEvent("RefreshWidget", data);

        this.startFetchRecallInfoIfNeed();
    }

    private void onCreatedPmoApplication() {

        // With no placed widget the model is never touched.
        if(this.hasRecallWidget() == false) {
            PmoLog.d(TAG, "not has RecallWidget.");
            return;
        }

        RecallWidgetModel model = getModel();
        boolean startFetch = model.onCreatedPmoApplication();
        PmoLog.d(TAG, "startFetch = " + startFetch);
    }

    private void onChangedAuthentication() {

        RecallWidgetModel model = getModel();

        // The model reset runs even when no widget exists; only the fetch that follows checks for
        // a widget and for LOADING_INFO.
        model.onDeletedWidget();
        this.startFetchRecallInfoIfNeed();
    }

    private void onRetryByItemNotFound() {

        if(this.hasRecallWidget() == false) {
            PmoLog.v(TAG, "not has RecallWidget.");
            return;
        }

        RecallWidgetModel model = getModel();
        // Passes false instead of true and skips the LOADING_INFO check that
        // startFetchRecallInfoIfNeed makes, so a retry can start while a load is reported.
        model.startFetchRecallInfo(false);
    }


    /**
     * Returns true only if a widget exists, the cached status is not LOADING_INFO, and
     * model.startFetchRecallInfo(true) returns true; with one widget placed and status
     * LOADING_INFO it returns false without asking the model.
     */
    private boolean startFetchRecallInfoIfNeed() {

        boolean startFetch = false;

        if (this.hasRecallWidget() == false) {
            PmoLog.v(TAG, "not has RecallWidget.");
            return startFetch;
        }

        RecallWidgetModel model = getModel();
        RecallWidgetModel.WidgetStatus status = model.getRecallWidgetStatusMemCache();
        switch (status) {
            case LOADING_INFO: {
                PmoLog.d(TAG, "not start fetch! status is LOADING_INFO.");
                break;
            }

            default: {
                PmoLog.d(TAG, "start fetch! old WidgetStatus = " + status);

                startFetch = model.startFetchRecallInfo(true);
                break;
            }
        }

        return startFetch;
    }

    private boolean hasRecallWidget() {

        boolean hasRecallWidget = false;

        // Any failure, including a null context or manager, is logged and yields false, so callers
        // treat it as no widget and skip their work.
        try {
            Context ctx = this.getApplicationContext();
            if (ctx == null) {
                throw new IllegalStateException("context is null.");
            }

            AppWidgetManager appWidgetMgr = AppWidgetManager.getInstance(ctx);
            if (appWidgetMgr == null) {
                throw new IllegalStateException("appWidgetMgr is null.");
            }

            // Only ids of RecallWidgetProvider in this package are counted.
            ComponentName componentName = new ComponentName(this.getPackageName(), RecallWidgetProvider.class.getName());
            int[] existingWidgetIds = appWidgetMgr.getAppWidgetIds(componentName);

            int existingWidgetIdsCount = existingWidgetIds.length;
            // One placed instance is enough: ids {12} give true, while an empty array gives false.
            if(existingWidgetIdsCount > 0) {
                hasRecallWidget = true;
            }

        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }

        return hasRecallWidget;
    }

    public void launchPmoApplication() {
        Context ctx = this.getApplicationContext();
        if (ctx == null) {
            PmoLog.e(TAG, "context is null.");
            return;
        }

        Intent intent = new Intent(ctx, StartupActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from the application context;
        // CLEAR_TOP clears activities above an existing StartupActivity in its task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        RecallWidgetDto recallWidgetDto = null;
        // Without an access token the DTO stays null, so validate fails (logging that it is null)
        // and the plain launch path is taken.
        if(this.hasAccessToken(ctx)) {
            // getModel inside may throw; from onHandleIntent that exception reaches its catch and
            // no activity starts.
            recallWidgetDto = this.getRecallWidgetDtoFource();
        }

        if(RecallWidgetDto.validate(recallWidgetDto)) {

            PmoLog.i(TAG, "launch app with rpb.");
            RecallPlaybackBean rpbBean = new RecallPlaybackBean(recallWidgetDto.mType, recallWidgetDto.mDescription, null);
            rpbBean.setRecallItems(recallWidgetDto.mItemList);

            intent.setAction("jp.co.draratro.tablet.PersonalSpace.ACTION_SHOW_RECALL_PLAY_BACK");
            intent.putExtra("jp.co.draratro.tablet.PersonalSpace.KEY_RECALL_DATA", rpbBean);

        } else {
            PmoLog.i(TAG, "launch app.");
            intent.setAction("jp.co.draratro.tablet.PersonalSpace.ACTION_LAUNCH_APP");
        }

        ctx.startActivity(intent);
    }

    /**
     * Prefers the memory cache and falls back to a synchronous file-cache read; the result may
     * still be null or invalid, which the caller checks again with validate.
     */
    private RecallWidgetDto getRecallWidgetDtoFource() {

        RecallWidgetModel model = getModel();
        RecallWidgetDto recallWidgetDto = model.getRecallWidgetDtoMemCache();
        if(RecallWidgetDto.validate(recallWidgetDto)) {
            return recallWidgetDto;
        }

        recallWidgetDto = model.restoreRecallWidgetDtoFileCacheSync();
        return recallWidgetDto;
    }

    /**
     * Returns false both when no token exists and when the context or AccountManager is missing or
     * throws, so an error counts as logged out.
     */
    private boolean hasAccessToken(Context ctx) {

        boolean isLogined = false;

        try {
            if (ctx == null) {
                throw new IllegalStateException("context is null.");
            }

            AccountManager accountMgr = AccountManager.getInstance(ctx);
            if (accountMgr == null) {
                throw new IllegalStateException("accountMgr is null.");
            }

            isLogined = accountMgr.hasAccessToken();

        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }

        return isLogined;
    }






    /**
     * Throws instead of returning null so callers need no null checks; from onHandleIntent the
     * exception is caught there.
     */
    private RecallWidgetModel getModel() {
        RecallWidgetModel model = RecallWidgetModel.getInstance(this.getApplicationContext());
        if (model == null) {
            throw new IllegalStateException("model is null.");
        }
        return model;
    }
}
