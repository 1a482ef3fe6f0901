package com.lenovo.aura.mumd.sdk.media;

/**
 * Videos use media type 2 and keep only the base fields.
 */
public class VideoFileInfo extends MediaFileInfo {
    public VideoFileInfo(long id, String path, long size, long dateModified) {
        super(2, id, path, size, dateModified);
    }
}
