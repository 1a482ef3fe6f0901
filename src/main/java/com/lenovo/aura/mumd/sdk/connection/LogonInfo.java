/*
 * Holds connection endpoints: the client's UDP port and the server's IP and port. Each constructor
 * fills only its own group, so the other fields keep Java defaults of 0 or null until a setter
 * fills them.
 */
package com.lenovo.aura.mumd.sdk.connection;

public class LogonInfo {
	private int mClientUDPPort;
	
	private String mServerIP;
	private int mServerPort;
	
	/**
	 * constructor of LogonInfo
	 */
	public LogonInfo(){
		
	}
  
	public LogonInfo(int udpPort){
		setClientUDPPort(udpPort);
	}
	
	/**
	 * constructor of LogonInfo
	 * @param serverIP
	 * @param serverPort
	 */
	public LogonInfo(String serverIP, int serverPort){
		setServerIP(serverIP);
		setServerPort(serverPort);
	}
	
	public int getClientUDPPort() {
		return mClientUDPPort;
	}

	public void setClientUDPPort(int udpPort) {
		this.mClientUDPPort = udpPort;
	}
	
	public String getServerIP() {
		return mServerIP;
	}

	public void setServerIP(String serverIP) {
		this.mServerIP = serverIP;
	}

	public int getServerPort() {
		return mServerPort;
	}

	public void setServerPort(int serverPort) {
		this.mServerPort = serverPort;
	}
}
