/*
 * Carries one media-library message: a command string plus the payload that command uses. Each
 * constructor sets the command and its payload together: a metadata list for metadatalist, a count
 * for metadatacount, and change lists for mediaupdate. The no-argument constructor leaves
 * everything empty so a parser can fill it through the setters and add methods. Lists a message
 * does not use stay null, so every reader of a getter must allow for null.
 */
package com.lenovo.aura.mumd.sdk.media;

import android.os.FileObserver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MediaLibraryInfo {
    public static final String CMD_QUERY_METADATA = "querymetadata";
    public static final String CMD_RETURN_METADATA = "metadatalist";
    public static final String CMD_MEDIA_UPDATE = "mediaupdate";
    public static final String CMD_METADATA_COUNT = "metadatacount";

    /**
     * Compared ignoring case by isQueryMetadata; null after the no-argument constructor until
     * setCommand runs.
     */
    private String mCommand;
    /**
     * Set only by the list constructor, which keeps the caller's list itself rather than a copy.
     */
    private List<MediaFileInfo> mFirstAddedFileInfos;
    private List<MediaFileInfo> mAddedFileInfos;
    private List<MediaFileInfo> mRemovedFileInfos;
    private List<MediaFileInfo> mUpdatedFileInfos;
    /**
     * Only set by the count constructor; every other construction path leaves it 0.
     */
    private int mCount;

    public MediaLibraryInfo() {
    }

    public MediaLibraryInfo(String command) {
        this.mCommand = command;
    }

    /**
     * Tags the list as metadatalist, so getFirstAddedFileInfos is the only list a reader should
     * expect here.
     */
    public MediaLibraryInfo(List<MediaFileInfo> firstAddedFileInfos) {
        this.mCommand = CMD_RETURN_METADATA;
        this.mFirstAddedFileInfos = firstAddedFileInfos;
    }

    public MediaLibraryInfo(int count) {
        this.mCommand = CMD_METADATA_COUNT;
        this.mCount = count;
    }

    /**
     * Maps the event type to one list: CREATE fills added, ATTRIB updated, DELETE removed. Any other type
     * leaves all three null while the command stays mediaupdate. Files are copied into a new list.
     */
    public MediaLibraryInfo(int eventType, Collection<MediaFileInfo> files) {
        this.mCommand = CMD_MEDIA_UPDATE;
        switch (eventType) {
            case FileObserver.CREATE:
                this.mAddedFileInfos = new ArrayList<>(files.size());
                this.mAddedFileInfos.addAll(files);
                break;
            case FileObserver.ATTRIB:
                this.mUpdatedFileInfos = new ArrayList<>(files.size());
                this.mUpdatedFileInfos.addAll(files);
                break;
            case FileObserver.DELETE:
                this.mRemovedFileInfos = new ArrayList<>(files.size());
                this.mRemovedFileInfos.addAll(files);
                break;
            default:
                break;
        }
    }

    public String getCommand() {
        return mCommand;
    }

    public void setCommand(String command) {
        this.mCommand = command;
    }

    public List<MediaFileInfo> getFirstAddedFileInfos() {
        return mFirstAddedFileInfos;
    }

    public List<MediaFileInfo> getAddedFileInfos() {
        return mAddedFileInfos;
    }

    public List<MediaFileInfo> getRemovedFileInfos() {
        return mRemovedFileInfos;
    }

    public List<MediaFileInfo> getUpdatedFileInfos() {
        return mUpdatedFileInfos;
    }

    /**
     * Stores the caller's list itself, so later addNewFileInfos calls append into that same list.
     */
    public void setAddedFileInfos(List<MediaFileInfo> newFileInfos) {
        mAddedFileInfos = newFileInfos;
    }

    /**
     * Null input is ignored. The list is created on first use, and entries are appended without
     * any duplicate check; for example, adding [a] twice gives [a, a].
     */
    public void addNewFileInfos(List<MediaFileInfo> newFileInfos) {
        if (newFileInfos != null) {
            if (mAddedFileInfos == null) {
                mAddedFileInfos = new ArrayList<>();
            }
            mAddedFileInfos.addAll(newFileInfos);
        }
    }

    /**
     * Follows the same rules as addNewFileInfos: null is skipped, the list is created lazily, and
     * duplicates are kept.
     */
    public void addRemovedFileInfos(List<MediaFileInfo> removedFileInfos) {
        if (removedFileInfos != null) {
            if (mRemovedFileInfos == null) {
                mRemovedFileInfos = new ArrayList<>();
            }
            mRemovedFileInfos.addAll(removedFileInfos);
        }
    }

    /**
     * Throws NullPointerException when no command was set, as after the no-argument constructor
     * before setCommand.
     */
    public boolean isQueryMetadata() {
        return mCommand.equalsIgnoreCase(CMD_QUERY_METADATA);
    }

    public int getCount() {
        return mCount;
    }
}
