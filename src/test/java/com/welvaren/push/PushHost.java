package com.welvaren.push;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.lanvelor.push.manager.PushManager;
import com.push.sdk.PushService;
import com.welvaren.push.stubs.CloudServer;
import com.welvaren.push.stubs.PushServer;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays Android's part for the example and the tests: the stand-in servers on 127.0.0.1, with
 * ServerConfig pointing at them, and one PushService that gets the intents the code starts.
 */
public class PushHost implements AutoCloseable {
    public final Application app = RuntimeEnvironment.getApplication();
    public final CloudServer cloud = new CloudServer();
    public final PushServer pushServer = new PushServer(4800);
    public ServiceController<PushService> service;
    private int startId = 0;

    public PushHost() throws Exception {
        ServerConfig.serverHost = "127.0.0.1";
        ServerConfig.cloudUrl = cloud.url("/cloud.php");
        ServerConfig.cloudUrlBackup = cloud.url("/cloud.php");
        ServerConfig.startUpUrl = cloud.url("/cloud/app/start_up");
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        InfoManager.osType = OsType.OS_DEFAULT;
        PushManager.sContext = null;
        PushManager.sServiceName = null;
        PushClientService.sInfoMgr = null;
    }

    /** Hands the service each intent that the code started or stopped, as Android would. */
    public void deliverIntents() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(PushService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        if (shadowOf(app).getNextStoppedService() != null && service != null) {
            service.destroy();
            service = null;
        }
    }

    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** Starts the push service as an app does and waits for its app uid and its login. */
    public String start(String uid) throws InterruptedException {
        PushManager.startPushService(app, "com.push.sdk.PushService", "10001", "1.0", uid, "family1");
        deliverIntents();
        await("app uid", () -> !DeviceInfo.isEmpty(PushClientService.sInfoMgr.appUid));
        String appUid = PushClientService.sInfoMgr.appUid;
        await("login", () -> pushServer.isLoggedIn(appUid));
        return appUid;
    }

    @Override
    public void close() throws Exception {
        if (service != null) {
            service.destroy();
        }
        if (PushLogManager.sendTimer != null) {
            PushLogManager.sendTimer.cancel();
        }
        pushServer.close();
        cloud.close();
    }
}
