/*
 * SurfaceView that owns one android.hardware.Camera and implements the ICameraView operations on
 * it: opening by facing, preview start and stop, exposure and white-balance locks, preview and
 * picture size choice, flash mode and photo capture. createCamera or switchCamera must run first,
 * since most other calls return false or -1, or do nothing, while mCamera is null; switchCamera
 * also binds the preview to the holder. takeOnePhoto autofocuses and then takes one of two paths.
 * Merge photos go through takePicture and reach the caller's Handler as a rotated Bitmap. Face
 * scans grab one preview frame, which SavePhotoTask saves as a JPEG file and reports to the
 * service controller.
 */
package com.lenovo.aura.mumd;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.lenovo.aura.mumd.sdk.Config;
import com.lenovo.aura.mumd.sdk.Logger;
import com.lenovo.aura.mumd.sdk.positioning.ICameraView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class CameraView extends SurfaceView 
implements ICameraView, SurfaceHolder.Callback {

    private SurfaceHolder mHolder;
    private Camera mCamera;
    /**
     * Guards startPreview and stopPreview so each camera call happens once per state change;
     * switchCamera and releaseCamera reset it too.
     */
    private boolean mIsPreviewing;
    /**
     * Sensor orientation in degrees from CameraInfo, applied to both the merge picture and the
     * scan frame.
     */
    private int mRotation = 0;
    /**
     * Receiver for the next merge photo, set by takeOnePhoto and cleared once a decoded picture
     * has been sent.
     */
    private Handler mHandler = null;
    private App mApp;
    /**
     * True from the start of a face scan until its preview frame is queued to SavePhotoTask; read
     * through getIsInTake.
     */
    private boolean mIsInTake = false;

    /**
     * Values taken by SetFlashMode and returned by GetFlashMode.
     */
    public static final int FLASH_ON = 0;
    public static final int FLASH_OFF = 1;
    public static final int FLASH_AUTO = 2;

    /**
     * Returned by GetFlashMode when there is no camera, FLASH_MODE_ON is not listed, or the
     * current mode is none of the three above.
     */
    public static final int FLASH_NOT_SUPPORT = -1;

    /**
     * Size choice for SetPreviewSize and SetPictureSize; any type a method does not handle,
     * USE_CHO_SIZE included, applies the Size argument as given.
     */
    public static final int USE_CHO_SIZE = -1;
    public static final int USE_MAX_SIZE = 1;
    public static final int USE_MIN_SIZE = 0;
    public static final int USE_SUIT_SIZE = 2;


    /**
     * Receives the JPEG bytes of a merge photo, stops the preview, then decodes the image and
     * rotates it by mRotation.
     */
    Camera.PictureCallback jpeg = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            Logger.i(this, "photo taken ");
            stopPreview();
            Camera.Size size = camera.getParameters().getPictureSize();
            Bitmap image = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (image != null) {
                Matrix m = new Matrix();
                m.setRotate(mRotation);
                // The source region comes from the configured picture size, not from the decoded
                // bitmap, so the two must match for createBitmap to succeed.
                image = Bitmap.createBitmap(image, 0, 0, size.width, size.height, m, true);

                if (mHandler != null) {
                    // obj is the rotated bitmap.
                    mHandler.sendMessage(Message.obtain(mHandler, FaceMergeActivity.PHOTO_READY, image));
                }
                // Clearing the handler makes each takeOnePhoto deliver at most one photo; if
                // decoding fails, the handler stays set.
                mHandler = null;
            }
        }

    };

    /**
     * The holder is kept for switchCamera(int), which binds the camera preview to it; the holder
     * callbacks only log.
     */
    public CameraView(Context context, App app) {
        super(context);
        mApp = app;
        mHolder = getHolder();
        getHolder().addCallback(this);
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Logger.i(this, "surfaceCreated:" + hashCode());

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Logger.i(this, "surfaceChanged");

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Logger.i(this, "surfaceDestroyed:" + hashCode());

    }

    /**
     * Installs a repeating preview callback supplied by the caller; returns false when no camera
     * is open or the call throws.
     */
    @Override
    public boolean startTakeSnapshot(PreviewCallback previewer) {
        Logger.i(this, "start takeSnapshot");

        try {
            if (mCamera != null) {
                mCamera.setPreviewCallback(previewer);
                return true;
            }
        } catch (Exception e) {
            Logger.e(this, "failed to startTakeSnapshot", e);
        }
        return false;
    }

    /**
     * The finally block clears mIsPreviewing even if stopping throws, so a later startPreview
     * tries again. Clearing the preview callback also ends a startTakeSnapshot stream.
     */
    @Override
    public void stopPreview() {
        try {
            if (mIsPreviewing && mCamera != null) {
                Logger.i(this, "stop preview");
                mCamera.stopPreview();
                mCamera.setPreviewCallback(null);
            }
        } catch (Exception e) {
            Logger.e(this, "failed to stopPreview", e);
        } finally {
            mIsPreviewing = false;
        }
    }

    /**
     * mIsPreviewing is set only after startPreview returns without throwing, so a failed start can
     * be retried.
     */
    @Override
    public void startPreview() {
        if (!mIsPreviewing && mCamera != null) {
            try {
                Logger.i(this, "start preview");
                mCamera.startPreview();
                mIsPreviewing = true;

            } catch (Exception e) {
                Logger.e(this, "failed to start preview", e);
            }
        }
    }

    /**
     * Parameters are written back only when at least one lock actually changes, so when both
     * already equal islock or are unsupported no setParameters call is made.
     */
    @Override
    public boolean setAutoExposureLock(boolean islock) {
        boolean ret = false;
        Camera camera = this.mCamera;
        try {
            if (camera != null) {
                Parameters params = this.mCamera.getParameters();
                boolean needset = false;
                // Each lock is set only when supported and different from islock. needset turns
                // true when either lock changes.
                if (!params.isAutoExposureLockSupported() || params.getAutoExposureLock() == islock) {
                    if (!params.isAutoExposureLockSupported()) {
                        Logger.i(this, "setAutoExposureLock failed");
                    } else {
                        Logger.i(this, "AutoExposure Alread set to " + islock);
                    }
                } else {
                    params.setAutoExposureLock(islock);
                    needset = true;
                }
                if (!params.isAutoWhiteBalanceLockSupported() || params.getAutoWhiteBalanceLock() == islock) {
                    if (!params.isAutoWhiteBalanceLockSupported()) {
                        Logger.i(this, "setAutoWhiteBalanceLock failed");
                    } else {
                        Logger.i(this, "AutoWhiteBalance Alread set to " + islock);
                    }
                } else {
                    params.setAutoWhiteBalanceLock(islock);
                    needset = true;
                }
                String wb = params.getWhiteBalance();
                Logger.i(this, "WhiteBalance" + wb);
                if (needset) {
                    // The method returns true whenever a camera exists.
                    this.mCamera.setParameters(params);
                }
                ret = true;
            }
        } catch (Exception ex) {
            Logger.e(this, "failed to set AE lock", ex);
        }
        return ret;
    }
    @Override
    public boolean isCameraAvailable() {
        return mCamera != null;
    }

    @Override
    public int switchCamera(int camID) {
        return switchCamera(camID, mHolder);
    }

    /**
     * Always returns true. Without a camera it only stores the handler. SCAN_FACE uses
     * scanAutoFocus and sets mIsInTake; every other type uses mergeAutoFocus and ends in the jpeg
     * callback.
     */
    @Override
    public boolean takeOnePhoto(int type, String taskID, Handler handler) {
        mHandler = handler;
        Logger.i(this, "take one photo type is " + type + " Camera is null "
                + (mCamera == null));
        if (mCamera != null) {
            if (type == App.SCAN_FACE) {
                mIsInTake = true;
                mCamera.autoFocus(scanAutoFocus);
            } else {
                mCamera.autoFocus(mergeAutoFocus);
            }
        }
        return true;
    }

    /**
     * camId is a CameraInfo facing value. With a camera already open, nothing is opened and camId
     * comes back unchanged. If no camera has that facing, the default camera is opened and 0 is
     * returned. A failure gives -1.
     */
    public int createCamera(int camId) {
        if (mCamera == null) {
            try {
                int cameraCount = Camera.getNumberOfCameras();
                CameraInfo cameraInfo = new CameraInfo();
                // Stays 0 when no facing matches, so the fallback camera's orientation is read
                // from index 0.
                int cameraIndex = 0;
                for (int i = 0; i < cameraCount; i++) {
                    Camera.getCameraInfo(i, cameraInfo);
                    if (cameraInfo.facing == camId) {
                        // The requested facing value is compared with each camera's facing, and
                        // the matching camera's index is opened.
                        mCamera = Camera.open(i);
                        cameraIndex = i;
                        break;
                    }

                }
                if (mCamera == null) {
                    Logger.w(this, "Cann't find camera facing " + camId);
                    mCamera = Camera.open();
                    camId = 0;
                }

                CameraInfo info = new CameraInfo();
                Camera.getCameraInfo(cameraIndex, info);
                this.mRotation = info.orientation;
                // The display rotation is a fixed 90 degrees, while mRotation keeps the sensor
                // orientation for the saved images.
                mCamera.setDisplayOrientation(90);

                Parameters params = mCamera.getParameters();
                params.setWhiteBalance(Parameters.WHITE_BALANCE_AUTO);
                mCamera.setParameters(params);

            } catch (Exception e) {
                Logger.e(this, "getCamera failed", e);
            }
        }
        return (mCamera == null) ? -1 : camId;
    }

    public int createCamera() {
        return createCamera(CameraInfo.CAMERA_FACING_BACK);
    }

    /**
     * Empty, but passing a non-null shutter callback to takePicture lets the platform play its
     * shutter sound.
     */
    Camera.ShutterCallback shutter = new Camera.ShutterCallback() {

        @Override
        public void onShutter() {
        }
    };
    /**
     * Takes the picture whether or not focus succeeded.
     */
    AutoFocusCallback mergeAutoFocus = new Camera.AutoFocusCallback() {
        @Override
        @SuppressLint("NewApi")
        public void onAutoFocus(boolean success, Camera camera) {
            camera.takePicture(shutter, null, jpeg);

        }
    };
    /**
     * One-shot frame callback for face scans. The NV21 frame and its preview size go to
     * SavePhotoTask on the shared thread pool, so the JPEG work leaves the camera callback thread.
     */
    PreviewCallback preview = new Camera.PreviewCallback() {

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            Size size = camera.getParameters().getPreviewSize();
            Logger.i(this, "Preview taken size is " + size);

            YuvImage image = new YuvImage(data, ImageFormat.NV21, size.width, size.height, null);
            if (image != null) {
                SavePhotoTask savePhotoTask = new SavePhotoTask();
                Object[] params = new Object[2];
                params[0] = image;
                params[1] = size;
                savePhotoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
                // Cleared as soon as the task is queued, before the file has been written.
                mIsInTake = false;
            }
        }
    };

    public boolean getIsInTake() {
        return mIsInTake;
    }

    /**
     * Expects the parameters YuvImage, then Size; with fewer than two it does nothing. It writes a
     * timestamp-named JPEG under the configured photo path and passes that path to the controller
     * as a SCAN_FACE photo.
     */
    class SavePhotoTask extends AsyncTask<Object, Void, Void> {

        @Override
        protected Void doInBackground(Object... params) {
            int len = params.length;
            try {

                if (len > 1) {
                    YuvImage image = (YuvImage) params[0];
                    Size size = (Size) params[1];
                    String p = String.format("%s/%s.jpg", Config.getInstance().getPhotoPath(),
                            System.currentTimeMillis());
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    image.compressToJpeg(new Rect(0, 0, size.width, size.height), 100, bos);

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // The sample size is the smaller of width/100 and height/100. A 1280x720 frame
                    // gives 12 and 7, so inSampleSize is 7. The decoder rounds that down to 4,
                    // giving 320x180. Frames under 100 px give 0, which decodes at full size.
                    int rw = size.width / 100;
                    int rh = size.height / 100;
                    if (rw < rh) {
                        options.inSampleSize = rw;
                    } else {
                        options.inSampleSize = rh;
                    }
                    options.outHeight = size.height;
                    options.outWidth = size.width;
                    Bitmap bt = BitmapFactory.decodeStream(
                            new ByteArrayInputStream(bos.toByteArray()),
                            null, options);

                    Matrix m = new Matrix();
                    m.setRotate(mRotation);
                    // Applies the same sensor rotation as the merge path.
                    bt = Bitmap.createBitmap(bt, 0, 0, bt.getWidth(), bt.getHeight(), m, true);
                    // A FileNotFoundException here, such as for a missing photo directory, is
                    // caught below, and nothing is sent to the controller.
                    FileOutputStream fos = new FileOutputStream(p);
                    bt.compress(CompressFormat.JPEG, 100, fos);
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    Logger.i(this, "success take face,"
                            + "path is " + p);
                    // Needs a service set on the App. The task ID is read when the file is saved,
                    // not when the frame was captured.
                    mApp.getService().getController().sendPhotoInfo(App.SCAN_FACE, mApp.getTaskID(App.SCAN_FACE), p);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            return null;

        }

    }

    /**
     * Ignores the focus result and asks for exactly one preview frame, which goes to the preview
     * callback.
     */
    AutoFocusCallback scanAutoFocus = new Camera.AutoFocusCallback() {
        @Override
        @SuppressLint("NewApi")
        public void onAutoFocus(boolean success, Camera camera) {
            Logger.i(this, "onAutoFocus");
            camera.setOneShotPreviewCallback(preview);
        }
    };

    /**
     * Any open camera is released first, so createCamera always opens a fresh one, and the preview
     * is then bound to holder. The preview stays stopped until startPreview is called. Returns the
     * createCamera result.
     */
    public int switchCamera(int camID, SurfaceHolder holder) {
        if (mCamera != null) {
            mCamera.stopPreview();
            mIsPreviewing = false;
            mCamera.setOneShotPreviewCallback(null);
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }

        int ret = createCamera(camID);
        if (ret >= 0) {
            try {
                mCamera.setPreviewDisplay(holder);
            } catch (Exception e) {
                Logger.e(this, "surfaceCreated.failed to setPreviewDisplay", e);
            }
        }
        Logger.i(this, "switch camera to " + camID + " is success " + ret);
        return ret;
    }

    public Camera getCamera() {
        return mCamera;
    }
    /**
     * Same teardown as switchCamera. App's release timer calls this from its Timer thread.
     */
    public void releaseCamera() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mIsPreviewing = false;
            mCamera.setOneShotPreviewCallback(null);
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
            Logger.i(this, "camera is released");
        }
    }
    /**
     * Only USE_SUIT_SIZE computes a size, looking for a 4:3 picture size with the largest preview
     * size as fallback. Returns false when no camera is open, the size is null or setting
     * parameters throws.
     */
    public boolean SetPictureSize(int type, Size size) {
        Size resultsize = size;
        boolean ret = false;
        Parameters param = null;
        if (mCamera != null) {
            try {
                param = mCamera.getParameters();
                switch (type) {
                    case USE_SUIT_SIZE: {
                        int widthdivisor = 4;
                        int heightdivisor = 3;
                        resultsize = getSuitPictureSize(param, param.getSupportedPictureSizes(), widthdivisor, heightdivisor);
                    }
                    break;
                }

                if (resultsize != null) {
                    param.setPictureSize(resultsize.width, resultsize.height);
                    Logger.i(this, "camera picture size is " + resultsize.width + "," + resultsize.height);
                    mCamera.setParameters(param);
                    ret = true;
                } else {
                    Logger.w(this, "set picture size fail");
                }
            } catch (Exception ex) {
                Logger.e(this, "failed to set preview Size", ex);
            }
        }
        return ret;
    }
    /**
     * USE_MIN_SIZE and USE_MAX_SIZE pick the smallest or largest area; USE_SUIT_SIZE fits the
     * screen.
     */
    @Override
    public boolean SetPreviewSize(int type, Size size) {
        Size resultsize = size;
        boolean ret = false;
        Parameters param = null;
        if (mCamera != null) {
            try {
                param = mCamera.getParameters();
                switch (type) {
                    case USE_MIN_SIZE: {
                        resultsize = getMinPreviewSize(param);
                    }
                    break;
                    case USE_MAX_SIZE: {
                        resultsize = getMaxPreviewSize(param);
                    }
                    break;
                    case USE_SUIT_SIZE: {
                        resultsize = getSuitPreviewSize(param);
                    }
                }

                if (resultsize != null) {
                    param.setPreviewSize(resultsize.width, resultsize.height);
                    Logger.i(this, "camera preview size is " + resultsize.width + "," + resultsize.height);
                    mCamera.setParameters(param);
                    ret = true;
                } else {
                    Logger.w(this, "set preview size fail");
                }
            } catch (Exception ex) {
                Logger.e(this, "failed to set preview Size", ex);
            }
        }

        return ret;
    }

    /**
     * Compares width*height; on a tie the first listed size wins, and an empty list returns null.
     */
    public Size getMinPreviewSize(Parameters param) {
        List<Size> previewSize = param.getSupportedPreviewSizes();
        Size result = null;
        int miniSize = Integer.MAX_VALUE;
        for (Size size : previewSize) {
            int tempsize = size.width * size.height;
            if (miniSize > tempsize) {
                miniSize = tempsize;
                result = size;
            }
        }
        return result;
    }

    /**
     * Mirror of getMinPreviewSize: the largest area wins, the first on a tie.
     */
    private Size getMaxPreviewSize(Parameters param) {
        List<Size> previewSize = param.getSupportedPreviewSizes();
        Size result = null;
        int maxSize = Integer.MIN_VALUE;
        for (Size size : previewSize) {
            int tempsize = size.width * size.height;
            if (maxSize < tempsize) {
                maxSize = tempsize;
                result = size;
            }
        }
        return result;
    }

    /**
     * Greatest common divisor: 1080 and 1920 give 120. A zero argument returns the other, so two
     * zeros give 0, and getSuitPreviewSize then divides by zero, which SetPreviewSize catches by
     * returning false.
     */
    private int getCommonDivisor(int width, int height) {
        int max = width;
        int sub = height;
        if (max < sub) {
            max = height;
            sub = width;
        }
        // Euclid's algorithm
        while (sub != 0) {
            int r = max % sub;
            max = sub;
            sub = r;
        }

        return max;
    }
    /**
     * Screen width and height are compared swapped with each preview size. Without an exact match
     * the screen's reduced ratio is used: 1080x1920 has divisor 120, giving widthdivisor 16 and
     * heightdivisor 9.
     */
    private Size getSuitPreviewSize(Parameters param) {
        List<Size> previewSize = param.getSupportedPreviewSizes();
        Size result = null;
        for (Size size : previewSize) {
            if ((size.height == mApp.screenWidth) && (size.width == mApp.screenHeight)) {
                result = size;
                break;
            }
        }
        if (result == null) {
            int divisor = getCommonDivisor(mApp.screenWidth, mApp.screenHeight);
            int widthdivisor = mApp.screenHeight / divisor;
            int heightdivisor = mApp.screenWidth / divisor;
            result = getSuitPictureSize(param, previewSize, widthdivisor, heightdivisor);
        }
        return result;
    }

    /**
     * Keeps the largest size with both sides under 1000 whose width/widthdivisor equals
     * height/heightdivisor in integer division. For 4:3, 800x600 gives 200 and 200 and qualifies,
     * and 960x540 gives 240 and 180 and fails. Rounding lets near ratios pass; with no match, the
     * largest preview size is returned.
     */
    private Size getSuitPictureSize(Parameters param, List<Size> pictureSizes, int widthdivisor, int heightdivisor) {
        Size result = null;
        int maxSize = Integer.MIN_VALUE;
        for (Size size : pictureSizes) {
            int tempsize = size.width * size.height;
            if ((size.width < 1000) && (size.height < 1000)
                    && maxSize < tempsize
                    && size.width / widthdivisor == size.height / heightdivisor) {
                maxSize = tempsize;
                result = size;
            }
        }
        if (result == null) {
            result = getMaxPreviewSize(param);
        }

        return result;
    }
    /**
     * A null current mode means no flash. An unknown mode value changes nothing, but setParameters
     * still runs and true is returned.
     */
    @Override
    public boolean SetFlashMode(int mode) {
        boolean ret = false;
        Camera camera = this.mCamera;
        try {
            if (camera != null) {
                Parameters params = this.mCamera.getParameters();
                String flashmode = params.getFlashMode();
                if (flashmode == null) {
                    Logger.w(this, "flash not support");
                } else {

                    switch (mode) {
                        case FLASH_ON:
                            params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                            break;
                        case FLASH_OFF:
                            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                            break;
                        case FLASH_AUTO:
                            params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                            break;

                    }
                    Logger.i(this, "set flash mode to " + mode);
                    this.mCamera.setParameters(params);
                    ret = true;
                }
            }
        } catch (Exception ex) {
            Logger.e(this, "failed to set Flash Mode", ex);
        }
        return ret;
    }
    /**
     * A camera that does not list FLASH_MODE_ON reports FLASH_NOT_SUPPORT, as does a camera in any
     * other mode, such as torch.
     */
    @Override
    public int GetFlashMode() {
        int ret = FLASH_NOT_SUPPORT;
        if (mCamera != null) {
            try {
                Parameters params = mCamera.getParameters();

                boolean isSupport = false;
                List<String> flashlist = params.getSupportedFlashModes();
                if (flashlist != null) {
                    Iterator<String> it = flashlist.iterator();
                    while (it.hasNext()) {
                        if (it.next().equals(Camera.Parameters.FLASH_MODE_ON)) {
                            isSupport = true;
                            break;
                        }
                    }
                }
                if (isSupport) {
                    String flashmode = params.getFlashMode();
                    if (flashmode.equals(Camera.Parameters.FLASH_MODE_ON)) {
                        ret = FLASH_ON;
                    } else if (flashmode.equals(Camera.Parameters.FLASH_MODE_OFF)) {
                        ret = FLASH_OFF;
                    } else if (flashmode.equals(Camera.Parameters.FLASH_MODE_AUTO)) {
                        ret = FLASH_AUTO;
                    }
                }
            } catch (Exception ex) {
                Logger.e(this, "failed to get Flash Mode", ex);
            }
        }
        return ret;
    }

}
