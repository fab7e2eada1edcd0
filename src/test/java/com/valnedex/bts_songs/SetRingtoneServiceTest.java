/*
 * Runs SetRingtoneService on one asset track and checks three things: it sends only RINGTONE_SET,
 * the default notification sound now points at a content URI, and the bytes behind that URI equal
 * the asset file. The service is created and its onHandleIntent called directly. The main looper
 * is then idled so the local broadcast reaches the list before the check.
 */
package com.valnedex.bts_songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    @Test
    public void setsAssetTrackAsNotificationSound() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        final List<String> results = new ArrayList<>();
        // The filter holds both the success and the error action, so an ERROR broadcast would also
        // be recorded and fail the check below.
        IntentFilter filter = new IntentFilter("com.valnedex.bts_songs.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.valnedex.bts_songs.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);

        // The folder and the item's file name together give the asset path
        // Audioplayer_1587829187_7f53d1131f/playlist_1/track1.wav, which is the file opened below.
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra("com.valnedex.bts_songs.SetRingtoneService.AUDIO_ITEM",
                        new AudioItem("track1.wav", "Track 1", "", AudioItem.TrackType.ASSET))
                .putExtra("com.valnedex.bts_songs.SetRingtoneService.AUDIO_FOLDER",
                        "Audioplayer_1587829187_7f53d1131f/playlist_1")
                .putExtra("com.valnedex.bts_songs.SetRingtoneService.RINGTONE_TYPE",
                        RingtoneManager.TYPE_NOTIFICATION);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();

        // Comparing the list's text asserts exactly one broadcast, and that it is RINGTONE_SET.
        assertEquals("[com.valnedex.bts_songs.SetRingtoneService.RINGTONE_SET]", results.toString());
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
        try (InputStream copy = context.getContentResolver().openInputStream(uri);
             InputStream asset = context.getAssets().open("Audioplayer_1587829187_7f53d1131f/playlist_1/track1.wav")) {
            assertArrayEquals(readAll(asset), readAll(copy));
        }
    }

    /**
     * Copies the stream in 8192-byte chunks. With a non-empty buffer, read returns -1 only at the
     * end of the stream, so the loop ends there.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }
}
