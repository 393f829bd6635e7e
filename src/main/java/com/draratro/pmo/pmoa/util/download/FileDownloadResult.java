/*
 * Outcomes a download can report: success, cancellation, or a network, argument or storage
 * failure.
 */
package com.draratro.pmo.pmoa.util.download;

public enum FileDownloadResult {
	UNKNOWN, SUCCEEDED, CANCELED, CONNECTION_ERROR, CLIENT_ERROR, NOT_FOUND, SERVER_ERROR, SERVICE_UNAVAILABLE, UNKNOWN_NETWORK_ERROR, INVALID_ARG, DISK_FULL, DISK_NOT_FOUND, FILE_NOT_FOUND, IO_ERROR
}
