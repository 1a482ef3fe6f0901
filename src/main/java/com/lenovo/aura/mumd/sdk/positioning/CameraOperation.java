/*
 * Drives a camera view through preview, a delayed auto-exposure lock and snapshot frame analysis,
 * and reports results to one Listener. setAutoExposureLock posts a message; after
 * SET_AE_LOCK_DELAY the handler applies the lock, and on success it reports after a further
 * NOTIFY_LISTENER_DELAY, about 1300 ms after the call in all. Preview frames go to native
 * analysis: the frame at index 1 goes to TestEVJNI and every other frame to GetCodeJNI, and
 * nonzero results are forwarded. startPreview resets the frame index.
 */
package com.lenovo.aura.mumd.sdk.positioning;

import android.content.Context;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.lenovo.aura.mumd.sdk.Config;
import com.lenovo.aura.mumd.sdk.Logger;

import java.io.File;
import java.util.Date;

class CameraOperation implements Camera.PreviewCallback {
    /**
     * Delays in milliseconds, as Handler.sendEmptyMessageDelayed expects.
     */
    private static final int SET_AE_LOCK_DELAY = 1000;
    private static final int NOTIFY_LISTENER_DELAY = 300;
    private static final int MSG_SET_AE_LOCK = 0;
    private static final int MSG_NOTIFY_LISTENER = 1;
    /**
     * Millisecond gap between frames, from index 2 on, above which the listener is told the device
     * is busy.
     */
    private static final long TAKE_PHOTO_DELTA = 60;

    /**
     * Directory that startPreview empties and recreates on each call.
     */
    public static String path = Environment.getExternalStorageDirectory().getPath() + "/takephone/";
    private ICameraView mCameraPreviewer;
    private Listener mListener;
    /**
     * Index of the current frame since the last startPreview; it chooses which analysis runs.
     */
    private int mSnapshotCounter;
    /**
     * Epoch milliseconds of the previous analysed frame, set from index 1 on.
     */
    private long mLastPhotoTime;

    /**
     * A Handler built with no Looper binds to the constructing thread's Looper, so this object
     * must be created on such a thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SET_AE_LOCK:
                    // With no view, or a rejected lock, failure is reported at once and the second
                    // message is never posted.
                    if (mCameraPreviewer == null || !mCameraPreviewer.setAutoExposureLock(true)) {
                        if (mListener != null) {
                            mListener.onAutoExposureLockApplied(false);
                        }
                    } else {
                        // Success is reported only after a further delay.
                        mHandler.sendEmptyMessageDelayed(MSG_NOTIFY_LISTENER, NOTIFY_LISTENER_DELAY);
                    }
                    if (mCameraPreviewer == null)
                        Logger.i(this, "mCameraPreviewer is null");
                    break;
                case MSG_NOTIFY_LISTENER:
                    Logger.i(this, "AE lock is set to true");
                    if (mListener != null) {
                        mListener.onAutoExposureLockApplied(true);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    CameraOperation(Context context) {
    }

    void setCameraView(ICameraView view) {
        mCameraPreviewer = view;
    }

    /**
     * Requires setListener first; clears the busy flag before registering this object as the
     * preview callback, and the view's result is only logged.
     */
    void startTakeSnapshot() {
        if (mCameraPreviewer != null) {
            mListener.onIsBusy(false);
            boolean isSuccess = mCameraPreviewer.startTakeSnapshot(this);
            Logger.i("", "" + isSuccess);
        }
    }

    void stopPreview() {
        if (mCameraPreviewer != null) {
            mCameraPreviewer.stopPreview();
            // The lock is released after stopping, so the next session starts unlocked.
            mCameraPreviewer.setAutoExposureLock(false);
        }
    }

    void startPreview() {
        mSnapshotCounter = 0;
        if (mCameraPreviewer != null) {
            mCameraPreviewer.setAutoExposureLock(false);
            // Preview size is reset before starting; Config.delete then clears the snapshot
            // directory.
            mCameraPreviewer.SetPreviewSize(0, null);
            mCameraPreviewer.startPreview();

            File file = new File(path);
            Config.getInstance().delete(file, false);
            file.mkdirs();
            Logger.i(this, "startPreview. test code. remove all old preview images");
        }
    }

    /**
     * Returns at once; the outcome arrives later through onAutoExposureLockApplied.
     */
    void setAutoExposureLock() {
        mHandler.sendEmptyMessageDelayed(MSG_SET_AE_LOCK, SET_AE_LOCK_DELAY);
    }

    boolean isCameraAvailable() {
        return mCameraPreviewer != null && mCameraPreviewer.isCameraAvailable();
    }

    /**
     * Requires a camera view; DevicePositioner treats a negative result as camera failure.
     */
    int switchCamera(int direction) {
        return mCameraPreviewer.switchCamera(direction);
    }

    void setListener(Listener listener) {
        mListener = listener;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size size = parameters.getPreviewSize();
        // Only the frame at index 1 runs the exposure test; it also sets the time baseline for the
        // gap check.
        if (mSnapshotCounter == 1) {
            final int evResult = IdentifyAlgJNI.TestEVJNI(data, size.width, size.height);
            if (evResult != 0) {
                if(mListener!=null)
                mListener.onPhotoTakenCompleted(evResult);
            }
            long now = new Date().getTime();
            mLastPhotoTime = now;
        } else {
            int code = IdentifyAlgJNI.GetCodeJNI(data, size.width, size.height);

            if (mListener != null && code != 0) {
                mListener.onPhotoTakenCompleted(code);
            }

            Logger.i(this, String.format("take snapshot %d code is %d", mSnapshotCounter, code));
            // Gap check from index 2: frames 80 ms apart report busy, while frames 50 ms apart do
            // not.
            if (mSnapshotCounter > 1) {
                long now = new Date().getTime();
                if (now - mLastPhotoTime > TAKE_PHOTO_DELTA) {
                    mListener.onIsBusy(true);
                }
                mLastPhotoTime = now;
            }
        }
        // Incremented after every frame, including those whose result was forwarded.
        mSnapshotCounter++;
    }

    /**
     * Callbacks for lock outcome, busy state and frame results; DevicePositioner supplies one.
     */
    interface Listener {

        void onAutoExposureLockApplied(boolean success);

        void onIsBusy(boolean isBusy);

        void onPhotoTakenCompleted(int result);
    }
}
