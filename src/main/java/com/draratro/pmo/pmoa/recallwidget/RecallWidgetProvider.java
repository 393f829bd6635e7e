/*
 * Receives the widget lifecycle callbacks from the framework and forwards each one to
 * RecallWidgetControlService as an action intent, so the real work runs in that service. Only
 * onUpdate filters first, forwarding just when a received id belongs to one of this provider's
 * placed widgets.
 */
package com.draratro.pmo.pmoa.recallwidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;

import com.draratro.pmo.pmoa.util.PmoLog;

/**
 * <p>
 * 回想再生をクイック起動するWidget
 * </p>
 */
public class RecallWidgetProvider extends AppWidgetProvider {

	/** Constant */
	private static final String TAG = "RecallWidgetProvider";

	/** The first widget instance was added. */
	@Override
	public void onEnabled(Context context) {

		super.onEnabled(context);
		
		RecallWidgetControlService.sendActionEnableWidget(context);
	}

	/** Widget instances are asked to update. */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

		super.onUpdate(context, appWidgetManager, appWidgetIds);

		// An update whose ids are all invalid or not placed sends nothing, as does any lookup
		// failure.
		if (containsRecallWidgetId(context, appWidgetIds)) {
			RecallWidgetControlService.sendActionUpdateWidget(context);
		}
	}

	/** One of the widget instances was removed. */
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {

		super.onDeleted(context, appWidgetIds);

		// Forwarded for every removal, without checking the ids.
		RecallWidgetControlService.sendActionDeleteWidget(context);
	}

	/** The last of the widget instances was removed. */
	@Override
	public void onDisabled(Context context) {

		super.onDisabled(context);

		RecallWidgetControlService.sendActionDisableWidget(context);
	}

	/** Returns true if any valid received id belongs to this provider. */
	private static boolean containsRecallWidgetId(Context context, int[] receivedWidgetIds) {
		
		try {

			if (context == null) {
				throw new IllegalStateException("context is null.");
			}

			AppWidgetManager appWidgetMgr = AppWidgetManager.getInstance(context);
			if (appWidgetMgr == null) {
				throw new IllegalStateException("appWidgetMgr is null.");
			}
			
			ComponentName componentName = new ComponentName(context.getPackageName(), RecallWidgetProvider.class.getName());
			int[] existingWidgetIds = appWidgetMgr.getAppWidgetIds(componentName);

			int existingWidgetIdsCount = existingWidgetIds.length;
			int receivedWidgetIdsCount = receivedWidgetIds.length;
			
			for (int i = 0; i < receivedWidgetIdsCount; i++) {
				int receivedWidgetId = receivedWidgetIds[i];
				// INVALID_APPWIDGET_ID entries are logged and skipped instead of compared.
				if (receivedWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
					PmoLog.e(TAG, "INVALID_APPWIDGET_ID : receivedWidgetIds index = " + i);
					continue;
				}
				
				// Linear search for each received id, returning on the first match; for example,
				// received {5, 7} with placed {7, 9} returns true at 7.
				for (int j = 0; j < existingWidgetIdsCount; j++) {
					if (existingWidgetIds[j] == receivedWidgetId) {
						return true;
					}
				}
			}

		} catch (Exception e) {
			PmoLog.e(TAG, e);
		}
		
		// Reached when nothing matches or an exception was caught, including the one from a null
		// receivedWidgetIds array.
		return false;
	}
}
