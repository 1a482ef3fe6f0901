/*
 * Callbacks for each item's byte progress and each item's final result code.
 */
package com.lenovo.aura.mumd.sdk.http;

import java.io.File;

public interface IDownloadListener {
	void onDownloadProgress(FileCopyInfo info, int progress, int delta);
	void onDownloadCompleted(FileCopyInfo info, int errorCode, File localFile);
}
