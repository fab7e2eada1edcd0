package com.valnedex.bts_songs;

import java.util.concurrent.atomic.AtomicInteger;

public final class IdGenerator {

    // Seeded from the clock, so a new process does not reuse the request codes of an older one's PendingIntents.
    private static final AtomicInteger nextId = new AtomicInteger((int) (System.currentTimeMillis() & 0x3FFFFFFF));

    private IdGenerator() {
    }

    /**
     * Consecutive calls give consecutive ints; the 30-bit seed leaves about a billion values
     * before they turn negative.
     */
    public static int nextId() {
        return nextId.getAndIncrement();
    }
}
