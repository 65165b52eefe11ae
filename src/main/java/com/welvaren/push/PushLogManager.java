/*
 * Reports push events to the server and keeps a local SQLite cache of unsent click reports.
 * startReporting builds the JSON payload and runs a LogSendTask at once and then every 30 seconds.
 * Each run calls sendLog, which caches "notify_click" payloads by key and posts them; on a "200"
 * reply, LogSendCallback removes the row and stops the timer. When the retries run out,
 * resendCachedLogs reads every cached row and schedules a LogPostTask for each one, and its
 * LogPostCallback deletes the row on success. The static appContext is set by startReporting or
 * resendCachedLogs and must be set before saveLog, removeLog or buildLogJson run.
 */
package com.welvaren.push;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.httpkit.HttpClient;
import com.httpkit.client.HttpMethod;
import com.httpkit.client.RequestParams;

import java.io.File;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

public class PushLogManager
{
  /**
   * Drives the repeating LogSendTask; startReporting replaces it, and LogSendCallback or the last
   * LogSendTask run cancels it.
   */
  static Timer sendTimer = null;
  /**
   * Holds the timer of the most recent row scheduled by resendCachedLogs; LogPostTask cancels and
   * clears it.
   */
  static Timer logTimer = null;
  /**
   * Send attempts left for the current report; startReporting resets it to defaultRetryCount and
   * LogSendTask decrements it.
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

  public static void resendCachedLogs(Context context)
  {
    if (context == null) {
      return;
    }
    appContext = context;
    String dataPath = appContext.getFilesDir().getAbsolutePath() + "/welvaren/push/";
    String dbPath = dataPath + "push_log.db";
    try
    {
      File localFile = new File(dataPath);
      // A missing directory means saveLog never ran, so there is nothing to resend; unlike
      // saveLog, this method creates nothing.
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
    Cursor countCursor = null;
    Cursor cursor = null;
    try
    {
      db = SQLiteDatabase.openOrCreateDatabase(dbPath, null);
      // Checking sqlite_master first avoids a query error when the database file exists but
      // log_table was never created. The early return still runs the finally block, which closes
      // the cursor and the database.
      countCursor = db.rawQuery("SELECT count(*) FROM sqlite_master WHERE type='table' AND name='log_table'", null);
      if ((countCursor.moveToFirst()) && (countCursor.getInt(0) == 0)) {
        return;
      }
      cursor = db.rawQuery("SELECT * FROM log_table", null);
      while (cursor.moveToNext())
      {
        String key = cursor.getString(cursor.getColumnIndex("key"));
        String time = cursor.getString(cursor.getColumnIndex("time"));
        String act = cursor.getString(cursor.getColumnIndex("act"));
        String flag = cursor.getString(cursor.getColumnIndex("flag"));
        String data = cursor.getString(cursor.getColumnIndex("data"));
        // Each row gets its own Timer and is posted once after 5000 ms; logTimer keeps only the
        // last of these timers.
        logTimer = new Timer();
        logTimer.schedule(new LogPostTask(key, act, time, flag, data), 5000L);
      }
    }
    catch (Exception localException2)
    {
      localException2.printStackTrace();
    }
    finally
    {
      if (countCursor != null) {
        try
        {
          countCursor.close();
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
   * Stores one log row unless a row with the same key already exists, so a
   * retried send does not add a duplicate. Needs appContext to be set first.
   */
  public static void saveLog(String key, String act, String time, String flag, String data)
  {
    // appContext is read outside the try, so calling this before startReporting or
    // resendCachedLogs has set it throws NullPointerException.
    String dataPath = appContext.getFilesDir().getAbsolutePath() + "/welvaren/push/";
    String dbPath = dataPath + "push_log.db";
    try
    {
      File localFile = new File(dataPath);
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
      localSQLiteDatabase = SQLiteDatabase.openOrCreateDatabase(dbPath, null);
      // The table is created on first use, and that table is what the sqlite_master check in
      // resendCachedLogs looks for.
      localSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS log_table (_id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT ,act TEXT, time TEXT,flag TEXT, data TEXT)");
      localCursor = localSQLiteDatabase.rawQuery("SELECT * FROM log_table WHERE key=?", new String[] { key });
      if (localCursor.getCount() > 0) {
        return;
      }
      ContentValues localContentValues = new ContentValues();
      localContentValues.put("key", key);
      localContentValues.put("act", act);
      localContentValues.put("time", time);
      localContentValues.put("flag", flag);
      localContentValues.put("data", data);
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

  private static JSONObject buildLogJson(Context context, String act, String msgId)
  {
    long eventTime = System.currentTimeMillis() / 1000L;
    ConnectivityManager localConnectivityManager = (ConnectivityManager)appContext.getSystemService("connectivity");
    // getActiveNetworkInfo returns null when no network is active; getTypeName then throws
    // NullPointerException, which the inner catch below handles by giving nm null.
    NetworkInfo localNetworkInfo = localConnectivityManager.getActiveNetworkInfo();
    TelephonyManager localTelephonyManager = null;
    String deviceId = null;
    try
    {
      localTelephonyManager = (TelephonyManager)appContext.getSystemService("phone");
      deviceId = localTelephonyManager.getDeviceId();
    }
    catch (Exception localException1)
    {
      localException1.printStackTrace();
    }
    // If the device id lookup returns null or fails, a fixed string is used instead, so did is
    // always filled.
    if (deviceId == null) {
      deviceId = "000000000000";
    }
    JSONObject logJson = new JSONObject();
    JSONObject dataJson = new JSONObject();
    JSONObject eventJson = new JSONObject();
    JSONObject commonJson = new JSONObject();
    // InfoManager is built from the passed context, while the system services above come from
    // appContext, which startReporting sets to that same context first.
    InfoManager localInfoManager = new InfoManager(context);
    try
    {
      eventJson.put("appid", localInfoManager.appId);
      eventJson.put("appuid", localInfoManager.appUid);
      eventJson.put("uid", localInfoManager.uid);
      eventJson.put("appVersion", localInfoManager.appVersion);
      eventJson.put("eventTime", eventTime);
      try
      {
        eventJson.put("nm", localNetworkInfo.getTypeName());
      }
      catch (Exception localException2)
      {
        eventJson.put("nm", null);
      }
      eventJson.put("sdkVersion", "3.0.1.2");
      commonJson.put("device", DeviceInfo.getModel());
      commonJson.put("did", deviceId);
      commonJson.put("msgId", msgId);
      // The result nests as {"data": {act: event fields, "common": {device, did, msgId}}}, so the
      // event block is keyed by the act name, for example "notify_click".
      dataJson.put(act, eventJson);
      dataJson.put("common", commonJson);
      logJson.put("data", dataJson);
    }
    catch (JSONException localException3)
    {
      localException3.printStackTrace();
      return null;
    }
    return logJson;
  }

  public void startReporting(Context context, String act, String msgId)
  {
    // The start event is recorded before the null and empty checks, so it is written even for
    // reports that are then dropped.
    if ("notify_click".equals(act)) {
      EventStore.saveEvent(context, "2000", act + "_" + msgId, "start sendLog");
    }
    if ((context == null) || (DeviceInfo.isEmpty(act))) {
      return;
    }
    appContext = context;
    final String url = ServerConfig.cloudUrlBackup;
    final JSONObject logJson = buildLogJson(context, act, msgId);
    // Cancelling the previous timer means only the most recent report is retried; an earlier
    // report still in its retry cycle stops.
    if (sendTimer != null)
    {
      sendTimer.cancel();
      sendTimer = null;
    }
    sendTimer = new Timer();
    retryCount = defaultRetryCount;
    // With a delay of 0 and a period of 30000 ms, the first send happens at once and up to two
    // more follow 30 seconds apart.
    sendTimer.schedule(new LogSendTask(this, context, logJson, url, act, msgId), 0L, 30000L);
  }

  /**
   * Signs the payload with md5(json + seconds + key). The cache key is md5(act + msgId), so the
   * same click always maps to the same row.
   */
  static void sendLog(Context context, JSONObject logJson, String url, String act, String msgId)
  {
    // The seconds are cast to int, and the same time string is both signed and sent.
    String time = String.valueOf((int)(System.currentTimeMillis() / 1000L));
    RequestParams params = new RequestParams();
    String flag = DeviceInfo.md5(logJson.toString() + time + "YOUR_LOG_SIGN_KEY");
    params.addBodyParameter("act", "log");
    params.addBodyParameter("time", time);
    params.addBodyParameter("flag", flag);
    params.addBodyParameter("data", logJson.toString());
    String key = DeviceInfo.md5(act + msgId);
    // A click is cached before the request goes out, so it survives a failed or lost reply. The
    // stored act is "log", which matches what postLog later sends.
    if ("notify_click".equals(act)) {
      saveLog(key, "log", time, flag, logJson.toString());
    }
    HttpClient client = new HttpClient("Mozilla/5.0 (Linux; U; Android %s) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 %sSafari/533.1");
    client.a(100L);
    // The result arrives asynchronously in LogSendCallback, which gets the same key that was used
    // for the cached row.
    client.send(HttpMethod.POST, url, params, new LogSendCallback(key, act, context, msgId));
  }

  static void removeLog(String key)
  {
    SQLiteDatabase db = null;
    Cursor cursor = null;
    try
    {
      // Opens the database at the same path saveLog writes to; an unset appContext throws inside
      // the try, and the exception is only printed.
      String dataPath = appContext.getFilesDir().getAbsolutePath() + "/welvaren/push/";
      String dbPath = dataPath + "push_log.db";
      db = SQLiteDatabase.openOrCreateDatabase(dbPath, null);
      db.delete("log_table", "key=?", new String[] { key });
      cursor = db.rawQuery("SELECT * FROM log_table WHERE key=?", new String[] { key });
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
   * Resends a cached row's stored act, time, flag and data unchanged, so the signature made at the
   * first send is reused; LogPostCallback removes the row on a "200" reply.
   */
  static void postLog(String key, String act, String time, String flag, String data)
  {
    RequestParams params = new RequestParams();
    params.addBodyParameter("act", act);
    params.addBodyParameter("time", time);
    params.addBodyParameter("flag", flag);
    params.addBodyParameter("data", data);
    new HttpClient().send(HttpMethod.POST, ServerConfig.cloudUrlBackup, params, new LogPostCallback(key));
  }
}
