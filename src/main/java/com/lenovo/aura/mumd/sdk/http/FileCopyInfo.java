/*
 * Message describing a copy job: a command string, an id, the list of items to copy and the item
 * currently being copied. The static copyWith* methods derive follow-up error, progress and
 * completed messages. Each keeps the id and an empty item list, and carries a fresh FileCopyItem
 * built from the current item's source URL, file info and source IP plus the new error code or
 * progress.
 */
package com.lenovo.aura.mumd.sdk.http;

import java.util.ArrayList;
import java.util.List;

public class FileCopyInfo {
	public static final String CMD_COPY  = "copy";
	public static final String CMD_CANCEL = "cancel";	
	public static final String CMD_COPYPROGRESS = "copyprogress";
	public static final String CMD_COPYERROR = "copyerror";
	public static final String CMD_COMPLETED = "completed";
	
	private String mCommand;
	private String mID;
	private List<FileCopyItem> mFileItems;
	private FileCopyItem mCurrentCopyingItem;
	
	/**
	 * Public flag that defaults to false; the copyWith* factories do not carry it into the
	 * messages they build.
	 */
	public boolean isPhotoMerge = false;

	public FileCopyInfo(){
		mFileItems = new ArrayList<FileCopyItem>();
	}
	
	public FileCopyInfo(String cmd, String id){
		mFileItems = new ArrayList<FileCopyItem>();
		mCommand = cmd;
		mID = id;
	}
	
	/**
	 * copyInfo must have a current copying item. The new item shares the same MediaFileInfo
	 * reference, and its progress and delta stay 0.
	 */
	public static FileCopyInfo copyWithErrorCode(FileCopyInfo copyInfo, int errorCode){
		FileCopyInfo info = new FileCopyInfo(CMD_COPYERROR, copyInfo.getId());
		FileCopyItem item = copyInfo.getCurrentCopyingItem();
		FileCopyItem newItem = new FileCopyItem(item.getSourceURL(), item.getFileInfo(), item.getSourceIP());
		newItem.setErrorCode(errorCode);
		info.setCurrentCopyingItem(newItem);
		return info;
	}
	
	/**
	 * Progress and delta are stored as given, with no range check here.
	 */
	public static FileCopyInfo copyWithProgress(FileCopyInfo copyInfo, int progress, int delta) {
		FileCopyInfo info = new FileCopyInfo(CMD_COPYPROGRESS, copyInfo.getId());
		FileCopyItem item = copyInfo.getCurrentCopyingItem();
		FileCopyItem newItem = new FileCopyItem(item.getSourceURL(), item.getFileInfo(), item.getSourceIP());
		
		newItem.setProgress(progress);
		newItem.setDelta(delta);
		
		info.setCurrentCopyingItem(newItem);
		return info;
	}
	
	public static FileCopyInfo copyWithCompletedCommand(FileCopyInfo copyInfo) {
		FileCopyInfo info = new FileCopyInfo(CMD_COMPLETED, copyInfo.getId());
		FileCopyItem item = copyInfo.getCurrentCopyingItem();
		FileCopyItem newItem = new FileCopyItem(item.getSourceURL(), item.getFileInfo(), item.getSourceIP());
		
		info.setCurrentCopyingItem(newItem);
		return info;
	}
	
	/**
	 * Both checks call equals on mCommand, so the command must be set first. An instance from the
	 * no-argument constructor without setCommand throws NullPointerException here.
	 */
	public boolean isDownloadCommand(){
		return mCommand.equals(CMD_COPY);
	}
	
	public boolean isCancelCommand(){
		return mCommand.equals(CMD_CANCEL);
	}
	
	public String getCommand() {
		return mCommand;
	}
	public void setCommand(String command) {
		this.mCommand = command;
	}
	/**
	 * Returns the live list, so a caller's changes show up in this object.
	 */
	public List<FileCopyItem> getFileItems() {
		return mFileItems;
	}
	public void setFileItems(List<FileCopyItem> fileItems) {
		this.mFileItems = fileItems;
	}
	public String getId() {
		return mID;
	}
	public void setId(String id) {
		this.mID = id;
	}

	public FileCopyItem getCurrentCopyingItem() {
		return mCurrentCopyingItem;
	}

	public void setCurrentCopyingItem(FileCopyItem currentCopyingItem) {
		this.mCurrentCopyingItem = currentCopyingItem;
	}


}
