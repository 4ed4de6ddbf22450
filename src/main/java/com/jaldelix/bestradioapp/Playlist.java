package com.jaldelix.bestradioapp;

import android.content.Context;
import android.content.res.Resources;

import com.jaldelix.bestradioapp.AudioItem.TrackType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * The tracks of one station with a current index, shuffle and repeat modes and the state of the
 * player. A playlist's id is the class name of the activity that owns it, and its folder is the
 * asset folder that asset tracks are opened from. Playlists are made by a PlaylistExpander, or
 * read back from their file by a PlaylistLoader.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * How the expander treats playlist entries. AUTOMATIC, the only mode, replaces each of them
     * with the streams that its file lists.
     */
    public enum ExpandMode { AUTOMATIC }

    /**
     * Why the index moves on: MANUAL when the user asks for the next track, AUTOMATIC when a
     * track has ended. Only AUTOMATIC repeats a track under RepeatMode.ONE_TRACK.
     */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    private static final Random random = new Random();

    public final String id;
    public final String folder;
    /** Details carried over from the expander and kept in the playlist file. */
    public String description;
    public String author;
    public String category;
    public String image;
    public String version;
    public String created;

    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The player's state, copied from the service so the rows can show it. Never null. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    private int currentIndex = -1;

    Playlist(String id, String folder, List<AudioItem> items) {
        this.id = id;
        this.folder = folder;
        this.items = items;
    }

    /**
     * Called before playlists are compared. A Playlist needs no set-up, so this does nothing.
     */
    public static void ensureInitialized() {
    }

    /**
     * Whether the track resources hold at least one playlist entry, that is one the playlist
     * manager has to expand. Entries are the pairs of a type and a file.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        final Resources resources = context.getResources();
        final String[] types = resources.getStringArray(typesRes);
        final String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TrackType.of(types[i]) == TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * The item at the index, or null when the index is not valid.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * The uri of the item at the index, or null when the index is not valid. The cache service
     * keys its entries by this uri.
     */
    public String getUri(int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * The current index, -1 when there is none.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Sets the current index as given, without checking it.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * The item at the current index, or null when there is none.
     */
    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * The index of the first item that is the same track as the given one, -1 if none is.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The index of the first item with the given uri, -1 if none has it.
     */
    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves the current index on. An ended track (AUTOMATIC) stays current under
     * RepeatMode.ONE_TRACK. SHUFFLE picks another index at random. Otherwise the next index is
     * taken; past the last one the index wraps to the first under RepeatMode.ALL_TRACKS and stays
     * on the last otherwise.
     */
    public void advance(AdvanceMode mode) {
        final int size = items.size();
        if (size == 0
                || (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
                    && isValidIndex(currentIndex))) {
            return;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE && size > 1) {
            if (isValidIndex(currentIndex)) {
                // One of the other size - 1 indexes.
                final int other = random.nextInt(size - 1);
                currentIndex = other < currentIndex ? other : other + 1;
            } else {
                currentIndex = random.nextInt(size);
            }
        } else if (currentIndex + 1 < size) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        }
    }

    /**
     * Moves the current index back by one. Before the first index it wraps to the last under
     * RepeatMode.ALL_TRACKS and stays where it is otherwise.
     */
    public void previous() {
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = items.size() - 1;
        }
    }

    /**
     * Same playlist: the other one has this playlist's id. False for null.
     */
    public boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Same instance: the other object is this very playlist.
     */
    public boolean isEqualTo(Object other) {
        return this == other;
    }

    /**
     * Makes a playlist from the four track arrays of an activity (files, titles, descriptions,
     * types, in that order). The playlist manager runs expand on its worker thread, where it
     * fetches each playlist entry over HTTP and puts the streams that its .pls or .m3u file lists
     * in its place. cancel() may be called from another thread; a cancelled or failed expander
     * builds no playlist.
     */
    public static class PlaylistExpander {
        /** The playlist id: the owning activity's class name. */
        public String id;
        /** The asset folder, for example "Radio238100/radio_playlist_813003_740234_238100". */
        public String folder;
        public String description;
        public String author;
        public String category;
        public String image;
        public String version;
        public String created;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;
        private volatile boolean failed;
        private volatile HttpURLConnection connection;

        /**
         * An empty expander whose fields the activity sets. The context is not kept.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String folder) {
            this.id = id;
            this.folder = folder;
        }

        /**
         * Adds the tracks of the four resource arrays, keeping the fields already set.
         */
        public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes,
                                          int descriptionsRes, int typesRes) {
            final Resources resources = context.getResources();
            return expand(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /**
         * Adds one item per entry of the four arrays, except that a playlist entry is fetched
         * and replaced by the streams it lists. Stops at a cancel or at the first entry that
         * cannot be fetched.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] types) {
            started = true;
            for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                final TrackType type = TrackType.of(types[i]);
                if (type != TrackType.PLAYLIST) {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    continue;
                }
                try {
                    addStreams(files[i], titles[i], descriptions[i]);
                } catch (IOException | RuntimeException e) {
                    // A cancel that disconnects mid-connect can make HttpURLConnection throw NPE.
                    if (!cancelled) {
                        e.printStackTrace();
                        failed = true;
                    }
                }
            }
            finished = true;
            return this;
        }

        /**
         * Reads a .pls ("[playlist]" with FileN= and TitleN= lines) or an .m3u (one URL a line,
         * each after an optional "#EXTINF:seconds,title") and adds its streams as live items.
         * A stream without a title of its own takes the entry's title.
         */
        private void addStreams(String url, String title, String description) throws IOException {
            final HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            connection = c;
            final Map<String, String[]> streams = new LinkedHashMap<>();
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(c.getInputStream(), "UTF-8"))) {
                boolean pls = false;
                String m3uTitle = null;
                String line;
                while ((line = in.readLine()) != null) {
                    line = line.trim();
                    final String lower = line.toLowerCase(Locale.US);
                    final int eq = line.indexOf('=');
                    if (lower.equals("[playlist]")) {
                        pls = true;
                    } else if (pls && eq > 0 && (lower.startsWith("file") || lower.startsWith("title"))) {
                        final boolean file = lower.startsWith("file");
                        final String number = lower.substring(file ? 4 : 5, eq);
                        String[] stream = streams.get(number);
                        if (stream == null) {
                            streams.put(number, stream = new String[2]);
                        }
                        stream[file ? 0 : 1] = line.substring(eq + 1).trim();
                    } else if (!pls && lower.startsWith("#extinf:")) {
                        m3uTitle = line.substring(line.indexOf(',') + 1).trim();
                    } else if (!pls && !line.isEmpty() && !line.startsWith("#")) {
                        streams.put(String.valueOf(streams.size()), new String[] {line, m3uTitle});
                        m3uTitle = null;
                    }
                }
            } finally {
                c.disconnect();
                connection = null;
            }
            for (String[] stream : streams.values()) {
                if (stream[0] != null) {
                    items.add(new AudioItem(stream[0],
                            stream[1] != null && !stream[1].isEmpty() ? stream[1] : title,
                            description, TrackType.LIVE));
                }
            }
        }

        /**
         * The playlist with the fields and tracks so far, or null when the expander was
         * cancelled or an entry could not be expanded.
         */
        public Playlist build() {
            if (cancelled || failed) {
                return null;
            }
            final Playlist playlist = new Playlist(id, folder, new ArrayList<>(items));
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.image = image;
            playlist.version = version;
            playlist.created = created;
            return playlist;
        }

        /**
         * Asks a running expand to stop, closing a fetch in progress. May be called from any
         * thread.
         */
        public void cancel() {
            cancelled = true;
            final HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** True until expand starts. */
        public boolean isPending() {
            return !started;
        }

        /** True while expand runs. */
        public boolean isRunning() {
            return started && !finished;
        }
    }

    /**
     * Saves a playlist to its app-private file and reads it back, in two steps: load reads the
     * first line, a header with the time the file was saved, so the caller can check its age;
     * getPlaylist then reads the playlist from the second line. Setting state to CANCELLED from
     * another thread stops the loader at its next step.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        private static final AtomicReferenceFieldUpdater<PlaylistLoader, LoaderState> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistLoader.class, LoaderState.class, "state");

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded file was saved, in milliseconds since the epoch. */
        public long timestamp;

        private final Playlist playlist;
        private String filename;

        public PlaylistLoader() {
            this(null);
        }

        /**
         * A loader that saves the given playlist.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Step 1: reads the header of the file and sets timestamp. A missing file throws
         * FileNotFoundException; a file without a header fails without an exception.
         */
        public void load(Context context, String filename) throws IOException {
            if (!begin()) {
                return;
            }
            this.filename = filename;
            try (BufferedReader in = open(context)) {
                final String header = in.readLine();
                if (header == null) {
                    STATE.compareAndSet(this, LoaderState.RUNNING, LoaderState.FAILED);
                    return;
                }
                timestamp = new JSONObject(header).getLong("timestamp");
            } catch (JSONException e) {
                throw new IOException(e);
            }
            end();
        }

        /**
         * Step 2, after load: reads the playlist from the same file. Returns null when the
         * loader is cancelled.
         */
        public Playlist getPlaylist(Context context) throws IOException {
            if (!begin()) {
                return null;
            }
            try (BufferedReader in = open(context)) {
                in.readLine();
                final String body = in.readLine();
                if (body == null) {
                    throw new IOException("No playlist in " + filename);
                }
                final JSONObject json = new JSONObject(body);
                final JSONArray array = json.getJSONArray("items");
                final List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    if (isCancelled()) {
                        return null;
                    }
                    final JSONObject o = array.getJSONObject(i);
                    final AudioItem item = new AudioItem(o.optString("uri", null),
                            o.optString("title", null), o.optString("description", null),
                            TrackType.of(o.getString("type")));
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    items.add(item);
                }
                final Playlist loaded = new Playlist(json.optString("id", null),
                        json.optString("folder", null), items);
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.description = json.optString("description", null);
                loaded.author = json.optString("author", null);
                loaded.category = json.optString("category", null);
                loaded.image = json.optString("image", null);
                loaded.version = json.optString("version", null);
                loaded.created = json.optString("created", null);
                end();
                return loaded;
            } catch (JSONException e) {
                throw new IOException("Bad playlist file " + filename, e);
            }
        }

        /**
         * Writes the playlist to the file with the current time as its timestamp. A cancelled
         * loader writes nothing and throws InterruptedIOException.
         */
        public void save(Context context, String filename) throws IOException {
            if (!begin()) {
                throw new InterruptedIOException("Cancelled");
            }
            final String text;
            try {
                final JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album)
                            .put("year", item.year));
                }
                final JSONObject json = new JSONObject().put("id", playlist.id)
                        .put("folder", playlist.folder)
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("description", playlist.description).put("author", playlist.author)
                        .put("category", playlist.category).put("image", playlist.image)
                        .put("version", playlist.version).put("created", playlist.created)
                        .put("items", array);
                text = new JSONObject().put("timestamp", System.currentTimeMillis())
                        + "\n" + json + "\n";
            } catch (JSONException e) {
                throw new IOException(e);
            }
            if (isCancelled()) {
                throw new InterruptedIOException("Cancelled");
            }
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(text.getBytes("UTF-8"));
            }
            end();
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /** True when load found no header in the file. */
        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /** True until a load or save starts. */
        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        /** True while a load or save runs. */
        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        /**
         * Marks a step as running, unless the loader is cancelled. The state only moves by
         * compare-and-set, so a CANCELLED written by another thread is never overwritten.
         */
        private boolean begin() {
            final LoaderState current = state;
            return current != LoaderState.CANCELLED
                    && STATE.compareAndSet(this, current, LoaderState.RUNNING);
        }

        /** Marks a step as done, unless it was cancelled meanwhile. */
        private void end() {
            STATE.compareAndSet(this, LoaderState.RUNNING, LoaderState.DONE);
        }

        private BufferedReader open(Context context) throws IOException {
            return new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
        }
    }
}
