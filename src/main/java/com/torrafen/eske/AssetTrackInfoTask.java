/*
 * Reads the tags of the first given asset descriptor in the background, closes that descriptor
 * whether or not the read succeeds, then passes the result to the listener.
 */
package com.torrafen.eske;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads the tags of an asset file, which it closes afterwards.
 */
final class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackMetadata> {
    private final TrackMetadataListener listener;

    AssetTrackInfoTask(TrackMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
        try {
            return readTags(files[0]);
        } finally {
            // Closing in finally releases the descriptor even when readTags throws; a failed close
            // is ignored, so it does not replace the tags already read.
            try {
                files[0].close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.onMetadataLoaded(metadata);
    }
}
