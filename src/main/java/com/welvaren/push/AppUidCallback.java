/*
 * Handles the HTTP reply to an app UID request and updates InfoManager's appUid, retry count and
 * in-progress flag. A failure or an empty UID requests again while appUidRetryCount is at most 5;
 * past that it resets the state and calls onAppUidFailed. A non-empty UID is saved and handed to
 * the push channel chosen by InfoManager.osType. Then updateInfo and sendAppInfo run.
 */
package com.welvaren.push;

import org.json.JSONException;
import org.json.JSONObject;

import com.httpkit.client.HttpResponse;
import com.httpkit.client.callback.HttpCallback;
import com.httpkit.error.HttpError;

class AppUidCallback extends HttpCallback {

    final InfoManager infoManager;

    AppUidCallback(InfoManager im){
        infoManager = im;
    }

    @Override
    public void onFailure(HttpError error, String message) {
        PushLog.logDebug("InfoManager", "http get appuid failed response! error:" + error + " msg:" + message);
        // With retries off, the first failure resets the count and ends the attempt at once.
        if (infoManager.retryOnFailure) {
            if (infoManager.appUidRetryCount <= 5) {
                infoManager.requestAppUid();
                infoManager.isGettingAppUid = true;
            }else {
                PushLog.logWarn("failed to get appuid");
                infoManager.appUidRetryCount = 0;
                infoManager.isGettingAppUid = false;
                infoManager.onAppUidFailed();
            }
        }else {
            infoManager.appUidRetryCount = 0;
            infoManager.isGettingAppUid = false;
            infoManager.onAppUidFailed();
        }
    }

    @Override
    public void onSuccess(HttpResponse rsp) {
        PushLog.logDebug("InfoManager", "http get appuid success response!");
        try {
            JSONObject json = new JSONObject((String) rsp.result);
            PushLog.logDebug("InfoManager", "appuid json response: "+ json);
            // A reply without a "result" key skips every branch below and reaches the final reset
            // without setting appUid or calling onAppUidFailed.
            if (json.has("result")) {
                infoManager.appUid = json.getString("result");
                // isEmpty also rejects whitespace and the literal word "null", so
                // {"result":"null"} takes the retry branch.
                if (!DeviceInfo.isEmpty(infoManager.appUid)) {
                    infoManager.saveAppUid();
                    // The default OS reconnects PushClientService, while Xiaomi and Huawei devices
                    // register with their vendor push instead.
                    if(InfoManager.osType == OsType.OS_DEFAULT){
                        PushClientService.ReConnect();
                    }else if(InfoManager.osType == OsType.OS_XIAOMI){
                        XiaomiPush.register(InfoManager.appContext, infoManager.appUid, infoManager.appId);
                    }else if(InfoManager.osType == OsType.OS_HUAWEI){
                    	HuaweiPushManager.requestToken(InfoManager.appContext);
                    }
                    infoManager.updateInfo();
                    infoManager.sendAppInfo();
                }else {
                    if (infoManager.appUidRetryCount <= 5) {
                        infoManager.requestAppUid();
                        infoManager.isGettingAppUid = true;
                        // The retry keeps its count, so an empty answer is retried a bounded
                        // number of times.
                        return;
                    }else {
                        PushLog.logWarn("failed to get appuid");
                        infoManager.appUidRetryCount = 0;
                        infoManager.isGettingAppUid = false;
                        infoManager.onAppUidFailed();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A body that is not valid JSON goes to onFailure with a null error, so it takes the
            // same retry-or-give-up branch; the return skips the reset below.
            onFailure(null, e.getMessage());
            return;
        }
        // This runs after every success path but the retries, which return above.
        infoManager.appUidRetryCount = 0;
        infoManager.isGettingAppUid = false;
    }
}
