package com.dravitix.md;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Unique request codes, so that each PendingIntent the screens make stays distinct.
 */
public class IdGenerator {
    private static final AtomicInteger LAST = new AtomicInteger();

    public static int next() {
        return LAST.incrementAndGet();
    }
}
