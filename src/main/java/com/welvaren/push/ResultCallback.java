/*
 * Callback receiving an integer result code and a message.
 */
package com.welvaren.push;

public interface ResultCallback {
    public void onResult(int result, String message);
}
