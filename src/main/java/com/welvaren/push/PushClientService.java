/*
 * Runs a push client inside a host Service. A static socket Listener thread and an InfoManager are
 * created in onCreate. NetNotify pauses and resumes them as connectivity drops and returns, and
 * the thread gets a login packet built from the InfoManager's appUid once that uid is known.
 * onStartCommand routes each start intent by its trigger_operation extra to a click, tag or id
 * handler, to onStart when no operation is given, or to onResume when the intent has no extras.
 * handleMessages parses received messages as JSON, filters them by empty id, repeated id and
 * expiry, and dispatches each at once or on a Timer; dispatchMessage turns each one into a
 * notification or a broadcast. Most state is static, so every instance and every static caller
 * share it.
 */
package com.welvaren.push;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;

import com.welvaren.push.proto.CmdType;
import com.welvaren.push.proto.MessageBatch;
import com.welvaren.push.proto.Packet;
import com.welvaren.push.proto.PacketBuilder;

import java.io.File;
import java.util.List;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * service for push server connection
 * handle broadcast received:
 * 1. network is ok(2G/3G/wifi) or not
 * 2. notification clicked 
 *
 */
public class PushClientService extends ServiceIntentFactory {
    /**
     * Built with this instance in onCreate only when osType is OS_DEFAULT and passed to the
     * Listener constructor; on other OS types both stay null.
     */
    private DataReceiver socketListener = null;
    private ResultCallback socketCallback = null;
    /**
     * Host service given to the constructor; its application context becomes sContext, and its
     * package name picks the icon, target package and broadcast action in dispatchMessage.
     */
    private Service service;
    /**
     * One timer thread shared by all delayed messages scheduled in handleMessages; cancelling it
     * in onDestroy discards tasks not yet run.
     */
    private final Timer delayTimer = new Timer();
    /**
     * Application context used by the static methods; set in onCreate and, if still null, in
     * onStartCommand.
     */
    public static Context sContext;

    // user information reference
    public static InfoManager sInfoMgr = null;

    // ///////////////////////////////
    // network connection
    public static String sServiceName = "com.welvaren.push.PushClientService";

    /**
     * onCreate overwrites sAddr with ServerConfig.serverHost and sets sPort back to 4800.
     */
    public static String sAddr = "gateway.example";
    public static int sPort = 4800;
    
    /**
     * Non-null only after onCreate on the OS_DEFAULT path; onDestroy sets it back to null after
     * joining the thread.
     */
    static Listener socketThread = null;
    static int reconnectCount = 0;

	static int lastNetState = -1;
	/**
	 * Last connectivity type seen; NetNotify compares it with the new type so that pause and
	 * resume happen only on a move into or out of NET_NO.
	 */
	private static NetType networkState;
    
    /**
     * updates the network state and pauses or resumes the work on changes
     * @param context
     */
    public static void NetNotify(Context context) {
    	// Before anything sets the stored state, prevState is null, which is not NET_NO. So a
    	// first call that finds no network pauses, and a first call that finds a network does
    	// nothing.
    	NetType prevState = networkState;
    	networkState = DeviceInfo.getNetworkType(context);

		// Only a move from connected to NET_NO pauses. Repeated NET_NO reports, or a change
		// between two connected types, match neither branch and only update the stored state.
		if(prevState != NetType.NET_NO && networkState == NetType.NET_NO) {
			// stop working thread
			PushLog.logDebug("PushClientService", "network KO------>");
			
			if ( socketThread != null ) {
				PushLog.logDebug("PushClientService", "pause sSocketThread");
				socketThread.pauseSocket();
			}
			if (sInfoMgr != null) {
				PushLog.logDebug("PushClientService","pause InfoManager operations");
				sInfoMgr.pauseOperations();
			}
        }
		else if (prevState == NetType.NET_NO && networkState != NetType.NET_NO) {
			PushLog.logDebug("PushClientService",
					"network OK(" + networkState.toString() + ")");
			if (socketThread != null) {
				PushLog.logDebug("PushClientService",
						"restarting socketThread");
				socketThread.resumeSocket();
			}
			if (sInfoMgr != null) {
				PushLog.logDebug("PushClientService", "resume InfoManager");
				sInfoMgr.resumeOperations();
			}
		}
    }    
    
    /**
     * Rebuilds the login packet from the current InfoManager values, so a changed appUid or family
     * is sent at the next login. buildLoginPacket reads sInfoMgr, so it must already exist.
     * Without a network the socket is left paused, and NetNotify resumes it when the connection
     * returns.
     */
    public static void ReConnect() {
    	PushLog.logDebug("PushClientService", "Reconnect to pushserver");
		if ( socketThread != null ) {
			PushLog.logDebug("PushClientService","rebuild login packet for SocketThread");

			com.welvaren.push.proto.Packet packet = buildLoginPacket();
			socketThread.setLoginPacket(packet.toByteArray());

			if (networkState != NetType.NET_NO)
			{
				// active the thread
				PushLog.logDebug("PushClientService", "reactive the thread");
				socketThread.resumeSocket();					
			}
		}
    }
    
    
    /**
     * handle SET_TAG request
     * @param intent
     * @param startId
     */
    private void onSetTag(Intent intent, int startId) {
    	// Passes the tagname and tagvalue extras straight to InfoManager; this path does not
    	// create sInfoMgr, so it must already exist.
    	PushLog.logDebug("PushClientService", "=====onSetTag=====");
    	String tagname = intent.getStringExtra("tagname");
    	String tagvalue = intent.getStringExtra("tagvalue");
    	sInfoMgr.setTag(tagname, tagvalue);
    }
    
    
    /**
     * handle message received
     * 
     * @param batch
     */
    void handleMessages(MessageBatch batch) {
        // Each message is handled in its own try block. A JSONException from one message, such as
        // bad content or a missing id or trigger_operation key, is printed, and the loop goes on
        // with the next message.
        PushLog.logDebug("PushClientService", "receive messages, count=" + batch.getMessageCount());

        int count = batch.getMessageCount();
        for(int i=0; i<count; i++) {
            try {
            	com.welvaren.push.proto.Message message = batch.getMessage(i);
                JSONObject jsonMsg = new JSONObject(message.getContent());
                PushLog.logDebug("PushClientService", "receive message: " + jsonMsg.toString());

                String msgId = jsonMsg.getString("id");

                PushLog.logWarn("PushClientService", "receive message: " + jsonMsg.toString());

                // 消息id为空，直接过滤，不显示
                if (PushClientService.isEmptyString(msgId)) {
                	PushLog.logWarn("PushClientService", "empty message id, discard!");
                	continue;
                }
                // update messages skip the repeat check, so an update whose id was already seen is
                // still dispatched. Every other trigger records its id and is dropped if the id
                // was stored before.
                String trigger = jsonMsg.getString("trigger_operation");
                if (!"update".equals(trigger)) {
                	if (checkMsgIdRepeat(msgId)) {
                		PushLog.logWarn("PushClientService", "message id " + msgId + " repeat, skip");
                		continue;
                	}
                }
                PushLog.logDebug("PushClientService", "message id : " + msgId);

                // expire_time is in seconds; when absent or 0 it is left as Long.MAX_VALUE,
                // meaning no expiry. Example: with the clock at 5000 s, expire_time 4999 drops the
                // message and 5000 keeps it.
                Long expire_time = Long.MAX_VALUE;
                if (jsonMsg.has("expire_time") && jsonMsg.getInt("expire_time") != 0) {
                	expire_time = jsonMsg.getLong("expire_time");
                	Long cur = System.currentTimeMillis()/1000;
                	
                	if (expire_time < cur) {
                		// 消息过期，直接过滤，不显示
                        PushLog.logWarn("PushClientService", "message " + msgId + " already expired, discard!");
                        continue;                		
                	}
                }
                
                // 统计消息被接收到
                PushLogManager.getInstance().startReporting(sContext, "notify_receive", msgId);
                
                // show_time is in seconds and is scaled to milliseconds before it is compared with
                // the clock. Example: show_time 1000 with the clock at 999500 ms gives a delay of
                // 500 ms and a timer task; show_time 999 gives -500, and the message is shown at
                // once.
                if (jsonMsg.has("show_time")) {
                	PushLog.logDebug("PushClientService", "it is a delay message: " + jsonMsg.toString());
                	
                	long curTime = System.currentTimeMillis();
                	Long show_time = jsonMsg.getLong("show_time") * 1000L;
                	long delay = show_time - curTime;
                	
                	if (delay <= 0) {
                    	PushLog.logDebug("PushClientService", "request delay show in: " + delay + " miliseconds, do it now");
                    	dispatchMessage(jsonMsg);
                	} else {
                		// The task is given this instance and the parsed message and runs on the
                		// timer's own thread.
                		delayTimer.schedule(new DelayMessageTask(this, jsonMsg), delay);
                		PushLog.logDebug("PushClientService", "request delay show in: " + delay + " miliseconds, timer started");
                	}
                } else {
                	dispatchMessage(jsonMsg);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
       
    /**
     * handle UNSET_TAG request
     * @param intent
     * @param startId
     */
    private void onUnsetTag(Intent intent, int startId) {
    	PushLog.logDebug("PushClientService", "=====onUnsetTag=====");
    	String tagname = intent.getStringExtra("tagname");
    	String tagvalue = intent.getStringExtra("tagvalue");
    	sInfoMgr.unsetTag(tagname, tagvalue);    	
    }
       
    /**
     * 上传第三方id
     * @param intent
     * @param startId
     */
    private void onUpdate3rdId(Intent intent, int startId) {
    	PushLog.logDebug("PushClientService", "=====onUpdate3rdId=====");
    	String thirdpartid = intent.getStringExtra("thirdpartid");
    	sInfoMgr.updateThirdPartId(thirdpartid);    	
    }
       
    /**
     * check message id repeat
     * @param msgId  msgid
     * @return  true:repeat; false:no repeat
     */
    private SQLiteDatabase msgId_db;
    /**
     * Records msgId in a small SQLite file and reports whether it was stored before, opening and
     * closing the database on every call. It returns false, so the message counts as new, when
     * sContext is null, when making the directory throws, or when any database step throws.
     */
    private boolean checkMsgIdRepeat(String msgId) {

        if (sContext == null) {
        	return false;
        }
        
        try {
            if (msgId_db != null && msgId_db.isOpen()) {
                msgId_db.close();
            }
        } catch (Exception e) {
            PushLog.logDebug("PushClientService", "close error : " + e);
        }

        // Uses a folder named after the package on external storage when media is mounted,
        // otherwise the app's private files directory. These are two separate files, so ids stored
        // in one are unknown to the other.
        String dataPath = "";
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
        	dataPath = Environment.getExternalStorageDirectory().toString() + "/" + sContext.getPackageName() + "/welvaren/push/";
        } else {
        	dataPath = sContext.getFilesDir().getAbsolutePath() + "/welvaren/push/";
        }

        String massageId_db_Path = dataPath+"msgid.db";

        try {
            File dirFile = new File(dataPath);
            if (!dirFile.exists()) {
                dirFile.mkdirs();
            }
        } catch (Exception e) {
            PushLog.logDebug("PushClientService", "mkdir error : " + e);
            return false;
        }

        boolean rel = false;
        Cursor cursor=null;
        try {
            msgId_db = SQLiteDatabase.openOrCreateDatabase(massageId_db_Path, null);
            // The table is created on first use; each row holds one id, with no uniqueness
            // constraint.
            msgId_db.execSQL("CREATE TABLE IF NOT EXISTS test_table(msgId text)");

            String sql = "select msgId from test_table where msgId = ?";
            cursor = msgId_db.rawQuery(sql, new String[]{msgId});

            // No matching row means a new id, which is inserted, and false is returned. An id of
            // "0" counts as new every time and is inserted again, so messages with id 0 are never
            // dropped as repeats.
            if ( cursor== null || cursor.getCount() == 0 || msgId.equals("0")) {
                ContentValues cv = new ContentValues();
                cv.put("msgId", msgId);
                PushLog.logDebug("PushClientService", "values : " + cv);
                msgId_db.insert("test_table",null,cv);
                rel = false;
            } else {
                PushLog.logDebug("PushClientService", "message id " + msgId + " repeat");
                rel = true;
            }

            // The finally block closes again only when isOpen is still true, so on the normal path
            // that second close is skipped.
            msgId_db.close();
        } catch (Exception e) {
            e.printStackTrace();
            rel = false;
        } finally {
            try {
                if (cursor!=null) {
                    cursor.close();
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            try {
                if (msgId_db!=null && msgId_db.isOpen()) {
                    msgId_db.close();
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }

        return rel;
    }
    
    /**
     * start up service 
     */
    private void onResume() {
    	// Runs for a start with no intent extras. Without an appUid, it only resumes InfoManager
    	// when there is a network, so a uid can be fetched. With a uid on OS_DEFAULT, it makes
    	// sure a login packet exists, then resumes InfoManager and the socket when there is a
    	// network.
    	PushLog.logDebug("PushClientService", "=====onResume=====");

        // InfoManager is created here only when it is missing and a context is known; the checks
        // below read sInfoMgr, so one of the two must already be set.
        if(sInfoMgr == null && sContext != null) {
        	sInfoMgr = new InfoManager(sContext);
        }

    	// UID没有确定
		if (DeviceInfo.isEmpty(sInfoMgr.appUid)) {
			// 需要外网通信，网络必须ok
			if (PushClientService.networkState != NetType.NET_NO) {
				PushLog.logDebug("PushClientService",
						"Resume InfoManager to get new AppUid");
				sInfoMgr.resumeOperations();
			}
			// uid 已经有了
		} else {
			// 是否是三方通道
			if (InfoManager.osType == OsType.OS_DEFAULT) {
				// restart thread
				if (PushClientService.socketThread != null
						&& PushClientService.socketThread.loginPacket == null) {
					PushLog.logDebug("PushClientService",
							"build login packet for SocketThread");
					// Built only when no packet has been set, so an earlier packet is reused;
					// unlike onStart, changed app info does not force a rebuild here.
					com.welvaren.push.proto.Packet packet = buildLoginPacket();
					PushClientService.socketThread.setLoginPacket(packet.toByteArray());
				}

				if (PushClientService.networkState != NetType.NET_NO) {
					PushLog.logDebug("PushClientService",
							"Network OK, resume InfoManager");
					sInfoMgr.resumeOperations();

					if ( PushClientService.socketThread != null ) {
					 	PushLog.logDebug("PushClientService", "Network OK, start socketthread");
						PushClientService. socketThread.resumeSocket();	
					}
				}
			}	
		}	
    }
    
    /**
     * handle notification clicked event
     * @param intent
     * @param startId
     */
    private void onOpenUrlClick(Intent intent, int startId) {
        // Reports the click under the msgId extra, then opens the url extra with an ACTION_VIEW
        // activity. NEW_TASK is needed because the activity is started from an application
        // context. Any failure, such as a null url or no matching activity, is caught and only
        // printed.
        try {
            PushLog.logDebug("PushClientService", "=====onOpenAppClick=====");
            String msgId = intent.getStringExtra("msgId");
            // 统计消息被点击
            PushLogManager.getInstance().startReporting(sContext, "notify_click", msgId);
            String url = intent.getStringExtra("url");

            PushLog.logDebug("PushClientService", "Message " + msgId + " openUrl clicked: " + url);

            Intent internel = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            internel.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

            sContext.startActivity(internel);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Builds the CMD_GET_MESSAGE packet used as the socket thread's login. An appUid that is empty
     * by isEmptyString, or that contains a space, is replaced by a fixed default uid. appId is
     * always added as an extra, family only when it is not empty.
     */
    private static Packet buildLoginPacket() {
		PacketBuilder builder = Packet.newBuilder();

    	builder.setCmd(CmdType.CMD_GET_MESSAGE);
    	builder.setVersion(1);
    	builder.setClientVersion("3.0.1.2");


    	if(PushClientService.isEmptyString(sInfoMgr.appUid)){
    		builder.setAppUid("00000100000");
    	}else{
    	    if (sInfoMgr.appUid.indexOf(" ") != -1) {
    	        PushLog.logWarn("Appuid has space Error!");
    	        builder.setAppUid("00000100000");
    	    } else {
    	        builder.setAppUid(sInfoMgr.appUid);
    	    }
    	}

    	builder.addExtra(DeviceInfo.buildMessage("ssjjGames", sInfoMgr.appId));
    	if(!PushClientService.isEmptyString(sInfoMgr.family)) {
    		builder.addExtra(DeviceInfo.buildMessage("family", sInfoMgr.family));
    	}    		
    	
    	Packet packet = builder.build();
    	return packet;
    }
    
    /**
     * handle notification clicked event
     * @param intent
     * @param startId
     */
    private void onOpenAppClick(Intent intent, int startId) {
        // Reports the click, then launches the package_name extra through its launch intent.
        // getLaunchIntentForPackage gives null for a package with no launcher activity; in that
        // case addFlags throws, the catch block only prints it, and nothing opens.
        try {
            PushLog.logDebug("PushClientService", "=====onOpenAppClick=====");
            String msgId = intent.getStringExtra("msgId");
            // 统计消息被点击
            PushLogManager.getInstance().startReporting(sContext, "notify_click", msgId);
            String pkg = intent.getStringExtra("package_name");

            PushLog.logDebug("PushClientService", "Message " + msgId + " openApp clicked: " + pkg);

            PackageManager manager = sContext.getPackageManager();
            Intent internel = manager.getLaunchIntentForPackage(pkg);

            internel.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            sContext.startActivity(internel);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Holds only the command and version; onCreate gives its bytes to the socket thread once.
     */
    private static Packet buildHeartBeatPacket() {
		PacketBuilder builder = Packet.newBuilder();

    	builder.setCmd(CmdType.CMD_HEART_BEAT);
    	builder.setVersion(1);

    	Packet packet = builder.build();
    	return packet;
    }

	/**
	 * handle notification clicked event
	 * @param intent
	 * @param startId
	 */
	private void onDisplayNotice(Intent intent, int startId) {
		// Tapping a display-only notice has no action; the tap is only reported as notify_click
		// for the msgId extra.
		PushLog.logDebug("PushClientService", "=====onDisplayNotice=====");
		String msgId = intent.getStringExtra("msgId");
		PushLogManager.getInstance().startReporting(sContext, "notify_click", msgId);
	}

	/**
	 * Finds the icon resource id of pkgName, comparing package names without regard to case. It
	 * scans installed packages, or, if that list is null or empty, receivers of the SDK_RECEIVER
	 * action, where it returns the ResolveInfo icon. It returns 0 when nothing matches.
	 */
	public static int getPackageIcon(Context context, String pkgName) {
        List<PackageInfo> installedPackages = context.getPackageManager().getInstalledPackages(0);
        if (null == installedPackages || installedPackages.size() < 1) {
            Intent intent = new Intent();
            intent.setAction("com.welvaren.sdk.action.SDK_RECEIVER");
            List<ResolveInfo> list = context.getPackageManager().queryBroadcastReceivers(intent, 0);

            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).activityInfo.packageName.equalsIgnoreCase(pkgName)) {
                    return list.get(i).icon;
                }
            }
        } else {
            for (int i = 0; i < installedPackages.size(); i++) {
                PackageInfo packageInfo = installedPackages.get(i);

                if(packageInfo.packageName.equalsIgnoreCase(pkgName)){
                    return packageInfo.applicationInfo.icon;
                }
            }
        }

		return 0;
	}

    /**
     * Chooses an action by the start of trigger_operation: indexOf(...) == 0 is a case-sensitive
     * prefix test, so "open_url_x" also matches open_url. The first matching branch wins and an
     * unmatched trigger does nothing. A missing id, title, description or trigger_operation throws
     * JSONException to the caller.
     */
    protected void dispatchMessage(JSONObject jsonMsg) throws JSONException {
        String msgId = jsonMsg.getString("id");
        String title = jsonMsg.getString("title");
        String desc  = jsonMsg.getString("description");
        String trigger = jsonMsg.getString("trigger_operation");

        if(trigger.indexOf("open_url") == 0) {
            String url  = jsonMsg.getString("url");

            // The icon comes from the host service's package, not from the message.
            int icon = PushClientService.getPackageIcon(sContext, service.getPackageName());
            PushLog.logDebug("PushClientService", "receive message to openurl: " + url + " using icon:" + icon);

            NotificationHelper.showOpenUrlNotice(sContext, msgId, icon, title, desc, url);

        } else if (trigger.indexOf("open_app") == 0) {
        	// open_app always targets the host's own package, and the notice is shown only when a
        	// nonzero icon was found.
        	String pkg = service.getPackageName();
        	PushLog.logDebug("PushClientService", "receive message to openapp: " + pkg);
        	if (!DeviceInfo.isEmpty(pkg)) {
                pkg = pkg.trim();
                int icon = PushClientService.getPackageIcon(sContext, pkg);

                if(icon != 0){
                    PushLog.logDebug("PushClientService", "openapp packege: " + pkg + " using icon:" + icon);
                    NotificationHelper.showOpenAppNotice(sContext, msgId, icon, title, desc, pkg);
                }
        	}
        } else if (trigger.indexOf("payload") == 0) {
        	// The payload text is the description field. It is broadcast with the action "<host
        	// package>.action.<appId>", and setPackage limits delivery to receivers in the host
        	// app.
        	Intent intent = new Intent();
        	String intentString = service.getPackageName() + ".action." + sInfoMgr.appId;
        	PushLog.logDebug("PushClientService", "get payload message, set intent action:" + intentString);
			intent.setAction(intentString);
			intent.setPackage(service.getPackageName());
			intent.putExtra("payLoadMsg", desc);
			sContext.sendBroadcast(intent);
			PushLog.logDebug("PushClientService", "broadcast payload intent: " + intent);
        } else if(trigger.indexOf("display_Notice") == 0) {
            int icon = PushClientService.getPackageIcon(sContext, service.getPackageName());
            PushLog.logDebug("PushClientService", "display notice message, using icon " + icon);

            NotificationHelper.showNotice(sContext, msgId, icon, title, desc);

        } else if(trigger.indexOf("update") == 0) {
			// sign 认证字段
			String sign = title;
			String url  = jsonMsg.getString("url");
			// For update, title carries the sign and description holds version and appid separated
			// by ';'. Example: "2.1;77" gives version "2.1" and appid "77".
			String values[] = desc.split(";");
			String version = values[0];
			String appid   = values[1];
			
        	Intent intent = new Intent();
        	// No package is set here, so any receiver registered for this action can get the
        	// broadcast, unlike the payload broadcast.
        	String intentString = "com.push.PUSH_UPDATE";
			intent.setAction(intentString);
			intent.putExtra("sign", sign);
			intent.putExtra("url", url);
			intent.putExtra("version", version);
			intent.putExtra("appid", appid);
			PushLog.logDebug("PushClientService", "broadcast update intent: " + intent);
			sContext.sendBroadcast(intent);
        }
    }
    
    // ///////////////////////////////
    // method start 
    public PushClientService(Service service) {
        // The host Service goes to the parent class and is also kept in the service field, which
        // onCreate and dispatchMessage read.
        super(service);
        this.service = service;
    }
    
    /**
     * Binding is not offered; callers get a null binder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        PushLog.logDebug("PushClientService", "=====onBind=====");
        return null;
    }

    
    /**
     * Sets up the shared state: context, server address, current network type and a new
     * InfoManager. Only on OS_DEFAULT does it build the listeners and socket thread, give the
     * thread the heartbeat packet and start it. The login packet is added later by onStart,
     * onResume or ReConnect, once an appUid exists.
     */
    @Override
    public void onCreate() {
        PushLog.logDebug("PushClientService", "=====onCreate=====");

        if (service != null) {
            sContext = service.getApplicationContext();
            
            if (sContext != null) {
            	sAddr = ServerConfig.serverHost;
            	sPort = 4800;
            	
            	networkState = DeviceInfo.getNetworkType(sContext);
                sInfoMgr = new InfoManager(sContext);

                PushLog.checkDebugFile(sContext);
                PushLog.logDebug("PushClientService", "NetState: " + networkState.toString() + "  OSType: " + InfoManager.osType.toString());
                
                if (InfoManager.osType == OsType.OS_DEFAULT) {
                    socketCallback = new SocketStateListener(this);
                    socketListener = new ServiceMessageListener(this);
                	socketThread = new Listener(socketCallback,
                  			socketListener);
                	com.welvaren.push.proto.Packet packet = PushClientService.buildHeartBeatPacket();
                	socketThread.setHeartBeatPacket(packet.toByteArray());
                	socketThread.start();					
				}
            }
        }
    }

    @Override
    public void onDestroy() {
        PushLog.logDebug("PushClientService", "=====onDestory=====");
    	// The socket is stopped and paused before join waits for the thread to end. Clearing the
    	// static reference afterwards means a later onCreate starts a new thread.
    	if (socketThread != null) {
			socketThread.stopSocket();
			socketThread.pauseSocket();
			try {
				socketThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
    		socketThread = null;
    	}
        delayTimer.cancel();
        try {
            if (msgId_db != null && msgId_db.isOpen()) {
                msgId_db.close();
            }
        } catch (Exception e) {
            PushLog.logDebug("PushClientService", "onDestroy close msg_id_db error : " + e);
        }
        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId) {
    	PushLog.logDebug("PushClientService", "=====onStart=====");
    	
        // Handles a start intent without trigger_operation: the app info extras are copied into
        // InfoManager and saved before the uid checks below.
        String family = intent.getStringExtra("family");
        String uid = intent.getStringExtra("uid");
        String appId = intent.getStringExtra("appid");
        String appVer = intent.getStringExtra("appver");
        sServiceName = intent.getStringExtra("servicename");
        String pkg = intent.getStringExtra("pkgname");
        
        if(sInfoMgr == null && sContext != null) {
        	sInfoMgr = new InfoManager(sContext);
        }
        
    	// updateAppInfo reports whether anything changed. On OS_DEFAULT a change forces the login
    	// packet to be rebuilt, so the server sees the new values; otherwise an existing packet is
    	// kept.
    	boolean infoChange = sInfoMgr.updateAppInfo(appId, appVer, uid, family, pkg);
    	sInfoMgr.saveInfo();
    	
		// UID没有确定
		if (DeviceInfo.isEmpty(sInfoMgr.appUid)) {
			// 需要外网通信，网络必须ok
			if (PushClientService.networkState != NetType.NET_NO) {
				PushLog.logDebug("PushClientService", "Resume InfoManager to get new AppUid");
				sInfoMgr.resumeOperations();
			}
		}
		// uid 已经有了
		else {
			// 是否是三方通道
			if(InfoManager.osType == OsType.OS_DEFAULT) {
                if (PushClientService.socketThread != null
                        && (infoChange || PushClientService.socketThread.loginPacket == null)) {
                    PushLog.logDebug("PushClientService", "build login packet for SocketThread");
                    com.welvaren.push.proto.Packet packet = PushClientService.buildLoginPacket();
                    PushClientService.socketThread.setLoginPacket(packet.toByteArray());
                }
                
                if (PushClientService.networkState != NetType.NET_NO) {
                    PushLog.logDebug("PushClientService", "Network OK, resume InfoManager");
                    sInfoMgr.resumeOperations();

                    if ( PushClientService.socketThread != null ) {
                        PushLog.logDebug("PushClientService", "Network OK, start socketthread");
                        PushClientService. socketThread.resumeSocket();  
                    }
                }
                
                sInfoMgr.onServiceStarted();
			}
			else if(InfoManager.osType == OsType.OS_XIAOMI) {
				// The other OS types skip the socket thread and start their own vendor push
				// client, then tell InfoManager that the service has started.
				PushLog.logDebug("PushClientService", "restart xiaomi service");
				XiaomiPush.start(sContext, sInfoMgr.appUid, sInfoMgr.appId);
				sInfoMgr.onServiceStarted();
			}
			else if(InfoManager.osType == OsType.OS_HUAWEI) {
            	PushLog.logDebug("PushClientService", "restart huawei service");
            	HuaweiPushManager.requestToken(sContext);
            	sInfoMgr.onServiceStarted();
            }
		}
    }

    @Override
    public boolean onUnbind(Intent intent) {
        PushLog.logDebug("PushClientService", "=====onUnbind=====");
        // Returning true follows the Service convention that asks for onRebind on a later bind.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With no host service it returns 0 at once. An intent with extras is routed by
        // trigger_operation, and a blank or missing value goes to onStart; a null intent, or one
        // without extras, goes to onResume. Unknown trigger values match no branch and do nothing.
        PushLog.logDebug("PushClientService", "=====onStartCommand=====");
        if ( service == null ) {
            return 0;
        }

        if (sContext == null) {
            sContext = service.getApplicationContext();
        }
        
        PushLog.checkDebugFile(sContext);        
        if( intent != null && intent.getExtras() != null) {
            String trigger_operation = intent.getStringExtra("trigger_operation");
            
            if (!isEmptyString(trigger_operation)) {
				if (trigger_operation.equals("open_url")) {
					onOpenUrlClick(intent, startId);
				} else if (trigger_operation.equals("open_app")) {
					onOpenAppClick(intent, startId);
				} else if (trigger_operation.equals("display_notice")) {
					onDisplayNotice(intent, startId);
				} else if (trigger_operation.equals("settag")) {
					onSetTag(intent, startId);
				} else if (trigger_operation.equals("unsettag")) {
					onUnsetTag(intent, startId);
				} else if (trigger_operation.equals("update3rdid")) {
					onUpdate3rdId(intent, startId);
				}
            }
            else {
                onStart(intent, startId);
            }
        } else {
        	onResume();
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Treats null, whitespace-only text and the word "null" in any case as empty. Example: "  "
     * and "NULL" are empty, " x " is not, and " null " is not, because the word check uses the
     * untrimmed string.
     */
    static boolean isEmptyString(String string) {
    	return (string == null) || (string.trim().length() <= 0) || "null".equalsIgnoreCase(string);
  	}
}
