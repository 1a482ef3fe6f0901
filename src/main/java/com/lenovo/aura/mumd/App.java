/*
 * Application object that tracks the live BaseActivity instances, shares one CameraView among them
 * and registers each one as a listener on the MDMIService. Activities register through addActivity
 * and removeActivity. setService attaches every activity already registered, and addActivity
 * attaches new ones once a service is set, so either may come first. exitApp and a locale change
 * both finish the tracked activities, and a locale change restarts MainActivity. A daemon Timer
 * polls once a second and releases the camera as soon as the service reports gestures disabled.
 */
package com.lenovo.aura.mumd;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.ViewGroup;

import com.lenovo.aura.mumd.sdk.Logger;

import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class App extends Application {
    public static final int FACE_MERGE = 0;
    public static final int SCAN_FACE = 1;

    public static final int FACE_MERGE_PHOTO_RECEIVE = 3;

    /**
     * Kept in registration order; exitApp and onConfigurationChanged finish the activities in that
     * order.
     */
    private LinkedList<BaseActivity> mActivities = new LinkedList<>();
    private MDMIService mService;
    private CameraView mCameraView;
    private Timer mReleaseCameraTimer;
    private ReleaseCameraTask mReleaseCameraTask;
    public int screenHeight;
    public int screenWidth;
    /**
     * Copy of the locale seen at creation or at the last locale change; onConfigurationChanged
     * compares against it.
     */
    private Locale mLocale;

    @Override
    public void onCreate() {
        super.onCreate();
        mLocale = (Locale) getResources().getConfiguration().locale.clone();
    }

    public boolean addActivity(BaseActivity activity) {
        // One CameraView is created with the application's context and then shared by every
        // activity, so it holds none of them.
        if (mCameraView == null) {
            mCameraView = new CameraView(this, this);
            mCameraView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        if (mService != null) {
            mService.setMDMIListener(activity);
        }
        // LinkedList accepts duplicates, so adding the same activity twice stores it twice, and
        // removeActivity then drops only the first copy.
        return mActivities.add(activity);
    }

    public boolean removeActivity(BaseActivity activity) {
        if (mService != null) {
            mService.removeMDMIListener(activity);
        }
        return mActivities.remove(activity);
    }

    public void exitApp() {

        // Finishing does not remove entries from mActivities here; they stay until removeActivity
        // is called for each.
        ListIterator<BaseActivity> it = mActivities.listIterator();
        while (it.hasNext()) {
            Activity activity = it.next();
            activity.finish();
        }

        if (mService != null) {
            mService.stopSelf();
        }
    }

    public MDMIService getService() {
        return mService;
    }

    public void setService(MDMIService service) {
        // The service must be non-null, because the loop calls it for every activity already
        // registered.
        mService = service;
        for (BaseActivity ac : mActivities) {
            mService.setMDMIListener(ac);
        }
    }

    public String getTaskID(int type) {
        // Both ID lookups throw NullPointerException until a service has been set.
        return getService().getController().getTaskID(type);
    }

    public String getNewTaskID(int type) {
        return getService().getController().getNewTaskID(type);
    }

    public CameraView getCameraView() {
        return mCameraView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only a change of locale restarts activities; other configuration changes leave them
        // running.
        if (!mLocale.equals(newConfig.locale)) {
            Logger.i(this, "config changed");
            ListIterator<BaseActivity> it = mActivities.listIterator();
            while (it.hasNext()) {
                Activity activity = it.next();
                activity.finish();
                if (activity instanceof MainActivity) {
                    // Each MainActivity starts a fresh copy of itself as it finishes, so one main
                    // screen comes back under the new locale.
                    activity.startActivity(new Intent(activity, MainActivity.class));
                }
            }
            mLocale = (Locale) newConfig.locale.clone();
        }
    }

    public void startReleaseCameraTask() {
        if (mReleaseCameraTimer == null) {
            mReleaseCameraTimer = new Timer(true);
        }

        // Any pending task is cancelled before a new one is scheduled, so at most one runs; it
        // first fires after 100 ms, then every 1000 ms.
        if (mReleaseCameraTask != null) {
            mReleaseCameraTask.cancel();
        }

        mReleaseCameraTask = new ReleaseCameraTask();
        mReleaseCameraTimer.schedule(mReleaseCameraTask, 100, 1000);
    }

    public void cancelReleaseCameraTask() {
        if (mReleaseCameraTask != null) {
            mReleaseCameraTask.cancel();
            mReleaseCameraTask = null;
        }

        if (mReleaseCameraTimer != null) {
            // A cancelled Timer cannot schedule again, so it is dropped and the next
            // startReleaseCameraTask creates a new daemon Timer.
            mReleaseCameraTimer.cancel();
            mReleaseCameraTimer = null;
        }
    }

    class ReleaseCameraTask extends TimerTask {

        @Override
        public void run() {
            // Runs on the Timer thread. Without a service it keeps polling; once gestures are
            // disabled it releases the shared camera and cancels itself.
            if (mService != null && !mService.checkGestureEnabled()) {
                getCameraView().releaseCamera();
                cancel();
            }
        }

    }

}
