/*
 * Receives a download's progress updates and its final result with a message.
 */
package com.draratro.pmo.pmoa.util.download;

public interface FileDownloadCallback {
	void onProgress( int progress );
	void onFinished( FileDownloadResultCode resultCode, String message );
}
