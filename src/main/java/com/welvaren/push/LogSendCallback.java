/*
 * Handles the server reply to a log send started by PushLogManager.sendLog. A reply whose JSON
 * code is "200" stops the repeating send timer and deletes the cached row for the key; for
 * "notify_click" it also records a success event. A failed request is only logged, plus a failure
 * event for "notify_click", so the timer and the cached row stay in place for further attempts.
 */
package com.welvaren.push;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import com.httpkit.client.HttpResponse;
import com.httpkit.client.callback.HttpCallback;
import com.httpkit.error.HttpError;

final class LogSendCallback extends HttpCallback {
    final String key;
    final String act;
    final Context context;
    final String msgId;

    LogSendCallback(String key, String act, Context context, String msgId) {
        this.key = key;
        this.act = act;
        this.context = context;
        this.msgId = msgId;
    }

    // request failed
    @Override
    public void onFailure(HttpError error, String message) {
        PushLog.logDebug("LogManager", "error:" + message);
        if ("notify_click".equals(act)) {
            EventStore.saveEvent(context, "2001", (new StringBuilder()).append(act).append("_").append(msgId).toString(), "sendLog failure");
        }
    }

    // request succeeded
    @Override
    public void onSuccess(HttpResponse httpresponse) {
        try {
            if (httpresponse.result != null && !"".equals(httpresponse.result)) {
                JSONObject jobj = new JSONObject((String)httpresponse.result);
                if (!jobj.isNull("code")) {
                    String code = jobj.getString("code");
                    PushLog.logDebug("LogManager", (new StringBuilder()).append("code:").append(code).toString());
                    if ("200".equals(code)) {
                        // Cancelling sendTimer ends the remaining LogSendTask retries, so the
                        // resend of cached logs that the last retry would trigger does not run.
                        if (PushLogManager.sendTimer != null) {
                            PushLogManager.sendTimer.cancel();
                            PushLogManager.sendTimer = null;
                        }
                        PushLogManager.removeLog(key);
                        // Only "notify_click" sends are cached and tracked as events, so only they
                        // get the success event.
                        if ("notify_click".equals(act)) {
                            EventStore.saveEvent(context, "2001", (new StringBuilder()).append(act).append("_").append(msgId).toString(), "sendLog success");
                        }
                    }
                }
            }
        } catch (JSONException jsonexception) {
            jsonexception.printStackTrace();
        }
    }
}
