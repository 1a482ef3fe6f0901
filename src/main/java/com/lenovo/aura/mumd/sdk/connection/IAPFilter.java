/*
 * Decides for each Wi-Fi scan result whether that network is accepted.
 */
package com.lenovo.aura.mumd.sdk.connection;

import android.net.wifi.ScanResult;

public interface IAPFilter {

	/**
	 * check if the network name matches the format
	 * @param scanResult
	 * @return whether match the format
	 */
	public boolean match(ScanResult scanResult);
}
