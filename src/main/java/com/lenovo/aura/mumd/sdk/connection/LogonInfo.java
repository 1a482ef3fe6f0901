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
  
	public LogonInfo(int tcpPort){
		setClientUDPPort(tcpPort);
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

	public void setClientUDPPort(int mTcpPort) {
		this.mClientUDPPort = mTcpPort;
	}
	
	public String getServerIP() {
		return mServerIP;
	}

	public void setServerIP(String mServerIP) {
		this.mServerIP = mServerIP;
	}

	public int getServerPort() {
		return mServerPort;
	}

	public void setServerPort(int mServerPort) {
		this.mServerPort = mServerPort;
	}
}
