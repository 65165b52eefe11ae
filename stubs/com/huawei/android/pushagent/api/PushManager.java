package com.huawei.android.pushagent.api;

import android.content.Context;

import com.huawei.android.pushagent.PushException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Huawei push agent, a vendor's push service that cannot be had here: it only
 * records what it is asked.
 */
public class PushManager {
    public static int tokenRequests = 0;
    public static final Map<String, String> tags = new HashMap<String, String>();

    public static void requestToken(Context context) {
        tokenRequests++;
    }

    public static void setTags(Context context, Map<String, String> newTags) throws PushException {
        tags.putAll(newTags);
    }

    public static void deleteTags(Context context, List<String> keys) throws PushException {
        tags.keySet().removeAll(keys);
    }
}
