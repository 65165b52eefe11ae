/*
 * Forwards every broadcast it receives to PushClientService.NetNotify with the receiving context.
 */
package com.welvaren.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NetStatusReceiver extends BroadcastReceiverWrapper {

	public NetStatusReceiver(BroadcastReceiver broadCast) {
		super(broadCast);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		PushClientService.NetNotify(context);
	}

}
