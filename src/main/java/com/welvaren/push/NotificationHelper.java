/*
 * Posts status-bar notifications whose tap starts PushService with the message id and a
 * trigger_operation extra of display_notice, open_app or open_url. The last two also carry a
 * package name or a URL. Each public method fills its Intent and hands it to
 * buildAndShowNotification, which builds the notification, wraps the Intent in a service
 * PendingIntent and posts it under the next value of the shared notificationId counter.
 */
package com.welvaren.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.push.sdk.PushService;

public class NotificationHelper
{
    /**
     * Incremented after each post, so every notification gets its own id and earlier ones are not
     * replaced; it starts at 1 in each process.
     */
    public static int notificationId = 1;

    public static void showNotice(Context appContext, String msgId, int icon, String title, String content) {
        Intent localIntent = new Intent();
        localIntent.setClass(appContext, PushService.class);
        localIntent.putExtra("msgId", msgId);
        localIntent.putExtra("trigger_operation", "display_notice");
        buildAndShowNotification(appContext, msgId, icon, title, content, localIntent);
    }

    public static void showOpenAppNotice(Context appContext, String msgId, int icon, String title, String content, String packageName){
        Intent localIntent = new Intent();
        PushLog.logDebug("PushClientService", "OpenApp start");
        localIntent.setClass(appContext, PushService.class);
        localIntent.putExtra("msgId", msgId);
        localIntent.putExtra("trigger_operation", "open_app");
        localIntent.putExtra("package_name", packageName);
        buildAndShowNotification(appContext, msgId, icon, title, content, localIntent);
    }

    public static void showOpenUrlNotice(Context appContext, String msgId, int icon, String title, String content, String url){
        Intent localIntent = new Intent();
        localIntent.setClass(appContext, PushService.class);
        localIntent.putExtra("msgId", msgId);
        localIntent.putExtra("trigger_operation", "open_url");
        localIntent.putExtra("url", url);
        buildAndShowNotification(appContext, msgId, icon, title, content, localIntent);
    }

    private static void buildAndShowNotification(Context appContext, String msgId, int icon, String title, String content, Intent localIntent) {
        Notification localNotification = new Notification();
        localNotification.icon = icon;
        // The notification clears when tapped and plays the default sound.
        localNotification.flags = Notification.FLAG_AUTO_CANCEL;
        localNotification.defaults = Notification.DEFAULT_SOUND;
        // The ticker joins title and content with a colon, for example "Sale:Half price".
        localNotification.tickerText = (title + ":" + content);
        localNotification.when = System.currentTimeMillis();
        // The message id is used as the PendingIntent request code, so it must be numeric, or
        // parseInt throws. A repeated id updates the extras of the existing intent.
        localNotification.setLatestEventInfo(appContext, title, content.replace("<br />", "\n"), PendingIntent.getService(appContext, Integer.parseInt(msgId), localIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        // The body shown turns each "<br />" into a newline, while the ticker above keeps the raw
        // content.
        NotificationManager localNotificationManager = (NotificationManager)appContext.getSystemService("notification");
        localNotificationManager.notify(notificationId, localNotification);
        // Posting first and then incrementing means the first notification uses id 1, the next one
        // 2, and so on.
        notificationId++;
        // The same "OpenApp notification" message is logged for all three notice kinds.
        PushLog.logDebug("PushClientService", "OpenApp notification");
    }
}
