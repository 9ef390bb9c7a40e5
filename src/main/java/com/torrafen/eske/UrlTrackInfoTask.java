package com.torrafen.eske;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its SHOUTcast server: GET /7.html on the stream's host.
 * On failure the listener gets onError with the stream uri, then the empty status, so the info
 * dialog still opens with the item's own fields.
 */
final class UrlTrackInfoTask extends TrackInfoTask<String, ShoutcastStatus> {
    private final TrackInfoFetcher.Listener listener;
    private String uri;
    /**
     * Both fields are set in doInBackground and read in onPostExecute. AsyncTask makes those
     * writes visible there.
     */
    private int errorCode;

    UrlTrackInfoTask(TrackInfoFetcher.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastStatus doInBackground(String... uris) {
        uri = uris[0];
        String page;
        try {
            page = readPage(new URL(new URL(uri), "/7.html"));
        } catch (IOException e) {
            errorCode = -1;
            return null;
        }
        try {
            return ShoutcastStatus.parse(page);
        } catch (IllegalArgumentException e) {
            errorCode = -3;
            return null;
        }
    }

    @Override
    protected void onPostExecute(ShoutcastStatus status) {
        // onError comes first, then onTrackInfo with the empty status, so the listener always gets
        // a status.
        if (status == null) listener.onError(uri, errorCode);
        listener.onTrackInfo(status != null ? status : ShoutcastStatus.empty());
    }

    private static String readPage(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // The server sends the page, not the stream, only to a browser.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) != -1; ) page.write(buffer, 0, n);
            // The page is decoded as UTF-8 regardless of what the server declares.
            return page.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
