package com.valnedex.bts_songs;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks with its current track, play order and modes. The id is the class
 * name of the screen that owns it; a reloaded or expanded copy is the same playlist when its id
 * is the same.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum LoadMode { AUTOMATIC }

    /**
     * MANUAL is a press of next, which always moves; COMPLETED is the end of a track, which
     * repeats a track under ONE_TRACK.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public String id;
    public String folder;
    public String ownerClassName;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    // the play order under SHUFFLE: indexes of items
    private int[] order;
    // whether order was made by shuffle(); a SHUFFLE mode set without it shuffles on first use
    private boolean shuffled;
    private int currentIndex;

    /**
     * order starts as the identity order 0..n-1 and keeps the list's size for the playlist's whole
     * life.
     */
    private Playlist(String id, String folder, List<AudioItem> items) {
        this.id = id;
        this.folder = folder;
        this.items = items;
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        // -1 marks "no current track" for an empty list; getItem(-1) then gives null.
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    /**
     * True when an entry of the arrays is a playlist file that has to be expanded into its
     * tracks.
     */
    static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        for (String trackType : context.getResources().getStringArray(trackTypesResId)) {
            if (AudioItem.TrackType.parse(trackType) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called by the screens before they compare their playlist with the service's; there is
     * nothing to check.
     */
    static void validate() {
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index outside the list is ignored and the current track stays as it was.
     */
    void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    boolean isCurrentIndex(int index) {
        // The range check keeps -1 from matching on an empty list.
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * Returns the first track that isSameAs the given one, or -1 when none matches.
     */
    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A track without a uri never matches, and a null uri finds nothing.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    boolean isSamePlaylist(Playlist playlist) {
        // Identity is by id alone: the tracks and current track may differ.
        return playlist != null && id.equals(playlist.id);
    }

    /**
     * The same playlist with the same tracks in the same places and the same current track.
     */
    boolean isEqualTo(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof Playlist)) {
            return false;
        }
        Playlist playlist = (Playlist) object;
        if (!isSamePlaylist(playlist) || playlist.size() != size() || playlist.currentIndex != currentIndex) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(playlist.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    boolean hasSameOrder(Playlist playlist) {
        // order is compared under SEQUENTIAL too. There it is the identity order unless shuffle()
        // ran earlier.
        return this == playlist || (isEqualTo(playlist) && Arrays.equals(order, playlist.order));
    }

    /**
     * Makes a new random play order that starts with the current track. The list itself keeps its
     * order.
     */
    void shuffle() {
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            indexes.add(i);
        }
        Collections.shuffle(indexes);
        if (isValidIndex(currentIndex)) {
            // Removes by value, not by position, because of Integer.valueOf. Example: current 2,
            // shuffled [3, 2, 0, 1] becomes [3, 0, 1], then [2, 3, 0, 1].
            indexes.remove(Integer.valueOf(currentIndex));
            indexes.add(0, currentIndex);
        }
        // indexes has exactly order.length entries, because both come from items.size().
        for (int i = 0; i < order.length; i++) {
            order[i] = indexes.get(i);
        }
        shuffled = true;
    }

    /**
     * Moves to the next track in play order and returns false when there is none: at the end,
     * only ALL_TRACKS wraps. A completed track is played again under ONE_TRACK.
     */
    boolean next(AdvanceReason reason) {
        // Under ONE_TRACK a completed track keeps its index and reports true, so the same track
        // plays again. A MANUAL press still moves on.
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // With no current track, playPosition is -1, so this starts at position 0. Example: 3
        // tracks at position 2 gives 3, which is past the end.
        int position = playPosition() + 1;
        if (position >= items.size()) {
            // The empty check matters under ALL_TRACKS. Wrapping to 0 there would read order[0] of
            // an empty array.
            if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty()) {
                return false;
            }
            position = 0;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /**
     * Moves to the previous track in play order; at the start, only ALL_TRACKS wraps.
     */
    boolean previous() {
        // With no current track, this gives -2. Under ALL_TRACKS that wraps to the last position.
        // ONE_TRACK has no effect here.
        int position = playPosition() - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty()) {
                return false;
            }
            position = items.size() - 1;
        }
        currentIndex = trackAt(position);
        return true;
    }

    // where the current track stands in the play order: the shuffled order under SHUFFLE
    private int playPosition() {
        // A mode switched to SHUFFLE after build has no shuffled order yet. shuffle() puts the
        // current track first, so it returns 0.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (!shuffled) {
                shuffle();
            }
            for (int position = 0; position < order.length; position++) {
                if (order[position] == currentIndex) {
                    return position;
                }
            }
            return -1;
        }
        // Under SEQUENTIAL, play position and list index are the same.
        return currentIndex;
    }

    private int trackAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    /**
     * Builds a playlist from the parallel track arrays. A PLAYLIST entry is replaced by the tracks
     * of its M3U file, read from the folder's assets or from the web.
     */
    public static class PlaylistExpander {
        public String folder;
        public String ownerClassName;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final Context context;
        private final String id;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Stays true until addTracks or build runs.
         */
        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean cancelled;
        private boolean failed;

        public PlaylistExpander(Context context) {
            this(context, null, null);
        }

        public PlaylistExpander(Context context, String id, String folder) {
            this.context = context;
            this.id = id;
            this.folder = folder;
        }

        public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            pending = false;
            running = true;
            // Cancellation is checked per entry, and tracks added before it stay. titles,
            // descriptions and trackTypes need at least files.length entries.
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem.TrackType trackType = AudioItem.TrackType.parse(trackTypes[i]);
                if (trackType == AudioItem.TrackType.PLAYLIST) {
                    try {
                        addPlaylistFile(files[i], descriptions[i]);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // One unreadable playlist file makes build return null, but the remaining
                        // entries are still read.
                        failed = true;
                    }
                } else {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], trackType));
                }
            }
            running = false;
            return this;
        }

        // adds the tracks an M3U file lists, titled by its #EXTINF lines
        private void addPlaylistFile(String file, String description) throws IOException {
            boolean remote = file.startsWith("http://") || file.startsWith("https://");
            InputStream in = remote ? new URL(file).openStream()
                    : context.getAssets().open(folder == null || folder.isEmpty() ? file : folder + "/" + file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            try {
                String title = null;
                String line;
                while (!cancelled && (line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        // The title is what follows the first comma. "#EXTINF:215,Song" gives
                        // "Song". Without a comma, indexOf is -1, so the whole line becomes the
                        // title.
                        title = line.substring(line.indexOf(',') + 1).trim();
                    } else if (!line.isEmpty() && !line.startsWith("#")) {
                        AudioItem.TrackType trackType = line.startsWith("http://") || line.startsWith("https://")
                                ? AudioItem.TrackType.REMOTE : AudioItem.TrackType.ASSET;
                        items.add(new AudioItem(line, title != null ? title : line, description, trackType));
                        // A title belongs only to the next track line. A track line without one is
                        // titled by its own address.
                        title = null;
                    }
                }
            } finally {
                // Closing the reader also closes the underlying asset or network stream.
                reader.close();
            }
        }

        /**
         * Returns null when a playlist file could not be read. The id is the owner's class name
         * unless one was given.
         */
        public Playlist build() {
            // build counts as started even when it returns null.
            pending = false;
            if (failed) {
                return null;
            }
            // The items are copied, so later addTracks calls do not change a built playlist.
            // Without an id, ownerClassName must be set first, because the id comes from it.
            Playlist playlist = new Playlist(id != null ? id : ownerClassName, folder, new ArrayList<>(items));
            playlist.ownerClassName = ownerClassName != null ? ownerClassName : playlist.id;
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // A SHUFFLE playlist gets its order at once. It starts with track 0, the current track
            // of a fresh playlist.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return pending;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Reads and writes a playlist as JSON in a private file of the app. Another thread may set
     * state to CANCELLED while a file is read.
     */
    public static class PlaylistStorage {
        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        // when the file was saved, in ms; known after open
        public long timestamp;
        private Playlist playlist;

        public PlaylistStorage() {
        }

        public PlaylistStorage(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; FileNotFoundException when there is none. Text that is not a playlist
         * leaves the storage failed.
         */
        public void open(Context context, String fileName) throws IOException {
            // Only another thread can change state while the file is read. A failure to open
            // leaves it RUNNING and throws.
            state = LoaderState.RUNNING;
            StringBuilder text = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), "UTF-8"));
            try {
                String line;
                // Line breaks are dropped when joining. save writes the JSON as one line, with
                // breaks inside strings escaped.
                while (state != LoaderState.CANCELLED && (line = reader.readLine()) != null) {
                    text.append(line);
                }
            } finally {
                reader.close();
            }
            // A cancelled read keeps the earlier playlist and timestamp and stays CANCELLED.
            if (state == LoaderState.CANCELLED) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text.toString());
                // A file without a timestamp fails like any other text that is not a playlist.
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
            }
        }

        /**
         * Only a RUNNING open becomes FINISHED. FAILED or CANCELLED stay as they are, and the
         * playlist may be null.
         */
        public Playlist read(Context context) {
            if (state == LoaderState.RUNNING) {
                state = LoaderState.FINISHED;
            }
            return playlist;
        }

        public void save(Context context, String fileName) throws IOException {
            state = LoaderState.RUNNING;
            byte[] bytes;
            try {
                // The save time is stored with the playlist so that open can report it in
                // timestamp.
                bytes = toJson(playlist).put("timestamp", System.currentTimeMillis()).toString().getBytes("UTF-8");
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any earlier file of the same name.
            OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            state = LoaderState.FINISHED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("folder", playlist.folder);
            json.put("ownerClassName", playlist.ownerClassName);
            json.put("loadMode", playlist.loadMode.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("currentIndex", playlist.currentIndex);
            // The order is stored so that a shuffled play order survives a reload.
            json.put("order", new JSONArray(playlist.order));
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                // put leaves out keys with null values, and fromJson's optString defaults turn
                // them back into null.
                items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("artist", item.artist).put("album", item.album)
                        .put("year", item.year).put("genre", item.genre).put("trackType", item.trackType.name()));
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            List<AudioItem> items = new ArrayList<>();
            JSONArray itemsJson = json.getJSONArray("items");
            for (int i = 0; i < itemsJson.length(); i++) {
                JSONObject itemJson = itemsJson.getJSONObject(i);
                AudioItem item = new AudioItem(itemJson.optString("uri", null), itemJson.optString("title", null),
                        itemJson.optString("description", null), AudioItem.TrackType.valueOf(itemJson.getString("trackType")));
                item.artist = itemJson.optString("artist", null);
                item.album = itemJson.optString("album", null);
                item.year = itemJson.optString("year", null);
                item.genre = itemJson.optString("genre", null);
                items.add(item);
            }
            Playlist playlist = new Playlist(json.getString("id"), json.optString("folder", null), items);
            playlist.ownerClassName = json.optString("ownerClassName", null);
            playlist.loadMode = LoadMode.valueOf(json.getString("loadMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.currentIndex = json.getInt("currentIndex");
            JSONArray order = json.getJSONArray("order");
            for (int i = 0; i < order.length(); i++) {
                playlist.order[i] = order.getInt(i);
            }
            // A reloaded SHUFFLE playlist counts as shuffled, so playPosition keeps the saved
            // order instead of making a new one.
            playlist.shuffled = playlist.shuffleMode == ShuffleMode.SHUFFLE;
            return playlist;
        }
    }
}
