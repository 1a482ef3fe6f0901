package com.lenovo.aura.mumd.sdk.connection;

import android.net.wifi.ScanResult;

public class DefaultAPFilter implements IAPFilter
{
	@Override
	public boolean match(ScanResult ap) 
	{
		return ap.SSID.toLowerCase().startsWith("mdmi");
	}
}
