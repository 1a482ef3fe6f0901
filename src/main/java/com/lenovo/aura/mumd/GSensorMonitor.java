/*
 * Turns raw accelerometer samples into debounced posture and shake events for a Listener.
 * onSensorChanged compares each sample with the previous one. Small changes on every axis mean the
 * device is still, and roll and pitch then pick flat or tilted. Larger changes count as a shake
 * when their combined magnitude exceeds SHAKE_THRESHOLD, and as plain movement otherwise. Each new
 * status posts a delayed message, and the Handler, bound to the looper of the constructing thread,
 * reports it only if the status still holds when the message arrives. Samples arrive only after
 * setGSensorEnabled(true), and a null listener silences all events.
 */
package com.lenovo.aura.mumd;

import android.content.Context;
import android.content.ContextWrapper;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Message;

import com.lenovo.aura.mumd.sdk.Logger;

public class GSensorMonitor implements SensorEventListener {
	private boolean mIsGSensorEnabled;
	private SensorManager mSensorManager;
	private Sensor mSensor;
	private static final int UPDATE_INTERVAL = 15;
	private static final int MSG_CHECK_FLATWISE = 0;
	private static final int MSG_CHECK_TILT = 1;
	private static final int MSG_CHECK_MOVING = 2;
	private static final int MSG_CHECK_SHAKESTART = 3;
	/**
	 * How long, in milliseconds, a status must persist before the handler reports it; flat needs
	 * 400 ms while tilt needs only 100 ms.
	 */
	private static final int CHECK_FLATWISE_DELAY = 400;
	private static final int CHECK_TILT_DELAY = 100;
	private static final int CHECK_MOVING_DELAY = 200;
	private static final int CHECK_SHAKESTART_DELAY = 300;
	
	/**
	 * Values of status; its initial value 0 matches none of them, so the first classification
	 * always counts as a change.
	 */
	private static final int FLATWISE = 1;
	private static final int TILT = 2;
	private static final int MOVING = 3;
	private static final int SHAKE = 4;
	
	/**
	 * Compared, with a strict greater-than, to the length of the change vector between consecutive
	 * samples: dX=10, dY=10, dZ=5 gives sqrt(225)=15, which is not a shake.
	 */
	private static final int SHAKE_THRESHOLD = 15;
	/**
	 * Milliseconds after the last shake sample during which weaker, non-still samples are dropped
	 * without touching state.
	 */
	private static final int STOP_DELAY = 100;

	private long lastUpdateTime;

	private float lastX;

	private float lastY;

	private float lastZ;

	/**
	 * Latest classification from the samples, whereas realState is the one last reported through
	 * the listener.
	 */
	private int status;

	private int realState;

	private Listener mListener;


	/**
	 * Each message only fires when status still equals the value that posted it, which filters out
	 * short transitions; realState then stops the same state from being reported twice. Moving and
	 * tilt both report onNotKeepingHorizontal.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == MSG_CHECK_FLATWISE && status == FLATWISE && mListener != null) {
				if (realState != FLATWISE) {
					realState = FLATWISE;
					mListener.onKeepingHorizontal();
				}
			}
			if (msg.what == MSG_CHECK_TILT && status == TILT && mListener != null) {
				if (realState != TILT) {
					realState = TILT;
					mListener.onNotKeepingHorizontal();
				}
			}
			if (msg.what == MSG_CHECK_MOVING && status == MOVING && mListener != null) {
				if (realState != MOVING) {
					realState = MOVING;
					mListener.onNotKeepingHorizontal();
				}
			}
			if (msg.what == MSG_CHECK_SHAKESTART && status == SHAKE && mListener != null) {
				// Guards against a second start callback while a shake is already running; both
				// stop paths in onSensorChanged clear it.
				if(!isShakeStarted)
				{
					isShakeStarted = true;
					mListener.onShakeStarted();
				}
			}
		}
	};
    // some para delcaration for checking rate of shake
	private boolean isShakeStarted; 
	/**
	 * Time of the most recent above-threshold sample, used with STOP_DELAY.
	 */
	private long lastShake;
	private long startShake;
	private long endShake;
	/**
	 * Sum of shake magnitudes within the current rate window that begins at cntStart; shakeCnt
	 * counts samples in that window.
	 */
	private double sumDelta;
	private int shakeCnt;
	private long cntStart;
    // thresholds for flatwise detection
	private double dx_flatwise_t;
	private double dy_flatwise_t;
	private double dz_flatwise_t;
	private double angle_flatwise_t;
	protected boolean mUp;
	double roll;
	double pitch;
	public interface Listener {
		public void onKeepingHorizontal();
		public void onNotKeepingHorizontal();
		public void onUpdateShakeRate(int rate);
		public void onShakeStarted();
		public void onShakeStopped();
	}

	/**
	 * Only looks up the accelerometer; nothing is registered until setGSensorEnabled(true).
	 */
	public GSensorMonitor(ContextWrapper contextWrapper,double dx_flatwise,double dy_flatwise,double dz_flatwise,double angle_flatwise) {
		dx_flatwise_t=dx_flatwise;
		dy_flatwise_t=dy_flatwise;
		dz_flatwise_t=dz_flatwise;
		angle_flatwise_t=angle_flatwise;
		mSensorManager = (SensorManager) contextWrapper
				.getSystemService(Context.SENSOR_SERVICE);
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	}

	public void setGSensorEnabled(boolean bEnabled) {
		mIsGSensorEnabled = bEnabled;
		if (bEnabled) {
			// SENSOR_DELAY_GAME gives a fast sample rate, which the one-second rate window depends
			// on for enough samples.
			mSensorManager.registerListener(this, mSensor,
					SensorManager.SENSOR_DELAY_GAME);  
		} else {
			mSensorManager.unregisterListener(this);
		}
	}

	public boolean isGSensorEnabled() {
		return mIsGSensorEnabled;
	}

	public void setListener(Listener listener) {
		mListener = listener;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// On the first sample lastX, lastY and lastZ are 0, so the difference is the whole gravity
		// vector; flat on a table, dZ is about 9.8, which is under the shake threshold but usually
		// above the still limits, so status becomes MOVING.
		long currentUpdateTime = System.currentTimeMillis();
		long timeInterval = currentUpdateTime - lastUpdateTime;
		float gX = event.values[0];
		float gY = event.values[1];
		float gZ = event.values[2];
		float dX = gX - lastX;
		float dY = gY - lastY;
		float dZ = gZ - lastZ;
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			
			// Still only when all three axis changes are under their limits.
			if (Math.abs(dX) < dx_flatwise_t
					&& Math.abs(dY) < dy_flatwise_t
					&& Math.abs(dZ) < dz_flatwise_t) {
			
				// end the shake once the device has settled
					if(status==SHAKE&&isShakeStarted)
					{
						isShakeStarted = false;
						Logger.d(this, "shake end");
						endShake = currentUpdateTime;
						long shakeduration = endShake - startShake;
						Logger.d(this, "shake time = " + shakeduration);
						if (mListener != null) {
							mListener.onShakeStopped();
			            }
					}
					
				// check status of flatwise
				roll = (Math.atan2((double) gY, Math.sqrt((double) (gX
						* gX + gZ * gZ))) * 180) / Math.PI;
				pitch = (Math.atan2((double) gX, Math.sqrt((double) (gY
						* gY + gZ * gZ))) * 180) / Math.PI;
				if (Math.abs(roll) < angle_flatwise_t
						&& Math.abs(pitch) < angle_flatwise_t) {
					// Posting only on a transition keeps repeated flat samples from queuing more
					// messages.
					if (status != FLATWISE) {
						status = FLATWISE;
						mHandler.sendEmptyMessageDelayed(MSG_CHECK_FLATWISE,
								CHECK_FLATWISE_DELAY);
					}
				} else {
					if (status != TILT) {
						status = TILT;
						mHandler.sendEmptyMessageDelayed(MSG_CHECK_TILT,
								CHECK_TILT_DELAY);
					}
				}

			} else {
				// Any non-still sample cancels a pending flat report, even when status itself
				// stays FLATWISE because the sample is then dropped below.
				mHandler.removeMessages(MSG_CHECK_FLATWISE);
				double delta = Math.sqrt((double) (dX * dX + dY * dY + dZ
						* dZ));
				if (delta > SHAKE_THRESHOLD) {
					Logger.d(this, "shake delta=" + delta);
					lastShake = currentUpdateTime;
					sumDelta += delta;
					Logger.d(this, "lastShake=" + lastShake);
					Logger.d(this, "sumDelta=" + sumDelta);
					// First shake sample: starts a fresh window and asks the handler to confirm
					// the shake 300 ms later.
					if (status != SHAKE) {
						status = SHAKE;
						// a new shake counts from its own first sample
						sumDelta = delta;
						startShake = currentUpdateTime;
						cntStart = startShake;
						shakeCnt = 0;
						Logger.d(this, "shake start=" + currentUpdateTime);
						mHandler.sendEmptyMessageDelayed(
								MSG_CHECK_SHAKESTART, CHECK_SHAKESTART_DELAY); 
								
					} else if(currentUpdateTime-cntStart>=1000) {
						Logger.d(this, "1s counter, sumDelta=" + sumDelta);
						
						if (mListener != null&&isShakeStarted) { 
							mListener.onUpdateShakeRate((int) sumDelta);
						}
						sumDelta = 0;
						shakeCnt=0;
						cntStart = currentUpdateTime;
						
					}else
					{
						shakeCnt++;
						Logger.d(this, "cnt=" +shakeCnt);
					}

				} else {
					if (currentUpdateTime - lastShake < STOP_DELAY) {
						// Returns before lastX, lastY, lastZ and lastUpdateTime are stored, so the
						// next sample is compared with the last stored sample instead of this one.
						return;
					} else {

						// end the shake once no shake was seen for STOP_DELAY
						if(status==SHAKE&&isShakeStarted)
						{
							isShakeStarted = false;
							Logger.d(this, "shake end");
							endShake = currentUpdateTime;
							long shakeduration = endShake - startShake;
							Logger.d(this, "shake time = " + shakeduration);
							if (mListener != null) {
								mListener.onShakeStopped();
				            }
						}

						// Movement that is neither still nor a shake, once STOP_DELAY has passed
						// since the last shake.
						if (status != MOVING) {
							status = MOVING;
							mHandler.sendEmptyMessageDelayed(
									MSG_CHECK_MOVING, CHECK_MOVING_DELAY);
						}

					}
				}
			}
			// Stored for the next difference; reached for every sample except those dropped within
			// STOP_DELAY.
			lastX = gX;
			lastY = gY;
			lastZ = gZ;
			lastUpdateTime = currentUpdateTime;

		}

	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accLevel) {
	}

}
