package com.welvaren.push;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.io.File;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends push event logs to the server every 30 seconds, up to three tries, and keeps
 * "notify_click" logs in a local SQLite table so they can be posted again later.
 */
public class PushLogManager
{
  static Timer sendTimer = null;
  static Timer logTimer = null;
  /**
   * Counts down in LogSendTask, once per timer tick, and is reset to defaultRetryCount by
   * startReporting.
   */
  static int retryCount = 3;
  private static int defaultRetryCount = 3;
  private static Context appContext;
  private static PushLogManager instance;

  public static synchronized PushLogManager getInstance()
  {
    if (instance == null) {
      instance = new PushLogManager();
    }
    return instance;
  }

  /**
   * Posts every row still in log_table, each on its own timer 5 seconds from now. Does nothing if
   * the push folder or the table does not exist yet.
   */
  public static void resendCachedLogs(Context paramContext)
  {
    if (paramContext == null) {
      return;
    }
    // Stored so that saveLog and removeLog, which take no Context, can find the database path.
    appContext = paramContext;
    String str1 = "";
    str1 = appContext.getFilesDir().getAbsolutePath() + "/welvaren/push/";
    String str2 = str1 + "push_log.db";
    try
    {
      File localFile = new File(str1);
      // Unlike saveLog, this never creates the folder, so an empty install opens no database.
      if (!localFile.exists()) {
        return;
      }
    }
    catch (Exception localException1)
    {
      PushLog.logDebug("PushClientService", "mkdir error : " + localException1);
      return;
    }
    SQLiteDatabase db = null;
    Cursor localCursor1 = null;
    Cursor cursor = null;
    try
    {
      db = SQLiteDatabase.openOrCreateDatabase(str2, null);
      localCursor1 = db.rawQuery("SELECT count(*) FROM sqlite_master WHERE type='table' AND name='log_table'", null);
      // With no log_table, the SELECT below would throw, so the method returns early.
      if ((localCursor1.moveToFirst()) && (localCursor1.getInt(0) == 0)) {
        return;
      }
      cursor = db.rawQuery("SELECT * FROM log_table", null);
      while (cursor.moveToNext())
      {
        String str3 = cursor.getString(cursor.getColumnIndex("key"));
        String str4 = cursor.getString(cursor.getColumnIndex("time"));
        String str5 = cursor.getString(cursor.getColumnIndex("act"));
        String str6 = cursor.getString(cursor.getColumnIndex("flag"));
        String str7 = cursor.getString(cursor.getColumnIndex("data"));
        // Each row replaces the static logTimer, so afterwards logTimer points only at the last
        // row's timer, while every earlier timer still fires once.
        logTimer = new Timer();
        logTimer.schedule(new LogPostTask(str3, str5, str4, str6, str7), 5000L);
      }
    }
    catch (Exception localException2)
    {
      localException2.printStackTrace();
    }
    finally
    {
      if (localCursor1 != null) {
        try
        {
          localCursor1.close();
        }
        catch (Exception localException5)
        {
          localException5.printStackTrace();
        }
      }
      if (cursor != null) {
        try
        {
          cursor.close();
        }
        catch (Exception localException7)
        {
          localException7.printStackTrace();
        }
      }
      if ((db != null) && (db.isOpen())) {
        try
        {
          db.close();
        }
        catch (Exception localException8)
        {
          localException8.printStackTrace();
        }
      }
    }
  }

  /**
   * Stores one log row keyed by paramString1 unless a row with that key already exists, so a
   * retried send does not add a duplicate. Needs appContext to be set first.
   */
  public static void saveLog(String paramString1, String paramString2, String paramString3, String paramString4, String paramString5)
  {
    String str1 = "";
    str1 = appContext.getFilesDir().getAbsolutePath() + "/welvaren/push/";
    String str2 = str1 + "push_log.db";
    try
    {
      File localFile = new File(str1);
      if (!localFile.exists()) {
        localFile.mkdirs();
      }
    }
    catch (Exception localException1)
    {
      PushLog.logDebug("PushClientService", "mkdir error : " + localException1);
      return;
    }
    SQLiteDatabase localSQLiteDatabase = null;
    Cursor localCursor = null;
    try
    {
      localSQLiteDatabase = SQLiteDatabase.openOrCreateDatabase(str2, null);
      // The table is created here on first save, and that is the only place it is created.
      localSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS log_table (_id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT ,act TEXT, time TEXT,flag TEXT, data TEXT)");
      localCursor = localSQLiteDatabase.rawQuery("SELECT * FROM log_table WHERE key=?", new String[] { paramString1 });
      if (localCursor.getCount() > 0) {
        return;
      }
      ContentValues localContentValues = new ContentValues();
      localContentValues.put("key", paramString1);
      localContentValues.put("act", paramString2);
      localContentValues.put("time", paramString3);
      localContentValues.put("flag", paramString4);
      localContentValues.put("data", paramString5);
      localSQLiteDatabase.insert("log_table", null, localContentValues);
    }
    catch (Exception localException2)
    {
      localException2.printStackTrace();
    }
    finally
    {
      if (localCursor != null) {
        try
        {
          localCursor.close();
        }
        catch (Exception localException4)
        {
          localException4.printStackTrace();
        }
      }
      if ((localSQLiteDatabase != null) && (localSQLiteDatabase.isOpen())) {
        try
        {
          localSQLiteDatabase.close();
        }
        catch (Exception localException6)
        {
          localException6.printStackTrace();
        }
      }
    }
  }

  /**
   * Builds {"data": {<act>: event fields, "common": device fields}}. The event time is in seconds,
   * and the device id falls back to twelve zeros when it cannot be read.
   */
  private static JSONObject buildLogJson(Context paramContext, String paramString1, String paramString2)
  {
    long l = System.currentTimeMillis() / 1000L;
    ConnectivityManager localConnectivityManager = (ConnectivityManager)appContext.getSystemService("connectivity");
    NetworkInfo localNetworkInfo = localConnectivityManager.getActiveNetworkInfo();
    TelephonyManager localTelephonyManager = null;
    String str = null;
    try
    {
      localTelephonyManager = (TelephonyManager)appContext.getSystemService("phone");
      str = localTelephonyManager.getDeviceId();
    }
    catch (Exception localException1)
    {
      localException1.printStackTrace();
    }
    if (str == null) {
      str = "000000000000";
    }
    JSONObject localJSONObject1 = new JSONObject();
    JSONObject localJSONObject2 = new JSONObject();
    JSONObject localJSONObject3 = new JSONObject();
    JSONObject localJSONObject4 = new JSONObject();
    InfoManager localInfoManager = new InfoManager(paramContext);
    try
    {
      localJSONObject3.put("appid", localInfoManager.appId);
      localJSONObject3.put("appuid", localInfoManager.appUid);
      localJSONObject3.put("uid", localInfoManager.uid);
      localJSONObject3.put("appVersion", localInfoManager.appVersion);
      localJSONObject3.put("eventTime", l);
      try
      {
        // With no active network, getActiveNetworkInfo returns null, and "nm" is then written as
        // null.
        localJSONObject3.put("nm", localNetworkInfo.getTypeName());
      }
      catch (Exception localException2)
      {
        localJSONObject3.put("nm", null);
      }
      localJSONObject3.put("sdkVersion", "3.0.1.2");
      localJSONObject4.put("device", DeviceInfo.getModel());
      localJSONObject4.put("did", str);
      localJSONObject4.put("msgId", paramString2);
      localJSONObject2.put(paramString1, localJSONObject3);
      localJSONObject2.put("common", localJSONObject4);
      localJSONObject1.put("data", localJSONObject2);
    }
    catch (JSONException localException3)
    {
      localException3.printStackTrace();
      return null;
    }
    return localJSONObject1;
  }

  /**
   * Starts, or restarts, the periodic send for one event. Any earlier send timer is cancelled
   * first, so only the latest event keeps retrying.
   */
  public void startReporting(Context paramContext1, String paramString, String paramContext2)
  {
    if ("notify_click".equals(paramString)) {
      // The click is recorded before the null check, so even a call with a missing context or act
      // leaves this trace.
      EventStore.saveEvent(paramContext1, "2000", paramString + "_" + paramContext2, "start sendLog");
    }
    if ((paramContext1 == null) || (DeviceInfo.isEmpty(paramString))) {
      return;
    }
    appContext = paramContext1;
    final String str = ServerConfig.cloudUrlBackup;
    final JSONObject localJSONObject = buildLogJson(paramContext1, paramString, paramContext2);
    if (sendTimer != null)
    {
      sendTimer.cancel();
      sendTimer = null;
    }
    sendTimer = new Timer();
    retryCount = defaultRetryCount;
    // Runs immediately and then every 30 seconds. LogSendTask stops the timer after retryCount
    // runs, or LogSendCallback stops it on a code 200 reply.
    sendTimer.schedule(new LogSendTask(this, paramContext1, localJSONObject, str, paramString, paramContext2), 0L, 30000L);
  }

  /**
   * Signs the payload with md5(json + seconds + key). The cache key is md5(act + clientId), so the
   * same click always maps to the same row.
   */
  static void sendLog(Context paramContext, JSONObject paramJSONObject, String paramString1, String paramString2, String paramString3)
  {
    String str1 = String.valueOf((int)(System.currentTimeMillis() / 1000L));
    com.b.c.g localParams = new com.b.c.g();
    String str2 = DeviceInfo.md5(paramJSONObject.toString() + str1 + "YOUR_LOG_SIGN_KEY");
    localParams.a("act", "log");
    localParams.a("time", str1 + "");
    localParams.a("flag", str2);
    localParams.a("data", paramJSONObject.toString());
    String str3 = DeviceInfo.md5(paramString2 + paramString3);
    if ("notify_click".equals(paramString2)) {
      // Only clicks are cached, so that a later resendCachedLogs can post them again if every live
      // attempt fails.
      saveLog(str3, "log", str1 + "", str2, paramJSONObject.toString());
    }
    com.b.a_2 localClient = new com.b.a_2("Mozilla/5.0 (Linux; U; Android %s) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 %sSafari/533.1");
    localClient.a(100L);
    localClient.a(com.b.c.b.d.POST, paramString1, localParams, new LogSendCallback(str3, paramString2, paramContext, paramString3));
  }

  /**
   * Deletes the row with this key. If a row with that key is still found after the delete, the
   * whole table is cleared.
   */
  static void removeLog(String paramString)
  {
    SQLiteDatabase db = null;
    Cursor cursor = null;
    try
    {
      String str1 = "";
      str1 = appContext.getFilesDir().getAbsolutePath() + "/welvaren/push/";
      String str2 = str1 + "push_log.db";
      db = SQLiteDatabase.openOrCreateDatabase(str2, null);
      db.delete("log_table", "key=?", new String[] { paramString });
      cursor = db.rawQuery("SELECT * FROM log_table WHERE key=?", new String[] { paramString });
      if (cursor.moveToNext()) {
        db.delete("log_table", null, null);
      }
    }
    catch (Exception localException2)
    {
      localException2.printStackTrace();
    }
    finally
    {
      if (cursor != null) {
        try
        {
          cursor.close();
        }
        catch (Exception localException4)
        {
          localException4.printStackTrace();
        }
      }
      if ((db != null) && (db.isOpen())) {
        try
        {
          db.close();
        }
        catch (Exception localException6)
        {
          localException6.printStackTrace();
        }
      }
    }
  }

  /**
   * Posts a cached row again with its stored time and signature, and removes the row once the
   * server answers 200.
   */
  static void postLog(String paramString1, String paramString2, String paramString3, String paramString4, String paramString5)
  {
    com.b.c.g localParams = new com.b.c.g();
    localParams.a("act", paramString2);
    localParams.a("time", paramString3);
    localParams.a("flag", paramString4);
    localParams.a("data", paramString5);
    String str = ServerConfig.cloudUrlBackup;
    new com.b.a_2().a(com.b.c.b.d.POST, str, localParams, new LogPostCallback(paramString1));
  }
}
