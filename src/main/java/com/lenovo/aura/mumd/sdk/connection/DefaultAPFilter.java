/*
 * Accepts only access points whose SSID starts with "mdmi", ignoring case through a root-locale
 * lowercase.
 */
package com.lenovo.aura.mumd.sdk.connection;

import android.net.wifi.ScanResult;

import java.util.Locale;

public class DefaultAPFilter implements IAPFilter
{
	@Override
	public boolean match(ScanResult ap) 
	{
		return ap.SSID.toLowerCase(Locale.ROOT).startsWith("mdmi");
	}
}
