/*
 * Keeps an in-memory index of the photo, music and video rows in the external MediaStore, keyed by
 * media type and then row ID, plus per-directory file lists and counts for each type. The first
 * getter call made while no index exists starts a background scan. The scan posts its result
 * through mHandler, which installs it and calls onMediaInfosCreated on each listener. After
 * setContext builds one content observer per URI and startWatching registers them, change
 * notifications are queued. A polling thread drains that queue, diffs every type's cursor against
 * the cache and reports added, removed and updated files and new or emptied directories to
 * listeners, using FileObserver action codes. destroy stops both threads through flags and clears
 * all state, including the singleton.
 */
package com.lenovo.aura.mumd.sdk.media;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.MediaColumns;
import android.provider.MediaStore.Video;
import android.support.v4.util.LongSparseArray;
import android.util.SparseArray;

import com.lenovo.aura.mumd.sdk.Config;
import com.lenovo.aura.mumd.sdk.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Implements the scan-completed callback so addDownloadedFile can pass the manager itself to
 * MediaScannerConnection; the callback only logs.
 */
public class MediaFileManager implements MediaScannerConnection.OnScanCompletedListener {

    /**
     * Background thread that builds the whole index once; startCreateMediaInfos creates and starts
     * a new one only when no scan is flagged as running.
     */
    class CreateMediaInfosTask extends Thread {
        @Override
        public void run() {
            SparseArray<LongSparseArray<MediaFileInfo>> mediaInfos = null;

            // With no context, mediaInfos stays null; if it is still posted, the handler stores
            // null, so isMediaFileInfosReady keeps returning false.
            if (mContext != null) {
                Logger.i(this, "begin to scan media infos");
                mediaInfos = new SparseArray<LongSparseArray<MediaFileInfo>>(sUris.size());
                for (int index = 0; index < sUris.size(); index++) {
                    LongSparseArray<MediaFileInfo> infos = null;
                    // Re-checking the flag for each type lets destroy cut the scan short: the
                    // types left over get empty maps instead of queries.
                    if (mIsCreatingMediaInfos) {
                        int type = sUris.keyAt(index);
                        Uri uri = sUris.valueAt(index);
                        infos = createMediaInfos(type, uri);
                    }
                    // Each of photo, music and video gets a map even when its query failed, so
                    // later lookups by type in mMediaInfos do not return null for them.
                    if (infos == null) {
                        infos = new LongSparseArray<MediaFileInfo>();
                    }
                    mediaInfos.put(sUris.keyAt(index), infos);
                }
                Logger.i(this, "media infos scanning is end");
            }

            // Once destroy has cleared the flag, the result is not posted, so a late scan cannot
            // install an index after teardown.
            if (mIsCreatingMediaInfos) {
                mHandler.sendMessage(Message.obtain(mHandler, MSG_MEDIA_INFO_CREATED, mediaInfos));
            }
        }

        /**
         * Returns an empty map when the cursor has no rows and null when the query returns no
         * cursor. On an exception it returns whatever map was built before the failure, or null if
         * it failed before the map existed. Each row it keeps is also added to the directory
         * tables through updateDirs.
         */
        private LongSparseArray<MediaFileInfo> createMediaInfos(int type, Uri uri) {
            LongSparseArray<MediaFileInfo> infos = null;
            Cursor cursor = null;

            try {
                if (mContext != null) {
                    cursor = mContext.getContentResolver().query(uri, mMediaColumns.get(type), null, null,
                            MediaStore.MediaColumns.DATE_MODIFIED + " DESC");
                    Logger.i(this, "query media lib end");
                    if (cursor != null) {
                        // The cursor must be moved onto its first row before any column is read;
                        // with zero rows the early return below skips all reads.
                        cursor.moveToFirst();
                        if (cursor.getCount() == 0) {
                            return new LongSparseArray<MediaFileInfo>();
                        }

                        infos = new LongSparseArray<MediaFileInfo>(cursor.getCount());
                        // The loop also ends as soon as mIsCreatingMediaInfos is cleared,
                        // returning a partly filled map.
                        while (cursor != null && !cursor.isAfterLast() && mIsCreatingMediaInfos) {
                            long id = cursor.getLong(getColumnIndex(type, cursor, MediaColumns._ID));
                            String path = cursor.getString(getColumnIndex(type, cursor, MediaColumns.DATA));
                            // Rows are skipped when DATA is null or checkFile rejects the path, so
                            // the map holds only existing files outside cache and thumbnail
                            // folders whose MIME type is known.
                            if (path != null && checkFile(path)) {
                                MediaFileInfo mediaInfo = createInfoFromCursor(type, cursor);
                                if (mediaInfo != null) {
                                    infos.put(id, mediaInfo);
                                    // updateDirs fires onDirChanged CREATE for the first file seen
                                    // in each folder, so listeners also get folder events during
                                    // the initial scan.
                                    updateDirs(type, mediaInfo);
                                }
                            }
                            cursor.moveToNext();
                        }

                        Logger.i(this, String.valueOf(infos.size()) + " media infos are created.");
                    } else {
                        return null;
                    }
                }
            } catch (Exception e) {
                Logger.e(this, "failed to query media file info", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return infos;
        }
    }

    /**
     * Polling loop that turns queued observer notifications into a diff of each type against the
     * cached index.
     */
    class MediaChangeProcessorThread extends Thread {
        @Override
        public synchronized void start() {
            // The flag is set before the thread starts so the loop condition in run holds on its
            // first check; destroy clears it to end the loop.
            mIsProcessingMediaChange = true;
            super.start();
        }

        @Override
        public void run() {
            while (!Thread.interrupted() && mIsProcessingMediaChange) {
                boolean hasChange = false;
                // The whole queue is drained at once, so any number of notifications since the
                // last pass collapse into one rescan of every type; the queued URI strings
                // themselves are never read.
                synchronized (mRequestedChangedUris) {
                    if (mRequestedChangedUris.size() > 0) {
                        hasChange = true;
                    }
                    mRequestedChangedUris.clear();
                }

                // Without an initial index there is nothing to diff; the notifications just
                // drained are dropped.
                if (mMediaInfos == null) {
                    continue;
                }

                if (hasChange) {
                    Logger.i(this, "process media change start");
                    for (int index = 0; index < sUris.size(); index++) {
                        if (!mIsProcessingMediaChange) {
                            break;
                        }
                        int type = sUris.keyAt(index);
                        processChange(type);
                    }
                }

                try {
                    // The 500 ms pause between passes limits how often MediaStore is queried again
                    // and batches bursts of changes into one pass.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Puts every cached ID into cachedIds. Each cursor row with a cached ID is checked for a
         * size or date change and its ID is taken out of the set. Rows with unknown IDs that pass
         * checkFile become new infos. IDs still in the set at the end are treated as deleted.
         * Example: cache {1,2,3} and rows 2,3,4 where the size of 3 changed gives 4 added, 1
         * removed and 3 updated.
         */
        private void processChange(int type) {
            Cursor cursor = null;

            try {
                LongSparseArray<MediaFileInfo> oldMediaFileInfos = mMediaInfos.get(type);
                if (oldMediaFileInfos == null) {
                    return;
                }
                LinkedHashSet<Long> cachedIds = new LinkedHashSet<Long>(oldMediaFileInfos.size());
                ArrayList<MediaFileInfo> addedMediaFileInfos = new ArrayList<MediaFileInfo>();
                ArrayList<MediaFileInfo> updatedMediaFileInfos = new ArrayList<MediaFileInfo>();
                for (int index = 0; index < oldMediaFileInfos.size(); index++) {
                    cachedIds.add(oldMediaFileInfos.keyAt(index));
                }
                ContentResolver cr = mContext.getContentResolver();
                // No sort order is given, since the diff does not depend on row order.
                cursor = cr.query(sUris.get(type), mMediaColumns.get(type), null, null, null);
                if (cursor != null) {
                    cursor.moveToFirst();
                }

                while (cursor != null && !cursor.isAfterLast()) {
                    // Column 0 is _ID because every projection in mMediaColumns lists _ID first.
                    long id = cursor.getLong(0);
                    int firstIndex = oldMediaFileInfos.indexOfKey(id);

                    if (firstIndex >= 0) {
                        long size = cursor.getLong(getColumnIndex(type, cursor, MediaColumns.SIZE));
                        long modifiedDate = cursor.getLong(getColumnIndex(type, cursor, MediaColumns.DATE_MODIFIED));
                        MediaFileInfo oldMediaFileInfo = oldMediaFileInfos.valueAt(firstIndex);
                        // The cached object is changed in place, so lists handed out earlier by
                        // the getters show the new size and date.
                        if (oldMediaFileInfo.getSize() != size || oldMediaFileInfo.getDateModified() != modifiedDate) {
                            Logger.i(this, "data modified changed. update");
                            oldMediaFileInfo.setDateModified(modifiedDate);
                            oldMediaFileInfo.setSize(size);
                            updatedMediaFileInfos.add(oldMediaFileInfo);
                        }
                        cachedIds.remove(id);
                    } else {
                        String path = cursor.getString(getColumnIndex(type, cursor, MediaColumns.DATA));
                        if (path != null && checkFile(path)) {
                            addedMediaFileInfos.add(createInfoFromCursor(type, cursor));
                        }
                    }
                    cursor.moveToNext();
                }
                Logger.i(
                        this,
                        "process media change stop." + addedMediaFileInfos.size() + " added and " + cachedIds.size()
                                + " removed and " + updatedMediaFileInfos.size() + " updated");
                // the main thread reads the same lists and maps under this lock
                synchronized (MediaFileManager.this) {
                    // The stop flag is checked for each item so destroy can end the merge early.
                    for (int index = 0; index < addedMediaFileInfos.size(); index++) {
                        if (!mIsProcessingMediaChange) {
                            break;
                        }
                        MediaFileInfo item = addedMediaFileInfos.get(index);
                        oldMediaFileInfos.put(item.getID(), item);
                        updateDirs(type, item);
                    }

                    if (addedMediaFileInfos.size() > 0) {
                        // Here CREATE goes with added files, DELETE with removed files and ATTRIB with
                        // updated files. updateDirs and updateDirByRemoveFile pass CREATE and DELETE for
                        // directories in the same way.
                        notifyFileChanged(FileObserver.CREATE, addedMediaFileInfos);
                    }

                    // Each leftover info is fetched before it is removed so listeners receive the
                    // full object, and updateDirByRemoveFile can still read its path and media
                    // type.
                    ArrayList<MediaFileInfo> removedMediaFileInfos = new ArrayList<MediaFileInfo>(cachedIds.size());
                    for (Iterator<Long> i = cachedIds.iterator(); i.hasNext();) {
                        Long removedId = i.next();
                        MediaFileInfo removedMediaFileInfo = oldMediaFileInfos.get(removedId);
                        updateDirByRemoveFile(removedMediaFileInfo);
                        oldMediaFileInfos.remove(removedId);
                        removedMediaFileInfos.add(removedMediaFileInfo);
                    }
                    if (cachedIds.size() > 0) {
                        notifyFileChanged(FileObserver.DELETE, removedMediaFileInfos);
                    }
                    if (updatedMediaFileInfos.size() > 0) {
                        notifyFileChanged(FileObserver.ATTRIB, updatedMediaFileInfos);
                    }
                }

            } catch (Exception e) {
                Logger.e(this, "failed to query media file info", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * One observer per content URI; it only queues a marker, and all querying happens on the
     * processor thread.
     */
    class MediaObserver extends ContentObserver {
        private Uri mUri = null;

        public MediaObserver(Uri uri, Handler handler) {
            super(handler);
            mUri = uri;
        }

        @Override
        public void onChange(boolean selfChange) {
            // The one-argument form forwards a null URI, which is queued as an empty string; the
            // processor only checks whether the queue is non-empty, so this still triggers a
            // rescan.
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // Notifications that arrive while mIsWatching is false are ignored.
            if (mIsWatching) {
                Logger.i(this, "media changed. mUri is " + mUri + ". uri is " + uri);
                synchronized (mRequestedChangedUris) {
                    mRequestedChangedUris.add(uri == null ? "" : uri.toString());
                }
            }
        }
    }

    private static final int CHECK_FILE_LENGTH_INTERVAL = 100;
    private static final int CHECK_FILE_LENGTH_TIMES = 20;
    /**
     * Type codes also serve as keys in sUris, mMediaColumns, sColumnIndices, mDirInfos and
     * mMediaDirInfos; only photo (0), music (1) and video (2) have entries there, and
     * MEDIA_TYPE_FUN comes only from stringToMediaType.
     */
    public static final int MEDIA_TYPE_FUN = 3;

    public static final int MEDIA_TYPE_MUSIC = 1;
    public static final int MEDIA_TYPE_OTHER = -1;
    public static final int MEDIA_TYPE_PHOTO = 0;
    public static final int MEDIA_TYPE_VIDEO = 2;
    private static final int MSG_MEDIA_INFO_CREATED = 0;
    private static MediaFileManager sInstance = null;
    /**
     * Assigned in the constructor; the width and height columns are included only from Jelly Bean
     * on.
     */
    private static String[] sPhotoColumns;
    private static String[] sVideoColumns = { MediaColumns._ID, MediaColumns.DATA, MediaColumns.SIZE,
        MediaColumns.DATE_MODIFIED };
    private static String[] sMusicColumns = { MediaColumns._ID, MediaColumns.DATA, MediaColumns.SIZE,
        MediaColumns.DATE_MODIFIED, MediaStore.Audio.AudioColumns.ALBUM, MediaStore.Audio.AudioColumns.ARTIST };
    /**
     * SparseArray iterates by ascending key: photo, music, video. setContext builds
     * mMediaObservers in this same order, and startWatching relies on matching positions.
     */
    private static SparseArray<Uri> sUris = new SparseArray<Uri>();
    /**
     * Caches each column's cursor index per type and column name. An entry is valid only while
     * every cursor for that type uses the same projection, which holds for the queries built from
     * mMediaColumns. The constructor replaces these maps with empty ones.
     */
    private static SparseArray<HashMap<String, Integer>> sColumnIndices = new SparseArray<HashMap<String, Integer>>();

    /**
     * The placeholder is bound to the image ID in queryFile.
     */
    private static String sThumbnailSelection = Images.Thumbnails.IMAGE_ID + "=?";

    /**
     * Creates the instance lazily; destroy resets sInstance, so the next call builds a fresh
     * manager.
     */
    public static MediaFileManager getInstance() {
        if (sInstance == null) {
            sInstance = new MediaFileManager();
        }

        return sInstance;
    }

    /**
     * Any code other than music, video or photo, MEDIA_TYPE_FUN included, becomes "other"; so 3
     * maps to "other", and stringToMediaType turns that into -1, not 3.
     */
    public static String mediaTypeToString(int mediaType) {
        String strType = "other";

        switch (mediaType) {
        case MEDIA_TYPE_MUSIC:
            strType = "music";
            break;
        case MEDIA_TYPE_VIDEO:
            strType = "video";
            break;
        case MEDIA_TYPE_PHOTO:
            strType = "photo";
            break;
        }

        return strType;
    }

    /**
     * Matching ignores case; a null str gives MEDIA_TYPE_OTHER because equalsIgnoreCase(null)
     * returns false.
     */
    public static int stringToMediaType(String str) {
        int mediaType = MEDIA_TYPE_OTHER;
        if ("photo".equalsIgnoreCase(str)) {
            mediaType = MEDIA_TYPE_PHOTO;
        } else if ("music".equalsIgnoreCase(str)) {
            mediaType = MEDIA_TYPE_MUSIC;
        } else if ("video".equalsIgnoreCase(str)) {
            mediaType = MEDIA_TYPE_VIDEO;
        } else if ("facescan".equalsIgnoreCase(str) || "photomerge".equalsIgnoreCase(str)){
            mediaType = MEDIA_TYPE_FUN;
        }

        return mediaType;
    }

    private Context mContext;

    private CreateMediaInfosTask mCreateMediaInfosTask;

    /**
     * Null until the handler installs a scan result; this null check is what isMediaFileInfosReady
     * reports. The outer key is the media type, the inner key the MediaStore row ID.
     */
    private SparseArray<LongSparseArray<MediaFileInfo>> mMediaInfos;

    private boolean mIsWatching;

    private List<ContentObserver> mMediaObservers = new ArrayList<ContentObserver>();

    private MediaChangeProcessorThread mMediaChangeProcessorThread;

    /**
     * Loop condition of the processor thread; set in its start and cleared by destroy.
     */
    private boolean mIsProcessingMediaChange;

    /**
     * True from the start of a scan until the handler installs the result; destroy clears it to
     * abort the scan and discard its result.
     */
    private boolean mIsCreatingMediaInfos;

    /**
     * Guarded by its own monitor: observers append to it and the processor thread drains it.
     */
    private ArrayList<String> mRequestedChangedUris = new ArrayList<String>();

    /**
     * Aggregate projection that yields a single row holding the latest DATE_ADDED and the row
     * count; queryMaxAddedAndCount reads it.
     */
    private static final String[] SENSE_PROJECTION = new String[] { "MAX(" + MediaColumns.DATE_ADDED + "), COUNT("
            + MediaColumns._ID + ")" };

    private ArrayList<IMediaFileListener> mListeners = new ArrayList<IMediaFileListener>();

    /**
     * Created at field initialisation with no Looper argument, so it is bound to the looper of the
     * thread that constructs the manager; that thread must have a looper.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Both the message code and the flag are checked, so a result that arrives after
            // destroy is dropped.
            if (msg.what == MSG_MEDIA_INFO_CREATED && mIsCreatingMediaInfos) {
                SparseArray<LongSparseArray<MediaFileInfo>> mediaFileInfos = (SparseArray<LongSparseArray<MediaFileInfo>>) msg.obj;
                MediaFileManager.this.mMediaInfos = mediaFileInfos;
                for (IMediaFileListener item : mListeners) {
                    item.onMediaInfosCreated(mediaFileInfos);
                }
                // Once cleared, startCreateMediaInfos may start a new scan task.
                mIsCreatingMediaInfos = false;
            }
        }
    };

    /**
     * Projection per media type, used by the initial scan and by the diff.
     */
    private SparseArray<String[]> mMediaColumns;

    /**
     * Per type, maps a folder path to a MediaDirInfo holding its file count; mDirInfos maps the
     * same paths to the file lists. updateDirs and updateDirByRemoveFile keep the two in step.
     */
    private SparseArray<Hashtable<String, MediaDirInfo>> mMediaDirInfos;
    private SparseArray<HashMap<String, List<MediaFileInfo>>> mDirInfos = new SparseArray<HashMap<String, List<MediaFileInfo>>>(3);

    /**
     * Fills the per-type tables for photo, music and video. It also resets the static sUris and
     * sColumnIndices.
     */
    protected MediaFileManager() {
        mDirInfos.put(MEDIA_TYPE_PHOTO, new HashMap<String, List<MediaFileInfo>>());
        mDirInfos.put(MEDIA_TYPE_MUSIC, new HashMap<String, List<MediaFileInfo>>());
        mDirInfos.put(MEDIA_TYPE_VIDEO, new HashMap<String, List<MediaFileInfo>>());

        // The same API-level check in createInfoFromCursor decides whether width and height are
        // read from these columns.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            sPhotoColumns = new String[] { MediaColumns._ID, MediaColumns.DATA, MediaColumns.SIZE,
                MediaColumns.DATE_MODIFIED, ImageColumns.DATE_TAKEN, ImageColumns.ORIENTATION,ImageColumns.WIDTH,ImageColumns.HEIGHT };
        }else{
            sPhotoColumns = new String[] { MediaColumns._ID, MediaColumns.DATA, MediaColumns.SIZE,
                MediaColumns.DATE_MODIFIED, ImageColumns.DATE_TAKEN, ImageColumns.ORIENTATION };
        }
        mMediaColumns = new SparseArray<String[]>(3);
        mMediaColumns.put(MediaFileManager.MEDIA_TYPE_PHOTO, sPhotoColumns);
        mMediaColumns.put(MediaFileManager.MEDIA_TYPE_MUSIC, sMusicColumns);
        mMediaColumns.put(MediaFileManager.MEDIA_TYPE_VIDEO, sVideoColumns);

        sUris.put(MEDIA_TYPE_PHOTO, Images.Media.EXTERNAL_CONTENT_URI);
        sUris.put(MEDIA_TYPE_MUSIC, Audio.Media.EXTERNAL_CONTENT_URI);
        sUris.put(MEDIA_TYPE_VIDEO, Video.Media.EXTERNAL_CONTENT_URI);

        sColumnIndices.put(MEDIA_TYPE_PHOTO, new HashMap<String, Integer>(sPhotoColumns.length));
        sColumnIndices.put(MEDIA_TYPE_MUSIC, new HashMap<String, Integer>(sMusicColumns.length));
        sColumnIndices.put(MEDIA_TYPE_VIDEO, new HashMap<String, Integer>(sVideoColumns.length));

        mMediaDirInfos = new SparseArray<Hashtable<String, MediaDirInfo>>(3);
        mMediaDirInfos.put(MEDIA_TYPE_PHOTO, new Hashtable<String, MediaDirInfo>());
        mMediaDirInfos.put(MEDIA_TYPE_MUSIC, new Hashtable<String, MediaDirInfo>());
        mMediaDirInfos.put(MEDIA_TYPE_VIDEO, new Hashtable<String, MediaDirInfo>());
    }

    /**
     * Replaces the observers. stopWatching unregisters the old ones first and clears mIsWatching,
     * so startWatching must be called again afterwards. A null context or resolver returns early
     * and keeps the existing list, although mContext is still overwritten.
     */
    public void setContext(Context context) {
        mContext = context;
        if (mContext == null) {
            return;
        }
        ContentResolver cr = mContext.getContentResolver();
        if (cr == null) {
            return;
        }

        if (mMediaObservers != null) {
            stopWatching();
            mMediaObservers.clear();
        }

        for (int index = 0; index < sUris.size(); index++) {
            // Each observer gets mHandler, so its callbacks are delivered on that handler's
            // thread.
            ContentObserver observer = new MediaObserver(sUris.valueAt(index), mHandler);
            mMediaObservers.add(observer);
        }
    }

    /**
     * Flattens every type into one list, in the order photo, music, video, each sorted by row ID.
     * Returns null, and starts a scan, when no index exists; also returns null when the index is
     * empty. It is synchronized with the merge step of processChange.
     */
    public synchronized List<MediaFileInfo> getMediaFileInfos() {
        List<MediaFileInfo> infos = null;

        if (isMediaFileInfosReady()) {
            // The total is counted first so the list is created at its exact size.
            int totalSize = 0;
            for (int i = 0; i < mMediaInfos.size(); i++) {
                totalSize += mMediaInfos.valueAt(i).size();
            }
            if (totalSize > 0) {
                infos = new ArrayList<MediaFileInfo>(totalSize);
                for (int i = 0; i < mMediaInfos.size(); i++) {
                    LongSparseArray<MediaFileInfo> mediaFileInfos = mMediaInfos.valueAt(i);
                    for (int j = 0; j < mediaFileInfos.size(); j++) {
                        infos.add(mediaFileInfos.valueAt(j));
                    }
                }
            }
        } else {
            startCreateMediaInfos();
        }

        return infos;
    }

    /**
     * Data comes back only after onMediaInfosCreated has fired; before that every call returns
     * null and makes sure a scan is running.
     */
    public synchronized List<MediaFileInfo> getMediaFileInfosByDir(int mediaType, String dirName) {
        if (isMediaFileInfosReady()) {
            // mediaType must be photo, music or video, the only keys in mDirInfos. An unknown
            // dirName yields null; a known one, a copy that later changes leave alone.
            List<MediaFileInfo> files = mDirInfos.get(mediaType).get(dirName);
            return files == null ? null : new ArrayList<MediaFileInfo>(files);
        } else {
            startCreateMediaInfos();
            return null;
        }
    }

    /**
     * The order of folder names follows HashMap iteration and is not defined.
     */
    public synchronized Collection<String> getMediaDirs(int mediaType) {
        if (isMediaFileInfosReady()) {
            // A copy of the key set, so a change on the media thread can't break its reader.
            return new ArrayList<String>(mDirInfos.get(mediaType).keySet());
        } else {
            startCreateMediaInfos();
            return null;
        }
    }

    /**
     * Reads the field without locking; true as soon as the handler has installed an index.
     */
    public boolean isMediaFileInfosReady() {
        return mMediaInfos != null;
    }

    /**
     * A non-thumbnail request returns the row's DATA path. A photo thumbnail request first looks
     * up the Thumbnails table by image ID and returns that path if the file exists. Otherwise, and
     * for video or music thumbnails, the media path is turned into a bitmap and written as a JPEG
     * with a random name in the configured thumbnail folder. That JPEG's path is returned, or null
     * if writing fails.
     */
    public String queryFile(int type, long id, boolean isThumb) {
        if (mContext == null || mContext.getContentResolver() == null) {
            return null;
        }
        String filePath = null;
        String[] columns = new String[1];
        Cursor cursor = null;
        Uri uri = null;
        // An unknown type returns null before any query.
        switch (type) {
        case MEDIA_TYPE_PHOTO:
            uri = ContentUris.withAppendedId(Images.Media.EXTERNAL_CONTENT_URI, id);
            columns[0] = MediaColumns.DATA;
            break;
        case MEDIA_TYPE_VIDEO:
            uri = ContentUris.withAppendedId(Video.Media.EXTERNAL_CONTENT_URI, id);
            columns[0] = MediaColumns.DATA;
            break;
        case MEDIA_TYPE_MUSIC:
            uri = ContentUris.withAppendedId(Audio.Media.EXTERNAL_CONTENT_URI, id);
            columns[0] = MediaColumns.DATA;
            break;
        default:
            return null;
        }
        try {
            if (isThumb && type == MEDIA_TYPE_PHOTO) {
                Logger.i(this, "queryFile. start query thumbnail");
                // thumbnail
                String[] selectionArgs = new String[] { String.valueOf(id) };
                cursor = mContext.getContentResolver().query(Images.Thumbnails.EXTERNAL_CONTENT_URI, columns,
                        sThumbnailSelection, selectionArgs, null);
                Logger.i(this, "queryFile. end query thumbnail");
                if (cursor != null && cursor.moveToFirst()) {
                    filePath = cursor.getString(cursor.getColumnIndex(columns[0]));
                }
                // Closed here because cursor is reassigned below and the finally block closes only
                // the last cursor.
                if (cursor != null) {
                    cursor.close();
                }

                if (filePath != null && filePath.length() > 0) {
                    File file = new File(filePath);
                    if (file.exists())
                        return filePath;
                }
            }

            //try another way
            Logger.i(this, "queryFile. begin query artwork");
            String artworkPath = null;
            cursor = mContext.getContentResolver().query(uri, columns, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                artworkPath = cursor.getString(cursor.getColumnIndex(columns[0]));
            }
            Logger.i(this, "queryFile. end query artwork");
            // A non-thumbnail request returns the DATA path directly, which may be null.
            if (!isThumb) {
                return artworkPath;
            }
            if (artworkPath != null) {
                Logger.i(this, "queryFile. begin getThumbnailFromFile");
                Bitmap bmp = MediaHelper.getThumbnailFromFile(type, artworkPath);
                // When no bitmap can be made, whatever filePath holds from the thumbnail step is
                // returned.
                if (bmp == null) {
                    Logger.i(this, "queryFile. end getThumbnailFromFile");
                    return filePath;
                }
                filePath = Config.getInstance().getThumbnailPath() + "/" + String.valueOf(Math.abs(new Random().nextInt())) + ".jpg";
                boolean ret = MediaHelper.compressBMPToFile(bmp, filePath);
                if (!ret) {
                    filePath = null;
                }
            }
        } catch (Exception e) {
            Logger.e(this, "failed to query media file info", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return filePath;
    }

    /**
     * Null listeners and duplicates are ignored.
     */
    public synchronized void addListener(IMediaFileListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    /**
     * Matches by identity; breaking right after the removal stops iterating the list it just
     * changed.
     */
    public synchronized void removeListener(IMediaFileListener listener) {
        for (IMediaFileListener item : mListeners) {
            if (item == listener) {
                mListeners.remove(item);
                break;
            }
        }
    }

    /**
     * Each observer is registered for its URI together with descendant URIs, at the same position
     * it has in sUris, so setContext must have run. A processor thread is started unless a live
     * one already exists.
     */
    public void startWatching() {
        if (mIsWatching || mContext == null) {
            return;
        }

        mIsWatching = true;

        ContentResolver cr = mContext.getContentResolver();
        if (cr == null) {
            return;
        }

        for (int index = 0; index < sUris.size(); index++) {
            cr.registerContentObserver(sUris.valueAt(index), true, mMediaObservers.get(index));
        }

        if (mMediaChangeProcessorThread != null && mMediaChangeProcessorThread.isAlive()) {
            return;
        }

        mMediaChangeProcessorThread = new MediaChangeProcessorThread();
        mMediaChangeProcessorThread.start();
    }

    /**
     * The processor thread is not stopped here; it keeps polling but gets no new entries while the
     * observers are unregistered.
     */
    public void stopWatching() {
        mIsWatching = false;

        if (this.mContext == null) {
            return;
        }

        ContentResolver cr = this.mContext.getContentResolver();

        if (cr == null || this.mMediaObservers == null || this.mMediaObservers.size() <= 0) {
            return;
        }

        for (ContentObserver observer : mMediaObservers) {
            cr.unregisterContentObserver(observer);
        }
    }

    /**
     * Files with an unknown MIME type are ignored. The file enters the index only through
     * processChange, after the observers report the MediaStore change.
     */
    public void addDownloadedFile(File file) {
        if (file.exists()) {
            final String mimeType = MediaHelper.getMIMEType(file.getAbsolutePath());
            if (mimeType != null) {
                MediaScannerConnection.scanFile(mContext, new String[] { file.getAbsolutePath() }, new String[] { mimeType }, this);
            }
        }
    }

    /**
     * Order: unregister observers, stop the processor loop, abort any scan so its result is
     * dropped, empty the caches, then drop the singleton. Threads are not joined; they end on
     * their own once they see the flags.
     */
    public void destroy() {
        stopWatching();
        mIsProcessingMediaChange = false;
        mMediaChangeProcessorThread = null;

        if (mMediaObservers != null) {
            mMediaObservers.clear();
        }
        mIsCreatingMediaInfos = false;
        mCreateMediaInfosTask = null;

        if (mMediaInfos != null) {
            for (int i = 0; i < this.mMediaInfos.size(); i++) {
                mMediaInfos.valueAt(i).clear();
            }
            mMediaInfos.clear();
        }
        mMediaInfos = null;

        // Both tables hold the same three type keys, so one index loop clears both.
        for (int i = 0; i < mDirInfos.size(); i++) {
            mDirInfos.valueAt(i).clear();
            mMediaDirInfos.valueAt(i).clear();
        }
        mContext = null;

        mListeners.clear();
        sInstance = null;
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        Logger.i(this, path + " scanning is completed. uri is " + (uri == null ? "" : uri));
    }

    /**
     * A new scan starts only when no scan is flagged as running; the flag decides, not whether the
     * thread is alive.
     */
    private void startCreateMediaInfos() {
        if (mCreateMediaInfosTask == null || !mIsCreatingMediaInfos) {
            mCreateMediaInfosTask = new CreateMediaInfosTask();
            mIsCreatingMediaInfos = true;
            mCreateMediaInfosTask.start();
        }
    }

    /**
     * Adds the file to its parent folder's list. The first file in a folder creates the list and a
     * MediaDirInfo with count 1 and fires onDirChanged CREATE. Example: adding /a/b/x.jpg then
     * /a/b/y.jpg creates "/a/b" with count 1 and one event, then appends with count 2.
     */
    private synchronized void updateDirs(int type, MediaFileInfo info) {
        Map<String, List<MediaFileInfo>> dirInfos = mDirInfos.get(type);
        Hashtable<String, MediaDirInfo> mediaDirInfos = mMediaDirInfos.get(type);

        File file = new File(info.getPath());
        String parentPath = file.getParent();

        if (!dirInfos.containsKey(parentPath)) {
            List<MediaFileInfo> filesInfos = new ArrayList<MediaFileInfo>();
            filesInfos.add(info);
            dirInfos.put(parentPath, filesInfos);
            MediaDirInfo dirInfo = new MediaDirInfo(parentPath, 1, FileObserver.CREATE);
            mediaDirInfos.put(parentPath, dirInfo);
            notifyDirChanged(FileObserver.CREATE, type, parentPath);
        } else {
            dirInfos.get(parentPath).add(info);
            mediaDirInfos.get(parentPath).increaseFileCount();
        }
    }

    /**
     * Decides from the disk, not the cache. If the parent folder, listed with the type's filter,
     * has no matching files or cannot be listed, both table entries are removed and onDirChanged
     * DELETE fires. Otherwise the info is taken out of the list and the count drops by one. It
     * runs inside the synchronized block in processChange.
     */
    private void updateDirByRemoveFile(MediaFileInfo info) {
        Map<String, List<MediaFileInfo>> dirInfos = mDirInfos.get(info.getMediaType());
        Hashtable<String, MediaDirInfo> mediaDirInfos = mMediaDirInfos.get(info.getMediaType());

        File file = new File(info.getPath());
        File parentFile = file.getParentFile();

        if (parentFile != null && dirInfos.containsKey(parentFile.toString())) {
            File[] files = parentFile.listFiles(new MediaHelper.MediaFileFilter(info.getMediaType()));

            if (files == null || files.length == 0) {
                dirInfos.remove(parentFile.toString());
                mediaDirInfos.remove(parentFile.toString());
                notifyDirChanged(FileObserver.DELETE, info.getMediaType(), parentFile.toString());
            } else {
                dirInfos.get(parentFile.toString()).remove(info);
                mediaDirInfos.get(parentFile.toString()).decreaseFileCount();
            }
        }
    }

    /**
     * Builds the typed info from the cursor's current row; returns null for a null cursor or
     * MEDIA_TYPE_OTHER.
     */
    private MediaFileInfo createInfoFromCursor(int type, Cursor cursor) {
        MediaFileInfo info = null;
        if (cursor != null && type != MEDIA_TYPE_OTHER) {
            long id = cursor.getLong(getColumnIndex(type, cursor, MediaColumns._ID));
            String path = cursor.getString(getColumnIndex(type, cursor, MediaColumns.DATA));
            long size = cursor.getLong(getColumnIndex(type, cursor, MediaColumns.SIZE));
            long modifiedDate = cursor.getLong(getColumnIndex(type, cursor, MediaColumns.DATE_MODIFIED));
            switch (type) {
            case MEDIA_TYPE_MUSIC:
                String album = cursor.getString(getColumnIndex(type, cursor, MediaStore.Audio.AudioColumns.ALBUM));
                String artist = cursor.getString(getColumnIndex(type, cursor, MediaStore.Audio.AudioColumns.ARTIST));
                info = new MusicFileInfo(id, path, size, modifiedDate, album, artist);
                break;
            case MEDIA_TYPE_VIDEO:
                info = new VideoFileInfo(id, path, size, modifiedDate);
                break;
            case MEDIA_TYPE_PHOTO:
                long dateTaken = cursor.getLong(getColumnIndex(type, cursor, ImageColumns.DATE_TAKEN));
                int orientation = cursor.getInt(getColumnIndex(type, cursor, ImageColumns.ORIENTATION));
                int imageWidth = 0;
                int imageHeight = 0;
                // Before Jelly Bean the size is read from the image file itself, and stays 0 by 0
                // when that gives null.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                    imageWidth = cursor.getInt(getColumnIndex(type, cursor, ImageColumns.WIDTH));
                    imageHeight = cursor.getInt(getColumnIndex(type, cursor, ImageColumns.HEIGHT));
                } else {
                    Point size2D = MediaHelper.getSizeFromImageFile(path);
                    if (size2D != null){
                        imageWidth = size2D.x;
                        imageHeight = size2D.y;
                    }
                }

                info = new PhotoFileInfo(id, path, size, modifiedDate, dateTaken, orientation,imageWidth,imageHeight);
                break;
            }
        }

        return info;
    }

    /**
     * Runs one aggregate query; returns {latest DATE_ADDED, row count}, or null when no row comes
     * back or the query fails.
     */
    private long[] queryMaxAddedAndCount(int type) {
        long[] ret = null;
        Cursor cursor = null;
        try {
            ContentResolver cr = mContext.getContentResolver();
            cursor = cr.query(sUris.get(type), SENSE_PROJECTION, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                ret = new long[] { cursor.getLong(0), cursor.getLong(1) };
            }
        } catch (Exception e) {
            Logger.e(this, "failed to query max added and count", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ret;
    }

    /**
     * Accepts only an existing regular file whose parent path is not null, does not contain
     * "cache" in any case, is not the thumbnail folder, and whose MIME type is known. Example:
     * /sdcard/App/Cache/a.jpg is rejected because its lowercased parent contains "cache".
     */
    private boolean checkFile(String path) {
        File file = new File(path);
        String parentDir = file.getParent();

        return file.isFile() && parentDir != null && !parentDir.toLowerCase().contains("cache")
                && !(Config.getInstance().getThumbnailPath()).equalsIgnoreCase(parentDir) && MediaHelper.getMIMEType(path) != null && file.exists();
    }

    /**
     * The first lookup for a type and column name reads the index from the cursor and caches it,
     * even when it is -1 for a missing column; later lookups skip the cursor.
     */
    private int getColumnIndex(int type, Cursor cursor, String columnName) {
        int index = -1;
        if (sColumnIndices.get(type).containsKey(columnName)) {
            index = sColumnIndices.get(type).get(columnName);
        } else {
            index = cursor.getColumnIndex(columnName);
            sColumnIndices.get(type).put(columnName, index);
        }
        return index;
    }

    /**
     * action is a FileObserver constant: CREATE, DELETE or ATTRIB.
     */
    private void notifyFileChanged(int action, Collection<MediaFileInfo> fileInfos) {
        for (IMediaFileListener item : mListeners) {
            item.onFileChanged(action, fileInfos);
        }
    }

    private void notifyDirChanged(int action, int mediaType, String dirPath) {
        for (IMediaFileListener item : mListeners) {
            item.onDirChanged(action, mediaType, dirPath);
        }
    }

    /**
     * Returns the live table, not a copy, so callers see later changes made by the media threads.
     */
    public SparseArray<Hashtable<String, MediaDirInfo>> getMediaDirInfos() {
        return mMediaDirInfos;
    }

    /**
     * dirPath must currently be in the table for a photo, music or video type.
     */
    public int getFileCount(int mediaType, String dirPath) {
        return mMediaDirInfos.get(mediaType).get(dirPath).getFileCount();
    }
}
