package com.jaldelix.bestradioapp;

/**
 * The tags of an audio file that the track-info dialog shows. A tag that the file does not hold
 * is null.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
