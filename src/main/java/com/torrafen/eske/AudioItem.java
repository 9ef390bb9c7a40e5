package com.torrafen.eske;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist: an asset file, a remote audio file, a live stream or a remote .m3u
 * playlist that Playlist.Expander turns into tracks.
 */
public class AudioItem implements Parcelable {
    /** Where the uri points: see the class comment. */
    public enum ItemKind {
        ASSET, URL, STREAM, PLAYLIST;

        public boolean isLive() {
            return this == STREAM;
        }
    }

    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public String uri;
    public ItemKind kind;

    public boolean isPlayable() {
        // A playlist item is not played itself but expanded into tracks. An empty uri counts as no
        // uri.
        return uri != null && uri.length() > 0 && kind != ItemKind.PLAYLIST;
    }

    public boolean isCacheable() {
        // Only remote files go into the download cache, never assets, live streams or playlists.
        return kind == ItemKind.URL;
    }

    public boolean isAsset() {
        return kind == ItemKind.ASSET;
    }

    /** True when both items are present and have the same uri. */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // Compares the uri alone, unlike equals. An item with a null uri is not the same track as
        // anything, itself included.
        return a != null && b != null && a.uri != null && a.uri.equals(b.uri);
    }

    /** An item with no uri, so it is the same track as no other. */
    public static AudioItem empty() {
        return new AudioItem();
    }

    /** The uri trimmed and with a lower-case scheme; null stays null. */
    public static String normalizeUri(String uri) {
        return uri == null ? null : Uri.parse(uri.trim()).normalizeScheme().toString();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) return false;
        AudioItem ai = (AudioItem) o;
        // Equality uses uri, kind and title; hashCode must use the same three fields.
        return Objects.equals(uri, ai.uri) && kind == ai.kind && Objects.equals(title, ai.title);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uri, kind, title);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in createFromParcel.
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(uri);
        // The kind travels by name and a null kind stays null; createFromParcel turns it back with
        // valueOf.
        dest.writeString(kind == null ? null : kind.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem ai = new AudioItem();
            ai.title = in.readString();
            ai.description = in.readString();
            ai.album = in.readString();
            ai.artist = in.readString();
            ai.year = in.readString();
            ai.uri = in.readString();
            String kind = in.readString();
            ai.kind = kind == null ? null : ItemKind.valueOf(kind);
            return ai;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    /** Fills an item from the playlist arrays. */
    public static class Builder {
        public String uri;
        public String title;
        public String description;
        public ItemKind kind;

        /**
         * Album, artist and year are left null.
         */
        public AudioItem build() {
            AudioItem ai = new AudioItem();
            ai.uri = uri;
            ai.title = title;
            ai.description = description;
            ai.kind = kind;
            return ai;
        }
    }
}
