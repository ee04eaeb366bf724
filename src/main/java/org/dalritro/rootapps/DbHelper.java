/*
 * Keeps app backup records (apps table) and discovered APK paths (file_search table) in one shared
 * SQLite database. getInstance creates the instance lazily and opens the database, preferring a
 * file on external storage. When that file is not writable, it falls back to SQLiteOpenHelper.
 * Query methods map cursor columns by position into App and ApkFileItem objects. insertOrUpdateApp
 * keys rows by package name. Failures are printed and turned into empty lists, null, -1 or false
 * instead of being thrown.
 */
package org.dalritro.rootapps;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import com.mivavan.ru.model.ApkFileItem;
import com.mivavan.ru.model.App;
import org.dalritro.rootapps.utils.BitmapUtil;

public class DbHelper {
	/**
	 * Used only by the SQLiteOpenHelper path. The external-file path opens the database directly,
	 * so its version is never checked and onUpgrade never runs for it.
	 */
	private static int DATABASE_VERSION = 1;
	public static final String NAME = "_name";	
	public static final String BACKUP_FILE = "_backup_file";
	public static final String FLAGS = "_flags";
	public static final String BACKUP_DATE = "_backup_date";
	public static final String SOURCE_DIR = "_source_dir";
	public static final String DATA_DIR = "_data_dir";
	public static final String STATE = "_state";
	public static final String SIZE = "_size";
	public static final String PACKAGE = "_package";
	
	
	public static final String PATH = "_path";
	public static final String ICON = "_icon";
	
	public static final String TABLE_APPS = "apps";
	public static final String TABLE_FILE_SEARCH = "file_search";
	
	/**
	 * The shared instance, replaced whenever its database is null or closed.
	 */
	private static DbHelper mDbHelper = null;
	private SQLiteDatabase mDb = null;
	private Context mContext = null;
	public boolean mInit = false;
	
	private DbHelper(){
	}
	
	/**
	 * A new instance is made whenever the database is missing or closed, so a context must be
	 * supplied at that moment. With c null, the fresh instance has no context, init returns false,
	 * and mDb stays null.
	 */
	public static DbHelper getInstance(Context c){
		if(mDbHelper == null ||  mDbHelper.mDb == null || !mDbHelper.mDb.isOpen()){
			synchronized (DbHelper.class) {
				mDbHelper = new DbHelper();
			}
		}
		if(c != null){
			mDbHelper.mContext = c;
		}
		// Runs on every call; it returns early when the database is already open.
		mDbHelper.init();
		return mDbHelper;
	}
	
	private boolean init(){
		if(mInit && mDb != null && mDb.isOpen())
			return mInit;
		if(mContext == null)
			return mInit;
		
		String dbFile = getDbFile();
		try{
			OpenHelper openHelper = new OpenHelper(mContext, dbFile );
			// openDatabase bypasses the helper's version handling, so onCreate is called by hand.
			// Its CREATE TABLE IF NOT EXISTS statements make repeated calls harmless.
			if(dbFile != null){
				mDb = SQLiteDatabase.openDatabase(dbFile, null, SQLiteDatabase.OPEN_READWRITE);
				openHelper.onCreate(mDb);
				mInit = true;
			}else {
				// dbFile is null on this branch, and SQLiteOpenHelper with a null name opens an
				// in-memory database. Records here last only while the connection stays open.
				mDb = openHelper.getWritableDatabase();
				mInit = true;
			}
		}catch(Throwable e){
			mInit = false;
			mDb = null;
			e.printStackTrace();
		}
		return mInit;
	}
	
	public SQLiteDatabase getDb(){
		return mDb;
	}
	
	/**
	 * Makes sure the folder and file exist; createNewFile does nothing when the file is already
	 * there. The absolute path is returned only if the file is writable, otherwise null, which
	 * sends init to the helper branch.
	 */
	private String getDbFile(){
		String path = Environment.getExternalStorageDirectory() + File.separator + "BelroLia"; 
		File fpath = new File(path); 
		if( !fpath.isDirectory()){
			fpath.mkdirs();
		}
		
		File fdb = new File( path + File.separator +"ru.db"); 
		try {
			fdb.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return fdb.canWrite() ? fdb.getAbsolutePath() : null;
	}
	
	/**
	 * filter is appended as raw SQL after WHERE, for example "_state = 1". The _icon column is
	 * selected but not read, so the returned apps carry no icon; loadIcon and queryApp fetch it.
	 */
	public ArrayList<App> queryApps(String filter){
		String sql;
		sql = "select _id, _name, _icon, _package,_backup_file,_flags, _state, _size, _backup_date, _source_dir, _data_dir from apps a ";
		
		if(!TextUtils.isEmpty(filter)){
			sql += " WHERE " + filter;
		}
		sql += " ORDER BY (_name) COLLATE NOCASE "; 
		
		ArrayList<App> listApp = new ArrayList<App>();

		try{
			if(mDb == null){
				init();
			}
			
			// If init failed, mDb is still null here. The resulting exception is caught below, and
			// the method returns an empty list.
			Cursor c =  mDb.rawQuery(sql, null);
			if(c != null){
				try{
					if(c.moveToFirst()){
						do{
							// The indices must follow the column order in the select statement
							// above. Reordering that statement shifts every field.
							App app = new App(c.getString(1));
							app.setId(c.getLong(0));
							app.setPackage(c.getString(3));
							app.setBackupPathString(c.getString(4));
							app.setFlags(c.getInt(5));
							app.setState(c.getInt(6));
							app.setSize(c.getString(7));
							app.setBackupDate(c.getLong(8));
							app.setSourceDir(c.getString(9));
							app.setDataDir(c.getString(10));
							listApp.add(app);
						}while (c.moveToNext());
					}
				}finally{
					c.close();
				}
			}
		}catch(Throwable e){
			e.printStackTrace();
		}
		return listApp;
	}
	
	/**
	 * Returns the first row for the package, including its decoded icon. Returns null when no row
	 * matches or when an error occurs.
	 */
	public App queryApp(String pkg){
		String sql;
		sql = "select _id, _name, _icon, _package,_backup_file,_flags, _state, _size, _backup_date, _source_dir, _data_dir from apps a ";
		sql += " WHERE _package=?";
		
		sql += " ORDER BY (_name) COLLATE NOCASE "; 
		
		try{
			if(mDb == null){
				init();
			}
			
			Cursor c =  mDb.rawQuery(sql, new String[]{pkg});
			if(c != null){
				try{
					if(c.moveToFirst()){
						App app = new App(c.getString(1));
						app.setId(c.getLong(0));
						app.setIcon(BitmapUtil.fromByte(c.getBlob(2)));
						app.setPackage(c.getString(3));
						app.setBackupPathString(c.getString(4));
						app.setFlags(c.getInt(5));
						app.setState(c.getInt(6));
						app.setSize(c.getString(7));
						app.setBackupDate(c.getLong(8));
						app.setSourceDir(c.getString(9));
						app.setDataDir(c.getString(10));
						return app;
					}
				}finally{
					c.close();
				}
			}
		}catch(Throwable e){
			e.printStackTrace();
		}
		return null;
	}


	public Bitmap loadIcon(String pkg) {
		String sql;
		sql = "select _icon from apps ";
		sql += " WHERE _package=?";
		
		try{
			if(mDb == null){
				init();
			}
			
			Cursor c =  mDb.rawQuery(sql, new String[]{pkg});
			if(c != null){
				try{
					if(c.moveToFirst()){
						return BitmapUtil.fromByte(c.getBlob(0));
					}
				}finally{
					c.close();
				}
			}
		}catch(Throwable e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Works as an upsert keyed on _package, so the return value means two things. An update
	 * returns the number of rows changed, for example 1. An insert returns the new row id, for
	 * example 42, and also stores that id in app. Both return -1 on failure.
	 */
	public long insertOrUpdateApp(App app){
		long result = -1;
		
		ContentValues v = new ContentValues();
		v.put(NAME, app.getName());
		v.put(ICON, BitmapUtil.toByte(app.getIcon()));
		v.put(PACKAGE, app.getPackage());
		v.put(BACKUP_FILE, app.getBackupPathString());
		v.put(FLAGS, app.getFlags());
		v.put(STATE, app.getState());
		v.put(SIZE, app.getSize(mContext));
		v.put(BACKUP_DATE, app.getBackupDate());
		v.put(SOURCE_DIR, app.getSourceDir());
		v.put(DATA_DIR, app.getDataDir());
		try{
			if(mDb == null){
				init();
			}
			// Exceptions from isExistApp(App) land in the surrounding catch, giving -1.
			if(isExistApp(app)){
				result =  mDb.update(TABLE_APPS, v, " _package = ? ", new String[]{app.getPackage()});
			}else{
				result = mDb.insert(TABLE_APPS, null, v);
				app.setId(result);
			}
		}catch(Throwable e){
			e.printStackTrace();
			result = -1;
		}
		return result;
	}
	
	/**
	 * Returns the number of rows updated, or -1 on error. ""+pkg turns a null package into the
	 * text "null", so a null matches nothing instead of passing a null bind argument, which SQLite
	 * bindings reject.
	 */
	public long updateAppSize(String pkg, String size){
		long result = -1;
		
		ContentValues v = new ContentValues();
		v.put(SIZE, size);
		try{
			if(mDb == null){
				init();
			}
			result =  mDb.update(TABLE_APPS, v, " _package = ? ", new String[]{""+pkg});
		}catch(Throwable e){
			e.printStackTrace();
			result = -1;
		}
		return result;
	}
	
	/**
	 * Needs mDb to be open. Unlike the String overload, this one does not catch, so errors reach
	 * the caller.
	 */
	public boolean isExistApp(App app){
		Cursor c =  mDb.rawQuery("select _id from apps a where a._package = ?", new String[]{app.getPackage()});
		try{
			if(c != null && c.getCount() > 0){
				return true;
			}
		}finally{
			c.close();
		}
		return false;
	}
	
	/**
	 * Catches any error and reports false, so a failed lookup reads as "not stored".
	 */
	public boolean isExistApp(String pkg){
		try{
			Cursor c =  mDb.rawQuery("select _id from apps a where a._package = ?", new String[]{pkg});
			try{
				if(c != null && c.getCount() > 0){
					return true;
				}
			}finally{
				c.close();
			}
		}catch(Throwable e){
			e.printStackTrace();
		}
		return false;
	}
	
	private static class OpenHelper extends SQLiteOpenHelper{
		
		OpenHelper(Context context, String dbFile) {
			super(context, dbFile, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Column order here has no effect on the positional reads above, because those follow
			// the select list.
			String apps = "create table IF NOT EXISTS  apps(_id integer primary key autoincrement, " + 
								NAME + " text, "+SIZE+" text, " + PACKAGE +" text, " +BACKUP_FILE+ " text, " + ICON+ " blob, "+ FLAGS +" integer, "+ BACKUP_DATE +" integer, "+ SOURCE_DIR +" text, " + DATA_DIR +" text, " + STATE +" integer );";
			db.execSQL(apps);
			
			String file_search = "create table IF NOT EXISTS file_search(_id integer primary key autoincrement, " + 
									PATH + " text );"; 
			db.execSQL(file_search);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Drops only apps. file_search survives because onCreate recreates it with IF NOT
			// EXISTS.
			db.execSQL("DROP TABLE IF EXISTS apps");
			onCreate(db);
		}
		
	}


	/**
	 * filter is a WHERE clause whose ? placeholders are bound from args. A null filter deletes
	 * every row.
	 */
	public void deleteFileSearch(String filter, String[] args){
		try{
			mDb.delete(TABLE_FILE_SEARCH,filter,args);
		}catch(Throwable e){
			e.printStackTrace();        
		}
	}

	public void removeApp(String packageName) {
		try{
			if(mDb == null){
				init();
			}
			mDb.delete(DbHelper.TABLE_APPS, DbHelper.PACKAGE +" = ?", new String[]{packageName});
		}catch(Throwable e){
			e.printStackTrace();
		}
	}


	public ArrayList<ApkFileItem> queryFileSearch() {
		String sql ;
		// DISTINCT acts on (_id, _path) pairs; _id is unique, so duplicate paths are not merged.
		sql = "SELECT distinct _id, _path FROM file_search";
		
		ArrayList<ApkFileItem> fss = new ArrayList<ApkFileItem>();

		try{
			Cursor c = mDb.rawQuery(sql, null);
			if(c != null){
				try{
					// On a fresh cursor positioned before the first row, moveToNext lands on the
					// first row, just like moveToFirst.
					if(c.moveToNext()){
						do{
							String path = c.getString(1);
							File f = new File(path);
							// Only paths that still exist become items, and every loaded item is
							// marked as not new. Rows whose file is gone are deleted while the
							// cursor is still being read.
							if(f.exists()){
								ApkFileItem fi = new ApkFileItem(c.getLong(0), f);
								fi.setNew(false);
								fss.add(fi);
							}else{
								// Drop entries whose file no longer exists
								deleteFileSearch(PATH + "= ?", new String[]{path});
							}
						}while(c.moveToNext());
					}
				}finally{
					c.close();
				}
			}
		}catch(Throwable e){
			e.printStackTrace();
		}
		return fss;
	}


	/**
	 * Skips paths already stored and compares them by absolute path. Returns the new row id and
	 * writes it into the item, or -1 when the path already exists or the insert fails.
	 */
	public long insertFileSearch(ApkFileItem fi) {
		long result = -1;
		try{
			if(!isExistFileSearch(fi)){
				ContentValues v = new ContentValues();
				v.put(PATH, fi.getFile().getAbsolutePath());
				result = mDb.insert(TABLE_FILE_SEARCH, null, v);
				fi.setId(result);
			}
		}catch(Throwable e){
			e.printStackTrace();
		}
		return result;
	}


	/**
	 * Also returns false when the lookup throws, which lets insertFileSearch go ahead with the
	 * insert.
	 */
	private boolean isExistFileSearch(ApkFileItem fs) {
		try{
			Cursor c =  mDb.rawQuery("select _id from " + TABLE_FILE_SEARCH + " where "+PATH +" =?", new String[]{fs.getFile().getAbsolutePath()});
			try{
				if(c.getCount()>0){
					return true;
				}
			}finally{
				if(c != null)
					c.close();
			}
		}catch(Throwable e){
			e.printStackTrace();
		}
		
		return false;
	}
	


}
