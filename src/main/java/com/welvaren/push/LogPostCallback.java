/*
 * Handles the server reply to a cached log row that is posted again, and deletes that row from the
 * local store when the reply's JSON code is "200".
 */
package com.welvaren.push;

import org.json.JSONException;
import org.json.JSONObject;

import com.httpkit.client.HttpResponse;
import com.httpkit.client.callback.HttpCallback;
import com.httpkit.error.HttpError;

final class LogPostCallback extends HttpCallback
{
  final String key;

  LogPostCallback(String key)
  {
    this.key = key;
  }

  // request failed
  @Override
  public void onFailure(HttpError error, String message)
  {
    PushLog.logDebug("LogManager", "error:" + message);
  }

  // request succeeded
  @Override
  public void onSuccess(HttpResponse rsp)
  {
    try
    {
      // An empty or missing body, a failed request, or any other code leaves the row cached, so a
      // later resend can try it again.
      if ((rsp.result == null) || ("".equals(rsp.result))) {
        return;
      }
      JSONObject localJSONObject = new JSONObject((String)rsp.result);
      if (!localJSONObject.isNull("code"))
      {
        String code = localJSONObject.getString("code");
        if ("200".equals(code)) {
          PushLogManager.removeLog(this.key);
        }
      }
    }
    catch (JSONException localJSONException)
    {
      localJSONException.printStackTrace();
    }
  }
}
