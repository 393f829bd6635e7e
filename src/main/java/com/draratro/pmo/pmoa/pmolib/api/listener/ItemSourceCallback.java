package com.draratro.pmo.pmoa.pmolib.api.listener;

/**
 * Receives the download progress (percent) of an ItemSourceRequest.
 */
public interface ItemSourceCallback {
	public void onProgress(int percent);
}
