/*
 * Finds Wi-Fi access points accepted by a filter and joins one of them, doing the slow work in
 * background AsyncTasks. SearchAPTask scans repeatedly until the filter accepts something.
 * ConnectAPTask takes a password and an optional static address from the SSID, configures the
 * network, and polls until it is connected, then records mCurrentAP and mClientIp. A Handler
 * bounds the wait for an IP and schedules reconnects after a disconnect. Results go to the
 * IAPConnectionListener, and once destroy sets mIsDestroyed every public call becomes a no-op.
 */
package com.lenovo.aura.mumd.sdk.connection;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;

import com.lenovo.aura.mumd.sdk.Config;
import com.lenovo.aura.mumd.sdk.Logger;

import java.util.ArrayList;
import java.util.List;

public class APFinder implements WifiController.Listener 
{
	private static final int MSG_REQUEST_IP_TIMEOUT = 0;
	/**
	 * The wait for an IP is capped at 40 s once the network is enabled; after that the handler
	 * cancels the connect task.
	 */
	private static final int REQUEST_IP_TIMEOUT = 1000 * 40;

	private static final int MSG_RECONNECT_AP = 1;
	/**
	 * After a disconnect, the reconnect check runs 3 s later so a short drop can recover by
	 * itself.
	 */
	private static final int RECONNECT_AP_DELAY = 1000 * 3;

	/**
	 * With the 1 s interval below, a search gives up after about 30 empty scans.
	 */
	private static final int RETRY_SEARCH_AP_TIMES = 30;
	/**
	 * Counts only failed attempts to enable the network; once enabled, polling for an IP is
	 * limited by REQUEST_IP_TIMEOUT instead.
	 */
	private static final int RETRY_CONNECT_TIMES = 10;
	private static final int RETRY_INTERVAL = 1000;

	private Context mContext;
	private WifiController mWifiController;
	private PowerManager.WakeLock mWakeLock; 

	private ScanResult mCurrentAP;
	private String mClientIp;
	private IAPFilter mAPFilter;
	private IAPConnectionListener mListener;

	private ConnectAPTask mConnectAPTask;
	private SearchAPTask mSearchAPTask;

	private boolean mIsDestroyed;
	
	/**
	 * Must be built on a thread that has a Looper, because the handler field is bound to the
	 * constructing thread.
	 */
	public APFinder(Context context) 
	{
		mContext = context;
		mWifiController = new WifiController(context);
		mWifiController.setListener(this);
		mAPFilter = new DefaultAPFilter();
	}

	public boolean startSearchAP()
	{
		if (isDestroyed())
		{
			return false;
		}

		// A search takes priority over a running connect attempt, which is cancelled first.
		if (mConnectAPTask != null && mConnectAPTask.getStatus() == AsyncTask.Status.RUNNING)
		{
			mConnectAPTask.cancel(true);
		}

		// At most one search runs at a time; a second call while one is active returns false.
		if (mSearchAPTask == null || mSearchAPTask.getStatus() == AsyncTask.Status.FINISHED)
		{
			// The wake lock stays held after a search that finds access points, and is released by
			// stopSearchAP, disconnect, or a search that finds none.
			acquireWakeLock();

			mSearchAPTask = new SearchAPTask();
			mSearchAPTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mAPFilter);

			return true;
		}

		return false;
	}

	public void stopSearchAP() 
	{
		if (isDestroyed())
		{
			return;
		}

		if (mSearchAPTask != null && mSearchAPTask.getStatus() != AsyncTask.Status.FINISHED) 
		{
			mSearchAPTask.cancel(true);
		}

		mSearchAPTask = null;
		releaseWakeLock();
		Logger.i(this, "stop search AP");
	}

	public boolean startConnect(ScanResult ap)
	{
		if (!isDestroyed() &&
			ap != null &&
			(mConnectAPTask == null || mConnectAPTask.getStatus() == AsyncTask.Status.FINISHED))
		{
			mConnectAPTask = new ConnectAPTask(false);
			mConnectAPTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ap);
			return true;
		}
		return false;
	}

	/**
	 * Retries the last access point that got an IP, and tells the listener the reconnect has
	 * begun.
	 */
	public boolean startReconnect()
	{
		if (!isDestroyed() &&
			mCurrentAP != null &&
			(mConnectAPTask == null || mConnectAPTask.getStatus() == AsyncTask.Status.FINISHED))
		{
			mConnectAPTask = new ConnectAPTask(true);
			mConnectAPTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mCurrentAP);
			Logger.i(this, "start reconnect AP");
			
			if (mListener != null)
			{
				mListener.onStartAPReconnect();
			}
			return true;
		}

		return false;
	}

	public List<ScanResult> getScanResultList()
	{
		List<ScanResult> results = new ArrayList<ScanResult>();
		// Never returns null: if the finder is destroyed or the scan fails to start, the list is
		// empty.
		if (!isDestroyed() && mWifiController.startScan())
		{
			List<ScanResult> scanResults = mWifiController.getScanResultList();
			if (scanResults != null)
			{
				for (ScanResult scanResult : scanResults)
				{
					if (mAPFilter.match(scanResult))
					{
						results.add(scanResult);
					}
				}
			}
		}
		return results;
	}

	public void disconnect(boolean bForgetAP) 
	{
		if (isDestroyed())
		{
			return;
		}

		stopSearchAP();

		if (mConnectAPTask != null && mConnectAPTask.getStatus() == AsyncTask.Status.RUNNING)
		{
			mConnectAPTask.cancel(true);
		}

		// Only a forget request removes the saved network configuration; a plain disconnect keeps
		// it so a later connect can reuse its id.
		if (mCurrentAP != null &&
			mCurrentAP.SSID != null &&
			bForgetAP)
		{
			disconnectBySSID(mCurrentAP.SSID);
		}
		
		mClientIp = null;
		mCurrentAP = null;
		mWifiController.releaseWifiLock();
		releaseWakeLock();

		Logger.i(this, "disconnect");
	}

	public void setAPFilter(IAPFilter filter)
	{
		mAPFilter = filter;
	}

	public void setListener(IAPConnectionListener listener) 
	{
		mListener = listener;
	}

	public boolean isAPConnected() 
	{
		return mCurrentAP != null && mWifiController.hasConnected(mCurrentAP.SSID);
	}

	public boolean isConnectingAP() 
	{
        return mConnectAPTask != null && mConnectAPTask.getStatus() == AsyncTask.Status.RUNNING;
    }
	
	public String getMacAddress() 
	{
		return mWifiController.getMacAddress();
	}

	public String getClientIP()
	{
		return mClientIp;
	}

	public void destroy()
	{
		// disconnect must run before the flag is set, because it does nothing once isDestroyed is
		// true.
		disconnect(true);
		mWifiController.destroy();
		mIsDestroyed = true;
	}

	public boolean isDestroyed()
	{
		if (mIsDestroyed)
		{
			Logger.i(this, "is destroyed");
		}
		return mIsDestroyed;
	}

	@Override
	public void onAPDisconnected() 
	{
		if (isDestroyed())
		{
			return;
		}
		// The delayed message rechecks the state when it fires, so a link that comes back within
		// the delay is only reported again.
		mHandler.sendEmptyMessageDelayed(MSG_RECONNECT_AP, RECONNECT_AP_DELAY);
	}

	private boolean connectBySSID(String ssid, String bssid, String pwd, WifiController.WifiCipherType securityType, boolean isStaticIP, String ip) 
	{
		boolean bRet = false;
		WifiConfiguration wifiConfig = mWifiController.CreateWifiInfo(ssid, bssid, pwd, securityType);
		if (wifiConfig == null) 
		{
			Logger.w(this, "create network failed.");
		} 
		else 
		{
			if (isStaticIP)
			{
				StaticIPSetter.setStaticIP(wifiConfig, ip);
			}

			int netID;
			// Reuses the network id of a saved configuration with the same SSID, so repeated
			// connects update one entry instead of adding duplicates.
			WifiConfiguration existingConfig = mWifiController.IsExsits(ssid);
			if (existingConfig != null) 
			{
				wifiConfig.networkId = existingConfig.networkId;
				netID = mWifiController.updateNetwork(wifiConfig);
			} 
			else 
			{
				netID = mWifiController.addNetwork(wifiConfig);
			}

			bRet = mWifiController.enableNetwork(netID, true);
			if (bRet) 
			{
				Logger.i(this, "try connect success.");
			} 
			else 
			{
				Logger.w(this, "try connect failed.");
			}
		}
		return bRet;
	}

	private void disconnectBySSID(String ssid) 
	{
		WifiConfiguration existingConfig = mWifiController.IsExsits(ssid);
		if (existingConfig != null) 
		{
			mWifiController.removeNetwork(existingConfig.networkId);

			Logger.i(this, "current AP is forgotten");
		}
	}

	/**
	 * Synchronized and created only once, so calling it again while the lock is held has no
	 * effect.
	 */
	private synchronized void acquireWakeLock() 
	{  
		if (mWakeLock == null) 
		{  
			PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, this.getClass().getCanonicalName());

			mWakeLock.acquire();
			Logger.i(this, "wakeLock.acquire() ");
		}  
	}

	private synchronized void releaseWakeLock() 
	{  
		if (mWakeLock != null && mWakeLock.isHeld()) 
		{  
			mWakeLock.release();
			mWakeLock = null;

			Logger.i(this, "wakeLock.release() ");
		}  
	}

	/**
	 * Runs on the constructing thread's looper and handles the two delayed messages that the tasks
	 * and onAPDisconnected send.
	 */
	private Handler mHandler = new Handler() 
	{  
		public void handleMessage(Message msg) 
		{
			if (isDestroyed())
			{
				return;
			}

			if (msg.what == MSG_REQUEST_IP_TIMEOUT) 
			{
				// Cancelling stops onPostExecute from running, so this branch reports the failure
				// to the listener itself, passing a null IP.
				if (mClientIp == null &&
					mConnectAPTask != null &&
					mConnectAPTask.getStatus() == AsyncTask.Status.RUNNING)
				{
					Logger.w(this, "requesting IP is timeout, cancel it");
					mConnectAPTask.cancel(true);

					if (mListener != null)
					{
						mListener.onAPConnectCompleted(null, mConnectAPTask.isReconnect());
					}
				}
			}
			else if (msg.what == MSG_RECONNECT_AP) 
			{
				if (mCurrentAP != null)
				{
					if (!isAPConnected())
					{
						if (!isConnectingAP())
						{
							startReconnect();
						}
					}
					else
					{
						// The link came back without help, so the IP found earlier is reported
						// again as a successful reconnect.
						if (mListener != null) 
						{
							Logger.i(this, "disconnected AP is resumed, just notify AP connected. client IP is " + mClientIp);
					        mListener.onAPConnectCompleted(mClientIp, true);
						}
					}
				}
				else
				{
					Logger.i(this, "won't reconnect AP. current AP is null");
				}
			}
		}
	};

	/**
	 * Reads the lowest byte as the first octet; for example, 0x0101A8C0 becomes 192.168.1.1.
	 */
	private String intToIP(int intIp) 
	{  
		StringBuffer sb = new StringBuffer("");  
		// 取低8位  
		sb.append(String.valueOf((intIp & 0x000000FF)));  
		sb.append(".");  
		// 将高16位置0，然后右移8位  
		sb.append(String.valueOf((intIp & 0x0000FFFF) >>> 8));  
		sb.append(".");  
		// 将高8位置0，然后右移16位  
		sb.append(String.valueOf((intIp & 0x00FFFFFF) >>> 16));  
		sb.append(".");  
		// 直接右移24位  
		sb.append(String.valueOf((intIp >>> 24)));  
		return sb.toString();  
	}  

	class SearchAPTask extends AsyncTask<IAPFilter, Integer, List<ScanResult>> 
	{
		@Override
		protected List<ScanResult> doInBackground(IAPFilter... filter)
		{
			List<ScanResult> results = null;
			int retryTimes = 0;

			Logger.i(this, "start search AP");

			// Turns the network card on before each scan, then stops at the first non-empty
			// filtered result or after the retry limit.
			while (!isCancelled() && retryTimes < RETRY_SEARCH_AP_TIMES) 
			{
				mWifiController.openNetCard();
				results = getScanResultList();
				if (results == null || results.size() <= 0) 
				{
					retryTimes++;
					try 
					{
						Thread.sleep(RETRY_INTERVAL);
					} 
					catch (InterruptedException e) 
					{
						e.printStackTrace();
					}
				} 
				else 
				{
					Logger.i(this, results.size() + " AP are found");
					break;
				}
			}
			return results;
		}

		@Override  
		protected void onPostExecute(List<ScanResult> results) 
		{
			if (isDestroyed())
			{
				return;
			}

			if (mListener != null) 
			{
		        mListener.onAPSearchCompleted(results);
			}

			// Only an empty result releases the wake lock; a hit keeps it held for the connect
			// that follows.
			if (results == null || results.size() == 0) 
			{
				releaseWakeLock();
				Logger.i(this, "Tried to search Ap 3 times and not found. Stopped.");
			}
		}
	}

	/**
	 * Counts other scanned access points within 20 MHz of result whose signal is above result's
	 * level minus 15 dB. For example, a target at 2437 MHz and -50 dBm and a neighbour at 2442 MHz
	 * and -60 dBm gives 5 MHz apart and a -10 dB difference, so the neighbour is counted. The
	 * method returns true only when more than one such neighbour exists.
	 */
	public boolean IsConditionRight(ScanResult result)
	{
		int noiseAPNumber = 0;
		List<ScanResult> resultList = mWifiController.getScanResultList();
		if (result == null || resultList == null)
		{
			Logger.w(this, "IsConditionRight. Condition error,result is null");
			return false;
		}

		for (ScanResult scanResult : resultList)
		{
			if (scanResult != null && result != scanResult)
			{
				int interval = Math.abs(result.frequency - scanResult.frequency);
				int signalLevelDiff = scanResult.level - result.level;
				if (signalLevelDiff > -15 && interval < 21)
				{
					noiseAPNumber ++;
					Logger.i(this, "IsConditionRight. Interfere SSID: " + scanResult.SSID);
				}
			}
		}
		return noiseAPNumber > 1;
	}

	class ConnectAPTask extends AsyncTask<ScanResult, Integer, String> 
	{
		private boolean mIsReconnect;
		
		ConnectAPTask(boolean isReconnect)
		{
			mIsReconnect = isReconnect;
		}
		
		boolean isReconnect()
		{
			return mIsReconnect;
		}
		
		@Override
		protected String doInBackground(ScanResult... ap) 
		{
			String ip = null;
			String ssid = ap[0].SSID;
			String bssid = ap[0].BSSID;
			int retryTime = 0;
			boolean bConnected = false;
			boolean hasGotIP = false;
			boolean hasSentMsg = false;
			String staticIP = null;

			// The SSID must have exactly four underscore-separated parts: parts 1 and 2 give the
			// password and part 3 gives the static address. Any other shape returns null at once.
			String[] substrs = ssid.split("_");
			if (substrs.length != 4)
			{
				return ip;
			}

			mClientIp = null;
			String pwd = PasswordDecoder.decode(substrs[2], substrs[1]);

			Logger.i(this, String.format("connecting AP. SSID: %s, Level: %ddBm", ssid, ap[0].level));

			if (Config.getInstance().getIPConfigType() == Config.IP_CONFIG_TYPE_MANUAL)
			{
				try
				{
					// Part 3 is read as hex; for example, "1F" gives 31, so the address becomes
					// 192.168.31.x, with the last octet from Config. If parsing fails, staticIP
					// stays null and the network uses a dynamic address.
					int thirdSegment = Integer.parseInt(substrs[3], 16);
					int lastSegment = Config.getInstance().getIPLastSegment();
					Config.getInstance().setIPThirdSegment(thirdSegment);

					staticIP = String.format("192.168.%d.%d", thirdSegment, lastSegment);
					Logger.i(this, "use static IP. IP is " + staticIP);
				}
				catch (Exception e)
				{
					Logger.e(this, "failed to set static IP", e);
				}
			}

			while (!isCancelled() && retryTime < RETRY_CONNECT_TIMES)
			{
				if (!bConnected) 
				{
					bConnected = connectBySSID(ssid, bssid, pwd, WifiController.WifiCipherType.WIICIPHER_WPA, staticIP != null, staticIP);
				}

				if (bConnected) 
				{
					Logger.i(this, "requesting IP...");

					// The timeout is scheduled only once per task, so polling every second does
					// not push the deadline back.
					if (!hasSentMsg)
					{
						hasSentMsg = true;
						mHandler.sendEmptyMessageDelayed(MSG_REQUEST_IP_TIMEOUT, REQUEST_IP_TIMEOUT);
					}

					if (!hasGotIP) 
					{
						hasGotIP = mWifiController.hasConnected(ap[0].SSID);
					}
				} 
				else 
				{
					retryTime++;
					Logger.i(this, "AP connection failed");
				}

				if (!hasGotIP) 
				{
					try 
					{
						Thread.sleep(RETRY_INTERVAL);
					} 
					catch (InterruptedException e) 
					{
						e.printStackTrace();
					}
				} 
				else 
				{
					// Removing the timeout here stops a late message from cancelling a task that
					// already has its IP.
					mHandler.removeMessages(MSG_REQUEST_IP_TIMEOUT);
					
					mCurrentAP = ap[0];
					mClientIp = intToIP(mWifiController.getIPAddress());

					Logger.i(this, "local IP is " + mClientIp);
					break;
				}
			}

			// Returns null if the loop ended without an IP, because mClientIp was cleared before
			// the loop.
			return mClientIp;
		}

		@Override  
		protected void onPostExecute(String result) 
		{
			if (isDestroyed())
			{
				return;
			}

			if (mListener != null) 
			{
		        mListener.onAPConnectCompleted(result, mIsReconnect);
			}

			if (result != null && result.length() > 0)
			{
				// The Wi-Fi lock is held only after a real IP is obtained, and disconnect releases
				// it.
				mWifiController.acquireWifiLock();
			}
		}
	}
}
