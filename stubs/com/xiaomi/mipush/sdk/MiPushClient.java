package com.xiaomi.mipush.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Xiaomi push client, a vendor's push service that cannot be had here: it only
 * records what it is asked.
 */
public class MiPushClient {
    public static final List<String> registeredAppIds = new ArrayList<String>();
    public static final List<String> aliases = new ArrayList<String>();

    public static void registerPush(Context context, String appId) {
        registeredAppIds.add(appId);
    }

    public static void setAlias(Context context, String alias) {
        aliases.add(alias);
    }
}
