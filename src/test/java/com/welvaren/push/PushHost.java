package com.welvaren.push;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.lanvelor.push.manager.PushManager;
import com.push.sdk.PushService;
import com.welvaren.push.stubs.CloudServer;
import com.welvaren.push.stubs.PushServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays Android's part for the example and the tests: the stand-in servers on 127.0.0.1, with
 * ServerConfig pointing at them, and one PushService that gets the intents the code starts.
 */
public class PushHost extends ExternalResource {
    public Application app;
    public CloudServer cloud;
    public PushServer pushServer;
    public ServiceController<PushService> service;
    private int startId = 0;

    @Override
    protected void before() throws IOException {
        app = RuntimeEnvironment.getApplication();
        cloud = new CloudServer();
        pushServer = new PushServer(4800);
        ServerConfig.serverHost = "127.0.0.1";
        ServerConfig.cloudUrl = cloud.url("/cloud.php");
        ServerConfig.cloudUrlBackup = cloud.url("/cloud.php");
        ServerConfig.startUpUrl = cloud.url("/cloud/app/start_up");
        // Lets the code read the device id, which startPushService falls back to when the uid is
        // empty.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        InfoManager.osType = OsType.OS_DEFAULT;
        // These statics outlive a test in the same JVM, so each test resets them; otherwise one
        // test would see the previous test's context, service name and InfoManager.
        PushManager.sContext = null;
        PushManager.sServiceName = null;
        PushClientService.sInfoMgr = null;
        PushLog.enabled = false;
    }

    /** Hands the service each intent that the code started or stopped, as Android would. */
    public void deliverIntents() {
        Intent intent;
        // Drains every queued start. The first one builds the service and later ones reuse it,
        // with a rising startId as Android gives.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(PushService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        // Only one stop is taken per call. Nulling the service makes the next start build a fresh
        // one.
        if (shadowOf(app).getNextStoppedService() != null && service != null) {
            service.destroy();
            service = null;
        }
    }

    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before any sleep, so one that already holds returns at once;
        // one that never does fails after 20 s.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** Starts the push service as an app does and waits for its stored app uid. */
    public String start(String uid) throws InterruptedException {
        PushManager.startPushService(app, "com.push.sdk.PushService", "10001", "1.0", uid, "family1");
        deliverIntents();
        // Reads a new InfoManager from storage rather than the service's copy, so this returns
        // only once the app uid is persisted.
        await("stored app uid", () -> !DeviceInfo.isEmpty(new InfoManager(app).appUid));
        return PushClientService.sInfoMgr.appUid;
    }

    /** Starts the push service and waits for the Listener's login with the app uid. */
    public String startAndLogin(String uid) throws InterruptedException {
        String appUid = start(uid);
        await("login", () -> pushServer.isLoggedIn(appUid));
        return appUid;
    }

    /** A pushed message as JSON text, from keys and values. */
    public static String message(Object... keysAndValues) throws JSONException {
        JSONObject message = new JSONObject();
        // Takes pairs: an odd count throws on the missing value, and a key that is not a String
        // throws on the cast. Values keep their type, so a long expire_time stays a JSON number.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            message.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return message.toString();
    }

    public List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The notification shown with this title, or null. */
    public Notification notification(String title) {
        for (Notification notification : notifications()) {
            // The content title is a CharSequence that may be null; String.valueOf turns null into
            // "null". The first match wins.
            if (title.equals(String.valueOf(shadowOf(notification).getContentTitle()))) {
                return notification;
            }
        }
        return null;
    }

    /** Whether the cloud holds an event log of this act for this message. */
    public boolean hasLog(String act, String msgId) {
        for (JSONObject log : cloud.getLogs()) {
            JSONObject data = log.optJSONObject("data");
            // An event log counts when its data holds the act as a key and data.common.msgId
            // equals this id.
            if (data != null && data.has(act) && msgId.equals(data.optJSONObject("common").optString("msgId"))) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void after() {
        if (service != null) {
            service.destroy();
        }
        // The send timer is static and would keep firing into the next test.
        if (PushLogManager.sendTimer != null) {
            PushLogManager.sendTimer.cancel();
        }
        cloud.close();
        try {
            pushServer.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
