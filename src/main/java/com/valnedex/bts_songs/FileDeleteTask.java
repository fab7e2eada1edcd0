package com.valnedex.bts_songs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether all of them went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onComplete(boolean success);
    }

    private final DeleteCallback cb;

    public FileDeleteTask(DeleteCallback cb) {
        this.cb = cb;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // With no paths, the result is true.
        boolean success = true;
        for (String path : paths) {
            // The non-short-circuit &= keeps deleting after a failure; a file that does not exist
            // counts as a failure.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        cb.onComplete(result);
    }
}
