package com.welvaren.push;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.lanvelor.push.manager.PushManager;

/**
 * Base of the service logic that a Service hosts: the host hands it each lifecycle call.
 */
public class ServiceIntentFactory {

    /**
     * The host is not kept here.
     */
    public ServiceIntentFactory(Service service) {
    }

    /**
     * An intent for the push service in the caller's package, telling it its own name and the
     * caller's package.
     */
    public static Intent newServiceIntent(Context context, String operation) {
        Intent intent = new Intent(operation);
        // The class is set to the service in the caller's own package, so only that package's
        // service receives it.
        intent.setClassName(context.getPackageName(), PushManager.GetServiceName());
        intent.putExtra("servicename", PushManager.GetServiceName());
        intent.putExtra("pkgname", context.getPackageName());
        return intent;
    }

    public void onCreate() {
    }

    public void onStart(Intent intent, int startId) {
    }

    /**
     * START_STICKY: a service that the system ends comes back, with no intent.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        return Service.START_STICKY;
    }

    public IBinder onBind(Intent intent) {
        // Subclasses that don't override this can be started but not bound.
        return null;
    }

    public boolean onUnbind(Intent intent) {
        return false;
    }

    public void onDestroy() {
    }
}
