package com.welvaren.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.push.sdk.PushService;

/**
 * Posts push notifications whose tap starts PushService with the message id and the action to
 * perform.
 */
public class NotificationHelper
{
    /**
     * Incremented after every post, so each notification gets its own id and does not replace the
     * previous one.
     */
    public static int notificationId = 1;

    public static void showNotice(Context appContext, String clientId, int appId, String str, String appUid) {
        Intent localIntent = new Intent();
        localIntent.setClass(appContext, PushService.class);
        localIntent.putExtra("msgId", clientId);
        localIntent.putExtra("trigger_operation", "display_notice");
        buildAndShowNotification(appContext, clientId, appId, str, appUid, localIntent);
    }

    public static void showOpenAppNotice(Context appContext, String clientId, int appId, String str, String appuid, String packageName){
        Intent localIntent = new Intent();
        PushLog.logDebug("PushClientService", "OpenApp start");
        localIntent.setClass(appContext, PushService.class);
        localIntent.putExtra("msgId", clientId);
        localIntent.putExtra("trigger_operation", "open_app");
        localIntent.putExtra("package_name", packageName);
        buildAndShowNotification(appContext, clientId, appId, str, appuid, localIntent);
    }

    public static void showOpenUrlNotice(Context appContext, String clientId, int appId, String title, String appUid, String packageName){
        Intent localIntent = new Intent();
        localIntent.setClass(appContext, PushService.class);
        localIntent.putExtra("msgId", clientId);
        localIntent.putExtra("trigger_operation", "open_url");
        // The target URL is passed in the parameter named packageName.
        localIntent.putExtra("url", packageName);
        buildAndShowNotification(appContext, clientId, appId, title, appUid, localIntent);
    }

    /**
     * Parameter names do not match their use: appId is the message id, appTitle is the icon
     * resource, appContent is the title and appUid is the body text.
     */
    private static void buildAndShowNotification(Context appContext, String appId, int appTitle, String appContent, String appUid, Intent localIntent) {
        Notification localNotification = new Notification();
        localNotification.icon = appTitle;
        // 16 is FLAG_AUTO_CANCEL and 1 is DEFAULT_SOUND: the notification clears when tapped and
        // plays the default sound.
        localNotification.flags = 16;
        localNotification.defaults = 1;
        localNotification.tickerText = (appContent + ":" + appUid);
        localNotification.when = System.currentTimeMillis();
        // The message id is used as the PendingIntent request code, so it must be numeric, or
        // parseInt throws. 134217728 is FLAG_UPDATE_CURRENT, so a repeated id updates the extras
        // of the existing intent.
        localNotification.setLatestEventInfo(appContext, appContent, appUid.replace("<br />", "\n"), PendingIntent.getService(appContext, Integer.parseInt(appId), localIntent, 134217728));
        NotificationManager localNotificationManager = (NotificationManager)appContext.getSystemService("notification");
        localNotificationManager.notify(notificationId, localNotification);
        notificationId++;
        PushLog.logDebug("PushClientService", "OpenApp notification");
    }
}
