/*
 * Forwards each lifecycle call that Android makes on this Service to a PushClientService and
 * returns its results unchanged. The client is built in onCreate, so the other callbacks rely on
 * the system calling onCreate first.
 */
package com.push.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.welvaren.push.PushClientService;

/**
 * The Service that Android runs: it hands each lifecycle call to PushClientService.
 */
public class PushService extends Service {
    private PushClientService client;

    @Override
    public void onCreate() {
        super.onCreate();
        client = new PushClientService(this);
        client.onCreate();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        client.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return client.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return client.onBind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return client.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        // The client's teardown runs before the base class's, while the Service is still live.
        client.onDestroy();
        super.onDestroy();
    }
}
