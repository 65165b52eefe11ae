/*
 * When the timer fires, hands the held message JSON to the service's dispatchMessage. A
 * JSONException from it is printed and the message is dropped.
 */
package com.welvaren.push;

import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a message whose show_time was still ahead when it arrived.
 */
class DelayMessageTask extends TimerTask {
    final PushClientService service;
    final JSONObject message;

    DelayMessageTask(PushClientService service, JSONObject message) {
        this.service = service;
        this.message = message;
    }

    @Override
    public void run() {
        try {
            service.dispatchMessage(message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
