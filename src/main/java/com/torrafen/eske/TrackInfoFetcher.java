package com.torrafen.eske;

/**
 * Fetches the status of a live stream's server; the result goes to a {@link Listener}.
 */
final class TrackInfoFetcher {

    /** Receives the server's status, or the stream uri whose fetch failed. */
    interface Listener {
        /**
         * Also called after onError, with ShoutcastStatus.empty().
         */
        void onTrackInfo(ShoutcastStatus info);

        /** Code -1: the status page could not be fetched; -3: it could not be parsed. */
        void onError(String uri, int code);
    }
}
