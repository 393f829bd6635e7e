package com.draratro.pmo.pmoa.util;

import java.util.concurrent.TimeUnit;

/**
 * A semaphore that holds at most one permit: releasing it many times lets one acquire through.
 * It starts with no permit.
 */
public class BinarySemaphore {

    private boolean mPermit = false;

    public synchronized void release() {
        mPermit = true;
        notifyAll();
    }

    /**
     * Waits up to the timeout for the permit and takes it. Returns false on timeout.
     */
    public synchronized boolean tryAcquire(long timeout, TimeUnit unit) throws InterruptedException {
        long deadline = System.nanoTime() + unit.toNanos(timeout);
        while (!mPermit) {
            long remaining = deadline - System.nanoTime();
            if (remaining <= 0) {
                return false;
            }
            TimeUnit.NANOSECONDS.timedWait(this, remaining);
        }
        mPermit = false;
        return true;
    }
}
