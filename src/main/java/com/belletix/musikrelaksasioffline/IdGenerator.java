package com.belletix.musikrelaksasioffline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new request code for each PendingIntent.
 */
public class IdGenerator {

    private static final AtomicInteger NEXT = new AtomicInteger();

    public static int next() {
        // Counts from 1 within a process. Values repeat after the process restarts and turn
        // negative after 2^31-1 calls.
        return NEXT.incrementAndGet();
    }
}
