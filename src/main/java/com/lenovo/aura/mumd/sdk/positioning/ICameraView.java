/*
 * Camera surface contract that CameraOperation calls for preview, camera switching, auto-exposure
 * lock and snapshot frames.
 */
package com.lenovo.aura.mumd.sdk.positioning;

import android.hardware.Camera;
import android.os.Handler;

public interface ICameraView {

  void startPreview();

  void stopPreview();

  int switchCamera(int CameraCase);

  boolean isCameraAvailable();

  int GetFlashMode();

  boolean SetFlashMode(int flag);

  /**
   * The callback receives preview frames; CameraOperation passes itself.
   */
  boolean startTakeSnapshot(Camera.PreviewCallback callback);

  boolean setAutoExposureLock(boolean lock);

  boolean SetPreviewSize(int size, Camera.Size size1);

  boolean takeOnePhoto(int iPosition, String SavePath,
                       Handler mHandler);
}
