package com.torrafen.eske;

/**
 * The status of a SHOUTcast server as its 7.html page gives it:
 * {@code <html><body>current,online,peak,max,unique,bitrate,title</body></html>}
 * (online is 1 or 0, bitrate in kbit/s, the title is the stream's current title).
 */
final class ShoutcastStatus {
    /**
     * A single shared instance: callers test for it with == empty().
     */
    private static final ShoutcastStatus EMPTY = new ShoutcastStatus("", false, 0, 0, 0, 0);

    final boolean online;
    final int currentListeners;
    /** The server's listener limit; the page gives it as its max listeners. */
    final int listenerLimit;
    final int peakListeners;
    final int maxListeners;
    final int bitrate;
    private final String name;

    private ShoutcastStatus(String name, boolean online, int currentListeners, int peakListeners,
                            int maxListeners, int bitrate) {
        this.name = name;
        this.online = online;
        this.currentListeners = currentListeners;
        // Holds the same value as maxListeners.
        this.listenerLimit = maxListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
    }

    /** The "no status" value, compared by identity. */
    static ShoutcastStatus empty() {
        return EMPTY;
    }

    /** Parses a 7.html page; throws IllegalArgumentException for any other text. */
    static ShoutcastStatus parse(String page) {
        // Tags are stripped, and the limit of 7 keeps commas inside the title in f[6].
        // "<html><body>12,1,40,100,30,128,Song, Live</body></html>" gives current 12, online, peak
        // 40, max 100, bitrate 128 and title "Song, Live". f[4] (unique) is not kept.
        String[] f = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (f.length < 7) throw new IllegalArgumentException("Not a status page: " + page);
        // NumberFormatException is an IllegalArgumentException, so a field that is not a number
        // also rejects the page.
        return new ShoutcastStatus(f[6].trim(), "1".equals(f[1].trim()), Integer.parseInt(f[0].trim()),
                Integer.parseInt(f[2].trim()), Integer.parseInt(f[3].trim()), Integer.parseInt(f[5].trim()));
    }

    /** The title the server gives the stream, "" for none. */
    String getName() {
        return name;
    }
}
