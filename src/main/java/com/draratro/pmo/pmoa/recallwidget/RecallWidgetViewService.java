/*
 * Refreshes every placed recall widget from the status cached in RecallWidgetModel. onHandleIntent
 * collects the widget ids for RecallWidgetProvider, and onUpdateWidgetView builds one RemoteViews
 * for the status and pushes it to each id. For ANIMATING it instead starts a Runnable on mHandler
 * that draws a frame to the first id and reposts itself every 10 ms until the status leaves
 * ANIMATING. mHandler must exist, which onCreate ensures, before any animation is posted, and
 * mFrameDrawRunnable is built only once per service instance.
 */
package com.draratro.pmo.pmoa.recallwidget;

import android.app.IntentService;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.widget.RemoteViews;

import com.draratro.pmo.pmoa.util.PmoLog;

public class RecallWidgetViewService extends IntentService {

	static final String TAG = "RecallWidgetViewService";

	/**
	 * Delay in milliseconds before each animation frame is drawn, including the first one.
	 */
	private static final int ANIMATION_POST_DELAY_TIME_MS = 10;

	private Handler mHandler;
	/**
	 * Self-reposting frame loop; while it is non-null, startAnimation posts nothing, so only one
	 * loop runs per service instance.
	 */
	private Runnable mFrameDrawRunnable;

	// ==========================================================================
	// staticメソッド
	// ==========================================================================
	public static void startService(Context context) {
		// A null context fails fast here rather than inside the Intent constructor.
		if (context == null) { throw new IllegalStateException("mContext is null."); }
		Intent serviceIntent = new Intent(context, RecallWidgetViewService.class);
		context.startService(serviceIntent);
	}

	// ==========================================================================
	// IntentService
	// ==========================================================================
	public RecallWidgetViewService() {
		super("RecallWidgetViewService");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The no-argument Handler binds to the looper of the calling thread; onCreate runs on the
		// main thread, so frames are drawn there and not on the worker thread that handles
		// intents.
		mHandler = new Handler();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		try {

			// コンテキストの取得
			Context context = getApplicationContext();
			if (context == null) { throw new IllegalStateException("context is null."); } 

			// AppWidgetManagerの取得
			AppWidgetManager appWidgetMgr = AppWidgetManager.getInstance(context);
			if (appWidgetMgr == null) { throw new IllegalStateException("appWidgetMgr is null."); }
			
			ComponentName componentName = new ComponentName(getPackageName(), RecallWidgetProvider.class.getName());
			// Ids of every placed widget whose provider is RecallWidgetProvider in this package.
			int[] widgetIds = appWidgetMgr.getAppWidgetIds(componentName);
			int widgetIdsCount = widgetIds.length;

			// With no widgets placed the model is never fetched, and nothing beyond a debug log
			// happens.
			if (widgetIdsCount <= 0) {
				// ウィジッドが未配置の場合
				PmoLog.d(TAG, "widgetIdsCount <= 0");
			} else {
				// ウィジット表示更新処理の実行
				onUpdateWidgetView(getModel(), widgetIds, appWidgetMgr, context);
			}
		} catch (Exception e) {
			// 例外発生時
			PmoLog.e(TAG, e);
		}
	}

	// ==========================================================================
	// カスタムメソッド
	// ==========================================================================
	/**
	 * ウィジット表示の更新処理を実行する
	 * 
	 * @param model 最近の想い出ウィジットモデル
	 * @param widgetIds ウィジットのID配列
	 * @param appWidgetMgr AppWidgetManager
	 * @param context コンテキスト
	 */
	private void onUpdateWidgetView(RecallWidgetModel model, int[] widgetIds, AppWidgetManager appWidgetMgr, Context context) {
		
		try {
			
			// ウィジットの状態を取得
			RecallWidgetModel.WidgetStatus widgetStatus = model.getRecallWidgetStatusMemCache();
			// A null status is treated as UNKNOWN, so it takes the default branch below.
			if (widgetStatus == null) { widgetStatus = RecallWidgetModel.WidgetStatus.UNKNOWN; }
			
			// 処理分岐
			RemoteViews rv;
			boolean isFinishUpdateWidget;
			// Only SHOWING_SUMMARY and SHOWING_ERROR set the finish flag, so only they call
			// onFinishedUpdateWidget; LOADING_INFO and unknown states redraw without telling the
			// model.
			switch (widgetStatus) {
				// ロード処理中
				case LOADING_INFO:
					rv = RecallWidgetView.getViewLoading(context);
					isFinishUpdateWidget = false;
					break;
				// アニメーション処理中
				case ANIMATING:
					// アップデートの起動ではなくアニメーションの開始
					startAnimation(widgetIds[0], model, appWidgetMgr, context);
					// Returning skips the per-widget loop and the finish call; the animation
					// targets only widgetIds[0], which is present because the caller checked the
					// length.
					return;
				// 写真、音楽の表示
				case SHOWING_SUMMARY:
					rv = RecallWidgetView.getViewSummary(context, model);
					isFinishUpdateWidget = true;
					break;
				// エラーの表示
				case SHOWING_ERROR:
					RecallWidgetModel.WidgetLastError lastError = model.getLastErrorMemCache();
					if (lastError == null) { lastError = RecallWidgetModel.WidgetLastError.UNKNOWN; }
					rv = RecallWidgetView.getViewError(context, lastError);
					isFinishUpdateWidget = true;
					break;
				// 上記以外（未起動など）
				default:
					rv = RecallWidgetView.getViewError(context, RecallWidgetModel.WidgetLastError.UNKNOWN);
					isFinishUpdateWidget = false;
					break;
			}
			
			// ウィジットの表示更新
			int widgetIdsCount = widgetIds.length;
			for (int i = 0; i < widgetIdsCount; i++) {
				// An invalid id is logged and skipped, and the remaining ids are still updated.
				if (widgetIds[i] == AppWidgetManager.INVALID_APPWIDGET_ID) {
					PmoLog.e(TAG, "INVALID_APPWIDGET_ID : widget index = " + i);
				} else {
					invokeUpdateAppWidget(widgetIds[i], rv, appWidgetMgr);
				}
			}

			// ウィジットの表示更新完了処理の実行
			if (isFinishUpdateWidget) { model.onFinishedUpdateWidget(); }
			
		} catch (Exception e) {
			PmoLog.e(TAG, e);
			// Any failure while choosing or pushing views is reported to the model after logging.
			model.onErrorOccurredUpdateView();
		}
	}
	
	/**
	 * ウィジットのアニメーションを開始する
	 * 
	 * @param widgetId アニメーションを開始するウィジットのID
	 * @param model ウィジットのモデルクラス
	 * @param appWidgetMgr AppWidgetManager
	 * @param context コンテキスト
	 */
	private void startAnimation(int widgetId, RecallWidgetModel model, AppWidgetManager appWidgetMgr, Context context) {
		
		try {

			// アニメーションの描画処理が未登録の場合
			if (mFrameDrawRunnable == null) {
				// アニメーションの描画処理の作成
				mFrameDrawRunnable = new Runnable() {
					@Override
					public void run() {
						try {
							// アニメーションの描画処理を実行する
							drawAnimateFrame(widgetId, model, appWidgetMgr, context);
						} catch (Exception e) {
							// エラー発生時
							PmoLog.e(TAG, e);
							// A failure in one frame ends the loop, because run() does not repost,
							// and is reported to the model.
							if (model != null) { model.onErrorOccurredUpdateView(); }
						}
					}
				};

				// アニメーション処理の実行
				mHandler.postDelayed(mFrameDrawRunnable, ANIMATION_POST_DELAY_TIME_MS);
			}
		} catch (Exception e) {
			PmoLog.e(TAG, e);
			model.onErrorOccurredUpdateView();
			// Rethrown after reporting, so the caller's catch in onUpdateWidgetView logs it again.
			throw e;
		}

	}
	
	/**
	 * アニメーション用のフレームの描画を行う
	 * 
	 * @param widgetId アニメーション中のウィジットのID
	 * @param model ウィジットのモデル
	 * @param appWidgetMgr AppWidgetManager
	 * @param context コンテキスト
	 */
	private void drawAnimateFrame(final int widgetId, RecallWidgetModel model, AppWidgetManager appWidgetMgr, Context context) throws Exception {

		// 現在のウィジットの状態が「アニメーション中」以外の場合
		if (RecallWidgetModel.WidgetStatus.ANIMATING != model.getRecallWidgetStatusMemCache()) {
			// 最近の想い出ウィジットのアニメーションの停止
			PmoLog.d(TAG, "Animation End");
		} else {
			// フレーム画像の描画処理
			RemoteViews rv = RecallWidgetView.drawAnimation(model, context);
			
			// 描画後の状態が「アニメーション中」以外の場合
			if (RecallWidgetModel.WidgetStatus.ANIMATING != model.getRecallWidgetStatusMemCache()) {
				// 最近の想い出ウィジットのアニメーションの停止
				PmoLog.d(TAG, "Animation End");
			} else {
				// The status is read again after drawing, so if it left ANIMATING while the frame
				// was built, the frame is dropped and the loop stops by not reposting.
				if (rv == null) { throw new IllegalStateException("rv is null."); }

				// ウィジェットの表示更新
				invokeUpdateAppWidget(widgetId, rv, appWidgetMgr);

				// Reposting the same runnable keeps one frame pending at a time, which paces the
				// loop at about one frame per delay.
				if (mHandler == null) { throw new IllegalStateException("mHandler is null."); }
				if (mFrameDrawRunnable == null) { throw new IllegalStateException("mFrameDrawRunnable is null."); }

				// 次フレームの処理を再登録
				mHandler.postDelayed(mFrameDrawRunnable, ANIMATION_POST_DELAY_TIME_MS);
			}
		}
	}

	/**
	 * ウィジットの描画を更新する
	 * 
	 * @param widgetId ウィジットのID
	 * @param rv 描画情報
	 * @param appWidgetMgr AppWidgetManager
	 */
	private void invokeUpdateAppWidget(int widgetId, RemoteViews rv, AppWidgetManager appWidgetMgr) {
		// Every view push passes through here, so a null RemoteViews fails before AppWidgetManager
		// is called.
		if (rv == null) { throw new IllegalStateException("rv is null."); }
		appWidgetMgr.updateAppWidget(widgetId, rv);
	}

	/**
	 * モデルクラスを取得する。取得できない場合、例外を投げる。
	 * 
	 * @return モデルクラス
	 */
	private RecallWidgetModel getModel() {
		// モデルクラスの取得
		RecallWidgetModel model = RecallWidgetModel.getInstance(getApplicationContext());
		// A null model throws, and onHandleIntent catches and logs it.
		if (model == null) { throw new IllegalStateException("model is null."); }
		return model;
	}
}
