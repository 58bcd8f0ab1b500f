/*
 * Describes one playlist entry and carries it between components as a Parcelable. Identity is the
 * URI alone: matches and areSame ignore the metadata, and an item with a null URI matches nothing,
 * not even itself. The type decides whether an item may be shared (any non-asset item with an http
 * or https URI) or downloaded (only FILE with such a URI).
 */
package com.belletix.musikrelaksasioffline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset, a remote file, a live stream or a remote M3U/PLS list.
 */
public class AudioItem implements Parcelable {

    public enum Type {
        ASSET, FILE, STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        // A track_types entry; an unknown one is an asset unless the file name has a scheme.
        static Type parse(String type, String uri) {
            if ("asset".equalsIgnoreCase(type))
                return ASSET;
            if ("file".equalsIgnoreCase(type))
                return FILE;
            if ("stream".equalsIgnoreCase(type))
                return STREAM;
            if ("playlist".equalsIgnoreCase(type))
                return PLAYLIST;
            // For example, type "mp3" with uri "songs/a.mp3" or a null uri gives ASSET, while any
            // uri containing "://" gives FILE.
            return ((uri != null) && uri.contains("://")) ? FILE : ASSET;
        }
    }

    /**
     * Every empty() call returns this same instance, so a change to its public fields is seen by
     * all callers.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, Type.ASSET);

    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public String uri;
    public Type type;

    AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same, but null and non-null do not. Two items that both have null
        // URIs are not the same, because matches needs a URI.
        if ((a == null) || (b == null))
            return a == b;
        return a.matches(b);
    }

    public boolean matches(AudioItem o) {
        return (o != null) && (uri != null) && uri.equals(o.uri);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * A STREAM or PLAYLIST with an http or https URI is shareable too, but an asset never is.
     */
    public boolean isShareableUrl() {
        return !isAsset() && isHttp();
    }

    public boolean isDownloadable() {
        return (type == Type.FILE) && isHttp();
    }

    private boolean isHttp() {
        return (uri != null) && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in createFromParcel. Album, artist and year
        // are written even though the constructor takes none of them.
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(uri);
        // A null type is written as a null string and read back as null.
        out.writeString((type != null) ? type.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String title = in.readString();
            String description = in.readString();
            String album = in.readString();
            String artist = in.readString();
            String year = in.readString();
            String uri = in.readString();
            String type = in.readString();
            // Type.valueOf throws IllegalArgumentException for a name not in Type, so renaming a
            // constant breaks reading parcels that hold the old name.
            AudioItem item = new AudioItem(uri, title, description, (type != null) ? Type.valueOf(type) : null);
            item.album = album;
            item.artist = artist;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
