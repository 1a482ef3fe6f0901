/*
 * Holds one shake command string and an optional speed value, which is always stored as SLOW_SPEED
 * or HIGH_SPEED.
 */
package com.lenovo.aura.mumd.sdk;

public class ShakeInfo 
{
	public static final String CMD_SHAKE_START = "shakestart";
	public static final String CMD_SHAKE_STOP = "shakestop";
	public static final String CMD_SHAKE_RESET = "shakereset";
	public static final String CMD_SHAKE_DELTA = "shakedelta";
	public static final String CMD_SHAKE_COMPLETED = "shakecompleted";
	
	public static final int SLOW_SPEED = 1;
	public static final int HIGH_SPEED = 2;
	
	private String mCommand;
	private int mValue;
	
	public ShakeInfo()
	{
		
	}
	
	public ShakeInfo(String command)
	{
		mCommand = command;
	}
	
	public ShakeInfo(String command, int value)
	{
		mCommand = command;
		setValue(value);
	}
	
	public String getCommand() 
	{
		return mCommand;
	}
	public void setCommand(String command) 
	{
		this.mCommand = command;
	}
	
	public int getValue() 
	{
		return mValue;
	}
	
	public void setValue(int value) 
	{
		// Any value below HIGH_SPEED, including 0 or a negative number, becomes SLOW_SPEED;
		// anything else becomes HIGH_SPEED, so 5 gives 2.
		if(value < HIGH_SPEED)
		{
			mValue = SLOW_SPEED;
		}
		else
		{
			mValue = HIGH_SPEED;
		}
	}
	
	public boolean hasShakeCompleted()
	{
		// Ignores case, but the command must already be set, since a null command throws here.
		return mCommand.equalsIgnoreCase(CMD_SHAKE_COMPLETED);
	}
}
