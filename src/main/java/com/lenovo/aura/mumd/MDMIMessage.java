/*
 * Message codes handled by MDMIService's handler for screen on and off.
 */
package com.lenovo.aura.mumd;

public class MDMIMessage {
	public static final int MSG_SCREEN_ON = 0;
	public static final int MSG_SCREEN_OFF = 1;
}
