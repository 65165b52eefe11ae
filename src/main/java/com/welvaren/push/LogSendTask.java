/*
 * Timer task that PushLogManager.startReporting runs repeatedly; each run counts down the shared
 * retryCount and sends the log once more.
 */
package com.welvaren.push;

import android.content.Context;

import java.util.TimerTask;

import org.json.JSONObject;

class LogSendTask extends TimerTask {
    final PushLogManager manager;
    final Context context;
    final JSONObject logJson;
    final String url;
    final String act;
    final String msgId;

    LogSendTask(PushLogManager pLogManager, Context ctx, JSONObject jsonobject, String url, String act, String msgId) {
        manager = pLogManager;
        context = ctx;
        logJson = jsonobject;
        this.url = url;
        this.act = act;
        this.msgId = msgId;
    }

    @Override
    public void run() {
        PushLogManager.retryCount--;
        PushLogManager.sendLog(context, logJson, url, act, msgId);
        // With retryCount reset to 3, runs at 0, 30 and 60 seconds leave it at 2, 1 and 0, and the
        // third run stops the timer and posts any cached rows.
        if(PushLogManager.retryCount <= 0) {
            if(PushLogManager.sendTimer != null) {
                PushLogManager.sendTimer.cancel();
            }
            PushLogManager.resendCachedLogs(context);
        }
    }
}
