/*
 * Work that can be told to stop and can report whether it was.
 */
package com.valnedex.bts_songs;

public interface Cancellable {
    void cancel();

    boolean isCancelled();
}
