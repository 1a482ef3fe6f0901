/*
 * Adds the date taken, orientation and pixel size of a photo to the base media fields. Every
 * setter stores its value as given, with no range or sign checks.
 */
package com.lenovo.aura.mumd.sdk.media;

/**
 * Photos use MediaFileManager.MEDIA_TYPE_PHOTO. Width, height, orientation and date taken stay 0 unless the full
 * constructor or the setters supply them.
 */
public class PhotoFileInfo extends MediaFileInfo {
    private int mWidth;
    private int mHeight;
    private int mOrientation;
    private long mDateTaken;

    public PhotoFileInfo() {

    }

    public PhotoFileInfo(long id, String path, long size, long dateModified) {
        super(MediaFileManager.MEDIA_TYPE_PHOTO, id, path, size, dateModified);
    }

	/**
	 * The argument order is dateTaken, orientation, width, height, which differs from the field
	 * order. Swapping two of the int arguments still compiles and silently stores the wrong
	 * dimension.
	 */
	public PhotoFileInfo(long id, String path, long size, long dateModified,
			long dateTaken, int orientation, int width, int height) {
        super(MediaFileManager.MEDIA_TYPE_PHOTO, id, path, size, dateModified);
        mDateTaken = dateTaken;
        mOrientation = orientation;
        setWidth(width);
        setHeight(height);
    }

    public long getDateTaken() {
        return mDateTaken;
    }

    public void setDateTaken(long dateTaken) {
        mDateTaken = dateTaken;
    }

    public int getOrientation() {
        return mOrientation;
    }

    public void setOrientation(int orientation) {
        mOrientation = orientation;
    }

    public int getWidth() {
        return mWidth;
    }

    public void setWidth(int width) {
        mWidth = width;
    }

    public int getHeight() {
        return mHeight;
    }

    public void setHeight(int height) {
        mHeight = height;
    }
}
