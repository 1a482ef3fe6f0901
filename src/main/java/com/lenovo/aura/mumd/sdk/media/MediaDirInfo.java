/*
 * Mutable holder for a directory path, its file count and an action code. The no-argument
 * constructor leaves the path null and both numbers at 0.
 */
package com.lenovo.aura.mumd.sdk.media;

public class MediaDirInfo {
    private String mDir;
    private int mFileCount;
    private int mAction;
    
    public MediaDirInfo(String dir, int count, int action) {
        mDir = dir;
        mFileCount = count;
        mAction = action;
    }
    
    public MediaDirInfo() {
        
    }
    
    public String getDir() {
        return mDir;
    }
    
    public void setDir(String dir) {
        mDir = dir;
    }
    
    public int getFileCount() {
        return mFileCount;
    }
    
    public void setFileCount(int count) {
        mFileCount = count;
    }    
    
    public int getAction() {
        return mAction;
    }
    
    public void setAction(int action) {
        mAction = action;
    }
    
    /**
     * Returns the count from before the change. For example, at 3 it returns 3 and stores 4.
     */
    public int increaseFileCount() {
        return mFileCount++;
    }
    
    /**
     * Also returns the old count, and nothing stops the count from going below zero.
     */
    public int decreaseFileCount() {
        return mFileCount--;
    }

}
