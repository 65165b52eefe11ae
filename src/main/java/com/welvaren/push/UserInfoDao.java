/*
 * Wraps the SQLite table of push user info: open creates the helper and a writable database, the
 * data methods use it, and close releases it. The update methods touch only the row with _id 1, so
 * that row must already have been inserted.
 */
package com.welvaren.push;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class UserInfoDao {

	private final Context context;
	/**
	 * Both stay null until open runs; every data method uses db directly, so calling one before
	 * open throws NullPointerException.
	 */
	private UserInfoDbHelper dbHelper;
	private SQLiteDatabase db;

	public UserInfoDao(Context ctx) {
		this.context = ctx;
	}

	// insert a userInfo into the database
	public long insertUserInfo(String app_id, String uid, String app_version,
			String family_id,String app_uid,String pkg_name, String thirdparty_id) {
		PushLog.logDebug("DatabaseUtil", "appId:" + app_id);
		PushLog.logDebug("DatabaseUtil", "uid:" + uid);
		PushLog.logDebug("DatabaseUtil", "appVer:" + app_version);
		PushLog.logDebug("DatabaseUtil", "family:" + family_id);
		PushLog.logDebug("DatabaseUtil", "appuid:" + app_uid);
		PushLog.logDebug("DatabaseUtil", "pkgName:" + pkg_name);
		PushLog.logDebug("DatabaseUtil", "mThirdPartId:" + thirdparty_id);

		ContentValues initialValues = new ContentValues();
		initialValues.put(UserInfoDbHelper.APPID, app_id);
		initialValues.put(UserInfoDbHelper.UID, uid);
		initialValues.put(UserInfoDbHelper.APPVERSION, app_version);
		initialValues.put(UserInfoDbHelper.FAMILYID, family_id);
		initialValues.put(UserInfoDbHelper.APPUID, app_uid);
		initialValues.put(UserInfoDbHelper.PKGNAME, pkg_name);
		initialValues.put(UserInfoDbHelper.THIRDPARTID, thirdparty_id);

		// Returns the new row's id, or -1 if SQLite rejected the insert.
		return db.insert(UserInfoDbHelper.USERINFO_TABLE, null, initialValues);
	}

	// open sqlite connection
	public UserInfoDao open() {
		dbHelper = new UserInfoDbHelper(context);
		db = dbHelper.getWritableDatabase();
		return this;
	}

	// update a field
	public boolean updateField(String field, String value) {
		// field must be one of the column names in UserInfoDbHelper. Returns false when no row has
		// _id 1, e.g. before the first insert.
		ContentValues args = new ContentValues();
		args.put(field, value);
		// update table set field=value where _id=1
		return db.update(UserInfoDbHelper.USERINFO_TABLE, args, "_id=1", null) > 0;
	}

	// close sqlite
	public void close() {
		// Closing the helper closes the database it opened; a close before open does nothing.
		if (dbHelper != null) {
			dbHelper.close();
		}
	}

	// update user info
	public boolean updateUserInfo(String app_id, String uid,
			String app_version, String family_id,String app_uid,String pkg_name,String thirdparty_id) {

		ContentValues args = new ContentValues();
		args.put(UserInfoDbHelper.APPID, app_id);
		args.put(UserInfoDbHelper.UID, uid);
		args.put(UserInfoDbHelper.APPVERSION, app_version);
		args.put(UserInfoDbHelper.FAMILYID, family_id);
		args.put(UserInfoDbHelper.APPUID, app_uid);
		args.put(UserInfoDbHelper.PKGNAME, pkg_name);
		args.put(UserInfoDbHelper.THIRDPARTID, thirdparty_id);
		// update table set (args name key)=(args value) where _id=1
		return db.update(UserInfoDbHelper.USERINFO_TABLE, args, "_id=1", null) > 0;
	}

	public Cursor queryUserInfo() {
		// Returns every row with all columns; the caller must close the cursor.
		return db.rawQuery("SELECT * FROM "+ UserInfoDbHelper.USERINFO_TABLE,null);
	}

}
