package com.jalbeza.kin.pulselib.internal.util;

/**
 * One-shot handshake between two threads: doWait blocks until doNotify has been called, also when
 * doNotify came first.
 */
public class SafeWaitNotify {
    private final Object monitor = new Object();
    private boolean notified = false;

    public void doWait() {
        synchronized (monitor) {
            while (!notified) {
                try {
                    monitor.wait();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and returns without consuming a notification.
                    // The caller cannot tell this apart from being notified.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            // consumed, so the next doWait waits for the next doNotify
            notified = false;
        }
    }

    public void doNotify() {
        synchronized (monitor) {
            notified = true;
            // Several doNotify calls before a doWait count as one.
            monitor.notify();
        }
    }
}
