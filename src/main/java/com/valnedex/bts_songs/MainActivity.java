/*
 * The start screen shows one list row per audio screen and starts the screen whose row is tapped.
 */
package com.valnedex.bts_songs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The app's start: lists the audio screens by their titles and opens the chosen one. */
public class MainActivity extends Activity {

    /**
     * SCREENS and TITLES are parallel arrays: TITLES[i] names SCREENS[i], so both must keep the
     * same length and order.
     */
    static final Class<?>[] SCREENS = {
            Audioplayer_1587829060_47fca220b5.class,
            Audioplayer_1587829187_7f53d1131f.class,
            Audioplayer_1587829231_a062636fc8.class,
            Audio543441.class,
    };
    static final int[] TITLES = {
            R.string.Audioplayer_1587829060_47fca220b5_activity_title,
            R.string.Audioplayer_1587829187_7f53d1131f_activity_title,
            R.string.Audioplayer_1587829231_a062636fc8_activity_title,
            R.string.Audio543441_activity_title,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The titles are resolved to strings here, because the adapter shows strings and not
        // resource ids.
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        // The tapped row's position indexes SCREENS directly, which works because the rows follow
        // the order of TITLES.
        list.setOnItemClickListener((parent, view, position, id) -> startActivity(new Intent(this, SCREENS[position])));
        setContentView(list);
    }
}
