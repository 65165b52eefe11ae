package com.welvaren.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Base of the receiver logic that a BroadcastReceiver hosts: the host hands it each broadcast.
 */
public class BroadcastReceiverWrapper {
    protected final BroadcastReceiver receiver;

    public BroadcastReceiverWrapper(BroadcastReceiver receiver) {
        this.receiver = receiver;
    }

    /**
     * Does nothing here; subclasses override it to handle what their host hands on.
     */
    public void onReceive(Context context, Intent intent) {
    }
}
