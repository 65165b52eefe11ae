/*
 * Creates and opens the SQLite database that UserInfoDao uses, holding one user info table whose
 * column names are the constants below.
 */
package com.welvaren.push;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

class UserInfoDbHelper extends SQLiteOpenHelper {

    public static final String USERINFO_TABLE = "userInfo_table";
    public static final String APPID = "APPID";
    public static final String UID = "UID";
    public static final String APPVERSION = "GAMEVERSION";
    public static final String FAMILYID = "FAMILY";
    public static final String APPUID = "APPUID";
    public static final String PKGNAME = "PKGNAME";
    public static final String THIRDPARTID = "THIRDPARTID";

    /**
     * An autoincrement _id key plus seven text columns; in a new table the first inserted row gets
     * _id 1, the row UserInfoDao updates.
     */
    private static final String CREATE_USERINFO_TABLE = "create table if not exists "
            +USERINFO_TABLE
            +" (_id integer primary key autoincrement, "
            +APPID
            +" text, "
            +UID
            +" text, "
            +APPVERSION
            +" text, "
            +FAMILYID
            +" text, "
            +APPUID
            +" text,"
            +PKGNAME
            +" text,"
            +THIRDPARTID
            +" text) ";
    // 数据库名
    private static final String DBNAME = "push_user_info";
    // 数据库版本
    private static final int VERSION = 1;



    // constructor
    UserInfoDbHelper(Context context) {
        super(context, DBNAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i("DatabaseUtil", "Creating DataBase: " + CREATE_USERINFO_TABLE);
        // SQLiteOpenHelper calls onCreate only when the database file is first created; "if not
        // exists" leaves an existing table alone.
        db.execSQL(CREATE_USERINFO_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only logs, so raising VERSION leaves the existing table and data as they are.
        Log.w("DatabaseUtil", "Upgrading database from version " + oldVersion  + " to "
                + newVersion);

   }

}
