package com.valnedex.bts_songs;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients in this process. It holds its service weakly, so get() may return null.
 */
public class AudioBinder<T> extends Binder {
    /**
     * A held binder does not keep the service reachable; read get() at each use rather than once.
     */
    public final WeakReference<T> serviceRef;

    public AudioBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
