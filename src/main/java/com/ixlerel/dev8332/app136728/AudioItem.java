/*
 * An immutable description of one track, passed between components as a Parcelable and stored as
 * JSON. Both forms carry the same nine fields in the same order, with the type written as its enum
 * name and read back with valueOf. For playback, identity is the type plus the uri, and the shared
 * EMPTY item never matches anything.
 */
package com.ixlerel.dev8332.app136728;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/** One track of a playlist: where its audio is, what kind of source that is, and its tags. */
public final class AudioItem implements Parcelable {

    /** The kind of source; a track type names one, case-insensitively. */
    public enum Type {
        ASSET, FILE, REMOTE, STREAM, FEED;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** A feed is expanded into the tracks it lists. */
        public boolean isExpandable() {
            return this == FEED;
        }

        /** The type a track type names; an unknown name is taken from the uri's form. */
        public static Type parse(String name, String uri) {
            // The name is matched first, ignoring case, so a track type of Stream gives STREAM
            // whatever the uri is.
            for (Type type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            if (uri != null && (uri.startsWith("http://") || uri.startsWith("https://"))) {
                return REMOTE;
            }
            return uri != null && (uri.startsWith("/") || uri.startsWith("file:")) ? FILE : ASSET;
        }
    }

    /**
     * Being a FILE item with empty strings, it could match another item by uri, so isSameAs
     * excludes it by reference.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

    public final String uri;
    public final String title;
    public final String description;
    public final Type type;
    public final String artist;
    public final String album;
    public final String year;
    /** The publication date as the feed gave it. */
    public final String releaseDate;
    /** The length in seconds, 0 when unknown. */
    public final int duration;

    public AudioItem(String uri, String title, String description, Type type) {
        // The tags default to empty strings and the duration to 0.
        this(uri, title, description, type, "", "", "", "", 0);
    }

    public AudioItem(String uri, String title, String description, Type type, String artist,
                     String album, String year, String releaseDate, int duration) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.releaseDate = releaseDate;
        this.duration = duration;
    }

    /** A placeholder that is the same as no real item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // A null first item gives false; otherwise the result is the same in either order.
        return a != null && a.isSameAs(b);
    }

    /** The same track: the same source at the same uri. */
    public boolean isSameAs(AudioItem other) {
        // Title and tags are ignored, and EMPTY is unequal even to itself.
        return other != null && this != EMPTY && other != EMPTY
                && type == other.type && uri.equals(other.uri);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** Whether the audio is fetched over the network. */
    public boolean isRemote() {
        // FEED and STREAM count as remote but not as downloadable.
        return type == Type.REMOTE || type == Type.STREAM || type == Type.FEED;
    }

    /** Whether the audio is a whole file on the network that can be saved. */
    public boolean isDownloadable() {
        return type == Type.REMOTE;
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("uri", uri).put("title", title).put("description", description)
                .put("type", type.name()).put("artist", artist).put("album", album).put("year", year)
                .put("releaseDate", releaseDate).put("duration", duration);
    }

    /**
     * Every key is required: a missing one throws JSONException, and an unknown type name makes
     * valueOf throw IllegalArgumentException.
     */
    static AudioItem fromJson(JSONObject json) throws JSONException {
        return new AudioItem(json.getString("uri"), json.getString("title"), json.getString("description"),
                Type.valueOf(json.getString("type")), json.getString("artist"), json.getString("album"),
                json.getString("year"), json.getString("releaseDate"), json.getInt("duration"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in createFromParcel, field for field.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(releaseDate);
        out.writeInt(duration);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, which keeps the reads in the order they
            // were written.
            return new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()),
                    in.readString(), in.readString(), in.readString(), in.readString(), in.readInt());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
