package com.torrafen.eske;

/**
 * Passes fetched track info, or the page of a failed fetch, back to the Audio492699 screen.
 */
final class TrackInfoCallback implements TrackInfoFetcher.Listener {

    TrackInfoCallback(Audio492699 audio492699, AudioItem audioitem) {
        audio = audio492699;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int code) {
        // Only these error codes keep the returned page
        switch (code) {
            // Codes -3 and -1 store the failing page in lastBadHtml; all other codes are ignored.
            case -3: 
            case -1: 
                audio.lastBadHtml = html;
                break;

            default:
                break;
        }
    }

    private final AudioItem item;
    private final Audio492699 audio;
}
