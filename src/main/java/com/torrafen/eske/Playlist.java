package com.torrafen.eske;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tracks of an audio screen with the current track, the shuffle order and the repeat mode.
 * Builder fills it from the resource arrays, Loader reads and writes it as a JSON file, and
 * Expander turns the arrays' remote .m3u entries into tracks.
 */
public class Playlist {
    public enum PlayMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum Source { AUTOMATIC }

    public enum Advance { MANUAL, AUTOMATIC }

    /** Cached result of isExpandable; reset() clears it. */
    private static Boolean expandable;

    public String id, language, title, description, subtitle, imageName, className, folder;
    public Source source;
    public PlayMode playlistMode = PlayMode.SEQUENTIAL;
    public PlayMode shuffleMode = PlayMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public Builder.Status status;
    public long loadTime;
    public List<AudioItem> items;
    public List<AudioItem> shuffledItems;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /**
     * -1 means no current track. setCurrentIndex does not check the range, so getCurrentItem can
     * still return null.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /** The playlist that the loader has read from its file. */
    public Playlist(Loader loader, Context context) {
        // This shares the loader's items list rather than copying it. playerState starts as
        // Stopped and no track is current.
        Playlist p = loader.playlist;
        id = p.id;
        language = p.language;
        title = p.title;
        description = p.description;
        subtitle = p.subtitle;
        imageName = p.imageName;
        className = p.className;
        folder = p.folder;
        source = p.source;
        playlistMode = p.playlistMode;
        shuffleMode = p.shuffleMode;
        repeatMode = p.repeatMode;
        items = p.items;
        loadTime = loader.timestampMillis;
        status = Builder.Status.LOADED;
    }

    /** True when the track types name a kind that must be expanded (a remote playlist). */
    public static boolean isExpandable(Context context) {
        // This is read once and kept until reset(), so a changed track-type array is seen only
        // after reset().
        if (expandable == null) {
            String[] types = context.getResources().getStringArray(R.array.Audio492699_track_types);
            expandable = Arrays.asList(types).contains(AudioItem.ItemKind.PLAYLIST.name());
        }
        return expandable;
    }

    /** Forgets the cached isExpandable result, so the next call reads the track types again. */
    public static void reset() {
        expandable = null;
    }

    public int size() {
        return items == null ? 0 : items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem ai = getItem(index);
        return ai == null ? null : ai.uri;
    }

    public boolean isCurrent(int index) {
        return index != -1 && index == currentIndex;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isSamePlaylist(Playlist other) {
        return other != null && Objects.equals(id, other.id);
    }

    /** Puts the items in a new random order in shuffledItems. */
    public void shuffle() {
        // Shuffles a copy, so items keeps its order; with no items the shuffled list is empty.
        shuffledItems = items == null ? new ArrayList<AudioItem>() : new ArrayList<>(items);
        Collections.shuffle(shuffledItems);
    }

    /**
     * Moves to the next track in play order. An automatic advance under ONE_TRACK stays on the
     * current track. Returns false, keeping the index, when there is no next track.
     */
    public boolean advance(Advance how) {
        if (size() == 0) return false;
        // Only an automatic advance repeats one track. Returning true with the index unchanged
        // makes the same track play again; a manual skip moves on.
        if (how == Advance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        return step(1);
    }

    /** Moves to the previous track in play order; false, keeping the index, when there is none. */
    public boolean skipPrevious() {
        // size() is checked first because step reads items, which may be null.
        return size() != 0 && step(-1);
    }

    /**
     * Moves delta places in play order (shuffledItems under SHUFFLE), wrapping only with
     * ALL_TRACKS. Without a current track it goes to the first track in play order.
     */
    private boolean step(int delta) {
        List<AudioItem> order = items;
        if (shuffleMode == PlayMode.SHUFFLE) {
            // Reshuffles when the shuffled list is missing or the item count has changed, so every
            // item appears once in play order.
            if (shuffledItems == null || shuffledItems.size() != items.size()) shuffle();
            order = shuffledItems;
        }
        int n = order.size();
        // Under SHUFFLE, the position is found by looking up the current item in the shuffled
        // list; indexOf gives its first equal entry.
        int pos = order == items ? (isValidIndex(currentIndex) ? currentIndex : -1) : order.indexOf(getCurrentItem());
        int next = 0;
        // With no current track, it goes to the first track in play order for either direction.
        if (pos != -1) {
            next = pos + delta;
            if (next < 0 || next >= n) {
                if (repeatMode != RepeatMode.ALL_TRACKS) return false;
                // Wraps around, e.g. with n = 5, 4 + 1 = 5 becomes 0, and 0 - 1 = -1 becomes (-1 +
                // 5) % 5 = 4.
                next = (next + n) % n;
            }
        }
        // Maps the shuffled position back to an index in items, the first equal item.
        currentIndex = order == items ? next : items.indexOf(order.get(next));
        return true;
    }

    /** Collects a playlist's fields; build() takes folder from the id and shuffleMode from playlistMode. */
    public static class Builder {
        public enum Status { LOADING, LOADED, CANCELLED }

        public String id, className;
        public Source source;
        public PlayMode playlistMode = PlayMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public Status status;
        public List<AudioItem> items;
        public long loadTime;

        public Builder(Context context) {
        }

        public Playlist build() {
            Playlist p = new Playlist();
            p.id = id;
            // The folder is the id up to the first slash, e.g. "music/rock" gives "music"; an id
            // without a slash is its own folder.
            p.folder = id == null ? null : id.split("/", 2)[0];
            p.className = className;
            p.source = source;
            p.playlistMode = playlistMode;
            // A new playlist starts shuffled only when built in SHUFFLE mode.
            p.shuffleMode = playlistMode;
            p.repeatMode = repeatMode;
            p.status = status;
            p.items = items;
            p.loadTime = loadTime;
            return p;
        }
    }

    /**
     * Reads and writes a playlist as JSON. timestampMillis is the playlist's loadTime (when it was
     * built), so saving it again does not make an old playlist look fresh.
     */
    public static class Loader {
        public enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public volatile State state = State.PENDING;
        public long timestampMillis;
        private Playlist playlist;

        public Loader() {
        }

        public Loader(Playlist playlist) {
            this.playlist = playlist;
            timestampMillis = playlist.loadTime;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** Reads the app-private file; a missing file throws FileNotFoundException. */
        public void load(Context context, String fileName) throws IOException {
            // A cancelled loader reads nothing and stays CANCELLED.
            if (isCancelled()) return;
            state = State.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(fileName)) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) != -1; ) bytes.write(buf, 0, n);
            }
            try {
                JSONObject o = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // timestamp is required; without it the load fails.
                timestampMillis = o.getLong("timestamp");
                Playlist p = new Playlist();
                p.id = str(o, "id");
                p.language = str(o, "language");
                p.title = str(o, "title");
                p.description = str(o, "description");
                p.subtitle = str(o, "subtitle");
                p.imageName = str(o, "imageName");
                p.className = str(o, "className");
                p.folder = str(o, "folder");
                p.source = en(Source.class, str(o, "source"));
                p.playlistMode = en(PlayMode.class, str(o, "playlistMode"));
                p.shuffleMode = en(PlayMode.class, str(o, "shuffleMode"));
                p.repeatMode = en(RepeatMode.class, str(o, "repeatMode"));
                JSONArray a = o.getJSONArray("items");
                p.items = new ArrayList<>(a.length());
                for (int i = 0; i < a.length(); i++) {
                    JSONObject j = a.getJSONObject(i);
                    AudioItem ai = new AudioItem();
                    ai.title = str(j, "title");
                    ai.description = str(j, "description");
                    ai.album = str(j, "album");
                    ai.artist = str(j, "artist");
                    ai.year = str(j, "year");
                    ai.uri = str(j, "uri");
                    ai.kind = en(AudioItem.ItemKind.class, str(j, "kind"));
                    p.items.add(ai);
                }
                playlist = p;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
            // A cancel set during the read is kept, even though the playlist was already parsed.
            if (!isCancelled()) state = State.FINISHED;
        }

        /** Writes the playlist given to the constructor. */
        public void write(DataOutputStream out) throws IOException {
            Playlist p = playlist;
            try {
                JSONArray a = new JSONArray();
                // size() is 0 for null items, so a playlist without items writes an empty array.
                for (int i = 0; i < p.size(); i++) {
                    AudioItem ai = p.items.get(i);
                    a.put(new JSONObject().put("title", ai.title).put("description", ai.description)
                            .put("album", ai.album).put("artist", ai.artist).put("year", ai.year)
                            .put("uri", ai.uri).put("kind", name(ai.kind)));
                }
                // Android's JSONObject.put drops the key for a null value, and str reads a missing
                // key as null, so nulls survive the round trip. currentIndex, shuffledItems and
                // playerState are not saved.
                JSONObject o = new JSONObject().put("timestamp", timestampMillis).put("id", p.id)
                        .put("language", p.language).put("title", p.title).put("description", p.description)
                        .put("subtitle", p.subtitle).put("imageName", p.imageName).put("className", p.className)
                        .put("folder", p.folder).put("source", name(p.source))
                        .put("playlistMode", name(p.playlistMode)).put("shuffleMode", name(p.shuffleMode))
                        .put("repeatMode", name(p.repeatMode)).put("items", a);
                out.write(o.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        private static String str(JSONObject o, String key) {
            // isNull is true for a missing key as well as for a JSON null.
            return o.isNull(key) ? null : o.optString(key);
        }

        private static String name(Enum<?> e) {
            return e == null ? null : e.name();
        }

        private static <E extends Enum<E>> E en(Class<E> type, String name) {
            // An unknown name throws IllegalArgumentException, which load turns into FAILED.
            return name == null ? null : Enum.valueOf(type, name);
        }
    }

    /**
     * Builds a playlist from the four parallel resource arrays. A PLAYLIST entry is the http(s)
     * URL of an .m3u file, read into its tracks; other entries pass through as they are.
     */
    public static class Expander {
        public enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /** "#EXTINF:seconds[ attributes],title" */
        private static final Pattern EXTINF = Pattern.compile("#EXTINF:\\s*(-?\\d+(?:\\.\\d+)?)[^,]*,(.*)");

        public String title, description, subtitle, imageName, className;
        public volatile State state = State.PENDING;
        private final String id, language;
        private List<AudioItem> items;

        public Expander(String id, String language) {
            this.id = id;
            this.language = language;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** Reads the entries; arrays of different lengths or a failed read leave the state FAILED. */
        public Expander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (isCancelled()) return this;
            state = State.RUNNING;
            // The four arrays are parallel: one entry per index across all of them.
            if (files.length != titles.length || files.length != descriptions.length || files.length != types.length) {
                state = State.FAILED;
                return this;
            }
            items = new ArrayList<>();
            try {
                // A cancel stops the loop; the partial items go unused because buildPlaylist needs
                // FINISHED.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.Builder b = new AudioItem.Builder();
                    b.uri = files[i];
                    b.title = titles[i];
                    b.description = descriptions[i];
                    b.kind = AudioItem.ItemKind.valueOf(types[i]);
                    // A PLAYLIST entry is replaced by its tracks and is never added itself.
                    if (b.kind == AudioItem.ItemKind.PLAYLIST) {
                        readM3u(b);
                    } else {
                        items.add(b.build());
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                state = State.FAILED;
                return this;
            }
            if (!isCancelled()) state = State.FINISHED;
            return this;
        }

        /**
         * Adds the tracks of a remote .m3u: every line that is not a comment, resolved against the
         * playlist URL. An #EXTINF line gives the next track its title, and its length: a positive
         * one makes a URL item, -1 (or none) a live STREAM.
         */
        private void readM3u(AudioItem.Builder entry) throws IOException {
            URL url = new URL(entry.uri);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                String extTitle = null;
                // Without an #EXTINF line, a track counts as live.
                boolean live = true;
                for (String line; (line = in.readLine()) != null; ) {
                    line = line.trim();
                    Matcher m = EXTINF.matcher(line);
                    if (m.matches()) {
                        // A length of 0 or below, e.g. -1, marks a live stream.
                        live = Double.parseDouble(m.group(1)) <= 0;
                        extTitle = m.group(2).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        AudioItem.Builder b = new AudioItem.Builder();
                        // Relative lines resolve against the .m3u URL, e.g. b.mp3 in a list at
                        // /a/list.m3u becomes /a/b.mp3 on the same host. Absolute URLs stay as
                        // they are.
                        b.uri = new URL(url, line).toString();
                        // An empty or missing #EXTINF title falls back to the entry's own title.
                        b.title = extTitle != null && extTitle.length() > 0 ? extTitle : entry.title;
                        b.description = entry.description;
                        b.kind = live ? AudioItem.ItemKind.STREAM : AudioItem.ItemKind.URL;
                        items.add(b.build());
                        // Reset so that an #EXTINF line applies only to the next track line.
                        extTitle = null;
                        live = true;
                    }
                }
            } finally {
                conn.disconnect();
            }
        }

        /** The expanded playlist, or null unless expand finished. */
        public Playlist buildPlaylist() {
            if (state != State.FINISHED) return null;
            Builder b = new Builder(null);
            b.id = id;
            b.className = className;
            b.source = Source.AUTOMATIC;
            b.status = Builder.Status.LOADED;
            b.items = items;
            b.loadTime = System.currentTimeMillis();
            Playlist p = b.build();
            p.language = language;
            p.title = title;
            p.description = description;
            p.subtitle = subtitle;
            p.imageName = imageName;
            return p;
        }
    }
}
