/*
 * Receives download progress updates and the finished download's result and file path.
 */
package com.draratro.pmo.pmoa.util.download;

public interface FileDownloadListener {
	public void onProgress(final int progress);

	public void onFinishDownload(final FileDownloadResult result,
								 final String filePath);
}
