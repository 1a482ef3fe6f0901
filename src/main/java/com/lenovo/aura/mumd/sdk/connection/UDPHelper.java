/*
 * Declares only a callback that hands each received packet over as a string.
 */
package com.lenovo.aura.mumd.sdk.connection;

/**
 * Announcements from the table arrive as UDP packets; their receivers implement the listener.
 */
public class UDPHelper 
{
	public interface Listener 
	{
		void onUDPReceived(String packet);
	}
}
