package com.valnedex.bts_songs;

/**
 * Set on one thread and read on another, so the flag is volatile.
 */
public class CancelFlag implements Cancellable {
    private volatile boolean cancelled;

    /**
     * Once set, the flag is never cleared; starting over needs a new flag.
     */
    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
