/*
 * Downloads run one after another on the IntentService worker thread, while onStartCommand runs on
 * the main thread as each intent arrives. The two meet only in the concurrent cancels map: the
 * main thread writes a cancel's time the moment it is delivered, and the worker reads it before
 * connecting and before every buffer read. A cancel therefore takes effect on a download already
 * in progress, not just on those still queued behind it.
 */
package com.torrafen.eske;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one request at a time on the worker thread, and
 * reports by local broadcast "com.torrafen.eske.FileDownloader.broadcast." DOWNLOADING, PROGRESS
 * (PROGRESS_BYTES, TOTAL_BYTES), DOWNLOADED, CANCELLED and ERROR (ERROR_MESSAGE). Each broadcast
 * carries the request's extras back (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY,
 * AUTOPLAY_INTENT). The data goes to TO_PATH + ".part", renamed when complete, so TO_PATH only ever
 * holds a whole file; without OVERWRITE an existing file counts as downloaded. The CANCEL action is
 * recorded as it arrives and stops the downloads of its FROM_URI requested before its TIMESTAMP.
 */
public class FileDownloader extends IntentService {

    private static final String EXTRA = "com.torrafen.eske.extra.";
    private static final String CANCEL = "com.torrafen.eske.FileDownloader.action.CANCEL";

    /**
     * FROM_URI to the TIMESTAMP of its latest CANCEL; a later cancel for the same uri replaces the
     * earlier time.
     */
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (CANCEL.equals(intent.getAction())) {
            // Recorded here rather than in onHandleIntent, which would only see the cancel after
            // every earlier queued download had finished.
            cancels.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", 0));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String fromUri, long timestamp) {
        // A cancel stamped 1000 stops requests stamped 900 or 1000, but not one stamped 1100, so a
        // download asked for again after cancelling still runs.
        Long cancelTime = cancels.get(fromUri);
        return cancelTime != null && cancelTime >= timestamp;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The cancel was already recorded in onStartCommand; the queued copy has nothing left to
        // do.
        if (CANCEL.equals(intent.getAction())) return;
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        File to = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        File part = new File(to.getPath() + ".part");
        // No connection is opened in this case; the existing file is reported as DOWNLOADED.
        if (to.exists() && ! intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            send(result("DOWNLOADED", intent));
            return;
        }
        HttpURLConnection conn = null;
        // A request cancelled while it waited in the queue never connects and goes straight to the
        // CANCELLED branch below.
        boolean cancelled = isCancelled(fromUri, timestamp);
        try {
            if (! cancelled) {
                send(result("DOWNLOADING", intent));
                conn = (HttpURLConnection) new URL(fromUri).openConnection();
                String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
                if (accept != null) conn.setRequestProperty("Accept", accept);
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + conn.getResponseCode() + " " + conn.getResponseMessage());
                }
                String type = conn.getContentType();
                ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                // Only the bare type is compared, so "Audio/MPEG; charset=x" becomes "audio/mpeg";
                // list entries match only when written in lower case.
                if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                    throw new IOException(type);
                }
                // This is -1 when the server sends no length. Progress then reports a total of 0,
                // and the length check below is skipped.
                long total = conn.getContentLength();
                long done = 0;
                long reportTime = 0;
                byte[] buffer = new byte[16384];
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    // The cancel check comes before each read, so a cancel stops the copy at the
                    // next 16 KiB buffer.
                    for (int n; ! (cancelled = isCancelled(fromUri, timestamp)) && (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        // at most two progress reports a second
                        if (System.currentTimeMillis() - reportTime >= 500) {
                            // reportTime starts at 0, so the first chunk always sends a report.
                            reportTime = System.currentTimeMillis();
                            send(result("PROGRESS", intent).putExtra(EXTRA + "PROGRESS_BYTES", done)
                                    .putExtra(EXTRA + "TOTAL_BYTES", Math.max(total, 0)));
                        }
                    }
                }
                if (! cancelled) {
                    // A short body, say 9000 of 10000 bytes, fails here and leaves TO_PATH
                    // untouched.
                    if (total >= 0 && done != total) throw new IOException(done + " / " + total);
                    if (! part.renameTo(to)) throw new IOException(to.getPath());
                    send(result("DOWNLOADED", intent));
                }
            }
            if (cancelled) {
                // The .part file may be partly written or may not exist at all; either way it is
                // removed.
                part.delete();
                send(result("CANCELLED", intent));
            }
        } catch (IOException e) {
            // Reached for HTTP status, rejected MIME type, short length and rename failures alike;
            // the next request then starts from an empty .part file.
            part.delete();
            send(result("ERROR", intent).putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.download_failed, fromUri, e.getMessage())));
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private Intent result(String what, Intent request) {
        // Copies every request extra, which lets receivers tell which request the broadcast
        // belongs to.
        return new Intent("com.torrafen.eske.FileDownloader.broadcast." + what).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
