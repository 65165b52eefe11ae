/*
 * Receives size bytes of buffer, starting at offset.
 */
package com.welvaren.push;

public interface DataReceiver {
    public void onData(byte[] buffer, int offset, int size);
}
