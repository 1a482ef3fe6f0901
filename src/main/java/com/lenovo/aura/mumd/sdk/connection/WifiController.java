/*
 * Wraps WifiManager so callers can build a WPA configuration, find a saved one by SSID, add or
 * update it, enable it, scan, and read the current connection. The constructor registers a
 * network-state receiver that reports disconnects to a listener set later. A lazily created Wi-Fi
 * lock holds the radio at full performance, and destroy must be called once to release the lock
 * and unregister the receiver.
 */
package com.lenovo.aura.mumd.sdk.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.lenovo.aura.mumd.sdk.Logger;

import java.util.List;

/**
 * Joins, forgets and watches Wi-Fi networks through Android's WifiManager.
 */
public class WifiController 
{
	public interface Listener 
	{
		void onAPDisconnected();
	}

	public enum WifiCipherType 
	{
		WIICIPHER_WPA
	}

	private WifiManager mWifiManager;
	private WifiManager.WifiLock mWifiLock;
	private Context mContext;
	/**
	 * This stays null until setListener is called, and disconnects that arrive before then are
	 * dropped.
	 */
	private Listener mListener;

	private BroadcastReceiver mNetworkReceiver = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			// Only the DISCONNECTED state is reported; connecting and connected changes in the
			// same broadcast are ignored.
			if (info != null && info.getState() == NetworkInfo.State.DISCONNECTED && mListener != null)
			{
				Logger.i(this, "Wi-Fi disconnected");
				mListener.onAPDisconnected();
			}
		}
	};

	public WifiController(Context context) 
	{
		mContext = context;
		mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		mContext.registerReceiver(mNetworkReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
	}

	public void setListener(Listener listener) 
	{
		mListener = listener;
	}

	/**
	 * Builds the configuration of a WPA network; SSID and key are quoted as WifiManager wants them.
	 */
	public WifiConfiguration CreateWifiInfo(String ssid, String bssid, String pwd, WifiCipherType type) 
	{
		WifiConfiguration config = new WifiConfiguration();
		// WifiManager keeps SSIDs and ASCII keys in double quotes, so Table1 is stored as
		// "Table1", the form IsExsits compares against.
		config.SSID = "\"" + ssid + "\"";
		config.BSSID = bssid;
		config.preSharedKey = "\"" + pwd + "\"";
		config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
		return config;
	}

	public WifiConfiguration IsExsits(String ssid) 
	{
		List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
		if (configs != null)
		{
			for (WifiConfiguration config : configs)
			{
				// This returns the first saved configuration whose quoted SSID matches. It returns
				// null when none matches or when the platform gives no list.
				if (("\"" + ssid + "\"").equals(config.SSID))
				{
					return config;
				}
			}
		}
		return null;
	}

	public int addNetwork(WifiConfiguration config) 
	{
		// The result is the new network id, or -1 when WifiManager refuses the configuration.
		return mWifiManager.addNetwork(config);
	}

	public int updateNetwork(WifiConfiguration config) 
	{
		return mWifiManager.updateNetwork(config);
	}

	public boolean enableNetwork(int netID, boolean disableOthers) 
	{
		// The -1 check short-circuits, so a failed add or update result is never passed on to
		// WifiManager.
		return netID != -1 && mWifiManager.enableNetwork(netID, disableOthers);
	}

	public void removeNetwork(int netID) 
	{
		mWifiManager.removeNetwork(netID);
		// This writes the removal into the stored configuration list.
		mWifiManager.saveConfiguration();
	}

	public boolean startScan() 
	{
		return mWifiManager.startScan();
	}

	public List<ScanResult> getScanResultList() 
	{
		// Scanning is asynchronous, so this returns whatever the last finished scan found.
		return mWifiManager.getScanResults();
	}

	public void openNetCard() 
	{
		if (!mWifiManager.isWifiEnabled())
		{
			mWifiManager.setWifiEnabled(true);
		}
	}

	/**
	 * True once the phone is joined to the network of this SSID and holds an address on it.
	 */
	public boolean hasConnected(String ssid) 
	{
		WifiInfo info = mWifiManager.getConnectionInfo();
		// An IP of 0 means no address yet, so being associated before DHCP finishes still counts
		// as not connected. Both the bare and the quoted SSID match, because getSSID quotes names
		// it can decode as UTF-8.
		return info != null && info.getIpAddress() != 0 &&
			(ssid.equals(info.getSSID()) || ("\"" + ssid + "\"").equals(info.getSSID()));
	}

	public int getIPAddress() 
	{
		WifiInfo info = mWifiManager.getConnectionInfo();
		return info == null ? 0 : info.getIpAddress();
	}

	public String getMacAddress() 
	{
		WifiInfo info = mWifiManager.getConnectionInfo();
		return info == null ? null : info.getMacAddress();
	}

	public void acquireWifiLock() 
	{
		if (mWifiLock == null)
		{
			// The lock is created once and then reused.
			mWifiLock = mWifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "MDMI");
		}
		// The lock is reference-counted, and the isHeld check stops repeated calls from stacking
		// acquisitions, so one release frees it.
		if (!mWifiLock.isHeld())
		{
			mWifiLock.acquire();
		}
	}

	public void releaseWifiLock() 
	{
		// Does nothing when the lock was never made or is not held, so destroy can call it without
		// checking.
		if (mWifiLock != null && mWifiLock.isHeld())
		{
			mWifiLock.release();
		}
	}

	public void destroy() 
	{
		releaseWifiLock();
		// Unregistering a receiver twice throws, so destroy must run only once for each instance.
		mContext.unregisterReceiver(mNetworkReceiver);
	}
}
