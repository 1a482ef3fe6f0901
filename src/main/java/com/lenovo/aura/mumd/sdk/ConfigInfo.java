package com.lenovo.aura.mumd.sdk;

/**
 * ConfigInfo is the configuration information required by the server.
 * 
 */

public class ConfigInfo {
	
	private final static String CMD_IS_VISIBLE="isvisible";
	
	/**
	 * Command string (eg."isvisible")
	 */
	private String mCommand;
	
	/**
	 * String value that associated with the command
	 */
	private String mValue;

	public String getCommand() {
		return mCommand;
	}

	public void setCommand(String command) {
		this.mCommand = command;
	}

	public ConfigInfo(String command, String value) {
		setCommand(command);
		setValue(value);
	}

	public ConfigInfo() {
	}
	
	/**
	 * Stores the flag as the text "true" or "false" under the isvisible command.
	 */
	public static ConfigInfo createWithIsDeviceAgentVisible(boolean isDeviceAgentVisible) {
		return new ConfigInfo(CMD_IS_VISIBLE, String.valueOf(isDeviceAgentVisible));
	}

	public String getValue() {
		return mValue;
	}

	public void setValue(String value) {
		this.mValue = value;
	}
	
	/**
	 * True only for the isvisible command in any case, with a value that Boolean.valueOf reads as
	 * true. A null value gives false, and a null command throws.
	 */
	public boolean isDeviceAgentVisible() {
		return mCommand.equalsIgnoreCase(CMD_IS_VISIBLE) && Boolean.valueOf(mValue);
	}
}
