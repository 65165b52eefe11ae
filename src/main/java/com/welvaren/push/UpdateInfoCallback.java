/*
 * Handles the reply to an info update for InfoManager. While retries are on and updateRetryCount
 * is at most 5, a failure calls updateInfo again; otherwise it resets the count and calls
 * onUpdateFailed.
 */
package com.welvaren.push;

import org.json.JSONException;
import org.json.JSONObject;

import com.httpkit.client.HttpResponse;
import com.httpkit.client.callback.HttpCallback;
import com.httpkit.error.HttpError;

class UpdateInfoCallback extends HttpCallback {
    final InfoManager infoManager;

    UpdateInfoCallback(InfoManager im){
        infoManager = im;
    }

    @Override
    public void onFailure(HttpError error, String message) {
        PushLog.logDebug("InfoManager", "http update info failed response! error:" + error + " msg:" + message);

        if (infoManager.retryOnFailure) {
            if (infoManager.updateRetryCount <= 5) {
                infoManager.updateInfo();
            }else {
                PushLog.logWarn("failed to update");
                infoManager.updateRetryCount = 0;
                infoManager.onUpdateFailed();
            }
        }else {
            // With retries off, the first failure gives up at once.
            infoManager.updateRetryCount = 0;
            infoManager.onUpdateFailed();
        }
    }

    @Override
    public void onSuccess(HttpResponse rsp) {
        // The parsed JSON is only logged, so even a body that fails to parse counts as success and
        // resets the retry count.
        JSONObject json;
        PushLog.logDebug("InfoManager", "HTTP update info Success!");

        try {
            json = new JSONObject((String) rsp.result);
            PushLog.logDebug("InfoManager", "HTTP get ret = json : " + json);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        infoManager.updateRetryCount = 0;
    }
}
