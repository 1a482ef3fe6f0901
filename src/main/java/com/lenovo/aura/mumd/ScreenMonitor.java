/*
 * Turns the system screen-on and screen-off broadcasts into empty MDMIMessage messages on the
 * given handler, which then runs the reaction on its own thread. The constructor registers the
 * receiver, and destroy must be called once to unregister it.
 */
package com.lenovo.aura.mumd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.lenovo.aura.mumd.sdk.Logger;

/**
 * Listens for the screen turning on and off and passes each change to the handler as an
 * MDMIMessage code.
 */
public class ScreenMonitor {
	private Context mContext;
	private Handler mHandler;

	private BroadcastReceiver mScreenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Logger.i(this, "screen state: " + action);
			// Only the two actions in the filter can arrive, so every other action is ignored
			// without a message.
			if (Intent.ACTION_SCREEN_ON.equals(action)) {
				mHandler.sendEmptyMessage(MDMIMessage.MSG_SCREEN_ON);
			} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				mHandler.sendEmptyMessage(MDMIMessage.MSG_SCREEN_OFF);
			}
		}
	};

	public ScreenMonitor(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		// This stays registered until destroy runs, so a monitor that is dropped without destroy
		// keeps the context holding its receiver.
		mContext.registerReceiver(mScreenReceiver, filter);
	}

	public void destroy() {
		mContext.unregisterReceiver(mScreenReceiver);
	}
}
