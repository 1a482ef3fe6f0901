/*
 * Adds an album and an artist to the base media fields. The six-argument constructor routes both
 * through the setters, so the artist normalisation applies there too.
 */
package com.lenovo.aura.mumd.sdk.media;

/**
 * Every music file is tagged with MediaFileManager.MEDIA_TYPE_MUSIC.
 */
public class MusicFileInfo extends MediaFileInfo {
    private String mAlbum;
    private String mArtist;

    public MusicFileInfo() {

    }

    public MusicFileInfo(long id, String path, long size, long dateModified) {
        super(MediaFileManager.MEDIA_TYPE_MUSIC, id, path, size, dateModified);
    }

	public MusicFileInfo(long id, String path, long size, long dateModified,
			String album, String artist) {
        super(MediaFileManager.MEDIA_TYPE_MUSIC, id, path, size, dateModified);
        setAlbum(album);
        setArtist(artist);
    }

    public String getAlbum() {
        return mAlbum;
    }

    public void setAlbum(String album) {
        mAlbum = album;
    }

    public String getArtist() {
        return mArtist;
    }

    public void setArtist(String artist) {
        // Any case of <unknown> becomes an empty artist; for example, "<UNKNOWN>" gives "". A null
        // artist throws here, so the full constructor needs a non-null artist.
        if (artist.equalsIgnoreCase("<unknown>")) {
            mArtist = "";
        } else {
            mArtist = artist;
        }
    }
}
