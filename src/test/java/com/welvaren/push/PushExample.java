package com.welvaren.push;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: an app starts the push service, the push server stand-in sends it a
 * message, and the service shows it as a notification.
 */
@RunWith(RobolectricTestRunner.class)
public class PushExample {

    @Rule
    public final PushHost host = new PushHost();

    @Test
    public void run() throws Exception {
        String appUid = host.startAndLogin("user1");
        System.out.println("app uid: " + appUid);

        // The display_Notice operation asks for a notification; payload and update give broadcasts
        // instead, as PushJobsTest shows.
        host.pushServer.queue(appUid, PushHost.message("id", "101", "title", "Hello",
                "description", "A message from the push server", "trigger_operation", "display_Notice"));
        // The notification arrives asynchronously, so this polls every 50 ms, for up to 20 s,
        // instead of checking once.
        PushHost.await("notification", () -> !host.notifications().isEmpty());
        Notification notification = host.notifications().get(0);
        System.out.println("notification: " + shadowOf(notification).getContentTitle()
                + " / " + shadowOf(notification).getContentText());
    }
}
