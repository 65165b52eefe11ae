/*
 * Gates Android logging behind a static enabled switch that starts false. Every logDebug, logWarn
 * and logError call stays silent until checkDebugFile finds the marker file on mounted external
 * storage. Calls without a tag use defaultTag.
 */
package com.welvaren.push;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;

public class PushLog
{
  /**
   * Once checkDebugFile sets it to true, nothing here sets it back, so logging stays on for the
   * rest of the process.
   */
  public static boolean enabled = false;

  public static boolean traceEnabled = false;

  public static String defaultTag = "PUSH CLIENT";

  /**
   * Switches logging on when a file named welvaren.push.log is present in external storage, and then
   * shows the stored event log in a long toast.
   */
  public static void checkDebugFile(Context paramContext)
  {
    try
    {
      // "mounted" is the external storage state string for usable media; when storage is absent
      // nothing changes and logging stays off.
      if (Environment.getExternalStorageState().equals("mounted"))
      {
        String str = Environment.getExternalStorageDirectory().toString() + "/welvaren.push.log";
        File localFile = new File(str);
        if (localFile.exists())
        {
          enabled = true;
          if (paramContext != null) {
            Toast.makeText(paramContext, EventStore.getEventsLog(paramContext), Toast.LENGTH_LONG).show();
          }
        }
      }
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
  }

  public static void logDebug(String paramString)
  {
    if (enabled) {
      Log.d(defaultTag, paramString);
    }
  }

  public static void logDebug(String paramString1, String paramString2)
  {
    if (enabled) {
      Log.d(paramString1, paramString2);
    }
  }

  public static void logWarn(String paramString)
  {
    if (enabled) {
      Log.w(defaultTag, paramString);
    }
  }

  public static void logWarn(String paramString1, String paramString2)
  {
    if (enabled) {
      Log.w(paramString1, paramString2);
    }
  }

  public static void logError(String paramString1, String paramString2)
  {
    if (enabled) {
      Log.e(paramString1, paramString2);
    }
  }
}
