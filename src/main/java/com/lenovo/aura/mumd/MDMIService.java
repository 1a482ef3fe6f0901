/*
 * Background service owning the MDMIController, a GSensorMonitor and a ScreenMonitor, and handing
 * itself to in-package clients through LocalBinder. onCreate registers home and battery receivers,
 * builds the controller, gives its handler to ScreenMonitor, builds the monitor from device
 * thresholds and starts sensing. Screen-on messages enable the sensor; screen-off messages disable
 * it, end any shake and release the camera. Sensor events reach the controller only while this
 * package owns the top task, and shake start and stop are also broadcast. onDestroy undoes
 * onCreate.
 */
package com.lenovo.aura.mumd;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import com.lenovo.aura.mumd.sdk.IMDMIListener;
import com.lenovo.aura.mumd.sdk.Logger;
import com.lenovo.aura.mumd.sdk.MDMIController;
import com.lenovo.aura.mumd.sdk.mumdmessage.DefaultMessageProcessor;
import com.lenovo.aura.mumd.sdk.positioning.ICameraView;

public class MDMIService extends Service {

	private final LocalBinder mBinder = new LocalBinder();
	private GSensorMonitor mGSensorMonitor;
	private ScreenMonitor mScreenMonitor;
	private MDMIController mController;
	/**
	 * Set by the home and recents handling below, or directly by setIsBackground.
	 */
	private boolean mIsBackground;
	private boolean mIsLowBattery;
	private String mSelectedAPName;
	private BatteryBroadcastReceiver mBatteryBroadcastReceiver;
	private HomeBroadcastReceiver mHomeBroadcastReceiver;
	/**
	 * Gates only shake start and rate updates; shake stops still go through.
	 */
	private boolean mCanShake =true;
	
	/**
	 * Compared directly with the raw EXTRA_LEVEL value: 10 counts as low and 11 does not, and a
	 * missing extra gives -1, which also counts as low.
	 */
	private static final int LOW_BATTERY_BOUNDARY = 10;

	/**
	 * This single intent is reused, and its shake state extra is overwritten each time.
	 */
	private Intent mShakeBroadcastIntent = new Intent(BaseActivity.ACTION_SHAKE);
	
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MDMIMessage.MSG_SCREEN_ON:
				mGSensorMonitor.setGSensorEnabled(true);
				break;
			case MDMIMessage.MSG_SCREEN_OFF:
				mGSensorMonitor.setGSensorEnabled(false);
		        // Called whether or not a shake was running, so every screen-off sends a stop
		        // broadcast.
		        handleShakeStopped();
				try {
					((App) getApplication()).getCameraView().releaseCamera();
				} catch (Exception e) {
					// Camera release failures are logged and do not prevent the screen-off
					// handling above.
					Logger.e(this, "fail to release camera", e);
				}
				break;
			}
		}
	};
	
	@Override
	public void onCreate() {
		Logger.i(this, "service created.");
		super.onCreate();
		mHomeBroadcastReceiver =  new HomeBroadcastReceiver();
		mBatteryBroadcastReceiver = new BatteryBroadcastReceiver();
		registerReceiver(mHomeBroadcastReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		registerReceiver(mBatteryBroadcastReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		mController = new MDMIController(this, new DefaultMessageProcessor(
				this));
		mScreenMonitor = new ScreenMonitor(this, mHandler);
		
		// The four values are passed in the constructor's order: x, y and z still limits, then the
		// flat angle.
		double[] params = PhoneIdentifier.getGSensorParameters();
		mGSensorMonitor = new GSensorMonitor(this, params[0], params[1], params[2], params[3]);
		
		mGSensorMonitor.setListener(new GSensorMonitor.Listener() {

			@Override
			public void onShakeStarted() {
				if (mCanShake&&mGSensorMonitor.isGSensorEnabled()
						&& checkGestureEnabled()) {
					// The start broadcast goes out only when the controller accepts the shake.
					if (mController.handleShakeOffStarted()) {
						mShakeBroadcastIntent.putExtra(BaseActivity.EXTRA_SHAKE_STATE, BaseActivity.STATE_SHAKE_START);
						sendBroadcast(mShakeBroadcastIntent);
					}
				}
			}

			@Override
			public void onUpdateShakeRate(int rate) {
				if (mCanShake&&mGSensorMonitor.isGSensorEnabled()
						&& checkGestureEnabled()) {
						mController.setShakeOffRate(rate);
				}
			}

			@Override
			public void onNotKeepingHorizontal() {
				if (checkGestureEnabled()) {
					mController.setHorizontal(false);
				}
			}

			@Override
			public void onKeepingHorizontal() {
				// Flat needs MainActivity on top, while not-flat only needs this package on top.
				if (checkGestureEnabled()&& isMainActivityActive()) {
					mController.setHorizontal(true);
				}
			}

			@Override
			public void onShakeStopped() {
				handleShakeStopped();
			}
		});
		// Sensing starts at creation, before any screen message arrives.
		mGSensorMonitor.setGSensorEnabled(true);
	}

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	class BatteryBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
				int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
				mIsLowBattery = level <= LOW_BATTERY_BOUNDARY;
			}
		}
	}
	
	class HomeBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)){
				// The home key always sends the service to the background; the recents key does so
				// only when another package holds the top task.
				String reason = intent.getStringExtra("reason");
				if (reason != null) {
					if (reason.equals("homekey")) {
						toBackground(reason);
					}else if (reason.equals("recentapps")) {
						if (!checkGestureEnabled())toBackground(reason);
					}
				}
			}
		}
		private void toBackground(String reason) {
			 mIsBackground = true;
			 if (mController != null && mController.isConnected()) {
				// Only while the controller is connected does the service go foreground with a
				// notification that opens NotifacationActity.
				updateNotification(getText(R.string.to_backend), getText(R.string.connected_to) + mSelectedAPName, getText(R.string.to_backend), new Intent(MDMIService.this, NotifacationActity.class));
			}
		}
	}

	public void setMDMIListener(IMDMIListener listener) {
		mController.setListener(listener);
	}

	public void removeMDMIListener(IMDMIListener listener) {
		mController.removeListener(listener);
	}
	
	public MDMIController getController() {
		return mController;
	}
	
	public void setSurfaceViewForPositioning(ICameraView surfaceView) {
		mController.setSurfaceViewForPositioning(surfaceView);
	}   
	
	public void setShakeEnable(boolean isEnable)
	{
		mCanShake = isEnable;
	}
	
	@Override
	public void onDestroy() {
		Logger.i(this, "service destroy");
		// Monitors and controller stop before the foreground notification is removed and the
		// receivers from onCreate are unregistered.
		super.onDestroy();
		mScreenMonitor.destroy();
		mGSensorMonitor.setGSensorEnabled(false);
		mController.destroy();
		
		// leave the foreground state
		stopForeground(true);
		NotificationManager mgr = (NotificationManager) this
				.getSystemService(NOTIFICATION_SERVICE);
		mgr.cancelAll();
		unregisterReceiver(mHomeBroadcastReceiver);
		unregisterReceiver(mBatteryBroadcastReceiver);
	}

	public boolean checkGestureEnabled() {
		ActivityManager mgr = ((ActivityManager) this
				.getSystemService(Context.ACTIVITY_SERVICE));
		// Looks only at the top task and returns true when its top activity belongs to this
		// package.
		ActivityManager.RunningTaskInfo info = mgr.getRunningTasks(1).get(0);
		String runningPackageName = info.topActivity.getPackageName();
		return runningPackageName.equals(this.getPackageName());
	}

	public void updateNotification(CharSequence tickerText, CharSequence title, CharSequence contentText, Intent resultIntent ) {

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this);
		mBuilder.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(title).setContentText(contentText)
				.setTicker(tickerText)
				.setLargeIcon(BitmapFactory.decodeResource(getResources(),
						R.drawable.ic_launcher));

		if (resultIntent != null) {
			PendingIntent resultPendingIntent = PendingIntent.getActivity(this,
					0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			mBuilder.setContentIntent(resultPendingIntent);
		}
		
		Notification notification = mBuilder.build();
		// Assignment replaces the flags set by the builder; id 1 is reused, so repeated calls
		// update one notification.
		notification.flags = Notification.FLAG_NO_CLEAR;
		startForeground(1, notification);
	}

	private void handleShakeStopped() {
		if (mController != null) {
			mController.handleShakeOffStopped();
		}
		// The shared intent keeps its last state extra until overwritten here or in
		// onShakeStarted.
		mShakeBroadcastIntent.putExtra(BaseActivity.EXTRA_SHAKE_STATE, BaseActivity.STATE_SHAKE_STOP);
		sendBroadcast(mShakeBroadcastIntent);
	}

	private boolean isMainActivityActive() {
		ActivityManager mgr = ((ActivityManager) this
				.getSystemService(Context.ACTIVITY_SERVICE));
		ActivityManager.RunningTaskInfo info = mgr.getRunningTasks(1).get(0);
		String className = info.topActivity.getClassName();
		return className.equals(MainActivity.class.getName());
	}

    /**
     * getService is package-private, so only classes in this package can reach the service through
     * the binder.
     */
    public class LocalBinder extends Binder {
        MDMIService getService() {
            return MDMIService.this;
        }
    }

	public boolean isBackground() {
		return mIsBackground;
	}

	public void setIsBackground(boolean isBackGround) {
		mIsBackground = isBackGround;
	}
	
	public boolean isLowBattery() {
		return mIsLowBattery;
	}

	public void setSelectedAPName(String selectedAPName) {
		mSelectedAPName = selectedAPName;
	}
	
	public String getSelectedAPName() {
		return mSelectedAPName;
	}
}
