package com.push.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.welvaren.push.NetStatusReceiver;
import com.welvaren.push.PushReceiver;

/**
 * The BroadcastReceiver that Android runs: connectivity changes go to NetStatusReceiver, the
 * broadcasts that should bring the service back go to PushReceiver.
 */
public class SdkReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            // A new handler is made for each broadcast, so nothing is carried from one broadcast
            // to the next in it.
            new NetStatusReceiver(this).onReceive(context, intent);
        } else {
            // Every other action, whatever it is, goes here.
            new PushReceiver(this).onReceive(context, intent);
        }
    }
}
