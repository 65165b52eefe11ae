/*
 * Checks the smaller rules under the jobs, mostly one behaviour per test: which pushed messages
 * are shown, values taken from the server's config, argument checks in startPushService, how
 * getTag reads stored names, when event logs stay cached, and how often an empty app uid is asked
 * for again. Each test gets a fresh PushHost, and results that arrive later are polled with
 * PushHost.await. Some tests call LogSendTask or InfoManager directly and set static counters such
 * as PushLogManager.retryCount to reach one branch without waiting through timers.
 */
package com.welvaren.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.TelephonyManager;

import com.lanvelor.push.manager.PushManager;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules that the jobs rest on: the message filters, the server's config, the checks of
 * startPushService, getTag, the event log's retries and cache, and the app uid's retries.
 */
@RunWith(RobolectricTestRunner.class)
public class PushRulesTest {
    @Rule
    public final PushHost host = new PushHost();

    @Test
    public void messagesWithNoIdARepeatedIdOrPastTheirExpiryAreDroppedAndShowTimeDelays() throws Exception {
        String appUid = host.startAndLogin("user1");
        // In seconds since the epoch, the unit that expire_time and show_time are given in here.
        long now = System.currentTimeMillis() / 1000L;
        // An empty id, a repeated 501, and 502 with expire_time a minute ago should be dropped;
        // 503 waits until four seconds from now; 504 expires in a minute and shows.
        host.pushServer.queue(appUid, PushHost.message("id", "", "title", "no id", "description", "-",
                "trigger_operation", "display_Notice"));
        for (int i = 0; i < 2; i++) {
            host.pushServer.queue(appUid, PushHost.message("id", "501", "title", "once", "description", "-",
                    "trigger_operation", "display_Notice"));
        }
        host.pushServer.queue(appUid, PushHost.message("id", "502", "title", "expired", "description", "-",
                "trigger_operation", "display_Notice", "expire_time", now - 60));
        host.pushServer.queue(appUid, PushHost.message("id", "503", "title", "later", "description", "-",
                "trigger_operation", "display_Notice", "show_time", now + 4));
        host.pushServer.queue(appUid, PushHost.message("id", "504", "title", "now", "description", "-",
                "trigger_operation", "display_Notice", "expire_time", now + 60));

        // Queued last, so once 504 is shown the earlier ones are handled: only "once" and "now"
        // are shown then, the repeated 501 dropped.
        PushHost.await("the last message", () -> host.notification("now") != null);
        assertEquals(2, host.notifications().size());
        assertNotNull(host.notification("once"));
        // The delayed message appears after its show_time, making three.
        PushHost.await("the delayed message", () -> host.notification("later") != null);
        assertEquals(3, host.notifications().size());
    }

    @Test
    public void theServersMessageIntervalReachesTheListener() throws Exception {
        // Set before the login, in seconds; the listener keeps it in milliseconds, 600 × 1000 =
        // 600000.
        host.pushServer.setConfig("get_message_interval", "600");
        host.startAndLogin("user1");
        PushHost.await("interval", () -> PushClientService.socketThread.interval == 600000);
    }

    @Test
    public void startPushServiceChecksItsArgumentsAndFallsBackToTheDeviceId() {
        // Each call lacks one thing, a context, a service name or an app id, and none may start a
        // service.
        PushManager.startPushService(null, "com.push.sdk.PushService", "10001", "1.0", "user1", null);
        PushManager.startPushService(host.app, "", "10001", "1.0", "user1", null);
        PushManager.startPushService(host.app, "com.push.sdk.PushService", "", "1.0", "user1", null);
        assertNull(shadowOf(host.app).getNextStartedService());

        TelephonyManager telephony = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        // With an empty uid the device id from TelephonyManager goes out as the uid extra;
        // READ_PHONE_STATE was granted in PushHost.before.
        shadowOf(telephony).setDeviceId("860000000000001");
        PushManager.startPushService(host.app, "com.push.sdk.PushService", "10001", "1.0", "", null);
        assertEquals("860000000000001", shadowOf(host.app).getNextStartedService().getStringExtra("uid"));
    }

    @Test
    public void getTagReadsEachNamedValueAndSkipsEmptyNames() {
        // Before initContext, getTag gives an empty map rather than failing.
        assertTrue(PushManager.getTag().isEmpty());
        PushManager.initContext(host.app);
        // Mode 4 is Context.MODE_MULTI_PROCESS. TAGNAME holds names joined by ';': "a;;b" splits
        // into a, an empty name and b, and with the empty one skipped the result is {a=1, b=2}.
        host.app.getSharedPreferences("UserInfo", 4).edit().putString("TAGNAME", "a;;b")
                .putString("a", "1").putString("b", "2").commit();
        Map<String, String> expected = new HashMap<String, String>();
        expected.put("a", "1");
        expected.put("b", "2");
        assertEquals(expected, PushManager.getTag());
    }

    /**
     * Counts the rows of log_table in the cached event log database, opened directly.
     */
    private int cachedLogs() {
        File file = new File(host.app.getFilesDir(), "welvaren/push/push_log.db");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        try (Cursor cursor = db.rawQuery("SELECT count(*) FROM log_table", null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            db.close();
        }
    }

    @Test
    public void clickLogsAreCachedUntilTheServerAnswers200() throws Exception {
        host.start("user1");
        // Nothing is expected to listen on port 1, so posts there fail.
        String down = "http://127.0.0.1:1/cloud.php";
        ServerConfig.cloudUrlBackup = down;
        PushManager.sendLog(host.app, "7");
        PushHost.await("failure", () -> EventStore.getEventsLog(host.app).contains("sendLog failure"));
        // One failed send leaves exactly one cached row.
        assertEquals(1, cachedLogs());

        // The last retry stops the timer and falls back to posting the cached rows.
        ServerConfig.cloudUrlBackup = host.cloud.url("/cloud.php");
        PushLogManager.retryCount = 1;
        // The task's own URL is the down one, so only its fallback to the cache can reach the
        // working backup URL.
        new LogSendTask(PushLogManager.getInstance(), host.app, new JSONObject(), down, "notify_click", "7").run();
        PushHost.await("posted cache", () -> host.cloud.getLogs().size() == 1);
        // The row is removed only after the cloud has answered.
        PushHost.await("removed cache", () -> cachedLogs() == 0);

        // A live send now succeeds, after which the timer must be null and the cache still empty.
        PushManager.sendLog(host.app, "8");
        PushHost.await("live send", () -> host.hasLog("notify_click", "8"));
        PushHost.await("timer stopped and cache removed", () -> PushLogManager.sendTimer == null && cachedLogs() == 0);
    }

    @Test
    public void anEmptyAppUidIsRetriedABoundedNumberOfTimes() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        // Port 0 lets the system choose a free port; every answer has an empty result, so the app
        // uid never arrives.
        HttpServer cloud = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        cloud.createContext("/", exchange -> {
            requests.incrementAndGet();
            byte[] answer = "{\"result\":\"\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        cloud.start();
        try {
            ServerConfig.cloudUrl = "http://127.0.0.1:" + cloud.getAddress().getPort() + "/cloud.php";
            InfoManager info = new InfoManager(host.app);
            info.requestAppUid();
            // The sleep gives any request still under way time to reach the counter before it is
            // read.
            PushHost.await("gave up", () -> !info.isGettingAppUid);
            Thread.sleep(300);
            // The bound is six requests in all, and the retry count is back at 0 after giving up.
            assertEquals(6, requests.get());
            assertEquals(0, info.appUidRetryCount);
        } finally {
            cloud.stop(0);
        }
    }

    @Test
    public void isDifferentCountsANullAgainstAValue() {
        // Two nulls count as equal, and a null against a value counts as different.
        assertFalse(DeviceInfo.isDifferent(null, null));
        assertFalse(DeviceInfo.isDifferent("a", "a"));
        assertTrue(DeviceInfo.isDifferent(null, "a"));
        assertTrue(DeviceInfo.isDifferent("a", null));
        assertTrue(DeviceInfo.isDifferent("a", "b"));
    }
}
