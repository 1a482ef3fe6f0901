/*
 * Runs a face-scan screen that shows the app's shared camera preview under an endlessly moving
 * scan line and takes photos tagged with a fresh scan-face task ID. A photo is requested five
 * seconds after creation, on the take-photo button, on a retry reply, after a successful
 * reconnect, or after a camera switch made while a photo is in progress. Every request goes
 * through one handler message that shoots only when the screen is resumed, connected and the
 * camera is available. Otherwise it sets needTake, and the next surfaceChanged, after restarting
 * the preview, requests the shot again. Shake handling is disabled while the screen lives.
 */
package com.lenovo.aura.mumd;

import android.annotation.SuppressLint;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.lenovo.aura.mumd.sdk.FaceInfo;
import com.lenovo.aura.mumd.sdk.Logger;

@SuppressLint("NewApi")
public class ScanFaceActivity extends BaseActivity implements
		SurfaceHolder.Callback, View.OnClickListener {

	private CameraView mSurfaceView;
	private SurfaceHolder mSurfaceHolder;
	private Button mButton_paizhao;
	private ImageButton mButton_change;
	private ImageButton mButton_back;
	private Animation mScanAnimation;
	private ImageView mScanfaceLine;
	private boolean canTake = false;
	private static final String RECOGNIZE_SUCCEED = "recognizesucceed";
	private static final String RECOGNIZE_FAILED = "recognizefailed";
	private static final String RECOGNIZE_RETRY = "recognizeretry";
	private static final int FIRST_DELAY_TIME = 5000;
	private static final int DELAY_TO_TAKE_PHOTO = 0;
	private boolean needTake = false;
	private boolean isConnected = true;

	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_scan_face);

		super.onCreate(savedInstanceState);

		needTake = false;
		isConnected = true;
		// A new scan-face task ID is made here, and onReceivedFaceScanMessage drops replies
		// carrying any other ID.
		mApp.getNewTaskID(App.SCAN_FACE);
		// The first shot is queued 5000 ms ahead; a successful reconnect removes it before
		// shooting at once.
		mHandler.sendEmptyMessageDelayed(DELAY_TO_TAKE_PHOTO, FIRST_DELAY_TIME);

		// don't process shake
		mApp.getService().setShakeEnable(false);
		mApp.getService().getController().handleShakeOffStopped();
	}

	public void onStart() {
		super.onStart();
	}

	public void onResume() {
		super.onResume();

		mScanfaceLine.startAnimation(mScanAnimation);
		// The holder callback is added on resume and removed in onPause, so surface events only
		// drive the preview while the screen is visible.
		mSurfaceHolder.addCallback(ScanFaceActivity.this);

		canTake = true;
	}

	public void onPause() {
		// Cleared before pausing so a shot message handled from now on sets needTake instead of
		// shooting.
		canTake = false;

		super.onPause();

		mSurfaceView.stopPreview();
		mSurfaceHolder.removeCallback(this);
	}

	public void onDestroy() {

		// Restores the shake handling that onCreate turned off.
		mApp.getService().setShakeEnable(true);
		super.onDestroy();
	}

	public void init() {
		super.init();

		// The camera view comes from the app object, not this layout; this screen only registers
		// on its holder.
		mSurfaceView = mApp.getCameraView();
		mButton_paizhao = (Button) findViewById(R.id.mButton_scan_takePhoto);
		mButton_change = (ImageButton) findViewById(R.id.mButton_scan_switch);
		mButton_back = (ImageButton) findViewById(R.id.scanface_back);
		mButton_paizhao.setOnClickListener(ScanFaceActivity.this);
		mButton_change.setOnClickListener(ScanFaceActivity.this);
		mButton_back.setOnClickListener(ScanFaceActivity.this);
		mSurfaceHolder = mSurfaceView.getHolder();
		mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		mScanfaceLine = (ImageView) this.findViewById(R.id.imageViewScanLine);

		// X stays fixed while Y moves from 0.11 to 0.748 of the parent's height, restarting every
		// 3000 ms forever.
		mScanAnimation = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, (float) 0.11,
				Animation.RELATIVE_TO_PARENT, (float) 0.748);
		mScanAnimation.setRepeatCount(Animation.INFINITE);
		mScanAnimation.setRepeatMode(Animation.RESTART);
		mScanAnimation.setDuration(3000);

	}

	public void onReceivedFaceScanMessage(FaceInfo faceInfo) {
		super.onReceivedFaceScanMessage(faceInfo);

		Logger.i(this,"onReceivedFaceScanMessage command is "+faceInfo.getCommand());
		
		// Replies whose task ID differs, ignoring case, from the current scan-face ID are logged
		// and dropped.
		if (!faceInfo.getTaskID().equalsIgnoreCase(
				mApp.getTaskID(App.SCAN_FACE))) {

			Logger.w(this, "taskID is wrong, remote ID is "
					+ faceInfo.getTaskID() + " local ID is "
					+ mApp.getTaskID(App.SCAN_FACE));
			return;
		}

		int commandType = faceInfo.getCommandtype();

		// Success closes the screen, failure shows a dialog, retry asks for another shot. Any
		// other value is ignored.
		if (commandType == FaceInfo.RECOGNIZE_SUCCEED) {
			Toast.makeText(ScanFaceActivity.this, getText(R.string.face_scan_success), Toast.LENGTH_LONG).show();
			finish();
		} else if (commandType == FaceInfo.RECOGNIZE_FAILED) {
			mIsNeedToKillActivity = true;
			showPhotoDialog(1, getText(R.string.scanface).toString(), getText(R.string.face_scan_fail).toString(),
					false, getText(R.string.face_scan_fail_Confirm).toString(), null, null );
		} else if (commandType == FaceInfo.RECOGNIZE_RETRY) {
			// A retry is requested at once, with no delay.
			mHandler.sendEmptyMessage(DELAY_TO_TAKE_PHOTO);
		}
	}

	@Override
	public void onDisconnected() {
		finish();
	}

	@Override
	public void onConnectCompleted(boolean bSuccess, int errCode) {

		if (bSuccess) {
			isConnected = true;
			needTake = false;
			Logger.i(this, "reconnect success");
			// Removing the pending message before sending keeps a single request queued, e.g. the
			// initial 5 s shot does not fire again later.
			mHandler.removeMessages(DELAY_TO_TAKE_PHOTO);
			mHandler.sendEmptyMessage(DELAY_TO_TAKE_PHOTO);

		} else {
			Logger.i(this, "reconnect fail");
			isConnected = false;
			// A failed reconnect closes the screen.
			finish();
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {

		// Opens the camera with the current facing once the surface exists; surfaceChanged then
		// sizes and starts the preview.
		mSurfaceView.switchCamera(currentCameraFacing);
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {
		case R.id.mButton_scan_takePhoto:
			mHandler.sendEmptyMessage(DELAY_TO_TAKE_PHOTO);
			break;
		case R.id.scanface_back:
			finish();
			break;
		case R.id.mButton_scan_switch:
			Logger.i(this, "start switch,now facing: " + currentCameraFacing);
			// Toggles between front and back.
			currentCameraFacing = currentCameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT ? Camera.CameraInfo.CAMERA_FACING_BACK
					: Camera.CameraInfo.CAMERA_FACING_FRONT;
			// The preview is stopped before switching and re-sized afterwards, since the other
			// camera may support different sizes.
			mSurfaceView.stopPreview();
			mSurfaceView.switchCamera(currentCameraFacing);
			
			mSurfaceView.SetPreviewSize(CameraView.USE_SUIT_SIZE, null);

			mSurfaceView.startPreview();


			// take the photo again if one was being taken
			if( mSurfaceView.getIsInTake() )
			{
				mHandler.sendEmptyMessage(DELAY_TO_TAKE_PHOTO);
			}

			Logger.i(this, "stop switch ,nowfacing:" + currentCameraFacing);
			break;
		default:
			break;
		}
	}

	/**
	 * Starts on the front camera; each switch toggles it, and surfaceCreated reopens with this
	 * value.
	 */
	private int currentCameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;

	/**
	 * A shot needs canTake, isConnected and an open camera. Otherwise needTake is set, and the
	 * next surfaceChanged replays the shot once.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DELAY_TO_TAKE_PHOTO:

				Logger.i(
						this,
						"take photo is cantake " + canTake + " isConnected "
								+ isConnected);
				// All three conditions must hold; a missing one defers the shot rather than
				// dropping it.
				if (canTake && isConnected && mSurfaceView.isCameraAvailable()) {
					Logger.i(this, "take one snapshot");
					mSurfaceView.takeOnePhoto(App.SCAN_FACE,
							mApp.getTaskID(App.SCAN_FACE), null);

				} else {
					// The deferred shot is replayed by surfaceChanged.
					needTake = true;
					Logger.i(
							this,
							"cann't take snapshot,canTake=" + canTake
									+ " connect=" + isConnected);
				}
				break;
			default:
				break;
			}
		}
	};

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

		// Each surface change restarts the preview with auto exposure unlocked and a suitable
		// size.
		mSurfaceView.stopPreview();
		mSurfaceView.setAutoExposureLock(false);
		mSurfaceView.SetPreviewSize(CameraView.USE_SUIT_SIZE, null);
		mSurfaceView.startPreview();
		// take photo
		Logger.i(this, "scan face surface change needTake is " + needTake);
		if (needTake) {
			// Cleared before sending so a deferred shot replays once; if still blocked, the
			// handler sets the flag again.
			needTake = false;
			mHandler.sendEmptyMessage(DELAY_TO_TAKE_PHOTO);
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {

		mSurfaceView.stopPreview();
	}

}
