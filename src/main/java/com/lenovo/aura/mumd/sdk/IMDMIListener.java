/*
 * Callback interface for face scan and photo merge messages carried as FaceInfo, Wi-Fi scan
 * results, device agent visibility, connection, reconnect and disconnect events, shakes, missed
 * heartbeats, positioning state and errors, user changes and teardown.
 */
package com.lenovo.aura.mumd.sdk;

import android.net.wifi.ScanResult;

import java.util.List;

public interface IMDMIListener {
	void onReceivedFaceScanMessage(FaceInfo faceInfo);
	void onReceivedPhotoMergeMessage(FaceInfo faceInfo);
	void onAPSearchCompleted(List<ScanResult> results);
	void onDeviceAgentVisibilityChanged(boolean isDeviceAgentVisible);
	void onStartReconnect();
	void onConnectCompleted(boolean isConnectSuccessful, int errorCode);
	void onDisconnected();
	void onShakeCompleted();
	void onNoHeartBeatWarning(int duration);
	void onDestroyed();
	
	void onPositioningStateChanged(int state, int errorCode);
	void onPositioningError(int errorCode);
	
	/**
	 * 
	 * onUserChange use this to detect user change
	 *
	 */
	void onUserChange(int userNumber);
}
