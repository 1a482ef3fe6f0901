/*
 * Stores a Config object and a list of public media directories in an SQLite database through a
 * private SQLiteOpenHelper. The config table holds one row, inserted with _ID 1 from the Config's
 * values when the database is first created. save and updateIp rewrite parts of that row, and
 * loadConfig copies it back into the Config. The privacy table maps a media type to directory
 * paths; updatePublicZone fills and prunes it, and loadPublic reads it. Every public method opens
 * its own connection with open() and releases it with close(), setting and clearing the shared
 * mSQLiteDatabase field each time.
 */
package com.lenovo.aura.mumd.sdk;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.SparseArray;

import com.lenovo.aura.mumd.sdk.media.MediaFileManager;
import com.lenovo.aura.mumd.sdk.media.MediaHelper;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

class ConfigDBHelperAdapter {
    
	/**
	 * Builds the schema on first open and rebuilds it on a version change; both paths read the
	 * enclosing adapter's mConfig for the default row.
	 */
	private class ConfigDBOpenHelper extends SQLiteOpenHelper{

		public ConfigDBOpenHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			
			// Create config table
			String strSQL = String.format("create table %s(%s integer primary key AUTOINCREMENT,%s text,%s text,%s integer,%s text,%s text,%s text,%s integer,%s integer,%s integer,%s integer,%s integer)", 
					MDMI_CONFIG_TBNAME,COLUMN_ID,COLUMN_DOWNLOAD_PATH,COLUMN_DOWNLOAD_SERVLET_URI,COLUMN_HTTP_PORT,COLUMN_ROOT_PATH,COLUMN_STREAMING_SERVLET_URI,COLUMN_THUMBNAIL_PATH,COLUMN_IS_FIRST_SET_PRIVACY,COLUMN_TCP_PORT, COLUMN_IS_GESTURE_ENABLED,COLUMN_IP_CONFIG_TYPE,COLUMN_IP_LAST_SEGMENT);
			// The first insert into this empty table gets _ID 1, which is the row save and
			// updateIp target with their where clause.
			db.execSQL(strSQL);
			
			// Create privacy table
			strSQL = String.format("create table %s(%s integer primary key AUTOINCREMENT, %s integer,%s text)", 
					MDMI_PRIVACY_TBNAME,COLUMN_ID,COLUMN_PRIVACY_TYPE,COLUMN_PRIVACY_PUBLIC_DIR);
			
			db.execSQL(strSQL);
			
			// Insert default config data
			strSQL = String.format("insert into %s(%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s) values ('%s','%s',%d,'%s','%s','%s',%d,%d,%d,%d,%d)", MDMI_CONFIG_TBNAME,
					COLUMN_DOWNLOAD_PATH,COLUMN_DOWNLOAD_SERVLET_URI,COLUMN_HTTP_PORT,COLUMN_ROOT_PATH,COLUMN_STREAMING_SERVLET_URI,COLUMN_THUMBNAIL_PATH,COLUMN_IS_FIRST_SET_PRIVACY, COLUMN_TCP_PORT, COLUMN_IS_GESTURE_ENABLED, COLUMN_IP_CONFIG_TYPE,COLUMN_IP_LAST_SEGMENT,
					mConfig.getDownloadPath(), mConfig.getDownloadServletURI(), mConfig.getHTTPPort(), mConfig.getRootPath(),
					mConfig.getStreamingServletURI(), mConfig.getThumbnailPath(),mConfig.isFirstSetPrivacy()?1:0, mConfig.getTCPPort(),mConfig.isGestureEnabled()?1:0,
					mConfig.getIPConfigType(),mConfig.getIPLastSegment());
			
			// Booleans go in as 1 or 0, matching how save writes them and how loadConfig reads any
			// non-zero value as true.
			db.execSQL(strSQL);
			
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// drop config table
			db.execSQL("drop table if exists "+MDMI_CONFIG_TBNAME);
			
			// drop privacy table
			db.execSQL("drop table if exists "+MDMI_PRIVACY_TBNAME);
			
			// Both tables are dropped before being recreated, so stored settings are replaced by
			// the current mConfig values and the privacy list starts empty.
			onCreate(db);
		}
		
	}
	
	protected static final String MDMI_DBNAME = "mdmi_config.db";
	/**
	 * Raising this makes onUpgrade drop and recreate both tables on the next open.
	 */
	protected static final int MDMI_DBVERSION = 1;
	
	protected static final String  MDMI_CONFIG_TBNAME = "mdmi_tb_config";
    protected static final String  COLUMN_ID = "_ID";
    protected static final String  COLUMN_DOWNLOAD_PATH = "DownloadPath";
    protected static final String  COLUMN_DOWNLOAD_SERVLET_URI = "DownloadServletURI";
    protected static final String  COLUMN_HTTP_PORT = "HTTPPort";
    protected static final String  COLUMN_ROOT_PATH = "RootPath";
    protected static final String  COLUMN_STREAMING_SERVLET_URI = "StreamingServletURI";
    protected static final String  COLUMN_THUMBNAIL_PATH = "ThumbnailPath";
    protected static final String  COLUMN_IS_FIRST_SET_PRIVACY = "IsFirstSetPrivacy";
    protected static final String  COLUMN_TCP_PORT = "TCPPort";
    protected static final String  COLUMN_IS_GESTURE_ENABLED = "IsGestureEnabled";
    protected static final String COLUMN_UDP_LISTEN_PORT = "UDPListenPort";
    protected static final String COLUMN_IP_CONFIG_TYPE = "IPConfigType";
    protected static final String COLUMN_IP_LAST_SEGMENT = "IPLastSegment";
    
    protected static final String COLUMN_PRIVACY_TYPE = "Type";
    protected static final String COLUMN_PRIVACY_PUBLIC_DIR = "PublicDir";
    
    protected static final String MDMI_PRIVACY_TBNAME = "mdmi_tb_privacy";
	
	private ConfigDBOpenHelper mConfigDBOpenHelper;
	/**
	 * Replaced on every open() and closed by close(); it is only valid between those two calls
	 * inside one public method.
	 */
	private SQLiteDatabase mSQLiteDatabase;
	private Context mContext;
	/**
	 * Supplies the defaults written by onCreate, is read by save and updateIp, and is written by
	 * loadConfig.
	 */
	private Config mConfig;
	
	public ConfigDBHelperAdapter(Context context,Config config) {
		mContext = context;
		mConfig=config;
	}
	
	/**
	 * A new helper is built on each call; getWritableDatabase runs onCreate or onUpgrade when the
	 * file is missing or its stored version differs.
	 */
	private void open(){
		mConfigDBOpenHelper = new ConfigDBOpenHelper(mContext,MDMI_DBNAME,null,MDMI_DBVERSION);
		mSQLiteDatabase=mConfigDBOpenHelper.getWritableDatabase();
	}
	
	/**
	 * Closing the helper also closes the database it opened; the isOpen check keeps the second
	 * close from running on an already closed database.
	 */
	private void close(){
		if(mConfigDBOpenHelper != null) {
			mConfigDBOpenHelper.close();
		}
		
		if(mSQLiteDatabase != null && mSQLiteDatabase.isOpen()) {
			mSQLiteDatabase.close();
		}
	}
	
	// doubles single quotes so a value can sit inside a quoted SQL literal
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * Integers and booleans are formatted into the statement with %d, while the five string fields
	 * are bound through ? placeholders. Only the row with _ID 1 is touched, and the IP fields are
	 * left to updateIp. Returns true whenever execSQL does not throw.
	 */
	public boolean save(){
		open();
		String strSQL = String.format("update %s set %s=?,%s=?,%s=%d,%s=?,%s=?,%s=?,%s=%d,%s=%d, %s=%d where %s=%s", 
				MDMI_CONFIG_TBNAME,COLUMN_DOWNLOAD_PATH,
				COLUMN_DOWNLOAD_SERVLET_URI,COLUMN_HTTP_PORT,
				mConfig.getHTTPPort(),COLUMN_ROOT_PATH,
				COLUMN_STREAMING_SERVLET_URI,COLUMN_THUMBNAIL_PATH, COLUMN_IS_FIRST_SET_PRIVACY, mConfig.isFirstSetPrivacy()?1:0,
				COLUMN_TCP_PORT,mConfig.getTCPPort(),COLUMN_IS_GESTURE_ENABLED,mConfig.isGestureEnabled()?1:0,
				COLUMN_ID,1);
		try {
			// The argument order must match the ? positions: download path, download servlet URI,
			// root path, streaming servlet URI, thumbnail path.
			mSQLiteDatabase.execSQL(strSQL, new Object[] { mConfig.getDownloadPath(), mConfig.getDownloadServletURI(),
					mConfig.getRootPath().toString(), mConfig.getStreamingServletURI(), mConfig.getThumbnailPath() });
		} finally {
			close();
		}
		return true;
	}
	
	/**
	 * Writes only the IP config type and last segment into row 1, leaving the fields that save
	 * writes unchanged.
	 */
	public void updateIp(){
		open();
		String strSQL = String.format("update %s set %s=%d, %s=%d where %s=%s",
				MDMI_CONFIG_TBNAME,COLUMN_IP_CONFIG_TYPE,mConfig.getIPConfigType(),
				COLUMN_IP_LAST_SEGMENT,mConfig.getIPLastSegment(),
				COLUMN_ID,1);
		try {
			mSQLiteDatabase.execSQL(strSQL);
		} finally {
			close();
		}
	}
	
	/**
	 * Inserts the paths in addZone and deletes those in removeZone, keyed by media type, using raw
	 * SQL statements on one connection. Either argument may be null to skip that half.
	 */
	public void updatePublicZone(SparseArray<HashSet<String>> addZone, SparseArray<Collection<String>> removeZone){
		String strSQL;
		boolean first = false;
		boolean bDel = false;
		StringBuffer stringBuffer =  new StringBuffer();
		open();
		if(addZone != null) {		
			// Inserts take the form insert into table(Type,PublicDir) select t,'x' union all
			// select t,'y' ..., so many rows go in with one statement.
			stringBuffer.append(String.format("insert into %s(%s,%s)", MDMI_PRIVACY_TBNAME, COLUMN_PRIVACY_TYPE, COLUMN_PRIVACY_PUBLIC_DIR));
			for(int i=0; i<addZone.size(); i++) {
				int type = addZone.keyAt(i);
				HashSet<String> list = addZone.get(type);
				int j=0; 
				// add records until the end
				for(String value:list) {
					// a type that follows an empty one, or a fresh batch, joins here
					if(stringBuffer.indexOf(" select") != -1 && !stringBuffer.toString().endsWith(" union all")) {
						stringBuffer.append( " union all" );
					}
					stringBuffer.append(String.format(" select %d,'%s'",type,escapeSql(value)));
					// now run SQL since the statement exceed 100 record
					if((j%100)==0 && j!=0) {
						strSQL = stringBuffer.toString();
						mSQLiteDatabase.execSQL(strSQL);
						stringBuffer =  new StringBuffer();
						stringBuffer.append(String.format("insert into %s(%s,%s)", MDMI_PRIVACY_TBNAME, COLUMN_PRIVACY_TYPE, COLUMN_PRIVACY_PUBLIC_DIR));
						j++;
						continue;
					} else if(j<list.size()-1) {
						stringBuffer.append( " union all" );
					} 
					
					// Set once any record has been appended; it gates both the join to the next
					// type and the final execSQL.
					first = true;
					j++;
				}
				
				// join with the next type's records when it has any
				if(first && stringBuffer.indexOf(" select") != -1 &&
				   (i<addZone.size()-1) &&
				   (addZone.get(addZone.keyAt(i+1)).size()>0)) {
					stringBuffer.append( " union all" );
				}
			}
			
			strSQL = stringBuffer.toString();
			// A buffer left holding only the insert header, as after a flush on the last record,
			// contains no "select" and is not run.
			if(first && strSQL.contains("select")) {
				mSQLiteDatabase.execSQL(strSQL);
			}
		}
		
		if(removeZone != null) {
			stringBuffer = new StringBuffer();
			// Builds one delete whose where clause has a (Type=t and PublicDir in ('x','y')) group
			// for each type with paths, joined by " or ". String.format ignores the two extra
			// arguments.
			stringBuffer.append(String.format("delete from %s where ", MDMI_PRIVACY_TBNAME, COLUMN_PRIVACY_TYPE, COLUMN_PRIVACY_PUBLIC_DIR));
			for(int i=0; i<removeZone.size(); i++) {
				int type = removeZone.keyAt(i);
					
				Collection<String> removeList = removeZone.get(type);
				if(removeList.size()>0) {
					stringBuffer.append(String.format("(%s=%d and %s in (", COLUMN_PRIVACY_TYPE, type, COLUMN_PRIVACY_PUBLIC_DIR));
				}
				
				for(String key : removeList) {
					stringBuffer.append(String.format("'%s'", escapeSql(key)));
					stringBuffer.append(",");
					bDel = true;
				}
				
				if(removeList.size()>0) {
					// Removes the comma after the last quoted path before closing both
					// parentheses.
					stringBuffer.deleteCharAt(stringBuffer.length() - 1);
					stringBuffer.append("))");
				}
				
				// join with the next type's condition when it has any
				if(bDel && 
				   (i<removeZone.size()-1) &&
 				   (removeZone.get(removeZone.keyAt(i+1)).size()>0)) {
					stringBuffer.append( " or " );

				}
			}
			strSQL = stringBuffer.toString();
			// With no paths at all the where clause is empty, so nothing is executed.
			if(bDel) {
				mSQLiteDatabase.execSQL(strSQL);
			}
		}
		
		close();
	}
	
	/**
	 * Returns the stored public directories grouped by media type. A directory that is gone,
	 * or holds no file accepted by MediaHelper.MediaFileFilter for its type, is left out and then
	 * deleted from the table.
	 */
	public HashMap<Integer, HashSet<String>> loadPublic() {
		open();
		
		// The returned map starts with empty sets for photo, music and video, so callers get all
		// three keys even when the table is empty.
		HashMap<Integer, HashSet<String>> retData=new HashMap<Integer, HashSet<String>>(3);
		retData.put(MediaFileManager.MEDIA_TYPE_PHOTO, new HashSet<String>());
		retData.put(MediaFileManager.MEDIA_TYPE_MUSIC, new HashSet<String>());
		retData.put(MediaFileManager.MEDIA_TYPE_VIDEO, new HashSet<String>());
		
		// Collects stale paths per type; they are handed to updatePublicZone after the scan.
		SparseArray<Collection<String>> removeLists = new SparseArray<Collection<String>>(3);
		removeLists.put(MediaFileManager.MEDIA_TYPE_PHOTO, new HashSet<String>());
		removeLists.put(MediaFileManager.MEDIA_TYPE_MUSIC, new HashSet<String>());
		removeLists.put(MediaFileManager.MEDIA_TYPE_VIDEO, new HashSet<String>());
		
		String strSQL = String.format("select * from %s", MDMI_PRIVACY_TBNAME);
		Cursor cursor = null;
		try {
			cursor = mSQLiteDatabase.rawQuery(strSQL, null);
			while (cursor.moveToNext()) {
				// Stored types must be photo, music or video. Any other type has no set in either map, and the
				// exception from using it is caught below, which ends the scan.
				int type = cursor.getInt(cursor.getColumnIndex(COLUMN_PRIVACY_TYPE));
				String value = cursor.getString(cursor.getColumnIndex(COLUMN_PRIVACY_PUBLIC_DIR));
				
				File file = new File(value);
				if(!file.exists()) {
					removeLists.get(type).add(value);
					continue;
				} else {
					// listFiles returns null when the path is not a readable directory, and that
					// case is treated the same as finding no media file.
					File[] files = file.listFiles(new MediaHelper.MediaFileFilter(type));
					if(files == null || files.length == 0) {
						removeLists.get(type).add(value);
						continue;
					}
				}
				
				retData.get(type).add(value);
			}
		} catch (Exception ex) {
			Logger.e(this, "failed to load privacy data", ex);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// The connection is closed before updatePublicZone, which opens its own and would
		// otherwise replace mSQLiteDatabase while it is still open.
		close();
		
		// With addZone null only the delete half runs; if no path went stale, no statement is
		// issued.
		updatePublicZone(null, removeLists);
		
		return retData;
	}
	
	/**
	 * Copies the first row of the config table into mConfig. An empty table leaves mConfig
	 * unchanged, and any exception is logged rather than thrown.
	 */
	public void loadConfig(){
		open();
		String strSQL = "select %s, %s, %s, %s, %s, %s, %s, %s, %s,%s,%s from %s";
		
		strSQL=String.format(strSQL, COLUMN_DOWNLOAD_PATH,COLUMN_DOWNLOAD_SERVLET_URI,COLUMN_HTTP_PORT,
				COLUMN_ROOT_PATH,COLUMN_STREAMING_SERVLET_URI,COLUMN_THUMBNAIL_PATH,COLUMN_TCP_PORT,COLUMN_IS_FIRST_SET_PRIVACY,COLUMN_IS_GESTURE_ENABLED,COLUMN_IP_CONFIG_TYPE,COLUMN_IP_LAST_SEGMENT,MDMI_CONFIG_TBNAME);
		
		Cursor cursor = null;
		try {
			cursor = mSQLiteDatabase.rawQuery(strSQL, null);
			if (cursor.moveToNext()) {
				String downloadPath = cursor.getString(cursor.getColumnIndex(COLUMN_DOWNLOAD_PATH));
				String downloadServletURI = cursor.getString(cursor.getColumnIndex(COLUMN_DOWNLOAD_SERVLET_URI));
				int httpPort  = cursor.getInt(cursor.getColumnIndex(COLUMN_HTTP_PORT));
				String rootPath = cursor.getString(cursor.getColumnIndex(COLUMN_ROOT_PATH));
				String streamingServletURI = cursor.getString(cursor.getColumnIndex(COLUMN_STREAMING_SERVLET_URI));
				String thumbnailPath = cursor.getString(cursor.getColumnIndex(COLUMN_THUMBNAIL_PATH));
				int tcpPort = cursor.getInt(cursor.getColumnIndex(COLUMN_TCP_PORT));
				int isFirstSetPrivacy  = cursor.getInt(cursor.getColumnIndex(COLUMN_IS_FIRST_SET_PRIVACY));
				int isGestureEnable  = cursor.getInt(cursor.getColumnIndex(COLUMN_IS_GESTURE_ENABLED));
				int iPConfigType = cursor.getInt(cursor.getColumnIndex(COLUMN_IP_CONFIG_TYPE));
				int iPLastSegment = cursor.getInt(cursor.getColumnIndex(COLUMN_IP_LAST_SEGMENT));
				
				mConfig.setDownloadPath(downloadPath);
				mConfig.setDownloadServletURI(downloadServletURI);
				mConfig.setHTTPPort(httpPort);
				mConfig.setRootPath(rootPath);
				mConfig.setStreamingServletURI(streamingServletURI);
				mConfig.setThumbnailPath(thumbnailPath);
				mConfig.setTCPPort(tcpPort);
				mConfig.setIsFirstSetPrivacy(isFirstSetPrivacy!=0,false);
				mConfig.setIsGestureEnabled(isGestureEnable!=0);
				mConfig.setIPConfigType(iPConfigType);
				mConfig.setIPLastSegment(iPLastSegment);
			}
		} catch (Exception ex) {
			Logger.e(this, "failed to load config", ex);
		} finally {
			if (cursor != null ) {
				cursor.close();
			}
		}
		close();
	}

}
