package com.torrafen.eske;

/**
 * Reads the tags of an audio file at a URL.
 */
final class StreamTrackInfoTask extends TrackInfoTask<String, TrackMetadata> {
    private final TrackMetadataListener listener;

    StreamTrackInfoTask(TrackMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        // Only the first uri is read. A failed read yields null, which is passed on to the
        // listener.
        return readTags(uris[0]);
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        // Runs on the main thread, and not at all once the task has been cancelled.
        listener.onMetadataLoaded(metadata);
    }
}
