package com.jaldelix.bestradioapp;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the Shoutcast v1 status page of a live stream. For the stream URL given to execute(), it
 * asks the same host and port for /7.html, whose body is the line
 * currentlisteners,status,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle
 * (the song title may itself hold commas), and hands the result to its MetadataListener.
 */
final class StreamInfoTask extends TrackInfoTask<TrackMetadata> {

    /**
     * Receives the result of a StreamInfoTask on the main thread.
     */
    interface MetadataListener {

        /**
         * Called with the stream's metadata, or with TrackMetadata.empty() right after onError,
         * so that a listener that only implements this method still ends its wait. Not called
         * when the task is cancelled.
         */
        void onMetadata(TrackMetadata metadata);

        /**
         * Called when no metadata came, with the stream URL and a code: -1 the page could not be
         * read (no connection, no answer within the timeout, an HTTP status other than 200), -2
         * the task was cancelled (the URL is null when it was cancelled before it started), -3
         * the page is not a status line. After -1 and -3 a caller keeps the URL to skip that
         * stream's page next time. Does nothing unless overridden.
         */
        default void onError(String url, int code) {
        }
    }

    /** Connect and read timeout in milliseconds. */
    private static final int TIMEOUT = 5000;

    /** A status page is one short line; a server that sends its audio instead is cut here. */
    private static final int MAX_PAGE_SIZE = 4096;

    private final MetadataListener listener;
    private String url;
    private int errorCode;

    StreamInfoTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(Object... urls) {
        url = (String) urls[0];
        String page;
        try {
            URL stream = new URL(url);
            URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
            try {
                connection.setConnectTimeout(TIMEOUT);
                connection.setReadTimeout(TIMEOUT);
                // Shoutcast v1 sends the status page to browsers only; other clients get audio.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = -1;
                    return null;
                }
                InputStream in = connection.getInputStream();
                byte[] buffer = new byte[MAX_PAGE_SIZE];
                int length = 0;
                int count;
                while (length < buffer.length && (count = in.read(buffer, length, buffer.length - length)) > 0) {
                    length += count;
                }
                page = new String(buffer, 0, length, "UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = -1;
            return null;
        }
        // The tags around the line are dropped. Only the first six commas separate fields, so
        // the song title keeps its own.
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length == 7) {
            try {
                return new TrackMetadata(Integer.parseInt(fields[0]), Integer.parseInt(fields[1]),
                        Integer.parseInt(fields[2]), Integer.parseInt(fields[3]),
                        Integer.parseInt(fields[4]), Integer.parseInt(fields[5]), fields[6]);
            } catch (NumberFormatException e) {
                // Not a status line.
            }
        }
        errorCode = -3;
        return null;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (metadata == null) {
            listener.onError(url, errorCode);
            metadata = TrackMetadata.empty();
        }
        listener.onMetadata(metadata);
    }

    @Override
    protected void onCancelled() {
        listener.onError(url, -2);
    }
}
