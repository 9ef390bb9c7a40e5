package com.torrafen.eske;

import android.widget.Toast;

/**
 * Closes the loading dialog and reports the failure; the info dialog is not shown.
 */
final class TrackInfoFailedTask implements Runnable {

    TrackInfoFailedTask(Audio492699 activity) {
        audio = activity;

    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }


    private final Audio492699 audio;
}
