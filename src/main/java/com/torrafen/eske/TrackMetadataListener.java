package com.torrafen.eske;

/**
 * Receives the tags of a track, or null when they could not be read.
 */
interface TrackMetadataListener {
    /**
     * Called on the main thread.
     */
    void onMetadataLoaded(TrackMetadata metadata);
}
