/*
 * Handles an HTTP reply by logging its "code" field, plus an ok line when the code is "1".
 * Failures are ignored and InfoManager is left untouched.
 */
package com.welvaren.push;

import org.json.JSONObject;

import com.httpkit.client.HttpResponse;
import com.httpkit.client.callback.HttpCallback;
import com.httpkit.error.HttpError;

class SendInfoCallback extends HttpCallback {
    final InfoManager infoManager;

    SendInfoCallback(InfoManager im){
        infoManager = im;
    }

    @Override
    public void onFailure(HttpError error, String message) {
    }

    @Override
    public void onSuccess(HttpResponse rsp) {
        // Parse and cast errors are caught and printed, so a bad reply ends like a silent failure.
        try {
            JSONObject json = new JSONObject((String) rsp.result);
            if (json.has("code")) {
                String code = json.getString("code");
                PushLog.logDebug("InfoManager", "code:" + code);
                if ("1".equals(code)) {
                    PushLog.logDebug("InfoManager", "sendAppInfo ok");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
