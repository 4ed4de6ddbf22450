package com.jaldelix.bestradioapp;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: where it is, what it is called and what type of track it is. Items
 * are made by the playlist expander and loader, and travel between activities and services as
 * Parcelables.
 */
public class AudioItem implements Parcelable {

    /**
     * The type of a track. In the `_track_types` resource arrays each type is written as its
     * name in lower case: "live", "file", "asset" or "playlist".
     */
    public enum TrackType {
        /** A live stream: nothing to download, cache or use as a ringtone. */
        LIVE,
        /** A remote audio file that can be downloaded into the cache. */
        FILE,
        /** An audio file in the APK's assets, relative to the playlist folder. */
        ASSET,
        /** A .pls or .m3u playlist file that the expander replaces with the streams it lists. */
        PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE;
        }

        /**
         * The type written as the given word, in any case. An unknown word throws
         * IllegalArgumentException.
         */
        static TrackType of(String word) {
            return valueOf(word.trim().toUpperCase(Locale.US));
        }
    }

    public final String uri;
    public final String title;
    public final String description;
    public final TrackType type;

    /** Optional details for the share text, null when not known. */
    public String artist;
    public String album;
    public String year;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * A placeholder that matches no item, not even another empty one. It has no uri and counts
     * as a live stream, so there is nothing to download.
     */
    public static AudioItem empty() {
        return new AudioItem(null, null, null, TrackType.LIVE);
    }

    /**
     * True for a track in the APK's assets, opened from the playlist folder.
     */
    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * True for a remote file, the only kind that can be downloaded into the cache.
     */
    public boolean isDownloadable() {
        return type == TrackType.FILE;
    }

    /**
     * True when the uri is a web address worth showing after the title in share and
     * now-playing texts: live streams and remote files, not assets.
     */
    public boolean hasShareableUri() {
        return type == TrackType.LIVE || type == TrackType.FILE;
    }

    /**
     * Same track: the same uri and title. Null, or an item without a uri, is never the same.
     */
    public boolean isSameAs(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri)
                && (title == null ? other.title == null : title.equals(other.title));
    }

    /**
     * Null-safe isSameAs: false when either item is null.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(type.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
