package com.lenovo.aura.mumd.sdk;

import com.lenovo.aura.mumd.sdk.http.FileCopyInfo;

/**
 *	FaceInfo are some information need to received when upload the image
 *	for face algorithm recognition.
 * 
 */
public class FaceInfo {
	
	/**
	 * 	Recognizetion Result. Indicates that the image upload is successful 
	 *  and face detection and identification has been finished.
	 */
	public static final int RECOGNIZE_SUCCEED = 0;
	
	/**
	 * 	Recognizetion Result. Indicates that the image upload is successful 
	 *and face detection and identification has been finished, but fails to 
	 *detect face.
	 */
	public static final int RECOGNIZE_FAILED = 1;
	
	/**
	 * 	Recognizetion Result. Indicates that the image upload is successful 
	 *  and face detection and identification has been finished, but fails to
	 *  detect face to telephone server.
	 */
	public static final int RECOGNIZE_RETRY = 2;

	/**
	 * 	Merge request parsing results.Indicates that the phone has received
	 *  a request sending face image from PC.
	 */
	public static final int FACE_MERGE_BEGIN = 3;
	
	/**
	 * 	Merge request parsing results.Indicates that PC has canceled the 
	 * process of sending face image and closed the connection.
	 */
	public static final int FACE_MERGE_END = 4;
	
	/**
	 * 	Merge request parsing results. Indicates that the result of the PC 
	 *accept the merge request sent by the telephone.
	 */
	public static final int FACE_MERGE_REQUEST_RESULT = 5;
	
	/**
	 * 	Merge request parsing results. Indicates that the Phone received the 
	 *result of face merging by PC.
	 */
	public static final int FACE_MERGE_RESULT = 6;
	
	/**
	 * Merge request parsing results. Indicates that the phone received Face 
	 * images come from PC and recognizes and merge Results.
	 */
	public static final int FACE_MERGE_DOWNLOAD_RESULT = 7;

	/** 
	 * 		Merge request parsing.
	 * Indicates that there aren't errors detected during the parsing.
	 */
	public static final int RESULT_SUCCESS = 0;
	
	/** 
	 * 		Merge request parsing.
	 * Indicates that there are errors detected during the parsing.
	 */
	public static final int RESULT_FAILD = 1;
	
	
	/** 
	 * 		Merge request parsing.
	 * Indicate that the merge request was rejected by the phone.
	 */
	public static final int RESULT_CANNT_ENTRY = 2;
	
	
	/** 
	 * 		Need to receive the results of the statement to parse.
	 * indicates there are no errors detected during the process of 
	 * receiving the pictures come from PC.
	 */
	public static final int RESULT_RECEIVE_SUCCESS = 0;
	
	/** 
	 * 		Need to receive the results of the statement to parse.
	 * indicates there are any errors detected during the process of 
	 * receiving the pictures come from PC.
	 */
	public static final int RESULT_RECEIVE_FAILD = 1;
	
	/** 
	 * 		Receive face image request parsing.
	 * indicated that has no phone-specific errors while receiving the
	 *  face image come from PC.
	 */
	public static final int RESULT_ACCESS = 0;
	
	/** 
	 * 		Receive face image request parsing.
	 * indicated that there are phone-specific storage problems while 
	 * receiving the face image come from PC.
	 */
	public static final int RESULT_USE_FULL = 1;
	
	/**
	 * The getters below return the literal -1 for an unrecognized command or result string, which
	 * equals this value.
	 */
	public static final int RESULT_UNKONW=-1;
	
	private String mCommand;
	
	private String mTaskID;
	
	private int mCountDownTime;
	
	private String mFilePath;
	
	private String mFailResult;
	
	private long mFileSize;
	
	/**
	 * Created along with each FaceInfo, so it is non-null unless this public field is reassigned.
	 */
	public FileCopyInfo fileCopyInfo=new FileCopyInfo();
	
	public String getPath() {
		return this.mFilePath;
	}
	
	public void setPath(String filePath) {
		this.mFilePath=filePath;
	}
	
	public String getTaskID() {
		return this.mTaskID;
	}
	
	public void setTaskID(String taskID) {
		this.mTaskID=taskID;
	}
	
	public int getCountDownTime() {
		return this.mCountDownTime;
	}
	
	public void setCountDownTime(int countDownTime) {
		this.mCountDownTime=countDownTime;
	}
	
	public String getCommand() {
		return this.mCommand;
	}
	
	public void setCommand(String command) {
		this.mCommand=command;
	}

	/**
	 * getResult is only valid if the mCommand is merge result
	 */
	public String getResult() {
		return this.mFailResult;
	}
	
	public void setResult(String result) {
		this.mFailResult=result;
	}

	public long getFileSize() {
		return this.mFileSize;
	}
	
	public void setFileSize(long fileSize) {
		this.mFileSize=fileSize;
	}
	
	/**
	 * Maps the command, ignoring case, to a RECOGNIZE_ or FACE_MERGE_ code. An unknown command
	 * gives -1. Paired commands such as mergeaccept and mergereject share one code, and the
	 * matching getter below tells them apart. A null command throws.
	 */
	public int getCommandtype(){
		int tmpValue=-1;
		
		/**
		 *recognize result 
		 */
		if (mCommand.equalsIgnoreCase("recognizesucceed")) {
			tmpValue=RECOGNIZE_SUCCEED;
		}
		else if (mCommand.equalsIgnoreCase("recognizeretry")) {
			tmpValue=RECOGNIZE_RETRY;
		}
		else if (mCommand.equalsIgnoreCase("recognizefailed")) {
			tmpValue=RECOGNIZE_FAILED;
		}
		
		/**
		 * merge request parsing results
		 */
		else if(mCommand.equalsIgnoreCase("mergeprocessing")){
			tmpValue=FACE_MERGE_BEGIN;
		}
		else if(mCommand.equalsIgnoreCase("mergeprocessquit")){
			tmpValue=FACE_MERGE_END;
		}
		else if (mCommand.equalsIgnoreCase("mergeaccept")
				||mCommand.equalsIgnoreCase("mergereject")) {
			tmpValue=FACE_MERGE_REQUEST_RESULT;
		}
		else if (mCommand.equalsIgnoreCase("mergesucceed")||
				mCommand.equalsIgnoreCase("mergefailed")) {
			tmpValue=FACE_MERGE_RESULT;
		}
		else if (mCommand.equalsIgnoreCase("received")
				||mCommand.equalsIgnoreCase("receivefailed")) {
			tmpValue=FACE_MERGE_DOWNLOAD_RESULT;
		}

		return tmpValue;
	}
	
	/**
	 *getRequestResult while mergeaccept and mergereject command 
	 */
	public int getRequestResult(){
		// For mergereject, the code comes from the result string: "fulluser" gives RESULT_USE_FULL
		// and "mergedisable" gives RESULT_CANNT_ENTRY. Any other string gives -1, and a null
		// result throws. These codes come from different groups and overlap in value:
		// RESULT_USE_FULL and RESULT_FAILD are both 1.
		int tmpValue=-1;
		
		if(mCommand.equalsIgnoreCase("mergeaccept")){
			tmpValue=RESULT_SUCCESS;
		}
		else if(mCommand.equalsIgnoreCase("mergereject")){
			//merge request rejectd by phone
			if (mFailResult.equalsIgnoreCase("fulluser")) {
				tmpValue=RESULT_USE_FULL;
			}
			//PC note that current face images are not merge
			//merge request rejectd by phone
			else if (mFailResult.equalsIgnoreCase("mergedisable")) {
				tmpValue=RESULT_CANNT_ENTRY;
			}
		}
		return tmpValue;
	}
	
	/**
	 * getMergeResult when mergesucceed and mergefailed command 
	 */
	public int getMergeResult(){
		// Any command other than mergesucceed or mergefailed gives -1, not RESULT_FAILD.
		int tmpValue=-1;
		if(mCommand.equalsIgnoreCase("mergesucceed")){
			tmpValue=RESULT_SUCCESS;
		}
		else if(mCommand.equalsIgnoreCase("mergefailed")){
			tmpValue=RESULT_FAILD;
		}
		
		return tmpValue;
	}
	
	/**
	 * getReceiveResult when received and receivefailed command 
	 */
	public int getReceiveResult(){
		// Any command other than received or receivefailed gives -1, so it cannot be read as
		// RESULT_RECEIVE_SUCCESS, which is 0.
		int tmpValue=-1;
		if(mCommand.equalsIgnoreCase("received")){
			tmpValue=RESULT_RECEIVE_SUCCESS;
		}
		else if(mCommand.equalsIgnoreCase("receivefailed")){
			tmpValue=RESULT_RECEIVE_FAILD;
		}
		
		return tmpValue;
	}
}
