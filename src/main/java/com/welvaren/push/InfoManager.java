/*
 * Keeps the app's registration values in memory, loading them in the constructor from the single
 * user-info row and writing them back through store. Each network call builds a JSON payload with
 * json, and post signs it and sends it to a server URL with a callback. While pauseOperations is
 * in effect, post queues the requests instead. resumeOperations sends the queue, then asks for an
 * app uid or sends a pending info update. Tags are kept in the UserInfo SharedPreferences, with
 * their names joined by semicolons under TAGNAME.
 */
package com.welvaren.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.httpkit.HttpClient;
import com.httpkit.client.HttpMethod;
import com.httpkit.client.RequestParams;
import com.httpkit.client.callback.HttpCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's registration with the cloud: its stored values, the app uid, the info updates and the
 * tags. Requests made while operations are paused are held until they resume.
 */
public class InfoManager {
    /**
     * Static, so each construction overwrites it for every instance; it holds the application
     * context, not the context passed in.
     */
    public static Context appContext;
    public static OsType osType = DeviceInfo.getOsType();

    public String appId;
    public String appVersion;
    public String uid;
    public String family;
    public String appUid;
    public String pkgName;
    public String thirdPartId;

    boolean retryOnFailure = true;
    int appUidRetryCount = 0;
    /**
     * Set by requestAppUid so that resumeOperations won't ask for a second app uid while one is
     * under way.
     */
    boolean isGettingAppUid = false;
    int updateRetryCount = 0;

    /**
     * True while an info update is pending: a changing updateAppInfo or onUpdateFailed sets it,
     * and updateInfo clears it as it sends.
     */
    private boolean infoChanged = false;
    private boolean paused = false;
    /**
     * The requests post made while paused, in the order made; guarded by this object's lock
     * together with paused.
     */
    private final List<Runnable> heldRequests = new ArrayList<Runnable>();

    public InfoManager(Context context) {
        appContext = context.getApplicationContext();
        // The class lock serialises database access with store across all instances.
        synchronized (InfoManager.class) {
            UserInfoDao dao = new UserInfoDao(appContext).open();
            Cursor cursor = dao.queryUserInfo();
            try {
                // With no stored row, every field stays null.
                if (cursor.moveToFirst()) {
                    appId = cursor.getString(cursor.getColumnIndex(UserInfoDbHelper.APPID));
                    uid = cursor.getString(cursor.getColumnIndex(UserInfoDbHelper.UID));
                    appVersion = cursor.getString(cursor.getColumnIndex(UserInfoDbHelper.APPVERSION));
                    family = cursor.getString(cursor.getColumnIndex(UserInfoDbHelper.FAMILYID));
                    appUid = cursor.getString(cursor.getColumnIndex(UserInfoDbHelper.APPUID));
                    pkgName = cursor.getString(cursor.getColumnIndex(UserInfoDbHelper.PKGNAME));
                    thirdPartId = cursor.getString(cursor.getColumnIndex(UserInfoDbHelper.THIRDPARTID));
                }
            } finally {
                cursor.close();
                dao.close();
            }
        }
    }

    /**
     * Takes the app's values and returns whether any of them changed.
     */
    public boolean updateAppInfo(String appId, String appVer, String uid, String family, String pkg) {
        // Compares before assigning. For example, a new appVersion alone makes changed true.
        boolean changed = DeviceInfo.isDifferent(this.appId, appId)
                || DeviceInfo.isDifferent(this.appVersion, appVer)
                || DeviceInfo.isDifferent(this.uid, uid)
                || DeviceInfo.isDifferent(this.family, family)
                || DeviceInfo.isDifferent(this.pkgName, pkg);
        this.appId = appId;
        this.appVersion = appVer;
        this.uid = uid;
        this.family = family;
        this.pkgName = pkg;
        // Ored in, so a later call that changes nothing doesn't clear a change still pending from
        // an earlier call.
        infoChanged = infoChanged || changed;
        return changed;
    }

    public void saveInfo() {
        // A null field means every value is written.
        store(null, null);
    }

    public void saveAppUid() {
        store(UserInfoDbHelper.APPUID, appUid);
    }

    /**
     * Stores one field, or every value when field is null; the first store inserts the row.
     */
    private void store(String field, String value) {
        synchronized (InfoManager.class) {
            UserInfoDao dao = new UserInfoDao(appContext).open();
            try {
                // A false result means no row was updated, as on the first store into an empty
                // table, so the row is inserted with all current values.
                boolean updated = field == null
                        ? dao.updateUserInfo(appId, uid, appVersion, family, appUid, pkgName, thirdPartId)
                        : dao.updateField(field, value);
                if (!updated) {
                    dao.insertUserInfo(appId, uid, appVersion, family, appUid, pkgName, thirdPartId);
                }
            } finally {
                dao.close();
            }
        }
    }

    public void requestAppUid() {
        // Counted before sending, so the count includes the request now going out.
        appUidRetryCount++;
        isGettingAppUid = true;
        post(ServerConfig.cloudUrl, "get_appuid", json("appid", appId, "uid", uid, "family", family,
                "pkgname", pkgName, "appversion", appVersion, "ostype", osType.toString()),
                new AppUidCallback(this));
    }

    public void updateInfo() {
        updateRetryCount++;
        // Cleared before sending; onUpdateFailed sets it again, so the next resumeOperations
        // retries.
        infoChanged = false;
        post(ServerConfig.cloudUrl, "update_info", json("appid", appId, "appuid", appUid, "uid", uid,
                "family", family, "appversion", appVersion, "pkgname", pkgName, "thirdpartid", thirdPartId),
                new UpdateInfoCallback(this));
    }

    public void sendAppInfo() {
        post(ServerConfig.cloudUrl, "app_info", json("appid", appId, "appuid", appUid,
                "model", DeviceInfo.getModel(), "osversion", DeviceInfo.getOsVersion(),
                "operator", DeviceInfo.getOperatorName(appContext), "ip", DeviceInfo.getLocalIp(),
                "network", DeviceInfo.getNetworkType(appContext).toString()),
                new SendInfoCallback(this));
    }

    public void onServiceStarted() {
        post(ServerConfig.startUpUrl, "start_up", json("appid", appId, "appuid", appUid,
                "appversion", appVersion), new SendInfoCallback(this));
    }

    public void onAppUidFailed() {
        PushLog.logWarn("InfoManager", "no app uid from the cloud; asked again when the network comes back");
    }

    /** The update stays pending, so the next resumeOperations sends it again. */
    public void onUpdateFailed() {
        infoChanged = true;
    }

    public void setTag(String name, String value) {
        SharedPreferences userinfo = appContext.getSharedPreferences("UserInfo", Context.MODE_MULTI_PROCESS);
        // tagNames builds a new list, so editing it doesn't touch the stored string.
        List<String> names = tagNames(userinfo);
        if (!names.contains(name)) {
            names.add(name);
        }
        // The value and the rebuilt name list go in one commit. A name set twice keeps one entry:
        // names a;b plus b stays a;b.
        userinfo.edit().putString(name, value).putString("TAGNAME", String.join(";", names)).commit();
        // For the OS_HUAWEI type, the tag goes to HuaweiPushManager and nothing is posted to the
        // cloud.
        if (osType == OsType.OS_HUAWEI) {
            HuaweiPushManager.setTag(appContext, name, value);
        } else {
            post(ServerConfig.cloudUrl, "set_tag", json("appid", appId, "appuid", appUid,
                    "tagname", name, "tagvalue", value), new SendInfoCallback(this));
        }
    }

    public void unsetTag(String name, String value) {
        SharedPreferences userinfo = appContext.getSharedPreferences("UserInfo", Context.MODE_MULTI_PROCESS);
        List<String> names = tagNames(userinfo);
        // Removing a name that isn't listed leaves the list as it was, but the commit still runs.
        names.remove(name);
        userinfo.edit().remove(name).putString("TAGNAME", String.join(";", names)).commit();
        if (osType == OsType.OS_HUAWEI) {
            HuaweiPushManager.unsetTag(appContext, name, value);
        } else {
            post(ServerConfig.cloudUrl, "unset_tag", json("appid", appId, "appuid", appUid,
                    "tagname", name, "tagvalue", value), new SendInfoCallback(this));
        }
    }

    private static List<String> tagNames(SharedPreferences userinfo) {
        String joined = userinfo.getString("TAGNAME", null);
        List<String> names = new ArrayList<String>();
        if (!DeviceInfo.isEmpty(joined)) {
            for (String name : joined.split(";")) {
                // Empty pieces are skipped, so a;;b or a trailing semicolon yields just a and b.
                if (!DeviceInfo.isEmpty(name)) {
                    names.add(name);
                }
            }
        }
        return names;
    }

    public void updateThirdPartId(String id) {
        thirdPartId = id;
        // Stored alone, then sent as part of a full info update.
        store(UserInfoDbHelper.THIRDPARTID, id);
        updateInfo();
    }

    public synchronized void pauseOperations() {
        paused = true;
    }

    /**
     * Sends the held requests, then the app uid request while there is no app uid and none under
     * way, and the info update while a change is pending.
     */
    public void resumeOperations() {
        List<Runnable> held;
        // The queue is copied and cleared under the lock so that the requests run outside it.
        // Since paused is already false, a post made during that run is sent at once rather than
        // queued.
        synchronized (this) {
            paused = false;
            held = new ArrayList<Runnable>(heldRequests);
            heldRequests.clear();
        }
        for (Runnable request : held) {
            request.run();
        }
        // Without an app uid, the info update waits; the app uid request comes first.
        if (DeviceInfo.isEmpty(appUid)) {
            if (!isGettingAppUid) {
                requestAppUid();
            }
        } else if (infoChanged) {
            updateInfo();
        }
    }

    /**
     * A signed form in the shape of PushLogManager.sendLog: act, time, flag and data.
     */
    private void post(final String url, String act, JSONObject data, final HttpCallback callback) {
        // Seconds since the epoch, as text; the same string goes into both the flag and the time
        // field.
        String time = String.valueOf(System.currentTimeMillis() / 1000L);
        final RequestParams params = new RequestParams();
        params.addBodyParameter("act", act);
        params.addBodyParameter("time", time);
        // The flag is the MD5 of the data text, then the time, then a fixed key string, which ties
        // the data to that time.
        params.addBodyParameter("flag", DeviceInfo.md5(data.toString() + time + "YOUR_LOG_SIGN_KEY"));
        params.addBodyParameter("data", data.toString());
        // Built before the pause check, so a held request later sends exactly these params, with
        // the time from when post was called.
        Runnable request = () -> new HttpClient().send(HttpMethod.POST, url, params, callback);
        // Checked under the lock that resumeOperations uses, so a request can't be queued after
        // the queue has been drained.
        synchronized (this) {
            if (paused) {
                heldRequests.add(request);
                return;
            }
        }
        request.run();
    }

    private static JSONObject json(String... keysAndValues) {
        JSONObject json = new JSONObject();
        try {
            // Arguments come in key, value pairs, so their count must be even.
            for (int i = 0; i < keysAndValues.length; i += 2) {
                json.put(keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
