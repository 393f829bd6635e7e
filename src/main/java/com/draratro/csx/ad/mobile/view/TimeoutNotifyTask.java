/*
 * Marks a timed-out view as ready, then sends the listener a TIME_OUT load error.
 */
package com.draratro.csx.ad.mobile.view;

/**
 * AdTimeoutTask内で呼び出しているUIThread用処理
 */
final class TimeoutNotifyTask implements Runnable {

	private AdTimeoutTask task;

	TimeoutNotifyTask(final AdTimeoutTask task) {
		this.task = task;
	}

	@Override
	public final void run() {
		task.view.ready = true;
		task.view.listener.onLoadAdError(task.view.progressType, "TIME_OUT");
	}
}
