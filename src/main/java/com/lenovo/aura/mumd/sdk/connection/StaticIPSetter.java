/*
 * Puts a static IPv4 setup into a WifiConfiguration. The gateway and DNS are derived from the
 * address itself, and any failure is only logged, so the configuration keeps its earlier IP
 * settings.
 */
package com.lenovo.aura.mumd.sdk.connection;

import android.net.IpConfiguration;
import android.net.LinkAddress;
import android.net.StaticIpConfiguration;
import android.net.wifi.WifiConfiguration;

import com.lenovo.aura.mumd.sdk.Logger;

import java.net.InetAddress;
import java.util.Collections;

/**
 * Gives a network configuration a fixed address on a /24 network whose .1 is the gateway and DNS,
 * as the table's access point is.
 */
public class StaticIPSetter 
{
	public static void setStaticIP(WifiConfiguration config, String ip) 
	{
		try
		{
			InetAddress address = InetAddress.getByName(ip);
			byte[] gatewayBytes = address.getAddress();
			gatewayBytes[3] = 1;
			InetAddress gateway = InetAddress.getByAddress(gatewayBytes);
			StaticIpConfiguration staticConfig = new StaticIpConfiguration.Builder()
				.setIpAddress(new LinkAddress(address, 24))
				.setGateway(gateway)
				.setDnsServers(Collections.singletonList(gateway))
				.build();
			config.setIpConfiguration(new IpConfiguration.Builder().setStaticIpConfiguration(staticConfig).build());
		}
		catch (Exception e)
		{
			// Failures such as an unparsable address end here, and setIpConfiguration is never
			// reached.
			Logger.e(StaticIPSetter.class, "failed to set static IP " + ip, e);
		}
	}
}
