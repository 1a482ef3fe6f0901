package com.lenovo.aura.mumd.sdk;

/**
 * Reports a new directory for a media type. mediaType and reason are plain int codes.
 */
public interface IMDMIMediaListener {
	public void onMediaDirChanged(int mediaType, int reason, String mediaDir);
}
