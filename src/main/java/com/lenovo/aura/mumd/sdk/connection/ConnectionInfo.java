/*
 * Carries one connection message: a command, the peer's MAC, name, IP, HTTP port, URIs, user
 * count, state, result and a visibility flag. Its predicates classify the command and result with
 * case-insensitive comparisons against the string constants.
 */
package com.lenovo.aura.mumd.sdk.connection;

public class ConnectionInfo {
	
	public static final String CMD_REGISTER = "register";
	public static final String CMD_UNREGISTER = "unregister";
	public static final String CMD_RECONNECT = "reconnect";
	public static final String CMD_USER_CHANGE = "userchange";
	public static final String STATE_CONNECTING = "connecting";
	public static final String STATE_ACTIVE = "active";
	public static final String RESULT_OK = "ok";
	public static final String RESULT_FAIL = "fail";
	/**
	 * Has the same text as CMD_UNREGISTER, so a command and a state value can match each other.
	 */
	public static final String STATE_UNREGISTER = "unregister";
	
	private String mCommand;
	private String mMac;
	private String mName;
	private String mIp;
	private int mHttpPort;
	/**
	 * Starts at 1, so a message that never sets a count still reports one user.
	 */
	private int mUserCount = 1;
	private String mDownloadURI;
	private String mStreamingURI;
	private String mState;
	private String mResult;
	/**
	 * A boxed Boolean that stays null until set, so callers must handle three values.
	 */
	private Boolean mIsMoonDialVisible;
	
	public ConnectionInfo()
	{
		
	}
	
	public ConnectionInfo(String command)
	{
		mCommand = command;
	}
	
	public ConnectionInfo(String command, String mac, String name, String ip, int httpPort, String downloadURI, String streamingURI)
	{
		mCommand = command;
		mMac = mac;
		mName = name;
		mIp = ip;
		mHttpPort = httpPort;
		mDownloadURI = downloadURI;
		mStreamingURI = streamingURI;
	}
	
	public boolean isConnected()
	{
		// True only for a register or reconnect command whose result is "ok". The command must be
		// non-null, and the result is read, so must be non-null, only when the command matches.
		return (getCommand().equalsIgnoreCase(CMD_REGISTER) || getCommand().equalsIgnoreCase(CMD_RECONNECT)) && getResult().equalsIgnoreCase(RESULT_OK);
	}
	
	public boolean isFailedToReconnect()
	{
		// Needs a non-null command, and a non-null result when the command is reconnect.
		return getCommand().equalsIgnoreCase(CMD_RECONNECT) && getResult().equalsIgnoreCase(RESULT_FAIL);
	}
	
	public boolean isUserChange()
	{
		return getCommand().equalsIgnoreCase(CMD_USER_CHANGE);
	}
	
	public boolean isRegisterCommand()
	{
		// Calls equalsIgnoreCase on the constant, so a null command returns false instead of
		// throwing, unlike isUserChange and isReconnectCommand.
		return CMD_REGISTER.equalsIgnoreCase(getCommand());
	}
	
	public boolean isUnregisterCommand()
	{
		return CMD_UNREGISTER.equalsIgnoreCase(getCommand());
	}
	
	public boolean isReconnectCommand()
	{
		return getCommand().equalsIgnoreCase(CMD_RECONNECT);
	}
	
	public String getCommand() {
		return mCommand;
	}
	public void setCommand(String command) {
		this.mCommand = command;
	}
	public String getMac() {
		return mMac;
	}
	public void setMac(String mac) {
		this.mMac = mac;
	}
	public String getName() {
		return mName;
	}
	public void setName(String name) {
		this.mName = name;
	}
	public String getIp() {
		return mIp;
	}
	public void setIp(String ip) {
		this.mIp = ip;
	}
	public int getHttpPort() {
		return mHttpPort;
	}
	public int getUserCount() 
	{
		return mUserCount;
	}

	public void setUserCount(int userCount) 
	{
		this.mUserCount = userCount;
	}

	public void setHttpPort(int httpPort) {
		this.mHttpPort = httpPort;
	}
	public String getDownloadURI() {
		return mDownloadURI;
	}
	public void setDownloadURI(String downloadURI) {
		this.mDownloadURI = downloadURI;
	}
	public String getStreamingURI() {
		return mStreamingURI;
	}
	public void setStreamingURI(String streamingURI) {
		this.mStreamingURI = streamingURI;
	}

	public String getState() 
	{
		return mState;
	}

	public void setState(String state) 
	{
		this.mState = state;
	}
	
	public String getResult() 
	{
		return mResult;
	}
	public void setResult(String result)
	{
		this.mResult = result;
	}
	public Boolean isMoonDialVisible() {
		return mIsMoonDialVisible;
	}
	public void setIsMoonDialVisible(Boolean isMoonDialVisible) 
	{
		this.mIsMoonDialVisible = isMoonDialVisible;
	}
}
