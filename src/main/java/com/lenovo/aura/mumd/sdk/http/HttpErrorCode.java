/*
 * Integer result codes passed to IDownloadListener.onDownloadCompleted; Success is 0, and any
 * other value is a failure.
 */
package com.lenovo.aura.mumd.sdk.http;

public class HttpErrorCode {
	public static final int Success = 0;
	public static final int NotFound = 1;
	public static final int IOError = 2;
	public static final int Unauthorized = 3;
	public static final int ConnectionFailed = 4;
	public static final int Failed = 5;
	public static final int NotEnoughSpace = 6;
}
