/*
 * Timed sleep on this object's monitor: pause waits up to timeout milliseconds, and wakeUp ends
 * one waiting thread's sleep early.
 */
package com.welvaren.push;

public class Pauser {
    final Listener listener;


    public Pauser(Listener l){
        listener = l;
    }


    public synchronized void wakeUp() {
        notify();
    }

    public void pause(int timeout) {
        synchronized (this) {
            try {
                wait(timeout);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller can still see the interrupt.
                Thread.currentThread().interrupt();
            }
        }
    }
}
