/*
 * Callback contract for directory actions, batches of changed files, and a full two-level map of
 * file info keyed first by int, then by long.
 */
package com.lenovo.aura.mumd.sdk.media;

import android.support.v4.util.LongSparseArray;
import android.util.SparseArray;

import java.util.Collection;

public interface IMediaFileListener {
    
    void onDirChanged(int action, int mediaType, String dir);
    
    void onFileChanged(int action, Collection<MediaFileInfo> info);
    
    void onMediaInfosCreated(SparseArray<LongSparseArray<MediaFileInfo>> infos);
}
