/*
 * Wraps another BroadcastReceiver and, on every broadcast, starts com.push.sdk.PushService if it
 * is not already running; any exception from the check or the start is only printed.
 */
package com.welvaren.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.push.net.Utility;
import com.push.sdk.PushService;

public class PushReceiver extends BroadcastReceiverWrapper {

    public PushReceiver(BroadcastReceiver orignalReceiver) {
        super(orignalReceiver);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
        	// restart PushService if it is not running
			if (!Utility.isServiceAlive(context, "com.push.sdk.PushService")) {
				context.startService(new Intent(context, PushService.class));
			}
		} catch(Exception ex) {
    		ex.printStackTrace();
    	}
    }
}
