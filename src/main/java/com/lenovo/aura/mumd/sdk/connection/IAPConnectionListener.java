/*
 * Callbacks for access-point events: the list of networks when a scan finishes, the client IP and
 * a reconnect flag when a connection completes, and a signal when reconnecting begins.
 */
package com.lenovo.aura.mumd.sdk.connection;

import android.net.wifi.ScanResult;

import java.util.List;

public interface IAPConnectionListener {

	/**
	 * callback when AP search is completed
	 * @param scanResults
	 */
	public void onAPSearchCompleted(List<ScanResult> scanResults);
	
	/**
	 * callback when AP connection is completed
	 * @param clientIP
	 * @param isReconnect
	 */
	public void onAPConnectCompleted(String clientIP, boolean isReconnect);
	
	/**
	 * callback when starting reconnect to current AP
	 */
	public void onStartAPReconnect();
}
