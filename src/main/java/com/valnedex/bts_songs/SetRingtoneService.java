/*
 * The IntentService handles intents one at a time on its worker thread, and each intent names an
 * AudioItem, an optional asset folder and a ringtone type. The track is streamed from the assets
 * or from its URL into a file in the public folder for that type. The MediaStore row is created
 * first, so its content URI can become the system default once the copy is done. Exactly one local
 * broadcast reports the outcome.
 */
package com.valnedex.bts_songs;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification sound or alarm sound: copies it to the public
 * folder for that sound type, registers it in MediaStore and makes it the default. It answers
 * with RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String EXTRA_AUDIO_ITEM = "com.valnedex.bts_songs.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.valnedex.bts_songs.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.valnedex.bts_songs.SetRingtoneService.RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = "com.valnedex.bts_songs.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "com.valnedex.bts_songs.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Without a type extra the track becomes the phone ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Success is assumed, and it is replaced with ERROR only if the try block throws.
        String action = BROADCAST_RINGTONE_SET;
        // An asset is read from its playlist's folder, anything else from its address.
        try (InputStream in = item.isAsset() ?
                getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri) :
                new URL(item.uri).openStream()) {
            // Any type other than notification or alarm, including the default, goes to the
            // ringtones folder.
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS :
                    type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            // The file keeps the last segment of the track's address, so an item uri of
            // songs/a.mp3 is saved as a.mp3.
            String name = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Each flag is true only for its own type, so a type other than these three leaves all
            // three flags false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri;
            OutputStream out;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // With scoped storage MediaStore places the file in the public folder itself.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = getContentResolver().openOutputStream(uri);
            } else {
                File folderFile = Environment.getExternalStoragePublicDirectory(directory);
                // If the folder cannot be made, the FileOutputStream below throws and the ERROR
                // broadcast is sent.
                folderFile.mkdirs();
                File file = new File(folderFile, name);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                out = new FileOutputStream(file);
            }
            try (OutputStream copy = out) {
                byte[] buffer = new byte[8192];
                int count;
                // Copies in 8 KB chunks until read reports the end of the stream.
                while ((count = in.read(buffer)) > 0) {
                    copy.write(buffer, 0, count);
                }
            }
            // Runs only after the copy and its close have succeeded, so the default is set only to
            // a fully written file.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            // Any failure, from opening the source to setting the default, ends here, and the
            // outer try still closes the input stream.
            e.printStackTrace();
            action = BROADCAST_ERROR;
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // The broadcast stays inside this app and reaches only receivers registered for that
        // action.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
