/*
 * Starts MainActivity under Robolectric and checks that it shows a list of four playlist labels as
 * its content. It then checks that tapping one row starts the matching player screen. The list is
 * reached as the first child of the content frame, so the activity must set the ListView directly
 * as its content view.
 */
package com.valnedex.bts_songs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void listsTheFourScreensAndStartsTheChosenOne() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Four rows, from "Playlist 1" at position 0 to "Playlist 4" at position 3.
        assertEquals(4, list.getCount());
        assertEquals("Playlist 1", list.getItemAtPosition(0));
        assertEquals("Playlist 4", list.getItemAtPosition(3));

        // Position 2 is the third row. The intent it starts is read back from the shadow, and its
        // component must name the Audioplayer_1587829231_a062636fc8 screen.
        list.performItemClick(list.getChildAt(2), 2, 2);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.valnedex.bts_songs.Audioplayer_1587829231_a062636fc8", started.getComponent().getClassName());
    }
}
