package com.push.net;

import android.app.ActivityManager;
import android.content.Context;

/**
 * Questions about the running system.
 */
public class Utility {

    /** Whether a service of this class is among the running services. */
    public static boolean isServiceAlive(Context context, String className) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for every running service, so a match anywhere in the list is found; an empty list
        // gives false.
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (className.equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
