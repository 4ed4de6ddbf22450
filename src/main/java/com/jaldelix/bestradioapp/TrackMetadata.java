package com.jaldelix.bestradioapp;

/**
 * What a Shoutcast v1 server tells about a live stream on its /7.html status page.
 */
final class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** Non-zero while the stream's source is on air. */
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    /** In kbit/s. */
    final int bitrate;
    private final String songTitle;

    TrackMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * Returns the shared value that stands for "no data". Only this exact object counts as no
     * data: callers compare with it by identity.
     */
    static TrackMetadata empty() {
        return EMPTY;
    }

    /**
     * Returns the title of the song on air, as the server gives it.
     */
    String getSongTitle() {
        return songTitle;
    }
}
