package com.torrafen.eske;

/**
 * On loaded metadata, closes the loading dialog, fills the track info fields and opens the info
 * dialog.
 */
final class TrackInfoResultListener implements TrackMetadataListener {

    TrackInfoResultListener(Audio492699 activity, AudioItem audioitem) {
       audio = activity;
       item = audioitem;

    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        // Dialog 3 is the loading dialog, dialog 2 the info dialog.
        audio.removeDialog(3);
        audio.dismissLoadingState();
        audio.trackInfoTitle = item.title;
        // With no metadata, artist, album and year fall back to empty strings, so no stale values
        // remain.
        if (metadata != null) {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoFields();
        // Set before the display reset and showDialog, which may read it.
        audio.showingTrackInfo = true;
        audio.resetTrackInfoDisplay();
        audio.showDialog(2);
    }

    private final AudioItem item;
    private final Audio492699 audio;
}
