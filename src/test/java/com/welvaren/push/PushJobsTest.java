package com.welvaren.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.lanvelor.push.manager.PushManager;
import com.push.sdk.PushService;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.io.File;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * One test a job of shared/JOBS.md, through PushManager and PushService as an app and Android run
 * them, against the stand-in servers.
 */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {
    @Rule
    public final PushHost host = new PushHost();

    @Test
    public void startStoresTheAppUidLogsInAndSendsTheAppInfo() throws Exception {
        String appUid = host.startAndLogin("user1");

        // Built fresh from the app, like the one PushHost.start polls, so it shows the values kept
        // for the app rather than the running service's own PushClientService.sInfoMgr.
        InfoManager stored = new InfoManager(host.app);
        assertEquals(appUid, stored.appUid);
        assertEquals("10001", stored.appId);
        assertEquals("user1", stored.uid);
        PushHost.await("app info", () -> host.cloud.getAppInfo(appUid) != null);
        assertEquals("10001", host.cloud.getAppInfo(appUid).getString("appid"));
        // The first start fetches a new app uid and sends app info; the test expects no start-up
        // report until a start that already has a stored uid.
        assertTrue(host.cloud.getStartUps().isEmpty());

        // A second start with the same uid finds the app uid already stored, so this one should
        // produce a start-up report carrying it.
        host.start("user1");
        PushHost.await("start-up", () -> !host.cloud.getStartUps().isEmpty());
        assertEquals(appUid, host.cloud.getStartUps().get(0).getString("appuid"));

        // New values reaching the service after its socket thread is gone are still taken.
        ServiceController<PushService> destroyed = host.service.destroy();
        // Cleared so that after() does not destroy this controller a second time; the next intent
        // goes to the destroyed controller by hand, because deliverIntents would build a new
        // service for a null host.service.
        host.service = null;
        PushManager.startPushService(host.app, "com.push.sdk.PushService", "10001", "1.0", "user2", "family1");
        // startId 9 differs from the 1 and 2 that deliverIntents gave the two earlier starts.
        destroyed.withIntent(shadowOf(host.app).getNextStartedService()).startCommand(0, 9);
        PushHost.await("second start-up", () -> host.cloud.getStartUps().size() == 2);
    }

    @Test
    public void pushedMessagesAreShownBroadcastAndReported() throws Exception {
        String appUid = host.startAndLogin("user1");
        host.pushServer.queue(appUid, PushHost.message("id", "201", "title", "Hi", "description", "Body",
                "trigger_operation", "display_Notice"));
        PushHost.await("notification", () -> host.notifications().size() == 1);
        // Besides the notification, a notify_receive event log for message 201 must reach the
        // cloud.
        PushHost.await("receive report", () -> host.hasLog("notify_receive", "201"));

        // An empty title with trigger_operation payload is expected to be broadcast to the app,
        // not shown.
        host.pushServer.queue(appUid, PushHost.message("id", "202", "title", "", "description", "data",
                "trigger_operation", "payload"));
        // For update the description holds the version and the app id split by ';': from
        // "2.0;10001" the broadcast's version extra is "2.0".
        host.pushServer.queue(appUid, PushHost.message("id", "203", "title", "sig", "description", "2.0;10001",
                "trigger_operation", "update", "url", "http://127.0.0.1/app.apk"));
        // Exactly two broadcasts, in queue order, so index 0 is the payload and index 1 the
        // update.
        PushHost.await("broadcasts", () -> shadowOf(host.app).getBroadcastIntents().size() == 2);
        Intent payload = shadowOf(host.app).getBroadcastIntents().get(0);
        // The payload action is the package name, then ".action.", then the app id 10001 given at
        // start.
        assertEquals(host.app.getPackageName() + ".action.10001", payload.getAction());
        assertEquals("data", payload.getStringExtra("payLoadMsg"));
        Intent update = shadowOf(host.app).getBroadcastIntents().get(1);
        assertEquals("com.push.PUSH_UPDATE", update.getAction());
        assertEquals("2.0", update.getStringExtra("version"));
    }

    @Test
    public void tappingANotificationOpensItsTargetAndReportsTheClick() throws Exception {
        String appUid = host.startAndLogin("user1");
        // A launcher activity and an application icon are registered with the shadow package
        // manager, so an open_app tap has an activity to resolve.
        ComponentName launcher = new ComponentName(host.app, "com.welvaren.push.MainActivity");
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        shadowOf(host.app.getPackageManager()).getInternalMutablePackageInfo(host.app.getPackageName())
                .applicationInfo.icon = android.R.drawable.sym_def_app_icon;

        host.pushServer.queue(appUid, PushHost.message("id", "301", "title", "Url", "description", "Open",
                "trigger_operation", "open_url", "url", "http://127.0.0.1/page"));
        Intent view = tap(host, "Url");
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1/page", view.getDataString());
        PushHost.await("url click report", () -> host.hasLog("notify_click", "301"));

        host.pushServer.queue(appUid, PushHost.message("id", "302", "title", "App", "description", "Open",
                "trigger_operation", "open_app"));
        // open_app must start the launcher activity registered above, compared by component.
        assertEquals(launcher, tap(host, "App").getComponent());
        PushHost.await("app click report", () -> host.hasLog("notify_click", "302"));

        // Two messages under one id: the later one's tap opens its own target.
        host.pushServer.queue(appUid, PushHost.message("id", "0", "title", "First", "description", "Open",
                "trigger_operation", "open_url", "url", "http://127.0.0.1/first"));
        host.pushServer.queue(appUid, PushHost.message("id", "0", "title", "Second", "description", "Open",
                "trigger_operation", "open_url", "url", "http://127.0.0.1/second"));
        // Only the Second notification is tapped, and it must give back its own URL although both
        // messages carry id 0.
        assertEquals("http://127.0.0.1/second", tap(host, "Second").getDataString());
    }

    /** Waits for the notification with this title, taps it and returns the activity it started. */
    private static Intent tap(PushHost host, String title) throws Exception {
        // Waits until the notification exists, so host.notification(title) below does not return
        // null.
        PushHost.await(title, () -> host.notification(title) != null);
        // The receive report's answer stops whichever send timer is current, so it goes first.
        PushHost.await("receive report", () -> PushLogManager.sendTimer == null);
        // Fires the notification's PendingIntent as a tap would; deliverIntents then passes any
        // service intent it started to PushService, which is expected to start the target
        // activity.
        host.notification(title).contentIntent.send();
        host.deliverIntents();
        // getNextStartedActivity gives null when nothing was started, so a caller's check on the
        // result fails then.
        return shadowOf(host.app).getNextStartedActivity();
    }

    @Test
    public void tagsAreKeptForGetTagAndSentToTheCloud() throws Exception {
        // Only start is used: the tag jobs are checked without waiting for the socket login.
        String appUid = host.start("user1");

        PushManager.setTag("level", "5");
        host.deliverIntents();
        // Asserted without await, so getTag must answer from the values kept on the device as soon
        // as deliverIntents returns; only the cloud copy is polled.
        assertEquals(Collections.singletonMap("level", "5"), PushManager.getTag());
        PushHost.await("tag at the cloud", () -> "5".equals(host.cloud.getTags(appUid).get("level")));

        // unsetTag takes the same name and value; afterwards both the local map and the cloud's
        // tags for this app uid must be empty.
        PushManager.unsetTag("level", "5");
        host.deliverIntents();
        assertTrue(PushManager.getTag().isEmpty());
        PushHost.await("tag removed at the cloud", () -> host.cloud.getTags(appUid).isEmpty());
    }

    @Test
    public void cachedClickLogsAreResentOnALaterStart() throws Exception {
        host.start("user1");
        // Nothing is expected to listen on loopback port 1, so a log posted to the backup URL
        // fails and is cached in push_log.db.
        ServerConfig.cloudUrlBackup = "http://127.0.0.1:1/cloud.php";
        PushManager.sendLog(host.app, "{}");
        File db = new File(host.app.getFilesDir(), "welvaren/push/push_log.db");
        // Waits for both the database file and a sendLog failure event, so the failed send is
        // recorded before the timer is cancelled.
        PushHost.await("cached log", () -> db.exists() && EventStore.getEventsLog(host.app).contains("sendLog failure"));
        // Cancelling the retry timer leaves the row cached for the next start to resend.
        PushLogManager.sendTimer.cancel();

        // With the backup URL working again, a later start should resend the cached row, whose
        // data holds a notify_click entry.
        ServerConfig.cloudUrlBackup = host.cloud.url("/cloud.php");
        host.start("user1");
        PushHost.await("resent log", () -> !host.cloud.getLogs().isEmpty());
        assertTrue(host.cloud.getLogs().get(0).getJSONObject("data").has("notify_click"));
    }

    @Test
    public void theThirdPartyIdIsStoredAndSent() throws Exception {
        String appUid = host.start("user1");
        // The first update report is awaited first, so the one carrying the third-party id arrives
        // after it.
        PushHost.await("first update", () -> host.cloud.getUpdate(appUid) != null);
        Intent intent = new Intent().setClassName(host.app, "com.push.sdk.PushService")
                .putExtra("trigger_operation", "update3rdid").putExtra("thirdpartid", "tp-1");
        host.app.startService(intent);
        host.deliverIntents();

        // Read through a new InfoManager without await, so the id must already be stored when
        // deliverIntents returns.
        assertEquals("tp-1", new InfoManager(host.app).thirdPartId);
        PushHost.await("update at the cloud", () -> host.cloud.getUpdate(appUid) != null
                && "tp-1".equals(host.cloud.getUpdate(appUid).optString("thirdpartid")));
    }

    @Test
    public void stopEndsTheServiceAndItsSocketThread() throws Exception {
        String appUid = host.startAndLogin("user1");
        // Kept before stopping, because the stop is expected to clear
        // PushClientService.socketThread.
        Listener thread = PushClientService.socketThread;

        PushManager.stopPushService();
        // deliverIntents sees the stop request, destroys the service and sets host.service to
        // null, which the next assertion checks.
        host.deliverIntents();

        assertNull(host.service);
        assertNull(PushClientService.socketThread);
        // The old thread must have ended by the time deliverIntents returns, not only have been
        // asked to end.
        assertFalse(thread.isAlive());
        PushHost.await("logout", () -> !host.pushServer.isLoggedIn(appUid));
    }

    @Test
    public void aLostNetworkPausesTheSocketAndItsReturnResumesIt() throws Exception {
        String appUid = host.startAndLogin("user1");
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);

        // A null active network stands for no connection; the receivers run only once the main
        // looper is idled.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        PushHost.await("pause", () -> !host.pushServer.isLoggedIn(appUid));

        // Connected Wi-Fi: the same broadcast should now make the listener log in again.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        PushHost.await("resume", () -> host.pushServer.isLoggedIn(appUid));
    }

    @Test
    public void theReceiverStartsThePushServiceOnlyWhenItIsNotRunning() {
        // A running PushService in the ActivityManager's list means the receiver must start
        // nothing on SDK_RECEIVER.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(host.app, PushService.class);
        ActivityManager activities = (ActivityManager) host.app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(activities).setServices(Collections.singletonList(running));
        host.app.sendBroadcast(new Intent("com.welvaren.sdk.action.SDK_RECEIVER"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(host.app).getNextStartedService());

        // With no running services, USER_PRESENT is expected to start PushService.
        shadowOf(activities).setServices(Collections.<ActivityManager.RunningServiceInfo>emptyList());
        host.app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PushService.class.getName(), shadowOf(host.app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void theQuestionsAnswerFromTheStoredValues() throws Exception {
        // Before any start the service name is PushClientService; after start it is the name the
        // app passed in.
        assertEquals("com.welvaren.push.PushClientService", PushManager.GetServiceName());
        String appUid = host.start("user1");

        assertEquals(appUid, PushManager.GetAppUid(host.app));
        assertEquals("OS_DEFAULT", PushManager.GetPhoneType());
        assertEquals("3.0.1.2", PushManager.GetVersion());
        assertEquals("com.push.sdk.PushService", PushManager.GetServiceName());
        Intent intent = PushManager.createIntent(host.app);
        assertEquals(new ComponentName(host.app, PushService.class), intent.getComponent());
        assertEquals(host.app.getPackageName(), intent.getStringExtra("pkgname"));
        assertEquals("com.push.sdk.PushService", intent.getStringExtra("servicename"));
    }

    @Test
    public void theDebugMarkerTurnsLoggingOnAndShowsTheEvents() throws Exception {
        // Saved before start; the toast must show its three fields joined by commas in brackets:
        // 2000, notify_click_1 and start sendLog give "[2000,notify_click_1,start sendLog]".
        EventStore.saveEvent(host.app, "2000", "notify_click_1", "start sendLog");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The marker file on mounted external storage is what should turn logging on, after
        // PushHost.before had set PushLog.enabled to false.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "welvaren.push.log").createNewFile());

        // No deliverIntents follows, so the marker check and the toast must happen inside
        // startPushService itself.
        PushManager.startPushService(host.app, "com.push.sdk.PushService", "10001", "1.0", "user1", null);

        assertTrue(PushLog.enabled);
        assertEquals("[2000,notify_click_1,start sendLog]", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void vendorDevicesRegisterWithTheirOwnPushInsteadOfTheSocket() throws Exception {
        // osType is set to Xiaomi before start, so start should register with MiPushClient and
        // create no socket thread.
        InfoManager.osType = OsType.OS_XIAOMI;
        MiPushClient.registeredAppIds.clear();
        MiPushClient.aliases.clear();
        String appUid = host.start("user1");
        assertNull(PushClientService.socketThread);
        PushHost.await("xiaomi alias", () -> MiPushClient.aliases.contains(appUid));
        assertEquals("10001", MiPushClient.registeredAppIds.get(0));

        // Switching to Huawei after start sends the tag through the Huawei PushManager's tags map
        // instead.
        InfoManager.osType = OsType.OS_HUAWEI;
        com.huawei.android.pushagent.api.PushManager.tags.clear();
        PushManager.setTag("level", "5");
        host.deliverIntents();
        assertEquals("5", com.huawei.android.pushagent.api.PushManager.tags.get("level"));
        PushManager.unsetTag("level", "5");
        host.deliverIntents();
        assertTrue(com.huawei.android.pushagent.api.PushManager.tags.isEmpty());
        // The vendor path is expected to leave the cloud's tags for this app uid untouched.
        assertTrue(host.cloud.getTags(appUid).isEmpty());
    }

    @Test
    public void aStickyRestartWithNoIntentLogsInAgain() throws Exception {
        String appUid = host.startAndLogin("user1");
        host.service.destroy();
        // Destroying the service must log the listener out before the restart is tried.
        PushHost.await("logout", () -> !host.pushServer.isLoggedIn(appUid));

        // A null intent stands for Android restarting a sticky service without its intent; the new
        // controller replaces host.service so after() destroys it.
        host.service = Robolectric.buildService(PushService.class, null).create().startCommand(0, 1);
        PushHost.await("login again", () -> host.pushServer.isLoggedIn(appUid));
    }
}
