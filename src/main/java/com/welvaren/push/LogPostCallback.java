package com.welvaren.push;

import org.json.JSONException;
import org.json.JSONObject;

import com.httpkit.client.HttpResponse;
import com.httpkit.client.callback.HttpCallback;
import com.httpkit.error.HttpError;

/**
 * Handles the reply to a cached-log post. The stored string is the row key that is deleted when
 * the server answers 200.
 */
final class LogPostCallback extends HttpCallback
{
  final String paramContext1;

  LogPostCallback(String paramString)
  {
    this.paramContext1 = paramString;
  }

  // request failed
  @Override
  public void onFailure(HttpError paramError, String paramString)
  {
    PushLog.logDebug("LogManager", "error:" + paramString);
  }

  // request succeeded
  @Override
  public void onSuccess(HttpResponse paramHttpResponse)
  {
    try
    {
      // An empty body is neither success nor failure, so the row is kept for the next resend.
      if ((paramHttpResponse.result == null) || ("".equals(paramHttpResponse.result))) {
        return;
      }
      JSONObject localJSONObject = new JSONObject((String)paramHttpResponse.result);
      if (!localJSONObject.isNull("code"))
      {
        String str = localJSONObject.getString("code");
        if ("200".equals(str)) {
          PushLogManager.removeLog(this.paramContext1);
        }
      }
    }
    catch (JSONException localJSONException)
    {
      localJSONException.printStackTrace();
    }
  }
}
