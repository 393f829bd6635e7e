/*
 * Fires on the view's timer when an ad has not become ready in time, and then posts a TIME_OUT
 * error to the UI thread.
 */
package com.draratro.csx.ad.mobile.view;

import android.app.Activity;

import com.draratro.csx.ad.mobile.common.AdProperty;

import java.util.TimerTask;

/**
 * WebAdViewで使用されるタイムアウト発生時のタスク
 */
final class AdTimeoutTask extends TimerTask {

	WebAdView view;

	AdTimeoutTask(final WebAdView view) {
		this.view = view;
	}

	@Override
	public final void run() {
		try {
			synchronized (view.lock) {
				if (view.ready == false) {
					// Only a first load resets the load status; a reload leaves it as it is.
					if (AdProperty.ProgressType.LOAD_AD.equals(view.progressType)) {
						view.loadStatus = AdProperty.LoadStatus.INIT_FINISHED;
					}
					if (view.listener != null) {
						((Activity)view.context).runOnUiThread(new TimeoutNotifyTask(this));
					}
				}
			}
		} finally {
			// In finally, so the timer is cancelled whether or not the view was ready.
			view.timer.cancel();
		}
	}
}
