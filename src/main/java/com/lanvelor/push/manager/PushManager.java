/*
 * Static entry point for an app to drive a background push service through intents.
 * startPushService stores the context and service name in static fields, then sends a "start"
 * intent carrying the app id, uid, family and app version. setTag, unsetTag and stopPushService
 * address the component named by GetServiceName, while getTag reads tags back from the "UserInfo"
 * preferences. The tag, stop and read calls act only after startPushService or initContext has set
 * sContext; until then they do nothing, return false or return an empty map.
 */
package com.lanvelor.push.manager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.welvaren.push.DeviceInfo;
import com.welvaren.push.EventStore;
import com.welvaren.push.HuaweiPushManager;
import com.welvaren.push.InfoManager;
import com.welvaren.push.PushLog;
import com.welvaren.push.PushLogManager;
import com.welvaren.push.ServerConfig;
import com.welvaren.push.ServiceIntentFactory;

import java.io.File;
import java.util.HashMap;

public class PushManager {

	public static final String VERSION = "3.0.1.2";

	public static final boolean IS_TEST = ServerConfig.debug;

	/**
	 * Null until startPushService or initContext assigns it; every tag and stop call checks it
	 * first.
	 */
	public static Context sContext = null;

	/**
	 * Assigned only by startPushService after its non-empty check; while null, GetServiceName
	 * falls back to the default client service class.
	 */
	public static String sServiceName = null;

	public static String GetAppUid(Context context) {

		// Stays null when no context is given, so callers get null rather than an exception.
		String appUid = null;
		if (context != null) {
			InfoManager mInfoManager = new InfoManager(context);
			appUid = mInfoManager.appUid;
		}

		PushLog.logDebug("PushManager", "AppUid: " + appUid);
		return appUid;
	}

	public static String GetPhoneType() {
		return DeviceInfo.getOsType().toString();
	}

	public static String GetServiceName() {
		return sServiceName == null ? "com.welvaren.push.PushClientService"
				: sServiceName;
	}

	public static String GetVersion() {
		return VERSION;
	}

	// A marker file on external storage turns on logging and shows the stored events.
	private static void checkDebugFile(Context context) {
		try {
			// "mounted" is the value of Environment.MEDIA_MOUNTED, so the marker file is looked
			// for only when external storage is available.
			if (Environment.getExternalStorageState().equals("mounted")) {
				String fname = Environment.getExternalStorageDirectory()
						.toString() + "/welvaren.push.log";
				File file = new File(fname);
				if (file.exists()) {
					PushLog.enabled = true;
					String rst = EventStore.getEventsLog(context);
					Toast.makeText(context, rst, Toast.LENGTH_LONG).show();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void bindService( Context context ){
		PushLog.logDebug("PushManager", "bindService called");
	}
	
	public static Intent createIntent(Context ctx) {
		return ServiceIntentFactory.newServiceIntent(ctx,
				"start");
	}
	
	/**
	 * TAGNAME holds a semicolon-separated list of keys, each stored as its own preference; for
	 * "a;;b" the map gets keys a and b, the empty piece is skipped, and a key with no stored value
	 * maps to null.
	 */
	public static HashMap getTag() {
		HashMap tagmap = new HashMap();
		if (sContext != null) {
			
			// With MODE_MULTI_PROCESS, values written by the service process are
			// re-read here.
			SharedPreferences userinfo = sContext.getSharedPreferences("UserInfo", Context.MODE_MULTI_PROCESS);
			
			String tagName = userinfo.getString("TAGNAME", null);
			
			if (!DeviceInfo.isEmpty(tagName)) {
				
				PushLog.logDebug("PushManager", "TagName: " + tagName);
				
				String[] tagArr = tagName.split(";");
				
				for (int i = 0; i < tagArr.length; ++i) {
					if (!DeviceInfo.isEmpty(tagArr[i])) {
						String tmpvalue = userinfo.getString(tagArr[i], null);
						tagmap.put(tagArr[i], tmpvalue);
					}
				}
			}
			PushLog.logDebug("PushManager", "TagMap: " + tagmap.toString());
		}
		return tagmap;
	}

	public static void initContext(Context ctx) {
		sContext = ctx;
	}

	/**
	 * True means only that the intent was handed to startService, not that the service applied the
	 * tag; false only when sContext is null.
	 */
	public static boolean setTag(String tagname, String tagvalue) {
		assert (!DeviceInfo.isEmpty(tagname));
		boolean rv = false;
		PushLog.logDebug("PushManager", "set tag: " +
				tagname + " value:" + tagvalue);

		if (sContext != null) {
			rv = true;
			Intent intent = new Intent();
			intent.setClassName(sContext.getPackageName(), GetServiceName());
			intent.putExtra("trigger_operation", "settag");
			intent.putExtra("tagname", tagname);
			intent.putExtra("tagvalue", tagvalue);

			sContext.startService(intent);
		}

		return rv;
	}

	public static void initFLog(Context appContext, boolean isTest) {
	}

	public static void sendLog(Context context, String eventJson) {
		PushLogManager.getInstance().startReporting(context, "notify_click", eventJson);
	}

	public static void setHWToken(String token) {
		HuaweiPushManager.setToken(token);
	}

	/**
	 * Fixed order: sContext is stored before the service name check and sServiceName before the
	 * app id check, so an early return can still leave them set for later tag calls.
	 */
	public static void startPushService(Context context, final String servicename, final String appid, final String appver,
			String uid, String family) {
		checkDebugFile(context);
		PushLog.logDebug("PushManager",
				"starting push service with appid:" + appid + " uid:" + uid + " family:" + family);
		assert (context != null);
		assert (!DeviceInfo.isEmpty(appid));

		if (context == null) {
			PushLog.logError("PushManager", "context is null");
			return;
		}
		sContext = context;

		if (DeviceInfo.isEmpty(servicename)) {
			PushLog.logError("PushManager", "servicename is empty");
			return;
		}
		sServiceName = servicename;

		if (DeviceInfo.isEmpty(appid)) {
			PushLog.logError("PushManager", "appid is empty");
			return;
		}

		if (DeviceInfo.isEmpty(uid)) {
			// With no uid supplied, the telephony device id is sent in its place.
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			uid = tm.getDeviceId();
		}
		PushLog.logDebug("PushManager",
				"start push service with uid : " + uid + " service: "
						+ servicename);

		Intent intent = ServiceIntentFactory.newServiceIntent(context,
				"start");
		intent.putExtra("appid", appid);
		intent.putExtra("uid", uid);
		intent.putExtra("family", family);
		intent.putExtra("appver", appver);

		context.startService(intent);

		PushLog.logDebug("PushManager", "start push service, intent sent");

		// Cached logs are resent only once InfoManager already holds an app uid.
		InfoManager im = new InfoManager(context);
		if (!DeviceInfo.isEmpty(im.appUid)) {
			PushLogManager.resendCachedLogs(context);
		}
	}

	public static void stopPushService() {
		PushLog.logDebug("PushManager",
				"stop push service, sContext=" + sContext);

		if (sContext != null) {
			// Builds the same explicit component as the tag calls, so it stops the service started
			// under that name.
			Intent intent = new Intent();
			intent.setClassName(sContext.getPackageName(), GetServiceName());
			sContext.stopService(intent);
		}
	}
	
	public static void unBindService( Context context ){
		PushLog.logDebug("PushManager", "unBindService called");
	}
	
	/**
	 * Mirrors setTag with the "unsettag" operation; returns false only when sContext is null.
	 */
	public static boolean unsetTag(String tagname, String tagvalue) {
		assert (!DeviceInfo.isEmpty(tagname));
		boolean rv = true;
		PushLog.logDebug("PushManager", "unset tag: " +
				tagname + " value:" + tagvalue);

		if (sContext != null) {
			rv = true;
			Intent intent = new Intent();
			intent.setClassName(sContext.getPackageName(), GetServiceName());
			intent.putExtra("trigger_operation", "unsettag");
			intent.putExtra("tagname", tagname);
			intent.putExtra("tagvalue", tagvalue);
			PushLog.logDebug("sending intent to " + GetServiceName()
					+ "unset tag");
			sContext.startService(intent);
		} else {
			rv = false;
		}

		return rv;
	}
}
