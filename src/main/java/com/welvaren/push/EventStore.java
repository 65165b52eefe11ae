/*
 * Keeps an append-only event log as one concatenated string under a single key in the "event"
 * preferences file.
 */
package com.welvaren.push;

import android.content.Context;
import android.content.SharedPreferences;

public class EventStore {
    private static String eventsPrefsName = "event";

    private static String eventsLogKey = "events_log";

    public static String getEventsLog(Context context) {
        return context.getSharedPreferences(eventsPrefsName, Context.MODE_PRIVATE).getString(eventsLogKey, "");
    }

    /**
     * Appends "[id,key,remark]", e.g. 7, "open", "ok" on an empty log stores "[7,open,ok]". A null
     * context or any exception saves nothing.
     */
    public static void saveEvent(Context context, String id, String key, String remark) {
        if (context != null) {
            try {
                SharedPreferences.Editor editor = context.getSharedPreferences(
                        eventsPrefsName, Context.MODE_APPEND).edit();
                String currentEvent = "[" + id + "," + key + "," + remark + "]";
                String events = getEventsLog(context) + currentEvent;
                editor.putString(eventsLogKey, events);
                editor.commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
