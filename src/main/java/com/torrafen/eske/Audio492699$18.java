package com.torrafen.eske;

/**
 * Shows the info dialog with only the item's own title and description, with all fetched fields
 * cleared.
 */
final class TrackInfoReadyTask implements Runnable {

    TrackInfoReadyTask(Audio492699 activity, AudioItem audioitem) {
       audio = activity;
       item = audioitem;

    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.dismissLoadingState();
        // Unlike the metadata listener, this resets the display before filling the fields.
        audio.resetTrackInfoDisplay();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoFields();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    private final AudioItem item;
    private final Audio492699 audio;
}
