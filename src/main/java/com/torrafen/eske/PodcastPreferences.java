package com.torrafen.eske;

import android.content.Context;

/**
 * Player settings of the audio screens. The app has no player setting, so it always streams.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * Always STREAM, whatever the context.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
