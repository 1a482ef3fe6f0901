/*
 * Runs a positioning handshake over a socket, pairing PhoneDetect messages with camera work in
 * CameraOperation. startPositioning checks the back camera, sends init and enters CONNECTING. A
 * beginreset message stores the detection code and requests the AE lock, whose success sends
 * endreset and moves to READY. patternprepared starts snapshots in TAKING_PHOTO, and each nonzero
 * frame code is sent as takeready. detectionsuccess ends in POSITIONED, while failures, cancels,
 * socket close or frame-check errors return to NONE; each change reaches IPositioningListener with
 * an info code.
 */
package com.lenovo.aura.mumd.sdk.positioning;

import android.content.Context;
import android.hardware.Camera;

import com.lenovo.aura.mumd.PhoneIdentifier;
import com.lenovo.aura.mumd.sdk.Logger;
import com.lenovo.aura.mumd.sdk.connection.ISocketListener;
import com.lenovo.aura.mumd.sdk.connection.SocketClient;
import com.lenovo.aura.mumd.sdk.message.MessageInfo;
import com.lenovo.aura.mumd.sdk.mumdmessage.MessageType;

public class DevicePositioner implements ISocketListener {
    /**
     * Codes passed as the info argument of onStateChanged; -1, 1 and -2 are frame-check results
     * that cancel positioning.
     */
    public static final int ERROR_LIGHT_IMAGE = -1;
    public static final int ERROR_DARK_IMAGE = 1;
    public static final int ERROR_COLOR_SHIFT = -2;
    public static final int ERROR_IS_BUSY = 2;
    public static final int ERROR_CAMERA_FAILED = 3;
    /**
     * State values returned by getPositioningState and reported through onStateChanged.
     */
    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_READY = 2;
    public static final int STATE_TAKING_PHOTO = 3;
    public static final int STATE_POSITIONED = 5;
    public static final int INFO_NONE = 0;

    private SocketClient mSocketClient;
    private CameraOperation mCameraPreviewer;
    /**
     * Set by CameraOperation's busy callbacks; it turns a later detection failure into
     * ERROR_IS_BUSY.
     */
    private boolean mIsBusy = false;
    private IPositioningListener mListener;

    private int mState = STATE_NONE;
    /**
     * Code from the last beginreset, echoed back in endreset.
     */
    private String mDetectionCode;

    /**
     * Allows one retry after a timeout for phones outside the support list.
     */
    private boolean mNeedTryAgain = false;

    public DevicePositioner(Context context, SocketClient client) {
        mCameraPreviewer = new CameraOperation(context);
        mCameraPreviewer.setListener(new CameraOperation.Listener() {

            @Override
            public void onPhotoTakenCompleted(int result) {

                // Frame results are ignored unless photos are being taken.
                if (mState == STATE_TAKING_PHOTO) {
                    switch (result) {
                        case 0:
                            break;
                        case ERROR_COLOR_SHIFT:
                        case ERROR_DARK_IMAGE:
                        case ERROR_LIGHT_IMAGE:
                            Logger.i(this, "the frame check is failed. cancel positioning.");
                            cancelPositioning(result);
                            break;
                        default:
                            // Any other code is forwarded as text, so 37 is sent as takeready
                            // "37".
                            sendPositioningInfo(PhoneDetectInfo.CMD_TAKE_READY, String.valueOf(result));
                            break;
                    }
                }
            }

            @Override
            public void onAutoExposureLockApplied(boolean success) {
                if (success) {
                    // A lock that succeeds in NONE or POSITIONED is ignored; from TAKING_PHOTO a
                    // new reset moves back to READY.
                    if (mState == STATE_CONNECTING || mState == STATE_TAKING_PHOTO || mState == STATE_READY) {
                        sendPositioningInfo(PhoneDetectInfo.CMD_END_RESET, mDetectionCode);
                        mState = STATE_READY;
                        notifyStateChanged(INFO_NONE);
                    }
                } else {
                    Logger.i(this, "failed to set AE lock");
                    // Stops without sending canceldetection.
                    stopPositioning(INFO_NONE);
                }
            }

            @Override
            public void onIsBusy(boolean isBusy) {
                mIsBusy = isBusy;
            }
        });
        mSocketClient = client;
        // Registers for onReceived and onSocketClosed.
        if (mSocketClient != null) {
            mSocketClient.addListener(this);
        }
    }

    public void setCameraView(ICameraView view) {
        mCameraPreviewer.setCameraView(view);
    }

    public void startPositioning() {
        // Calls in other states are ignored, so positioning cannot be restarted mid-session.
        if (mState == STATE_NONE || mState == STATE_POSITIONED) {
            // A negative result from switching to the back camera counts as camera failure, the
            // same as an unavailable camera.
            if (mCameraPreviewer.switchCamera(Camera.CameraInfo.CAMERA_FACING_BACK) < 0
                    || !mCameraPreviewer.isCameraAvailable()) {
                mState = STATE_NONE;
                notifyStateChanged(ERROR_CAMERA_FAILED);
                return;
            }

            // An unsupported phone gets one retry and is first reported as high level: init
            // "true", then "false" on retry.
            mNeedTryAgain = !PhoneIdentifier.isInSupportList();
            boolean isHighLevel = PhoneIdentifier.isInSupportList() ? PhoneIdentifier.isHighLevel() : true;
            // Clears busy state left by a previous session.
            mIsBusy = false;
            sendPositioningInfo(PhoneDetectInfo.CMD_INIT, String.valueOf(isHighLevel));

            mState = STATE_CONNECTING;
            notifyStateChanged(INFO_NONE);
            mCameraPreviewer.startPreview();
        }
    }

    /**
     * Notifies only when leaving an active state, but stops the preview on every call; from
     * POSITIONED the state is kept.
     */
    public void stopPositioning(int info) {
        if (mState != STATE_POSITIONED && mState != STATE_NONE) {
            mState = STATE_NONE;
            notifyStateChanged(info);
        }
        mCameraPreviewer.stopPreview();
    }

    public void cancelPositioning(int info) {
        // Tells the peer first, with an empty argument.
        sendPositioningInfo(PhoneDetectInfo.CMD_CANCEL_DETECTION, "");
        stopPositioning(info);
    }

    public int getPositioningState() {
        return mState;
    }

    public void setListener(IPositioningListener listener) {
        mListener = listener;
    }

    @Override
    public void onConnectionCompleted(boolean success, boolean isReconnect) {
    }

    @Override
    public void onReceived(MessageInfo msg) {
        // Other message types are ignored; the cast relies on PhoneDetect content being a
        // PhoneDetectInfo.
        if (msg.Type == MessageType.PhoneDetect) {
            PhoneDetectInfo info = (PhoneDetectInfo) msg.Content;
            if (info.isBeginResetCommand()) {
                if (mState == STATE_CONNECTING || mState == STATE_TAKING_PHOTO || mState == STATE_READY) {
                    mDetectionCode = info.getDetectionCode();
                    // The lock result arrives later in onAutoExposureLockApplied, which sends
                    // endreset.
                    mCameraPreviewer.setAutoExposureLock();
                } else {
                    Logger.a(this, "state is " + mState + ", command is " + info.getCommand(), false);
                }
            } else if (info.isPatternPreparedCommand()) {
                if (mState == STATE_READY) {
                    mCameraPreviewer.startTakeSnapshot();
                    mState = STATE_TAKING_PHOTO;
                    notifyStateChanged(INFO_NONE);
                } else {
                    Logger.a(this, "state is " + mState + ", command is " + info.getCommand(), false);
                }
            } else if (info.isDetectionFailed() || info.isDetectionCancelled()) {
                // Retry only on a timeout failure, not on a cancel, and only once, since
                // mNeedTryAgain is cleared.
                if (info.isTimeout() && !PhoneIdentifier.isInSupportList() && mNeedTryAgain
                        && (mState == STATE_READY || mState == STATE_TAKING_PHOTO || mState == STATE_CONNECTING)) {
                    sendPositioningInfo(PhoneDetectInfo.CMD_INIT, "false");
                    mNeedTryAgain = false;
                    mState = STATE_CONNECTING;
                    notifyStateChanged(INFO_NONE);
                } else if (mState == STATE_READY || mState == STATE_TAKING_PHOTO || mState == STATE_CONNECTING) {
                    // State goes to NONE first, so stopPositioning only stops the preview and the
                    // listener hears this once.
                    mState = STATE_NONE;
                    int errorCode = INFO_NONE;
                    if (mIsBusy) {
                        errorCode = ERROR_IS_BUSY;
                    }
                    notifyStateChanged(errorCode);
                    stopPositioning(errorCode);
                } else {
                    Logger.a(this, "state is " + mState + ", command is " + info.getCommand(), false);
                }
            } else if (info.isDetectionSuccess()) {
                if (mState == STATE_TAKING_PHOTO) {
                    // POSITIONED is set first, so stopPositioning skips a second notification.
                    mState = STATE_POSITIONED;
                    notifyStateChanged(INFO_NONE);
                    stopPositioning(INFO_NONE);
                } else {
                    Logger.a(this, "state is " + mState + ", command is " + info.getCommand(), false);
                }
            }
        }
    }

    @Override
    public void onSocketError() {
    }

    @Override
    public void onStartReconnect() {

    }

    @Override
    public void onSocketClosed() {
        // A closed socket during an active session resets to NONE with INFO_NONE.
        if (mState != STATE_NONE && mState != STATE_POSITIONED) {
            stopPositioning(INFO_NONE);
        }
    }

    private void sendPositioningInfo(String cmd, String info) {
        // Every outgoing message uses the PhoneDetect type, the same type onReceived accepts.
        mSocketClient.sendMsg(MessageType.PhoneDetect, new PhoneDetectInfo(cmd, info));
    }

    /**
     * The listener is optional; the change is logged either way.
     */
    private void notifyStateChanged(int info) {
        if (mListener != null) {
            mListener.onStateChanged(mState, info);
        }
        Logger.i(this, "state changed to " + mState);
    }
}
