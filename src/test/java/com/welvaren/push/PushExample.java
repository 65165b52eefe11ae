package com.welvaren.push;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: an app starts the push service, the push server stand-in sends it a
 * message, and the service shows it as a notification.
 */
@RunWith(RobolectricTestRunner.class)
public class PushExample {

    @Test
    public void run() throws Exception {
        try (PushHost host = new PushHost()) {
            String appUid = host.start("user1");
            System.out.println("app uid: " + appUid);

            host.pushServer.queue(appUid, new JSONObject().put("id", "101").put("title", "Hello")
                    .put("description", "A message from the push server")
                    .put("trigger_operation", "display_Notice").toString());
            NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
            PushHost.await("notification", () -> !shadowOf(manager).getAllNotifications().isEmpty());
            Notification notification = shadowOf(manager).getAllNotifications().get(0);
            System.out.println("notification: " + shadowOf(notification).getContentTitle()
                    + " / " + shadowOf(notification).getContentText());
        }
    }
}
