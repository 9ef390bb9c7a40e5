package com.torrafen.eske;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path in the background and tells the callback on the main thread
 * whether it was deleted.
 */
public class DeleteTask extends AsyncTask<String, Void, Boolean> {

    /** Told whether the file was deleted. */
    public interface DeleteCallback {
        void onResult(boolean deleted);
    }

    private final DeleteCallback callback;

    public DeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; a missing file or a non-empty directory gives false.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // Runs on the main thread, so the callback may touch views.
        callback.onResult(deleted);
    }
}
