package com.sap.mp.cordova.plugins.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * A single shared helper that keeps one writable connection open for the life of the instance.
 */
class SecureStorageDatabase extends SQLiteOpenHelper {

	/**
	 * Only the Context from the first call is used. Later contexts are ignored until release()
	 * clears the instance.
	 */
	public static synchronized SecureStorageDatabase getInstance(Context context) {
		if (s_oInstance == null) {
			s_oInstance = new SecureStorageDatabase(context);
		}

		return s_oInstance;
	}
	private static SecureStorageDatabase s_oInstance = null;
	private static Context androidContext;

	private SecureStorageDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		androidContext = context;

		// Do this once, so we don't recreate the open/close db process for every query
		m_oDb = getWritableDatabase();
	}

	// DATABASE CONSTANTS=========================================================================

	public static final String TABLE_SECURE_STORAGE_DATA = "SECURE_STORAGE";

	public static final String DATABASE_NAME = "SecureStorageDbEnhanced";
	public static final int DATABASE_VERSION = 1;
	// ===========================================================================================

	/**
	 * Called when no database exists in disk and the helper class needs to
	 * create a new one. 
	 */
	public void onCreate(SQLiteDatabase db) {   
		// Rows are scoped by store and looked up by key_string. value holds the stored bytes as a
		// blob.
		String[] asCreateStmts =
		{ 
				"create table " + TABLE_SECURE_STORAGE_DATA + " ( record_id integer primary key AUTOINCREMENT, store text, key_string text, value blob, multi_part integer)",
				
		};
		for (String sStmt : asCreateStmts)
			db.execSQL(sStmt);
	}

	/**
	 * Only logs an error, since this database is not expected to be upgraded.
	 *
	 * @param db        The database.
	 * @param oldVersion        The old database version.
	 * @param newVersion        The new database version.
	 */
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The schema is left unchanged, so a version bump alone migrates nothing.
		EncryptedStorage.clientLogger.logError("new StorageDb should not ever be upgraded, but onUpgrade has been invoked.  Upgrading from version " + oldVersion + " to version " + newVersion + ".");
	}

	/**
	 * The connection is closed and the singleton cleared before deleting the file. The next
	 * getInstance creates a fresh, empty database.
	 */
	public void dropDB() {
		release();
		androidContext.deleteDatabase(DATABASE_NAME);      
	}

	public SQLiteDatabase getDb() {
		return m_oDb;
	}

	/**
	 * This must only be called while an instance exists, since s_oInstance is used without a
	 * check. Any SQLiteDatabase obtained earlier from getDb is closed afterwards.
	 */
	public static synchronized void release() {		
		s_oInstance.m_oDb.close();  
		s_oInstance = null;   
	}

	SQLiteDatabase m_oDb = null;
}
