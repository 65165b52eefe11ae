/*
 * Wraps the Huawei push agent's PushManager to request a token and to set or delete tags, logging
 * each call through PushLog. The token lives in a static field that setToken fills, and
 * requestToken asks the agent again only while that field is still null. Each tag call returns
 * false when the agent throws PushException and true otherwise.
 */
package com.welvaren.push;

import android.content.Context;

import com.huawei.android.pushagent.PushException;
import com.huawei.android.pushagent.api.PushManager;

import java.util.ArrayList;
import java.util.HashMap;

public class HuaweiPushManager
{
  public static String token;

  public static void requestToken(Context appContext)
  {
    PushLog.logDebug("request huawei push service token");
    // Once setToken has stored a token, later requests are skipped; passing null to setToken
    // allows a new request.
    if (token == null) {
      PushManager.requestToken(appContext);
    }
  }

  public static void setToken(String token)
  {
    HuaweiPushManager.token = token;
  }

  public static boolean setTag(Context appContext, String key, String value)
  {
    PushLog.logDebug("set tag:" + key);
    HashMap localHashMap = new HashMap();
    localHashMap.put(key, value);
    try
    {
      PushManager.setTags(appContext, localHashMap);
    }
    catch (PushException localPushException)
    {
      localPushException.printStackTrace();
      return false;
    }
    return true;
  }

  /**
   * Deletes the tag's key through the agent.
   */
  public static boolean unsetTag(Context appContext, String key, String value)
  {
    PushLog.logDebug("unset tag:" + key);
    HashMap localHashMap = new HashMap();
    localHashMap.put(key, value);
    try
    {
      PushManager.deleteTags(appContext, new ArrayList(localHashMap.keySet()));
    }
    catch (PushException localPushException)
    {
      localPushException.printStackTrace();
      return false;
    }
    return true;
  }
}
