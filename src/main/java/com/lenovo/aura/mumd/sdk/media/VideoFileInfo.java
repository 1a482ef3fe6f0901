package com.lenovo.aura.mumd.sdk.media;

/**
 * Videos use MediaFileManager.MEDIA_TYPE_VIDEO and keep only the base fields.
 */
public class VideoFileInfo extends MediaFileInfo {
    public VideoFileInfo(long id, String path, long size, long dateModified) {
        super(MediaFileManager.MEDIA_TYPE_VIDEO, id, path, size, dateModified);
    }
}
