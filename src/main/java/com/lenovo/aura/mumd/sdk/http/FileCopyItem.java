/*
 * Mutable holder for one file in a copy job: its source URL and IP, the MediaFileInfo being
 * copied, and the progress, delta and error code that FileCopyInfo's factories set on fresh items.
 */
package com.lenovo.aura.mumd.sdk.http;

import com.lenovo.aura.mumd.sdk.media.MediaFileInfo;

public class FileCopyItem {
	private String mSourceURL;
	private String mSourceIP;
	private int mProgress;
	private int mDelta;
	private MediaFileInfo mFileInfo;
	/**
	 * Progress, delta and error code default to 0 until set, so a new item reports no error and no
	 * progress.
	 */
	private int mErrorCode;
	
	public FileCopyItem(){
		
	}
	
	/**
	 * Sets only the three identifying fields; progress, delta and error code keep their defaults.
	 */
	public FileCopyItem(String sourceURL, MediaFileInfo fileInfo, String sourceIP) {
		this.mSourceURL = sourceURL;
		this.mSourceIP = sourceIP;
		this.mFileInfo = fileInfo;
	}
	
	public String getSourceURL() {
		return mSourceURL;
	}
	public void setSourceURL(String sourceURL) {
		this.mSourceURL = sourceURL;
	}
	public String getSourceIP() {
		return mSourceIP;
	}
	public void setSourceIP(String sourceIP) {
		this.mSourceIP = sourceIP;
	}
	public MediaFileInfo getFileInfo() {
		return mFileInfo;
	}
	public void setFileInfo(MediaFileInfo fileInfo) {
		this.mFileInfo = fileInfo;
	}
	public int getProgress() {
		return mProgress;
	}
	public void setProgress(int mProgress) {
		this.mProgress = mProgress;
	}
	public int getErrorCode() {
		return mErrorCode;
	}
	public void setErrorCode(int mErrorCode) {
		this.mErrorCode = mErrorCode;
	}
	public int getDelta() {
		return mDelta;
	}
	public void setDelta(int mDelta) {
		this.mDelta = mDelta;
	}
	

}
