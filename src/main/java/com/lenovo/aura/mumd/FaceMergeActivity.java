/*
 * Runs the camera screen for a server-coordinated face-merge session: it asks the server for a
 * slot, counts down the granted time, captures one photo, lets the user rotate and confirm it, and
 * then writes it as a JPEG and reports it. init sends "mergerequest" under a new task ID, and
 * onReceivedPhotoMergeMessage reacts to the reply by starting a CountDownTimer and enabling the
 * shutter. The timer and the capture both report back through mHandler, whose COUNT_DOWN messages
 * drive the countdown text and image and whose PHOTO_READY messages switch to the review layout.
 * The controller's face-merge state is shared with the rest of the app: ENTRYED while a request
 * waits, READY once a photo is sent, and NONE after an unfinished exit. onStop always finishes the
 * activity and decides from that state whether to send "mergequit".
 */
package com.lenovo.aura.mumd;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.aura.mumd.sdk.Config;
import com.lenovo.aura.mumd.sdk.FaceInfo;
import com.lenovo.aura.mumd.sdk.Logger;
import com.lenovo.aura.mumd.sdk.MDMIController;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Acts as its own surface callback and click listener; the surface callback is registered only
 * between onResume and onPause.
 */
public class FaceMergeActivity extends BaseActivity implements SurfaceHolder.Callback, View.OnClickListener {

    private CameraView mSurfaceView;
    private SurfaceHolder mSurfaceHolder;
    private boolean isConnected;
    /**
     * Set when the countdown's onFinish has already sent "mergequit", so onStop does not send it a
     * second time.
     */
    protected boolean isAlreadySentQuit;
    /**
     * The task ID this screen requested in init; it stays null when the screen opens in the READY
     * state, and then onStop's and onFinish's equality checks fail and no quit is sent.
     */
    private String currentTaskID;
    /**
     * Passed to switchCamera on surface creation and used in the per-camera rotation preference
     * key.
     */
    private int currentCameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
    private ImageButton mButtonTakePhoto;
    private ImageButton mButtonChange, mButtonFlashOpen, mButtonFlashClose, mButtonFlashAuto;
    private View mButtonFlash;
    private ImageButton mButtonBack, mButtonBack1, mButtonBack2, mButtonRotation;
    private Button mButtonRetake, mButtonConfirm;
    /**
     * The photo under review, already rotated by the stored per-camera angle; it is replaced on
     * each PHOTO_READY and on each rotation press.
     */
    private Bitmap mPhoto;

    private View mCameraOperateView;
    private View mPhotoChooseView;
    private View mCountDownView;
    private View mPhotoTakenView;
    private ImageView mPhotoTakenImage;

    private TextView mCountDownText;
    private ImageView mCameraTimerImageView;
    /**
     * Index of the next countdown image the COUNT_DOWN handler expects to show; 6 means the last
     * image has been shown.
     */
    private int mCameraTimerIndex = 0;

    /**
     * Non-null only while a granted countdown runs; null lets the next accepted request start a
     * new one.
     */
    private CountDownTimer mTimer;
    /**
     * Message codes for mHandler: COUNT_DOWN carries the remaining seconds as an Integer, and
     * PHOTO_READY carries the captured Bitmap.
     */
    public static final int COUNT_DOWN = 0;
    public static final int PHOTO_READY = 1;

    private SharedPreferences mSharedPreferences;

    private Button mButtonTest;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout is set before the base onCreate so that the views init looks up belong to
        // this layout.
        setContentView(R.layout.activity_facemerage);
        super.onCreate(savedInstanceState);

        isConnected = true;
        isAlreadySentQuit = false;
        // Shake handling is turned off for the life of this screen and turned back on in
        // onDestroy.
        mApp.getService().setShakeEnable(false);
        mApp.getService().getController().handleShakeOffStopped();
        
        // Holds the per-camera rotation angles under "FaceMegerRotate" plus the facing value.
        mSharedPreferences = getSharedPreferences("AuraUGuide", 0);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // mSurfaceHolder is assigned in init, so init must have run before the first onResume.
        mSurfaceHolder.addCallback(this);
        // A surface that outlived the pause gets no new callbacks, so its preview restarts here;
        // a new surface's callbacks restart it again with its sizes.
        mSurfaceView.startPreview();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The preview is stopped before the callback is removed, so no surface callback restarts
        // it while paused.
        mSurfaceView.stopPreview();
        mSurfaceHolder.removeCallback(this);

    }

    @Override
    public void onStop() {

        super.onStop();
        // The timer is cancelled first so that its onFinish cannot show the timeout dialog or send
        // a quit after this point.
        if(mTimer != null)
        {
            mTimer.cancel();
            mTimer = null;
        }
        int state = mApp.getService().getController().getFaceMergeState();
        Logger.i(this, "Face Merge Destroy ,FaceMergeState is " + state + " is already quit " + isAlreadySentQuit);
        // FACE_MERGE_READY is set only after the photo file is written and sent. In that case the
        // server already has the photo, so no quit is sent. Otherwise the state is reset, and
        // "mergequit" is sent only if the timer has not already sent it and the current task ID is
        // still the one this screen requested.
        if (state != MDMIController.FACE_MERGE_READY) {
            mApp.getService().getController().setFaceMergeState(MDMIController.FACE_MERGE_NONE);
            if (!isAlreadySentQuit && mApp.getTaskID(App.FACE_MERGE).equals(currentTaskID)) {
                mApp.getService().getController().sendFaceMergeCommand(mApp.getTaskID(App.FACE_MERGE), "mergequit");
            }
        }

        // Every stop ends the screen; a fresh visit goes through init again and sends a new
        // request.
        finish();

    }

    @Override
    public void onDestroy() {
        // Restores the shake handling that onCreate disabled.
        mApp.getService().setShakeEnable(true);
        super.onDestroy();
    }

    @Override
    public void init() {
        super.init();
        mCameraTimerIndex = 0;
        // The camera view is owned by the application object and shared, not inflated from this
        // activity's layout.
        mSurfaceView = mApp.getCameraView();
        mButtonTakePhoto = (ImageButton) findViewById(R.id.mButton_merage_paizhao);
        // The shutter stays disabled until an accepted request enables it.
        mButtonTakePhoto.setEnabled(false);
        mButtonChange = (ImageButton) findViewById(R.id.face_merage_camera_change);
        mButtonFlash = findViewById(R.id.mButton_merage_flash);
        mButtonFlashOpen = (ImageButton) findViewById(R.id.mButton_merage_flash_open);
        mButtonFlashClose = (ImageButton) findViewById(R.id.mButton_merage_flash_close);
        mButtonFlashAuto = (ImageButton) findViewById(R.id.mButton_merage_flash_auto);

        mButtonBack = (ImageButton) findViewById(R.id.face_merage_back);
        mButtonBack1 = (ImageButton) findViewById(R.id.face_merage_back_1);
        mButtonBack2 = (ImageButton) findViewById(R.id.face_merage_back_2);
        mButtonTest = (Button) findViewById(R.id.mButton_merage_test);

        mButtonTest.setOnClickListener(this);
        mCameraTimerImageView = (ImageView) findViewById(R.id.face_merge_camera_timer_image);

        mButtonRetake = (Button) findViewById(R.id.mButton_merge_retake);
        mButtonConfirm = (Button) findViewById(R.id.mButton_merge_confirm);

        mButtonRotation = (ImageButton) findViewById(R.id.mButton_merge_rotation);
        mPhotoTakenImage = (ImageView) findViewById(R.id.mImageView_merge_choose_photo);
        mCameraOperateView = findViewById(R.id.mView_merge_operate_camera);
        mPhotoChooseView = findViewById(R.id.mView_merge_choose_photo);
        mCountDownView = findViewById(R.id.mView_merge_count_down);
        mPhotoTakenView = findViewById(R.id.mView_merge_photo_taken);
        mCountDownText = (TextView) findViewById(R.id.mtext_merge_count_down);

        // The screen starts on the camera controls with the review and countdown panels hidden
        // until a request is accepted.
        mCameraOperateView.setVisibility(View.VISIBLE);
        mPhotoChooseView.setVisibility(View.GONE);
        mCountDownView.setVisibility(View.GONE);

        mButtonTakePhoto.setOnClickListener(this);
        mButtonChange.setOnClickListener(this);
        mButtonFlashAuto.setOnClickListener(this);
        mButtonFlashClose.setOnClickListener(this);
        mButtonFlashOpen.setOnClickListener(this);

        mButtonBack.setOnClickListener(this);
        mButtonBack1.setOnClickListener(this);
        mButtonBack2.setOnClickListener(this);
        mButtonRetake.setOnClickListener(this);
        mButtonConfirm.setOnClickListener(this);
        mButtonRotation.setOnClickListener(this);

        mSurfaceHolder = mSurfaceView.getHolder();
        // Push-buffer type is set on the holder before the surface callbacks start the preview.
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        int state = mApp.getService().getController().getFaceMergeState();
        Logger.i(this, "entry face merge,state is " + state);
        // READY means a photo from an earlier visit was already sent, so only the "photo taken"
        // panel is shown and no new request goes out.
        if (state == MDMIController.FACE_MERGE_READY) {
            mPhotoTakenView.setVisibility(View.VISIBLE);

        } else {
            // FACE_MERGE_ENTRYED marks a request that is still waiting for a reply;
            // onConnectCompleted resends the request while this state holds.
            mApp.getService().getController().setFaceMergeState(MDMIController.FACE_MERGE_ENTRYED);
            mPhotoTakenView.setVisibility(View.GONE);
            // A fresh task ID is taken for each request; onStop and onFinish compare against it to
            // make sure they still speak for this request.
            currentTaskID = mApp.getNewTaskID(App.FACE_MERGE);
            mApp.getService().getController().sendFaceMergeCommand(currentTaskID, "mergerequest");
        }

    }

    @SuppressLint("NewApi")
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Only opens the camera with the current facing; the preview starts in surfaceChanged once
        // the size is known.
        mSurfaceView.switchCamera(currentCameraFacing);
    }

    @SuppressLint("NewApi")
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        Logger.i(this, "surfacechange");
        // The preview is stopped so the preview and picture sizes can be chosen for the new
        // surface before it restarts.
        mSurfaceView.stopPreview();

        mSurfaceView.setAutoExposureLock(false);

        mSurfaceView.SetPreviewSize(CameraView.USE_SUIT_SIZE, null);
        mSurfaceView.SetPictureSize(CameraView.USE_SUIT_SIZE, null);
        
        mSurfaceView.startPreview();
        
        showFlashButton();
        // Any surface change returns the layout to the camera controls and hides the review panel,
        // though mPhoto stays set.
        mCameraOperateView.setVisibility(View.VISIBLE);
        mPhotoChooseView.setVisibility(View.GONE);

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

        mSurfaceView.stopPreview();
    }

    @SuppressLint("NewApi")
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
        case R.id.face_merage_back:
        case R.id.face_merage_back_2:
        case R.id.face_merage_back_1:
            finish();
            break;

        case R.id.face_merage_camera_change:
        {
            // Toggles the requested facing: any value other than front, including a negative
            // result from an earlier failed switch, becomes front.
            currentCameraFacing = (currentCameraFacing != Camera.CameraInfo.CAMERA_FACING_FRONT ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK);
            mSurfaceView.stopPreview();
            // switchCamera's result replaces the facing; a negative value skips restarting the
            // preview, and the flash buttons are still refreshed for whatever state results.
            currentCameraFacing = mSurfaceView.switchCamera(currentCameraFacing);
            if(currentCameraFacing >= 0)
            {
                mSurfaceView.SetPreviewSize(CameraView.USE_SUIT_SIZE, null);
                mSurfaceView.SetPictureSize(CameraView.USE_SUIT_SIZE, null);
                mSurfaceView.startPreview();
            }

            showFlashButton();
        }
            break;

        case R.id.mButton_merage_flash_open:
        case R.id.mButton_merage_flash_close:
        case R.id.mButton_merage_flash_auto:
        {
            // cycle through the three flash modes
            mSurfaceView.SetFlashMode((mSurfaceView.GetFlashMode() + 1) % 3);
            showFlashButton();
        }
            break;

            case R.id.mButton_merage_test:
            {
                // Feeds a locally built reply with a 45-second countdown into the same handler
                // that server messages use, with no network round trip.
                FaceInfo faceInfo = new FaceInfo();
                faceInfo.setCommand("mergeaccept");
                faceInfo.setCountDownTime(45);
                onReceivedPhotoMergeMessage(faceInfo);
            }
                break;
                case R.id.mButton_merage_paizhao:
                {

                    // The capture result arrives later as a PHOTO_READY message on mHandler,
                    // tagged with the current face-merge task ID.
                    mSurfaceView.takeOnePhoto(App.FACE_MERGE, mApp.getTaskID(App.FACE_MERGE),mHandler);
                    // The shutter and the camera and flash controls are hidden until Retake, so
                    // only one capture runs at a time.
                    mButtonTakePhoto.setEnabled(false);
                    mButtonFlash.setVisibility(View.INVISIBLE);
                    mButtonChange.setVisibility(View.INVISIBLE);
                }
                    break;

                case R.id.mButton_merge_rotation:
                {
                    if(mPhoto != null)
                    {
                        // rotate the shown photo by a further 90 degrees and remember the total per camera
                        int sharedRotate = mSharedPreferences.getInt("FaceMegerRotate"+currentCameraFacing, 0);
                        // The stored angle advances in steps of 90 modulo 360, so 270 becomes 0,
                        // and the next photo from this camera is then shown unrotated.
                        sharedRotate = (sharedRotate + 90)%360;
                        Matrix m = new Matrix();
                        m.setRotate(90.0F);
                        // Only the extra 90 degrees is applied here, because the shown photo
                        // already carries the earlier stored rotation.
                        mPhoto = Bitmap.createBitmap(mPhoto, 0, 0, mPhoto.getWidth(), mPhoto.getHeight(), m, true);
                        mPhotoTakenImage.setImageBitmap(mPhoto);
                        // commit writes synchronously, so the new angle is stored before the next
                        // PHOTO_READY reads it.
                        mSharedPreferences.edit().putInt("FaceMegerRotate"+currentCameraFacing,sharedRotate).commit();
                    }
                    
                }
                    break;

                case R.id.mButton_merge_retake:
                {

                    mCameraOperateView.setVisibility(View.VISIBLE);
                    mPhotoChooseView.setVisibility(View.GONE);
                    // Reverses what the shutter press disabled; the preview was already restarted
                    // when the photo arrived.
                    mButtonTakePhoto.setEnabled(true);
                    showFlashButton();
                    mButtonChange.setVisibility(View.VISIBLE);
                }
                    break;

                case R.id.mButton_merge_confirm:
                {
                    // Stopping the countdown on confirm keeps its onFinish from showing the
                    // timeout dialog or sending a quit after the photo is sent.
                    if(mTimer != null)
                    {
                        mTimer.cancel();
                        mTimer = null;
                    }
                    
                    // This panel's visibility is what FACE_MERGE_END later checks to decide
                    // whether the timeout dialog is still needed.
                    mPhotoTakenView.setVisibility(View.VISIBLE);

                    // The file name is the current time in milliseconds under the configured photo
                    // folder.
                    String p = String.format("%s/%s.jpg", Config.getInstance().getPhotoPath(), System.currentTimeMillis());
                    try
                    {
                        FileOutputStream fo = new FileOutputStream(p);
                        // JPEG at quality 100 of the bitmap as shown, including any rotation the
                        // user applied.
                        mPhoto.compress(Bitmap.CompressFormat.JPEG, 100, fo);
                        try
                        {
                            fo.close();
                            // The path, FACE_MERGE_READY and the send happen only after the stream closes
                            // without error. If opening or closing fails, the screen closes and
                            // onStop sends mergequit.
                            mApp.getService().getController().setFaceMergePath(p);
                            mApp.getService().getController().setFaceMergeState(MDMIController.FACE_MERGE_READY);
                            mApp.getService().getController().sendFaceMergePhotoInfo(mApp.getTaskID(App.FACE_MERGE));

                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            finish();
                        }
                    }
                    catch (FileNotFoundException e)
                    {
                        // The screen closes without setting READY, so onStop resets the state and
                        // may send "mergequit".
                        Logger.e(this, "take photo, FileNotFoundException ", e);
                        e.printStackTrace();
                        finish();
                    }
                }
                    break;
                default:
                    break;
        }

    }

    /**
     * FLASH_NOT_SUPPORT hides the whole flash control. FLASH_ON, FLASH_OFF and FLASH_AUTO show the
     * open, close and auto button respectively, so only one of them is visible at a time.
     */
    private void showFlashButton() {
        // The view's current flash mode picks which single button shows; all three are hidden
        // first so a stale one never stays visible.
        int flashMode = mSurfaceView.GetFlashMode();
        mButtonFlashAuto.setVisibility(View.GONE);
        mButtonFlashClose.setVisibility(View.GONE);
        mButtonFlashOpen.setVisibility(View.GONE);
        switch (flashMode) {
        case CameraView.FLASH_NOT_SUPPORT:
            mButtonFlash.setVisibility(View.GONE);
            break;
        case CameraView.FLASH_ON:
            mButtonFlash.setVisibility(View.VISIBLE);
            mButtonFlashOpen.setVisibility(View.VISIBLE);
            break;
        case CameraView.FLASH_OFF:
            mButtonFlash.setVisibility(View.VISIBLE);
            mButtonFlashClose.setVisibility(View.VISIBLE);
            break;
        case CameraView.FLASH_AUTO:
            mButtonFlash.setVisibility(View.VISIBLE);
            mButtonFlashAuto.setVisibility(View.VISIBLE);
            break;
        default:
            break;
        }
    }
    
    /**
     * Shows one of six countdown images for indexes 0 to 5; any other index leaves the current
     * image unchanged.
     */
    private void setCameraTimerImageView(int aIndex)
    {
        switch (aIndex){
            case 0:
                mCameraTimerImageView.setImageResource(R.drawable.camera_timer0);
                break;
            case 1:
                mCameraTimerImageView.setImageResource(R.drawable.camera_timer1);
                break;
            case 2:
                mCameraTimerImageView.setImageResource(R.drawable.camera_timer2);
                break;
            case 3:
                mCameraTimerImageView.setImageResource(R.drawable.camera_timer3);
                break;
            case 4:
                mCameraTimerImageView.setImageResource(R.drawable.camera_timer4);
                break;
            case 5:
                mCameraTimerImageView.setImageResource(R.drawable.camera_timer5);
                break;
            default:
                break;
        }
    }
    
    @Override
    public void onDisconnected() {
        Logger.i(this, "disconnected");
        // Losing the connection ends the screen, and onStop then settles the state and any quit
        // message.
        finish();
    }

    @Override
    public void onConnectCompleted(boolean bSuccess, int errorCode) {

        if (bSuccess) {
            Logger.i(this, "reconnect success,state is " + mApp.getService().getController().getFaceMergeState());
            // Only a request still waiting for a reply is resent, and it reuses the current task
            // ID rather than taking a new one.
            if (mApp.getService().getController().getFaceMergeState() == MDMIController.FACE_MERGE_ENTRYED)
                mApp.getService().getController().sendFaceMergeCommand(mApp.getTaskID(App.FACE_MERGE), "mergerequest");
        } else {
            Logger.i(this, "reconnect fail,quit face merge");
            // A failed reconnect ends the screen, which runs the same onStop cleanup.
            finish();
        }

    }
    private Handler mHandler = new Handler() {
        
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case COUNT_DOWN:
                    mCountDownText.setText(msg.obj.toString() + "s");
                    // The text above uses the value as sent; the cast then requires obj to be an
                    // Integer, which both onTick and onFinish provide.
                    int t = (Integer)msg.obj;
                    // advance the timer image once per 10 seconds elapsed
                    if(t > 50){
                        if(mCameraTimerIndex == 0){
                            setCameraTimerImageView(mCameraTimerIndex);
                            mCameraTimerIndex = 1;
                        }
                    }else if(t > 40){
                        if(mCameraTimerIndex == 1){
                            setCameraTimerImageView(mCameraTimerIndex);
                            mCameraTimerIndex = 2;
                        }
                    }else if(t > 30){
                        if(mCameraTimerIndex == 2){
                            setCameraTimerImageView(mCameraTimerIndex);
                            mCameraTimerIndex = 3;
                        }
                    }else if(t > 20){
                        if(mCameraTimerIndex == 3){
                            setCameraTimerImageView(mCameraTimerIndex);
                            mCameraTimerIndex = 4;
                        }
                    }else if(t > 10){
                        if(mCameraTimerIndex == 4){
                            setCameraTimerImageView(mCameraTimerIndex);
                            mCameraTimerIndex = 5;
                        }
                    }else if(t > 0){
                        if(mCameraTimerIndex == 5){
                            setCameraTimerImageView(mCameraTimerIndex);
                            mCameraTimerIndex = 6;
                        }
                    }
                    
                    break;
                case PHOTO_READY:
                    Logger.i(this, "PHOTO_READY ");
                    // Switches from the camera controls to the review panel for the captured
                    // bitmap.
                    mCameraOperateView.setVisibility(View.GONE);
                    mPhotoChooseView.setVisibility(View.VISIBLE);
                    mButtonRetake.setEnabled(true);
                    mButtonConfirm.setEnabled(true);

                    // The stored angle for the current camera is applied to each new photo, so a
                    // user's earlier rotation carries over to later captures.
                    int sharedRotate = mSharedPreferences.getInt("FaceMegerRotate"+currentCameraFacing, 0);
                    mPhoto = (Bitmap) msg.obj;
                    
                    if(sharedRotate != 0)
                    {
                        Matrix m = new Matrix();
                        m.setRotate(sharedRotate);
                        mPhoto = Bitmap.createBitmap(mPhoto, 0, 0, mPhoto.getWidth(), mPhoto.getHeight(), m, true);
                    }
                    
                    mPhotoTakenImage.setImageBitmap(mPhoto);
                    // The live preview restarts behind the review panel, so Retake only has to
                    // swap the panels back.
                    mSurfaceView.startPreview();
                    break;
                default:
                    break;
            }
        };
    };
    
    @Override
    public  void onReceivedPhotoMergeMessage(FaceInfo faceInfo)
    {
        int commandType = faceInfo.getCommandtype();
        Logger.i(this, "onReceivedPhotoMergeMessage type is " + commandType);
        switch (commandType)
        {
            case FaceInfo.FACE_MERGE_END:
                Logger.i(this, "mPhotoTakenView state is " + mPhotoTakenView.getVisibility());
                // A GONE panel means no photo has been confirmed, so the session ended without one
                // and the timeout dialog is shown; after a confirm the end message changes nothing
                // on screen.
                if(mPhotoTakenView.getVisibility() == View.GONE)
                {
                    // The kill flag is an inherited field set just before the dialog appears.
                    mIsNeedToKillActivity = true;
                    showPhotoDialog(0, getText(R.string.facemerage).toString(), getText(R.string.face_merge_time_out).toString(),false, getText(R.string.face_merge_time_out_confirm).toString(),null,null);
                }
                break;

            case FaceInfo.FACE_MERGE_RESULT:

                // A successful merge only sets the kill flag, while a failed one closes the
                // screen at once.
                if (faceInfo.getMergeResult() == FaceInfo.RESULT_SUCCESS) {
                    mIsNeedToKillActivity = true;
                }else if (faceInfo.getMergeResult() == FaceInfo.RESULT_FAILD)
                {
                    finish();
                }
                break;
            case FaceInfo.FACE_MERGE_REQUEST_RESULT:

                int type = faceInfo.getRequestResult();
                Logger.i(this, "FACE_MERGE_REQUEST_RESULT type is "+type);
                switch(type)
                {
                    case FaceInfo.RESULT_SUCCESS:
                        // A repeated acceptance keeps the running countdown rather than restarting
                        // it, yet still shows the panel and enables the shutter below.
                        if(mTimer == null)
                        {
                            // The server's time is in seconds and the timer works in milliseconds,
                            // ticking once a second.
                            mTimer = new CountDownTimer(faceInfo.getCountDownTime() * 1000, 1000){

                                @Override
                                public void onFinish() {
                                    Logger.w(this, "face merge time out");
                                    mIsNeedToKillActivity = true;
                                    showPhotoDialog(0, getText(R.string.facemerage).toString(), getText(R.string.face_merge_time_out).toString(),
                                            false,getText(R.string.face_merge_time_out_confirm).toString(),null,null);
                                    // The quit is sent only if this screen's request is still the
                                    // current task, and the flag stops onStop from sending it
                                    // again.
                                    if( mApp.getTaskID(App.FACE_MERGE).equals(currentTaskID)){
                                        mApp.getService().getController().sendFaceMergeCommand(mApp.getTaskID(App.FACE_MERGE), "mergequit");
                                        isAlreadySentQuit = true;
                                    }
                                    // A final COUNT_DOWN of 0 shows "0s", which the image bands
                                    // ignore.
                                    mHandler.sendMessage(Message.obtain(mHandler, COUNT_DOWN, 0));
                                    // Clearing the timer lets a later acceptance start a new
                                    // countdown.
                                    mTimer = null;
                                    
                                }

                                @Override
                                public void onTick(long millisUntilFinished) {
                                    // Negative remaining time is clamped to zero before being
                                    // converted to whole seconds.
                                    if(millisUntilFinished < 0)
                                    millisUntilFinished = 0;
                                    mHandler.sendMessage(Message.obtain(mHandler, COUNT_DOWN,(int)(millisUntilFinished/1000)));
                                    
                                }
                                
                            };
                            mTimer.start();
                            // The starting image comes from the granted time: 45 seconds gives 5 -
                            // 4 = 1, and 60 or more gives a negative value that is raised to 0,
                            // while under 10 seconds gives 5.
                            mCameraTimerIndex = 5 - (faceInfo.getCountDownTime()/10);
                            if(mCameraTimerIndex > 5)
                                mCameraTimerIndex = 5;
                            if(mCameraTimerIndex < 0)
                                mCameraTimerIndex = 0;
                            setCameraTimerImageView(mCameraTimerIndex);
                            int t = faceInfo.getCountDownTime();
                            // A negative granted time is shown as "0s".
                            if(t < 0)
                                t = 0;
                            mCountDownText.setText(String.valueOf(t) +"s");
                        }

                        mCountDownView.setVisibility(View.VISIBLE);
                        mButtonTakePhoto.setEnabled(true);

                        break;
                    case FaceInfo.RESULT_USE_FULL:
                        // A full session and a refused entry both set the kill flag and show a
                        // dialog with the matching message, without enabling the shutter.
                        mIsNeedToKillActivity = true;
                        showPhotoDialog(0, getText(R.string.facemerage).toString(), getText(R.string.face_merge_user_full).toString(),
                                false,getText(R.string.face_merge_time_out_confirm).toString(),null,null);
                        break;
                    case FaceInfo.RESULT_CANNT_ENTRY:
                        mIsNeedToKillActivity = true;
                        showPhotoDialog(0, getText(R.string.facemerage).toString(), getText(R.string.face_merge_cannt_entry).toString(),
                                false,getText(R.string.face_merge_time_out_confirm).toString(),null,null);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        
        // The base class sees every message after this screen's own handling, including the ones
        // ignored here.
        super.onReceivedPhotoMergeMessage(faceInfo);
    }

}
