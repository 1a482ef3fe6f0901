package com.lenovo.aura.mumd.sdk;

/**
 * Reports a directory of a media type that was added (FileObserver.CREATE) or removed
 * (FileObserver.DELETE).
 */
public interface IMDMIMediaListener {
	public void onMediaDirChanged(int action, int mediaType, String mediaDir);
}
