package com.torrafen.eske;

/**
 * The tags of an audio file; a tag the file lacks is null.
 */
final class TrackMetadata {
    final String artist;
    final String album;
    /**
     * The raw tag text, not parsed as a number.
     */
    final String year;

    TrackMetadata(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
