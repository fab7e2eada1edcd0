/*
 * Tests Playlist as built from the Audio543441 array resources: expansion of its M3U entry, index
 * movement under repeat and shuffle modes, saving and reading through PlaylistStorage, AudioItem
 * parceling, and PlaylistAdapter rows. Every test gets its playlist from build, so all of them
 * rely on the same five items in the same order. The nested Screen activity records the adapter's
 * tap and context-menu callbacks so the row test can check them.
 */
package com.valnedex.bts_songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Parcel;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    // the data of screen Audio543441: two tones, the live stream and an M3U of two more tones
    private Playlist build(Playlist.ShuffleMode shuffleMode) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.folder = "Audio543441/playlist_3";
        expander.ownerClassName = "com.valnedex.bts_songs.Audio543441";
        expander.shuffleMode = shuffleMode;
        // addTracks reads four parallel arrays, giving a file, title, description and type for
        // each entry. build then expands the M3U entry into its own tracks.
        return expander.addTracks(context, R.array.Audio543441_track_files, R.array.Audio543441_track_titles,
                R.array.Audio543441_track_descriptions, R.array.Audio543441_track_types).build();
    }

    @Test
    public void expandsTheM3uEntryIntoItsTracks() {
        assertTrue(Playlist.isExpandable(context, R.array.Audio543441_track_types, R.array.Audio543441_track_files));
        Playlist playlist = build(Playlist.ShuffleMode.SEQUENTIAL);
        assertEquals("com.valnedex.bts_songs.Audio543441", playlist.id);
        assertEquals(5, playlist.size());
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.getItem(0).isAsset());
        AudioItem live = playlist.getItem(2);
        assertTrue(live.trackType.isLiveStream() && live.isRemote());
        // The live stream's URI comes from a string resource rather than from the files array.
        assertEquals(context.getString(R.string.live_stream_url), live.uri);
        assertEquals("track4.wav", playlist.getItemUri(4));
        assertEquals("Track 4", playlist.getItem(4).title);
        assertTrue(playlist.getItem(4).isAsset());
    }

    @Test
    public void advancesByRepeatAndShuffleModes() {
        Playlist playlist = build(Playlist.ShuffleMode.SEQUENTIAL);
        // Five items give indexes 0 to 4, so setting 5 is ignored and the index stays at 4.
        playlist.setCurrentIndex(4);
        playlist.setCurrentIndex(5);
        assertEquals(4, playlist.getCurrentIndex());
        assertFalse(playlist.isValidIndex(5));
        // With repeat off, a manual next from the last item fails and returns false.
        assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps forward from 4 to 0, and previous wraps back from 0 to 4.
        assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(4, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps index 4 after a completion. A manual next from the last item still
        // fails, just as it does under OFF.
        playlist.next(Playlist.AdvanceReason.COMPLETED);
        assertEquals(4, playlist.getCurrentIndex());
        assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // After shuffle, next follows the shuffled order. Walking until next fails must visit all
        // five indexes, while item 0 is still track1.wav, so only the play order changes and not
        // the stored list.
        playlist.shuffle();
        Set<Integer> played = new HashSet<>();
        played.add(playlist.getCurrentIndex());
        while (playlist.next(Playlist.AdvanceReason.MANUAL)) {
            played.add(playlist.getCurrentIndex());
        }
        assertEquals(5, played.size());
        assertEquals("track1.wav", playlist.getItemUri(0));

        // A screen that only sets the mode, as it does on a loaded or rebuilt playlist, still
        // shuffles: twenty plays in list order would be a chance of 24^-20.
        boolean inListOrder = true;
        // The loop stops as soon as any run leaves list order.
        for (int i = 0; i < 20 && inListOrder; i++) {
            Playlist unshuffled = build(Playlist.ShuffleMode.SEQUENTIAL);
            unshuffled.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            // index starts at 1 because, in list order, the first next from index 0 lands on 1.
            for (int index = 1; unshuffled.next(Playlist.AdvanceReason.MANUAL); index++) {
                inListOrder &= unshuffled.getCurrentIndex() == index;
            }
        }
        assertFalse(inListOrder);
    }

    @Test
    public void savesAndReadsThePlaylistBack() throws Exception {
        Playlist playlist = build(Playlist.ShuffleMode.SHUFFLE);
        playlist.setCurrentIndex(3);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        new Playlist.PlaylistStorage(playlist).save(context, "test_playlist.json");

        Playlist.PlaylistStorage storage = new Playlist.PlaylistStorage();
        storage.open(context, "test_playlist.json");
        // open reads the save time back from the file, which must lie within the last minute.
        assertTrue(System.currentTimeMillis() - storage.timestamp < 60000);
        Playlist read = storage.read(context);
        // The copy must match on identity, on content and on track order.
        assertTrue(read.isSamePlaylist(playlist) && read.isEqualTo(playlist) && read.hasSameOrder(playlist));
        assertEquals("Audio543441/playlist_3", read.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, read.shuffleMode);
        assertTrue(read.getItem(2).trackType.isLiveStream());

        FileOutputStream out = context.openFileOutput("bad_playlist.json", Context.MODE_PRIVATE);
        out.write("not json".getBytes());
        out.close();
        storage = new Playlist.PlaylistStorage();
        storage.open(context, "bad_playlist.json");
        // Unparseable content does not make open throw. Instead it marks the storage as failed,
        // whereas a missing file makes open throw FileNotFoundException.
        assertTrue(storage.hasFailed());
        try {
            new Playlist.PlaylistStorage().open(context, "missing.json");
            throw new AssertionError("no FileNotFoundException");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void audioItemTravelsInAParcel() {
        // Item 2 is the live stream, so the parcel has to carry its remote URI and track type.
        AudioItem item = build(Playlist.ShuffleMode.SEQUENTIAL).getItem(2);
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(copy.isSameAs(item) && AudioItem.areSame(item, copy));
        assertEquals("Live stream", copy.title);
        // Two empty items do not count as the same.
        assertFalse(AudioItem.empty().isSameAs(AudioItem.empty()));
    }

    /**
     * A minimal activity that serves as the adapter's tap and context-menu listener. It stores the
     * last tapped position and the item id of the chosen menu entry.
     */
    public static class Screen extends Activity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
        int clicked = -1;
        int selected = -1;

        public void onItemClick(int position) {
            clicked = position;
        }

        public void onCreateItemContextMenu(ContextMenu menu, int position) {
            // The menu item id is the row position, so selected shows which row's menu was used.
            menu.add(1, position, 0, "Share");
        }

        @Override
        public boolean onContextItemSelected(MenuItem item) {
            selected = item.getItemId();
            return true;
        }
    }

    @Test
    public void rowsShowTitlesAndTheCurrentTrackAndReportTapsAndContextMenus() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        RecyclerView recycler = new RecyclerView(screen);
        screen.setContentView(recycler);
        Playlist playlist = build(Playlist.ShuffleMode.SEQUENTIAL);
        playlist.setCurrentIndex(1);
        // The activity serves as the context and both listeners, and rows use the Audio543441 row
        // layout.
        PlaylistAdapter adapter = new PlaylistAdapter(screen, screen, screen, null, R.layout.audio_list_row_audio543441);
        recycler.setAdapter(adapter);
        adapter.setPlaylist(playlist);

        ViewGroup rows = (ViewGroup) recycler.getChildAt(0);
        assertEquals(5, rows.getChildCount());
        assertEquals("Track 3", ((TextView) rows.getChildAt(3).findViewById(R.id.row_title)).getText().toString());
        // Only the row at the current index, 1, shows its state view.
        assertEquals(View.VISIBLE, rows.getChildAt(1).findViewById(R.id.row_state).getVisibility());
        assertEquals(View.INVISIBLE, rows.getChildAt(0).findViewById(R.id.row_state).getVisibility());
        // There is no item 5, so getItem returns null.
        assertNull(adapter.getItem(5));

        rows.getChildAt(2).performClick();
        assertEquals(2, screen.clicked);
        // A long click opens the row's context menu as a dialog. Choosing its first entry passes
        // the row position, 4, back as the item id.
        rows.getChildAt(4).performLongClick();
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        assertEquals(4, screen.selected);
    }
}
