/*
 * Logs Wi-Fi turning fully on or off from WIFI_STATE_CHANGED_ACTION broadcasts; other actions and
 * intermediate states are ignored, and any exception is swallowed.
 */
package com.lenovo.aura.mumd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.lenovo.aura.mumd.sdk.Logger;

public class NetworkConnectChangedReceiver extends BroadcastReceiver
{  
    @Override
    public void onReceive(Context context, Intent intent)
    {  
  try {
   String action = intent.getAction();  
   if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action))
   {  
    // A missing extra yields 0, which matches neither logged case and falls to default.
    int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,  
    0);  
    switch (wifiState) {     
    case WifiManager.WIFI_STATE_DISABLED:
     {
      Logger.i(this, "wifi closed\r\n");
      break;  
     }  
    case WifiManager.WIFI_STATE_ENABLED:
     {
      Logger.i(this, "wifi opened\r\n");
      break;  
     }  
     
     default:
      break;  
    }  
   }  
   
  }
  catch (Exception e)
  {
   
  }
    }  
}
