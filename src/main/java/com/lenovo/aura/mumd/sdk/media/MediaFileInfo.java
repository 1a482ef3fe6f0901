/*
 * Mutable record of one file's type code, ID, path, size and modification time. Nothing is
 * validated, so every value is stored exactly as passed.
 */
package com.lenovo.aura.mumd.sdk.media;

public class MediaFileInfo {
    private int mMediaType;
    private long mID;
    private String mPath;
    private long mSize;
    private long mDateModified;

    /**
     * Modification time defaults to 0.
     */
    public MediaFileInfo(int mediaType, long id, String path, long size) {
        this(mediaType, id, path, size, 0);
    }
    
    public MediaFileInfo(int mediaType, long id, String path, long size, long modified) {
        this.mMediaType = mediaType;
        this.mID = id;
        this.mPath = path;
        // Size and time go through the setters, so any logic added to them also applies at
        // construction.
        setSize(size);
        setDateModified(modified);
    }

    /**
     * Leaves the path null and all numbers at 0.
     */
    public MediaFileInfo() {
        
    }
    
    public int getMediaType() {
        return mMediaType;
    }
    
    public void setMediaType(int mediaType) {
        mMediaType = mediaType;
    }
    
    public long getID() {
        return mID;
    }
    
    public void setID(long id) {
        mID = id;
    }
    
    public String getPath() {
        return mPath;
    }
    
    public void setPath(String path) {
        mPath = path;
    }

    public long getSize() {
        return mSize;
    }

    public void setSize(long size) {
        mSize = size;
    }

    public long getDateModified() {
        return mDateModified;
    }

    public void setDateModified(long dateModified) {
        mDateModified = dateModified;
    }
    
}
