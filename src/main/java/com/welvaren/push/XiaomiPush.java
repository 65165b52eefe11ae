package com.welvaren.push;

import android.content.Context;

import com.xiaomi.mipush.sdk.MiPushClient;

/**
 * Registers the device with the Xiaomi push client for the app id, under the app uid as alias.
 */
public class XiaomiPush {

    public static void register(Context context, String appUid, String appId) {
        PushLog.logDebug("register xiaomi push for appid:" + appId + " alias:" + appUid);
        MiPushClient.registerPush(context, appId);
        // The alias is set right after registering, using the app uid.
        MiPushClient.setAlias(context, appUid);
    }

    public static void start(Context context, String appUid, String appId) {
        // Only registers; each call registers again.
        register(context, appUid, appId);
    }
}
