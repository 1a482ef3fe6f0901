/*
 * Formats log lines with a timestamp, level, process and thread ids, message and source, sends
 * them to Android's log under one tag, and can also append them to an hourly text file. Every
 * public entry point goes through writeLog, which drops anything below the level set with
 * setLogLevel. The level and the file switch are static, so all callers share them.
 */
package com.lenovo.aura.mumd.sdk;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger
{
	
	private static final String TAG = "AuraMDMI";
	
	/**
	 * Levels rise in severity from INFO at 0 to ERROR at 3, and writeLog filters by comparing
	 * these numbers, so their order matters.
	 */
	private static final int INFO = 0;
	private static final int DEBUG = 1;
	private static final int WARNING = 2;
	private static final int ERROR = 3;

	/**
	 * Defaults to ERROR, so until setLogLevel is called only e and a produce output.
	 */
	private static int sLogLevel = ERROR;

	private static boolean sWriteToFile = false;
	private static File sLogFile;
	private static SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	/**
	 * Hour precision in the file name starts a new file each hour; for example, entries at 14:05
	 * and 14:55 share a file, and 15:00 begins the next one.
	 */
	private static SimpleDateFormat sDateFormatForFileName = new SimpleDateFormat("yyyy-MM-dd HH");
	public static void setLogLevel(int logLevel){
		// Clamps out-of-range input: 7 becomes ERROR and -1 becomes INFO.
		if(logLevel > ERROR){
			sLogLevel = ERROR;
		}else if(logLevel < INFO){
			sLogLevel = INFO;
		}else{
			sLogLevel = logLevel;
		}
		
	}
	
	public static void setWriteToFile(boolean bWriteToFile){
		sWriteToFile = bWriteToFile;
	}
	
	public static void i(Object thiz,String info){
		writeLog(INFO, thiz.toString(), info, null);
	}
	public static void d(Object thiz,String info){
		writeLog(DEBUG, thiz.toString(), info, null);
	}
	public static void w(Object thiz,String info){
		writeLog(WARNING, thiz.toString(), info, null);
	}
	public static void w(Object thiz,String info,Throwable e){
		writeLog(WARNING, thiz.toString(), info, e);
	}
	/**
	 * Only when the condition is false, logs at ERROR with a newly created exception, so the stack
	 * trace points at the caller.
	 */
	public static void a(Object thiz,String info,boolean isTrue){
		if(!isTrue){
			e(thiz, info, new Exception("assert"));
		}
	}
	public static void e(Object thiz,String info,Throwable e){
		writeLog(ERROR, thiz.toString(), info, e);
	}
	
	public static void i(Class<? extends Object> clazz,String info){
		writeLog(INFO, clazz.toString(), info, null);
	}
	public static void w(Class<? extends Object> clazz,String info){
		writeLog(WARNING, clazz.toString(), info, null);
	}
	public static void e(Class<? extends Object> clazz,String info,Throwable e){
		writeLog(ERROR, clazz.toString(), info, e);
	}
	
	public static void writeLog(int level, String className,String info,Throwable e){
		if(level < sLogLevel){
			return;
		}
		// The throwable is printed to standard error here and is also added to the line below, but
		// only for WARN and ERROR.
		if(e != null){
			e.printStackTrace();
		}
		 // Stays empty if the process calls throw, leaving an empty field rather than failing the
		 // log call.
		 String ProcessInfo = "";
        try {
            int pid = android.os.Process.myPid();
            int tid = android.os.Process.myTid();
            ProcessInfo = "PID = " + pid + " TID = " + tid;
        }	catch (Exception e1) {
        }
        
        StringBuffer buffer = new StringBuffer().append(sDateFormat.format(new Date()));
		
		switch(level){
		case INFO:
			buffer.append("|INFO|")
				.append(ProcessInfo)
				.append("|")
				.append(info)
				.append("|")
				.append(className)
				.append("\r\n");
			Log.i(TAG, buffer.toString());
			break;
		case DEBUG:
			buffer.append("|DEBUG|")
				.append(ProcessInfo)
				.append("|")
				.append(info)
				.append("|")
				.append(className)
				.append("\r\n");;
			Log.d(TAG, buffer.toString());
			break;
		case WARNING:
			buffer.append("|WARN|")
				.append(ProcessInfo)
				.append("|")
				.append(info)
				.append("|")
				.append(className)
				.append("\r\n");
			if(e != null){
				buffer.append(Log.getStackTraceString(e)).append("\r\n");
			}
			Log.w(TAG, buffer.toString());
			break;
		case ERROR:
			buffer.append("|ERROR|")
				.append(ProcessInfo)
				.append("|")
				.append(info)
				.append("|")
				.append(className)
				.append("\r\n");
			if(e != null){
				buffer.append(Log.getStackTraceString(e)).append("\r\n");
			}
			Log.e(TAG, buffer.toString());
			break;
		}
		
		if(sWriteToFile){
			try {
				// The path joins Config's log directory and the hourly name. The file is opened in
				// append mode for each line and closed right after, and an I/O failure is only
				// printed.
				String fileName = String.format("%s/%s.txt", Config.getInstance().getLogPath(), sDateFormatForFileName.format(new Date()));
				sLogFile = new File(fileName);
				if (!sLogFile.exists()) {
					sLogFile.createNewFile();
				}
				
				try (FileOutputStream out = new FileOutputStream(sLogFile, true)) {
					out.write(buffer.toString().getBytes());
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
	}
}
