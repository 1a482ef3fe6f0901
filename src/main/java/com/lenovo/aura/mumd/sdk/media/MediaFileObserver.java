/*
 * Watches a directory tree for created and deleted files and reports media files to a Listener.
 * startWatching builds one FileObserver per directory on a background AsyncTask, skipping excluded
 * folders, and onPostExecute starts them. Each observer posts its events to mHandler, so onEvent
 * and the readiness polling run on the thread that created this object. onEvent looks up the media
 * store ID with retries and reports deletions at once. For other events it polls the file every
 * 100 ms until its length stays the same over three checks, then notifies. setContext must be
 * called first, or every ID stays -1.
 */
package com.lenovo.aura.mumd.sdk.media;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;

import com.lenovo.aura.mumd.sdk.Config;
import com.lenovo.aura.mumd.sdk.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class MediaFileObserver {
    /**
     * The kernel only delivers create and delete events; MODIFY is produced in onEvent for ".t"
     * names.
     */
    private static final int DEFAULTMASK = FileObserver.CREATE | FileObserver.DELETE;
    
    private static final int MSG_EVENT_HAPPEN = 1;
    private static final int MSG_CHECK_FILE_CREATE = 2;
    
    /**
     * 20 checks 100 ms apart give the 2-second limit named in the log messages.
     */
    private static final int CHECK_FILE_INTERVAL = 100;
    private static final int CHECK_FILE_TIMES = 20;
    private static final int CHECK_FILE_NO_CHANGE_TIMES = 3;
    
    private String mPath;
    private List<SingleFileObserver> mObservers;
    private Listener mListener;
    private ObserverCreationTask mObserverCreationTask;
    private Context mContext;
    
    /** One created file's readiness check, with counters of its own. */
    private static class FileCheck {
        /**
         * Each created file gets its own counters, so files being checked at the same time do not
         * affect each other.
         */
        MediaFileInfo info;
        int mFileCheckIsEmptyTimes;
        int mFileCheckIsReadyTimes;
        int mFileCheckNoChangeTimes;
        long mOldLength;
    }

    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            if (msg.what == MSG_EVENT_HAPPEN) {
                onEvent(msg.arg1, msg.obj.toString());
            } else if (msg.what == MSG_CHECK_FILE_CREATE) {
                FileCheck check = (FileCheck) msg.obj;
                MediaFileInfo info = check.info;
                String path = info.getPath();
                File file = new File(path);
                
                // A file that has vanished, or is not a regular file, is dropped without notice.
                if (!file.exists() || !file.isFile()) {
                    return;
                }
                
                if (file.length() == 0) {
                    if (check.mFileCheckIsEmptyTimes < CHECK_FILE_TIMES) {
                        // Message.obtain(msg) copies what, arg1 and obj, so the same FileCheck
                        // carries over to the next check.
                        mHandler.sendMessageDelayed(Message.obtain(msg), CHECK_FILE_INTERVAL);
                        check.mFileCheckIsEmptyTimes++;
                    } else {
                        Logger.w(this, "the file length is 0 after it is created and waiting for 2s. so we can't notify server this file creation");
                    }
                } else if (check.mFileCheckIsReadyTimes < CHECK_FILE_TIMES) {
                    if (check.mFileCheckNoChangeTimes < CHECK_FILE_NO_CHANGE_TIMES) {
                        long length = file.length();
                        // A file counts as ready when its length matches three checks in a row.
                        // For example, with mOldLength seeded at 20 and steady length 20, checks
                        // one to three raise the counter to 3, and check four notifies.
                        if (check.mOldLength == length) {
                            check.mFileCheckNoChangeTimes++;
                        } else {
                            // Growth resets the count, so a file still being written keeps being
                            // polled.
                            check.mFileCheckNoChangeTimes = 0;
                            check.mOldLength = length;
                        }
                        
                        mHandler.sendMessageDelayed(Message.obtain(msg), CHECK_FILE_INTERVAL);
                    } else {
                        Logger.i(this, path + " is created or modified");
                        
                        check.mFileCheckNoChangeTimes = 0;
                        info.setSize(file.length());
                        // lastModified is in milliseconds; it is stored in seconds.
                        info.setDateModified(file.lastModified() / 1000);
                        if (mListener != null) {
                            mListener.onFileChanged(msg.arg1, info);
                        }
                    }
                    
                    // Counts every check, including the one that notifies. After notifying no new
                    // message is sent, so polling stops.
                    check.mFileCheckIsReadyTimes++;
                } else {
                    Logger.w(this, "the file is not ready after it is created and waiting for 2s. so we can't notify server this file creation");
                    check.mFileCheckNoChangeTimes = 0;
                }
            }
            super.handleMessage(msg);
        }
    };
    
    public MediaFileObserver(String path) {
        mPath = path;
    }
    
    public void setContext(Context context) {
        mContext = context;
    }
    
    public void startWatching() {
        // Starts a scan only if none is running and no observers exist. A second call after a
        // successful start does nothing until stopWatching clears mObservers.
        if (mObserverCreationTask == null || mObserverCreationTask.getStatus() != AsyncTask.Status.RUNNING) {
            if (mObservers == null) {
                mObserverCreationTask = new ObserverCreationTask();
                mObserverCreationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mPath);
            }
        }
    }
    
    public void stopWatching() {
        Logger.i(this, "stopWatching");
        if (mObserverCreationTask != null && mObserverCreationTask.getStatus() == AsyncTask.Status.RUNNING) {
            // cancel(true) interrupts the scan; any observers it built are released in
            // onCancelled.
            mObserverCreationTask.cancel(true);
        }
        
        if (mObservers != null) {
            for (int i = 0 ; i < mObservers.size(); i ++) {
                mObservers.get(i).stopWatching();
            } 
            mObservers.clear();
            // Setting this to null lets a later startWatching rebuild the observers.
            mObservers = null;
        }
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void onEvent(int event, String path) {
        // a folder made after watching began is watched from now on
        if ((event & FileObserver.CREATE) != 0 && mObservers != null && new File(path).isDirectory()) {
            // Only the new folder itself is watched; folders already inside it are not scanned.
            SingleFileObserver observer = new SingleFileObserver(path, DEFAULTMASK);
            mObservers.add(observer);
            observer.startWatching();
            return;
        }
        String eventPath = path;
        // A ".t" name is reduced to its base, so "/sdcard/a.jpg.t" becomes "/sdcard/a.jpg", and
        // the event is treated as MODIFY below.
        if (path.endsWith(".t")) {
            path = path.substring(0, path.length() - 2);
        }
        int type = MediaHelper.getMediaType(path);
        if (type != MediaFileManager.MEDIA_TYPE_OTHER) {
            int tryTimes = 0;
            long id = -1;
            // Up to 5 lookups 50 ms apart block the handler thread. If the ID is still -1 after
            // that, the event is reported with -1.
            while (id == -1 && tryTimes < 5) {
                id = getID(type, path);
                if (id == -1){
                    tryTimes++;
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Without a listener the event is dropped entirely, with no polling.
            if (mListener != null) {
                if (eventPath.endsWith(".t")) {
                    event = FileObserver.MODIFY;
                }
                if (event == FileObserver.DELETE) {
                    Logger.i(this, path + " is deleted");
                    if (mListener != null) {
                        // Deletions are reported at once, with size and time set to 0.
                        mListener.onFileChanged(event, new MediaFileInfo(type, id, path, 0, 0));
                    }
                } else {
                    FileCheck check = new FileCheck();
                    File file = new File(path);
                    if (file.exists() && file.isFile()) {
                        // Seeding with the current length lets an unchanged file count toward
                        // readiness from the first check.
                        check.mOldLength = file.length();
                    }
                    check.info = new MediaFileInfo(type, id, path, 0, 0);
                    mHandler.sendMessage(Message.obtain(mHandler, MSG_CHECK_FILE_CREATE, event, 0, check));
                }     
            }
        }
        
    }
    
    public void destroy() {
        // Messages already queued are still handled, but with mListener null they notify nobody.
        stopWatching();
        mContext = null;
        mListener = null;
    }
    
    /**
     * Looks up the external media store row whose data column equals path and returns its _ID. It
     * returns -1 when there is no context, the type is unsupported, no row matches, or the query
     * fails.
     */
    private long getID(int type, String path) {
        if (mContext == null) {
            return -1;
        }
        
        Uri uri;
        String order = null;
        String selection;
        String[] projection = new String[1];
        switch (type) {
        case MediaFileManager.MEDIA_TYPE_PHOTO:
            uri = Images.Media.EXTERNAL_CONTENT_URI;
            projection[0] = Images.Media._ID;
            selection = Images.Media.DATA;
            break;
        case MediaFileManager.MEDIA_TYPE_MUSIC:
            uri = Audio.Media.EXTERNAL_CONTENT_URI;
            projection[0] = Audio.Media._ID;
            selection = Audio.Media.DATA;
            break;
        case MediaFileManager.MEDIA_TYPE_VIDEO:
            uri = Video.Media.EXTERNAL_CONTENT_URI;
            projection[0] = Video.Media._ID;
            selection = Video.Media.DATA;
            break;
        default:
            return -1;
        }
        
        Cursor cursor = null;
        long id = -1;
        try {
            cursor = mContext.getContentResolver().query(uri, projection, selection + "=?", new String[] {path}, order);
            if (cursor != null && cursor.moveToFirst()) {
                id = cursor.getLong(cursor.getColumnIndex(projection[0]));
            }
        } catch (Exception e) {
            Logger.e(this, "failed to get media file ID", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return id;
    }
    
    interface Listener {
        public void onFileChanged(int event, MediaFileInfo info);
    }
    
    /**
     * FileObserver passes a name relative to the watched directory on its own thread. The full
     * path is built here and handed to mHandler so the work happens on the handler's thread.
     */
    class SingleFileObserver extends FileObserver {
        String mPath;

        public SingleFileObserver(String path, int mask) {
            super(path, mask);
            mPath = path;
        }

        @Override
        public void onEvent(int event, String path) {
            mHandler.sendMessage(Message.obtain(mHandler, MSG_EVENT_HAPPEN,
                    event, 0,
                    new StringBuilder(String.valueOf(mPath)).append("/").append(path)
                            .toString()));
        }
    }
    
    /**
     * Walks the tree depth-first with an explicit stack and returns observers that have not been
     * started yet.
     */
    class ObserverCreationTask extends AsyncTask<String, Integer, List<SingleFileObserver>> {

        @Override
        protected List<SingleFileObserver> doInBackground(String... params) {
            List<SingleFileObserver> tempObservers = new ArrayList<SingleFileObserver>();
            Stack<String> stack = new Stack<String>();
            stack.push(params[0]);
            // Cancellation is checked once per directory.
            while (!isCancelled() && !stack.isEmpty()) {
                String parentDir = stack.pop();
                // Skipping a directory also skips everything below it, because its children are
                // never pushed.
                if (parentDir.endsWith("/DCIM/.thumbnails")) {
                    continue;
                }
                if (parentDir.endsWith("takephone")) {
                    continue;
                }
                if (parentDir.equalsIgnoreCase(Config.getInstance().getThumbnailPath())) {
                    continue;
                }
                if (parentDir.equalsIgnoreCase(Config.getInstance().getDownloadPath())) {
                    continue;
                }
                if (parentDir.equalsIgnoreCase(Config.getInstance().getPhotoPath())) {
                    continue;
                }
                tempObservers.add(new SingleFileObserver(parentDir, DEFAULTMASK));
                File path = new File(parentDir);
                // listFiles returns null for an unreadable directory, which is then watched
                // without its children.
                File[] files = path.listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (file.isDirectory() && !file.getName().equals(".")
                                && !file.getName().equals("..")) {
                            stack.push(file.getPath());
                        }
                    }
                }

            }
            return tempObservers;
        }
        
        @Override
        protected void onCancelled(List<SingleFileObserver> result) {
            // These observers were never started; the list is only emptied.
            if (result != null) {
                for (int i = 0 ; i < result.size(); i ++) {
                    result.get(i).stopWatching();
                } 
                result.clear();
            }
        }
        
        @Override
        protected void onPostExecute(List<SingleFileObserver> result) {
            // An empty result, possible only if the root itself was excluded, leaves mObservers
            // null so a later startWatching tries again.
            if (result != null && result.size() > 0) {
                mObservers = result;
                Logger.i(this, "startWatching " + mPath);
                for (int i = 0 ; i < mObservers.size(); i ++) {
                    mObservers.get(i).startWatching();
                } 
            }
        }
    }
}
