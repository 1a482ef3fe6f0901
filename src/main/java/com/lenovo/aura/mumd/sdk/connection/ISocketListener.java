/*
 * SocketClient calls these to report the TCP link's events: the connect outcome with a reconnect
 * flag, errors, closing, the start of a reconnect, and each incoming message after it is unpacked.
 */
package com.lenovo.aura.mumd.sdk.connection;

import com.lenovo.aura.mumd.sdk.message.MessageInfo;

public interface ISocketListener {

	/*
	 * Socket connection callback function
	 * result:whether connect successfully
	 * isReconnect: if it is auto again
	 */
	public void onConnectionCompleted(boolean result, boolean isReconnect);

	/*
	 * Socket connection error
	 */
	public void onSocketError();

	/*
	 * Socket closed
	 */
	public void onSocketClosed();
	
	/*
	 * start to reconnect TCP
	 */
	public void onStartReconnect();

	/**
	 * socket received data
	 * @param msgInfo
	 */
	public void onReceived(MessageInfo msgInfo);
}
