package com.torrafen.eske;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * A track-info lookup that runs in the background and reports on the main thread, unless the
 * activity cancels it first.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    /**
     * Reads artist, album and year of an asset (an AssetFileDescriptor) or of a URL (a String);
     * null when the source can't be read.
     */
    static TrackMetadata readTags(Object source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (source instanceof AssetFileDescriptor) {
                AssetFileDescriptor afd = (AssetFileDescriptor) source;
                // An asset's descriptor covers the whole package file, so the offset and length
                // select the track.
                retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } else {
                // A String is taken as a URL, fetched with no extra headers.
                retriever.setDataSource((String) source, new HashMap<String, String>());
            }
            return new TrackMetadata(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // release() declares IOException. The result is already settled, so it is ignored.
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }
}
