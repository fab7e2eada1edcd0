package com.valnedex.bts_songs;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The download cache: track key (its URI) to CacheItem, at most maxSize entries. The least
 * recently used entry is dropped when a new one would exceed that, and its file is deleted and
 * reported to the DeleteListener. Every method locks the map: screens' tasks, receivers and the
 * loader, saver and updater services all touch it.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * With maxSize 0 every put is evicted at once, so setters on EMPTY leave it empty but still
     * notify its status listener.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final int VERSION = 1;

    /** The folder of the downloaded files, shared by every map. AudioCacheService sets it. */
    private static volatile String directory = "";

    public volatile DeleteListener deleteListener;
    public volatile CacheController.StatusListener statusListener;

    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
        // Access order: get and put move an entry to the end, so the eldest is the least recently
        // read or written. containsKey does not count.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each put, which adds at most one entry, so at most one is evicted.
                // With maxSize 3 the fourth distinct key drops the least recently used one.
                if (size() <= AudioCacheMap.this.maxSize) {
                    return false;
                }
                CacheItem item = eldest.getValue();
                // Only a downloaded entry with a file name has a file to delete. The entry is
                // dropped whether or not the delete succeeds; the listener gets the result.
                if ((item.downloaded)&&(item.fileName.length() > 0)) {
                    String path = pathOf(item);
                    boolean success = new File(path).delete();
                    // Evictions happen inside puts, which all hold the map's lock, so the listener
                    // runs under it and must not wait on a thread that needs this map.
                    DeleteListener listener = AudioCacheMap.this.deleteListener;
                    if (listener != null) {
                        listener.onDeleted(eldest.getKey(), path, success);
                    }
                }
                return true;
            }
        };
    }

    /**
     * Static, so changing it moves the resolved paths of every map's entries, getKey lookups
     * included.
     */
    static void setDirectory(String path) {
        directory = path;
    }

    public String getDirectory() {
        return directory;
    }

    private static String pathOf(CacheItem item) {
        return new File(directory, item.fileName).getPath();
    }

    /** The entry for key, created if absent. */
    private CacheItem item(String key) {
        // Creating an entry is a put and can evict the least recently used one.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /** Every change marks the map as unsaved through the status listener. */
    private void changed(String key, CacheItem.CacheState state) {
        CacheController.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    /**
     * Unlike the getters below, this lookup does not change the recency order.
     */
    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public void setStatus(String key, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = item(key);
            if (item.state == state) {
                return;
            }
            item.state = state;
        }
        // The listener is called after the lock is released, so it may call back into the map.
        // Setting an unchanged value returns earlier and sends nothing.
        changed(key, state);
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        // An unknown key gives NONE without creating an entry.
        return (item != null)?item.state:CacheItem.CacheState.NONE;
    }

    public void setDownloaded(String key, boolean downloaded) {
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = item(key);
            if (item.downloaded == downloaded) {
                return;
            }
            item.downloaded = downloaded;
            state = item.state;
        }
        changed(key, state);
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return (item != null)&&(item.downloaded);
    }

    public void setSize(String key, int size) {
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = item(key);
            if (item.size == size) {
                return;
            }
            item.size = size;
            state = item.state;
        }
        changed(key, state);
    }

    public void setSizeAndStatus(String key, int size, CacheItem.CacheState state) {
        // Two separately locked steps: another thread can act between them, and changing both
        // sends two notifications.
        setSize(key, size);
        setStatus(key, state);
    }

    /** A copy, so callers read it without the lock. An unknown key gives an empty item. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null)?item.copy():CacheItem.empty();
    }

    /** The full path of the key's file, or "" when the key is unknown or has no file. */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return ((item != null)&&(item.fileName.length() > 0))?pathOf(item):"";
    }

    public synchronized String getKey(String path) {
        // The entry set is read without reordering; calling items.get inside this loop would throw
        // ConcurrentModificationException.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // Compares whole path strings, so path must be built the way pathOf builds it.
            if ((entry.getValue().fileName.length() > 0)&&(pathOf(entry.getValue()).equals(path))) {
                return entry.getKey();
            }
        }
        return "";
    }

    /**
     * A file name from the last segment of the key's URI, made unique among the other entries:
     * "http://host/a/song.mp3" gives "song.mp3", then "song_2.mp3" for another key.
     */
    public synchronized String createFilename(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        if ((name == null)||(name.length() < 1)) {
            name = "audio";
        }
        // "my song!.mp3" becomes "my_song_.mp3".
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a leading-dot name whole: ".mp3" has no extension and its next candidate
        // is ".mp3_2".
        String base = (dot > 0)?name.substring(0, dot):name;
        String extension = (dot > 0)?name.substring(dot):"";
        String filename = name;
        // Counts up from 2 until no other key uses the name; the key's own entry does not count,
        // so it gets its current name back.
        for (int n = 2; isFilenameTaken(filename, key); n++) {
            filename = base + "_" + n + extension;
        }
        return filename;
    }

    /**
     * Callers hold the map's lock.
     */
    private boolean isFilenameTaken(String filename, String key) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if ((!entry.getKey().equals(key))&&(entry.getValue().fileName.equals(filename))) {
                return true;
            }
        }
        return false;
    }

    public void setFilename(String key, String filename) {
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = item(key);
            if (item.fileName.equals(filename)) {
                return;
            }
            item.fileName = filename;
            state = item.state;
        }
        changed(key, state);
    }

    /**
     * This map takes in the other's entries, which win, except that a record of a downloaded file
     * here is not replaced by one without it.
     */
    public void merge(AudioCacheMap other) {
        // The other map's lock is taken and released before this one's, so two maps merging into
        // each other never hold both.
        List<Map.Entry<String, CacheItem>> entries = other.snapshot();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                CacheItem mine = items.get(entry.getKey());
                // Mine downloaded and theirs not keeps mine; every other case takes theirs.
                // Merging sends no status notifications.
                if ((mine == null)||(!mine.downloaded)||(entry.getValue().downloaded)) {
                    // Each put can evict, so a larger map can push out this map's least recently
                    // used entries and delete their files.
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /** Copies of the entries, least recently used first. */
    private synchronized List<Map.Entry<String, CacheItem>> snapshot() {
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<>(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            entries.add(new java.util.AbstractMap.SimpleEntry<>(entry.getKey(),
                entry.getValue().copy()));
        }
        return entries;
    }

    /**
     * Reads the app-private file fileName into this map. A missing file throws
     * FileNotFoundException, bad data an IOException. A cancel stops the reading between entries.
     */
    public void load(Context context, String fileName, Cancellable cancellable)
        throws IOException {
        try (DataInputStream in = new DataInputStream(
            new BufferedInputStream(context.openFileInput(fileName)))) {
            // Layout: version, entry count, then per entry key, file name, size, downloaded flag
            // and state name.
            if (in.readInt() != VERSION) {
                throw new IOException("Unknown cache file version");
            }
            int count = in.readInt();
            // Entries read before a cancel or a read failure stay in the map.
            for (int i = 0; (i < count)&&(!cancellable.isCancelled()); i++) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                item.size = in.readInt();
                item.downloaded = in.readBoolean();
                try {
                    item.state = CacheItem.CacheState.valueOf(in.readUTF());
                }
                catch (IllegalArgumentException e) {
                    // An unknown state name is bad data like any other.
                    throw new IOException(e);
                }
                synchronized (this) {
                    // Locked per entry, so other threads can interleave. Puts can evict: a file
                    // with more than maxSize entries leaves the last ones read, and evicted
                    // downloaded entries lose their files.
                    items.put(key, item);
                }
            }
        }
    }

    /**
     * Writes a copy of the map to the app-private file fileName through a temporary file, so a
     * reader never sees a half-written file. A cancelled save leaves the old file in place.
     */
    public void save(Context context, String fileName, Cancellable cancellable)
        throws IOException {
        // Only the entries present now are written; later changes wait for the next save.
        List<Map.Entry<String, CacheItem>> entries = snapshot();
        // The temporary file sits beside the target, so the rename stays within one file system. A
        // fileName under three characters makes createTempFile throw IllegalArgumentException.
        File temp = File.createTempFile(fileName, ".tmp", context.getFilesDir());
        try {
            try (DataOutputStream out = new DataOutputStream(
                new BufferedOutputStream(new FileOutputStream(temp)))) {
                out.writeInt(VERSION);
                out.writeInt(entries.size());
                for (Map.Entry<String, CacheItem> entry : entries) {
                    if (cancellable.isCancelled()) {
                        // Leaving here closes the stream and the finally block deletes the
                        // temporary file; the old file is untouched.
                        return;
                    }
                    CacheItem item = entry.getValue();
                    // writeUTF takes at most 65535 encoded bytes per string and throws
                    // UTFDataFormatException beyond that.
                    out.writeUTF(entry.getKey());
                    out.writeUTF(item.fileName);
                    out.writeInt(item.size);
                    out.writeBoolean(item.downloaded);
                    out.writeUTF(item.state.name());
                }
            }
            // On Android the rename replaces an existing file in one step.
            if ((!cancellable.isCancelled())&&(!temp.renameTo(context.getFileStreamPath(fileName)))) {
                throw new IOException("Unable to write " + fileName);
            }
        }
        finally {
            // After a successful rename the temporary path is gone, so this delete does nothing.
            temp.delete();
        }
    }
}
