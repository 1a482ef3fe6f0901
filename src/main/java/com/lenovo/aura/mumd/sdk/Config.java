/*
 * Holds app-wide settings in one lazily created instance: network ports, servlet URIs, device
 * name, storage folders under external storage, manual IP segments, the gesture flag and a
 * per-media-type set of "public" directories. The constructor builds the folder tree and turns the
 * relative folder names into absolute paths. Once setContext has created the
 * ConfigDBHelperAdapter, load reads stored values and the save and update calls write changes
 * back. setPublicZone compares requested directory lists with the current sets, applies the
 * difference, then reports it to the listener and the database. While mIsFirstSetPrivacy is true,
 * isPublic treats every media directory as public and load leaves the in-memory zones alone.
 */
package com.lenovo.aura.mumd.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.SparseArray;

import com.lenovo.aura.mumd.sdk.media.MediaFileInfo;
import com.lenovo.aura.mumd.sdk.media.MediaFileManager;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class Config {
	public final static int IP_CONFIG_TYPE_AUTO = 0;
	public final static int IP_CONFIG_TYPE_MANUAL = 1;
	
	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static Config sInstance;

	/**
	 * Stays null until setContext, so getVersion returns "" before then.
	 */
	private Context mContext;

	// UDP监听端口
	private int mUDPListenPort = 8341;
	
	private int mTCPPort = 8343;// TCP端口
	
	private int mHTTPPort = 8345; // HTTP下载服务端口
	
	// 下载服务请求地址
	private String mDownloadServletURI = "file";
	
	// streaming servlet URI
	private String mStreamingServletURI = "streaming";
	
	private String mName;
	
	/**
	 * Resolved only in the constructor, against external storage; a later setRootPath changes this
	 * string but not mRootFile or the subfolders already built.
	 */
	private String mRootPath = "Lenovo/Aura";
	
	/* 缩略图文件存放目录 */
	private String mThumbnailPath = "Thumbnail";
	
	/* 下载文件存放目录 */
	private String mDownloadPath = "Download";
	
	/* 日志文件存放目录 */
	private String mLogPath = "Log";
	
	private String mPhotoPath = "Photo";
	
	/**
	 * Holds IP_CONFIG_TYPE_AUTO or IP_CONFIG_TYPE_MANUAL.
	 */
	private int mIPConfigType = IP_CONFIG_TYPE_AUTO;
	
	// 手动配置的IP 第三段默认为173，第四段默认为128
	private int mIPThirdSegment = 173;
	private int mIPLastSegment = 128;
	
	private boolean mIsGestureEnabled = true;
	
	//flag controlling to build public folder or not
	private boolean mIsFirstSetPrivacy = true;
	
	/**
	 * Built in setContext; the load, save and IP setters skip their database work while it is
	 * null.
	 */
	private ConfigDBHelperAdapter mConfigDBHelperAdapter;
	
	private File mRootFile;
	
	/**
	 * Maps a media type to its directory paths; the sets compare paths case-sensitively, while
	 * isPublic compares them ignoring case.
	 */
	private HashMap<Integer, HashSet<String>> mPublicZone;
	
	protected Config() {
		// mkdirs also creates missing parents; its result is not checked, so the folders may still
		// be absent.
		mRootFile = mkdir(Environment.getExternalStorageDirectory(), mRootPath);
		mkdir(mRootFile, mThumbnailPath);
		mkdir(mRootFile, mDownloadPath);
		mkdir(mRootFile, mLogPath);
		mkdir(mRootFile, mPhotoPath);
		
		// The subfolders were created above from the relative names, and only now are the names
		// made absolute, e.g. with external storage at /sdcard this gives
		// /sdcard/Lenovo/Aura/Download.
		mDownloadPath = mRootFile.getAbsolutePath() + '/' + mDownloadPath;
		mThumbnailPath = mRootFile.getAbsolutePath() + '/' + mThumbnailPath;
		mLogPath = mRootFile.getAbsolutePath() + '/' + mLogPath;
		mPhotoPath = mRootFile.getAbsolutePath() + '/' + mPhotoPath;
		
		// one empty public zone per media type
		mPublicZone = new HashMap<Integer, HashSet<String>>();
		mPublicZone.put(MediaFileManager.MEDIA_TYPE_PHOTO, new HashSet<String>());
		mPublicZone.put(MediaFileManager.MEDIA_TYPE_MUSIC, new HashSet<String>());
		mPublicZone.put(MediaFileManager.MEDIA_TYPE_VIDEO, new HashSet<String>());
	}
	
	/**
	 * Builds the instance without locking, and getting it does not set a context.
	 */
	public static Config getInstance(){
		if (sInstance == null) {
			sInstance = new Config();
		}
		return sInstance;
	}
	
	public void setContext(Context context) {
		mContext = context;
		// The adapter is given this instance so that it can read and write these fields.
		mConfigDBHelperAdapter = new ConfigDBHelperAdapter(mContext, this);
	}
	
	private IConfigListener mListener;
	
	public void setListener(IConfigListener listener) {
		mListener = listener;
	}
	
	public void load() {
		if (mConfigDBHelperAdapter != null) {
			mConfigDBHelperAdapter.loadConfig();
			//load public zone only when it isn't the first time launch
			if (!mIsFirstSetPrivacy) {
				// Replaces the whole map, so any reference taken earlier from getPublicZone no
				// longer tracks the live zones.
				mPublicZone = mConfigDBHelperAdapter.loadPublic();
			}
		}
	}
	
	public void save() {
		if (mConfigDBHelperAdapter != null) {
			mConfigDBHelperAdapter.save();
			Logger.i(this, "save DB");
		}
	}
	
	public void removeThumbnailCache(){
		File fThumbnail = new File(mThumbnailPath);
		// false empties the folder but keeps the folder itself, so the cache path stays usable.
		delete(fThumbnail, false);
	}
	
	public void removePhotoCache(){
		File fPhoto = new File(mPhotoPath);
		delete(fPhoto, false);
	}
	
	/**
	 * For each type in zone, e.g. old {A,B} and requested [B,C], the set ends as {B,C} with added
	 * {C} and removed {A}. Types absent from zone keep their sets, and duplicate requested paths
	 * collapse in the HashSet.
	 */
	public void setPublicZone(Map<Integer, List<String>> zone){
		boolean bChanged = false;
		SparseArray<HashSet<String>> addedZoneList = new SparseArray<HashSet<String>>();
		SparseArray<Collection<String>> removedZoneList = new SparseArray<Collection<String>>();
		HashSet<String> addedZone;
		HashSet<String> removedZone;
		HashSet<String> oldZone;
		
		for (Integer type : zone.keySet()) {
			oldZone = mPublicZone.get(type);
			if (oldZone == null) {
				oldZone = new HashSet<String>();
				// Stored right away so that mPublicZone.get(type) below never returns null for
				// this type.
				mPublicZone.put(type, oldZone);
			}
			addedZone = new HashSet<String>();
			
			if (oldZone == null || oldZone.size() <= 0) {
				removedZone = new HashSet<String>();
			}else{
				removedZone = new HashSet<String>(oldZone.size());
			}
			
			addedZoneList.put(type, addedZone);
			removedZoneList.put(type, removedZone);
	
			if (oldZone != null) {
				// Removed starts as a copy of the old set, and every path that is still requested
				// is taken out of it in the loop.
				removedZone.addAll(oldZone);
			}
			
			for (String path : zone.get(type)) {
				if (oldZone.contains(path)) {
					removedZone.remove(path);
				}else{
					addedZone.add(path);
				}
			}
			
			if (addedZone.size() > 0 || removedZone.size() > 0) {
				bChanged = true;
				mPublicZone.get(type).addAll(addedZone);
				mPublicZone.get(type).removeAll(removedZone);
				
				// The first real change ends the first-time mode and saves that at once, so later
				// isPublic calls and loads use the stored zones.
				if(mIsFirstSetPrivacy){
					mIsFirstSetPrivacy = false;
					save();
				}
			}
		}
		
		if (bChanged) {
			if(mListener != null){
				// Every key of zone has an entry in both lists, even an empty one, and the
				// listener hears about it before the database is updated.
				mListener.onPrivacyZoneChanged(addedZoneList, removedZoneList);
			}
			
			// Reached only on a change; it needs setContext to have run first.
			mConfigDBHelperAdapter.updatePublicZone(addedZoneList, removedZoneList);
		}
	}
	
	/**
	 * A file is public when its parent directory matches a zone entry, ignoring case. For example,
	 * "/sdcard/DCIM/a.jpg" is checked as "/sdcard/DCIM". MEDIA_TYPE_OTHER, a null path or a bare file
	 * name with no parent gives false.
	 */
	public boolean isPublic(int iType, String strPath) {
		if (iType == MediaFileManager.MEDIA_TYPE_OTHER || strPath == null) {
			return false;
		}
		
		Collection<String> dirs = null;
		
		// Until the first privacy setup, every directory that holds media of this type counts as
		// public.
		if(!mIsFirstSetPrivacy){
			dirs = mPublicZone.get(iType);
		}else{
			dirs = MediaFileManager.getInstance().getMediaDirs(iType);
		}
		
		if (dirs == null) {
			return false;
		}
		
		// A bare name such as "a.jpg" has no parent and gives null, which ends in false.
		String strDir = new File(strPath).getParent();
		if (strDir != null && strDir.length() > 0) {
			for (String dir : dirs) {
				if(dir.equalsIgnoreCase(strDir)){
					return true;
				}
			}
		}
		return false;
	}
	
	public void removeEmptyPublicFolder(){
		// Returns without doing anything until the media scan is ready, so directories are never
		// dropped just because their files are not known yet.
		if(!MediaFileManager.getInstance().isMediaFileInfosReady()){
			return;
		}
		
		boolean bChanged = false;
		SparseArray<Collection<String>> removedZoneList = new SparseArray<Collection<String>>();
		HashSet<String> removedZone;
		HashSet<String> zone;
		List<MediaFileInfo> files;
		
		for (Integer type : mPublicZone.keySet()) {
			removedZone = new HashSet<String>();
			removedZoneList.put(type, removedZone);
			
			zone = mPublicZone.get(type);
			for (String dir : zone) {
				// A directory with a null or empty file list for this type is marked for removal.
				files = MediaFileManager.getInstance().getMediaFileInfosByDir(type, dir);
				if (files == null || files.size() == 0) {
					removedZone.add(dir);
					bChanged = true;
				}
			}
			// Removed after the inner loop, because removing while iterating over zone would throw
			// ConcurrentModificationException.
			zone.removeAll(removedZone);
		}
		
		if(bChanged){
			Logger.i(this, "empty public folder exists, remove them from memory and DB.");
			// Passes null for the added list, since this pass only removes entries.
			mConfigDBHelperAdapter.updatePublicZone(null, removedZoneList);
		}
	}
	
	public HashMap<Integer, HashSet<String>> getPublicZone(){
		// Returns the live map, so changes made through it bypass the listener and the database.
		return mPublicZone;
	}
	
	public HashSet<String> getPublicZone(int iType){
		// Gives null for a type that has no entry.
		return mPublicZone.get(iType);
	}
	
	public File getRootPath() {
		return mRootFile;
	}
	
	/**
	 * @return缩略图存放目录
	 */
	public String getThumbnailPath() {
		return mThumbnailPath;
	}
	
	/**
	 * 设置缩略图文件存放目录
	 * @param strThumbnailPath 存放目录路径
	 */
	public void setThumbnailPath(String strThumbnailPath) {
		this.mThumbnailPath = strThumbnailPath;
	}
	
	public String getPhotoPath() {
		return mPhotoPath;
	}
	
	/**
	 * @return下载文件存放目录
	 */
	public String getDownloadPath() {
		return mDownloadPath;
	}
	
	/**
	 * 设置下载文件存放目录
	 * @param strDownloadPath 存放目录路径
	 */
	public void setDownloadPath(String strDownloadPath) {
		this.mDownloadPath = strDownloadPath;
	}
	
	public String getLogPath() {
		return mLogPath;
	}
	
	/**
	 * 设置UDP监听端口
	 * @param UDPListenPort UDP监听端口
	 */
	public void setUDPListenPort(int UDPListenPort) {
		this.mUDPListenPort = UDPListenPort;
	}
	
	/**
	 * @return UDP监听端口
	 */
	public int getUDPListenPort() {
		return mUDPListenPort;
	}
	
	public int getTCPPort() {
		return mTCPPort;
	}
	
	public void setTCPPort(int TCPPort) {
		this.mTCPPort = TCPPort;
	}
	
	public void setHTTPPort(int port) {
		this.mHTTPPort = port;
	}
	
	public int getHTTPPort() {
		return mHTTPPort;
	}
	
	public void setDownloadServletURI(String downloadServletURI) {
		this.mDownloadServletURI = downloadServletURI;
	}
	
	public String getDownloadServletURI() {
		return mDownloadServletURI;
	}
	
	public void setStreamingServletURI(String streamingServletURI) {
		this.mStreamingServletURI = streamingServletURI;
	}
	
	public String getStreamingServletURI() {
		return mStreamingServletURI;
	}
	
	public void setName(String name) {
		this.mName = name;
	}
	
	public String getName() {
		return mName;
	}
	
	public void setRootPath(String rootPath){
		this.mRootPath = rootPath;
	}
	
	public boolean isFirstSetPrivacy() {
		return mIsFirstSetPrivacy;
	}
	
	public void setIsFirstSetPrivacy(boolean isFirstSetPrivacy, boolean writeToDBNow) {
		mIsFirstSetPrivacy = isFirstSetPrivacy;
		// When writeToDBNow is false, the flag is only saved by a later save or by the first
		// change made in setPublicZone.
		if (writeToDBNow) {
			save();
		}
	}

	public boolean isGestureEnabled() {
		return mIsGestureEnabled;
	}
	
	public void setIsGestureEnabled(boolean isGestureEnabled) {
		// The listener is told only when the value actually changes.
		if(mIsGestureEnabled != isGestureEnabled){
			mIsGestureEnabled = isGestureEnabled;
			if(mListener != null){
				mListener.onIsGestureEnabledChanged(isGestureEnabled);
			}
		}
	}
	
	public int getIPConfigType() {
		return mIPConfigType;
	}
	
	public void setIPConfigType(int iPConfigType) {
		// An unchanged value skips the database write, unlike setIPThirdSegment, which only
		// assigns the field.
		if(iPConfigType == mIPConfigType){
			return;
		}
		mIPConfigType = iPConfigType;
		if(mConfigDBHelperAdapter != null){
			mConfigDBHelperAdapter.updateIp();
			Logger.i(this, "update IP config type to " + mIPConfigType);
		}
	}
	
	/**
	 * @return获得手机可用动态IP的最后一数字
	 */
	public int getIPLastSegment() {
		return mIPLastSegment;
	}
	
	/**
	 * 设置手机可用动态IP地址的最后一数字
	 * @param IPLastSegment 手机可用动态IP地址的最后一数字
	 */
	public void setIPLastSegment(int IPLastSegment) {
		if(IPLastSegment == mIPLastSegment){
			return;
		}
		mIPLastSegment = IPLastSegment;
		if(mConfigDBHelperAdapter != null){
			mConfigDBHelperAdapter.updateIp();
			Logger.i(this, "update IP last segment to " + mIPLastSegment);
		}
	}
	
	public int getIPThirdSegment() {
		return mIPThirdSegment;
	}
	
	public void setIPThirdSegment(int IPThirdSegment) {
		this.mIPThirdSegment = IPThirdSegment;
	}
	
	/**
	 * Reads versionName from the package manager and returns "" when there is no context or the
	 * lookup fails.
	 */
	public String getVersion(){
		if(mContext != null){
			PackageManager packageManager = mContext.getPackageManager();
			try {
				PackageInfo packageInfo = packageManager.getPackageInfo(mContext.getPackageName(), 0);
				return packageInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				Logger.e(this, "failed to get version", e);
			}
		}
		
		return "";
	}
	
	private File mkdir(File parent, String dirName) {
		File newDir = new File(parent, dirName);
		if (!newDir.exists()) {
			newDir.mkdirs();
		}
		return newDir;
	}
	
	/**
	 * Works depth first: children are always deleted with their own entries, and path itself only
	 * when bDeleteSelf is true; listFiles can return null, in which case nothing inside is
	 * touched.
	 */
	public void delete(File path, boolean bDeleteSelf) {
		if (path == null || !path.exists()) {
			return;
		}

		if (path.isDirectory()) {
			File list[] = path.listFiles();
			if (list != null) {
				for (int i = 0; i < list.length; i++) {
					delete(list[i], true);
				}
			}
		}

		if (bDeleteSelf) {
			path.delete();
		}
	}
}
