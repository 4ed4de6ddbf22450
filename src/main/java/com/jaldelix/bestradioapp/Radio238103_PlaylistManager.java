package com.jaldelix.bestradioapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading data in the background.
 * This uses {@link Intent}s with special actions in order to load, expand and save the playlist,
 * and posts broadcast event intents containing the results and any error data.
 */
public class Radio238103_PlaylistManager extends IntentService {

    /**
     * The name is given to the IntentService worker thread; every queued intent is handled one at
     * a time on that thread.
     */
    public Radio238103_PlaylistManager() {
        super("Radio238103_PlaylistManager");
    }

    // Actions send with intents to the service
    private static final String ACTION_LOAD = "com.jaldelix.bestradioapp.Radio238103.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.jaldelix.bestradioapp.Radio238103.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.jaldelix.bestradioapp.Radio238103.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.jaldelix.bestradioapp.Radio238103.PlaylistManager.action.CANCEL";

    // Broadcast actions posted by the service
    private static final String BROADCAST_PLAYLIST_LOADED = "com.jaldelix.bestradioapp.Radio238103.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.jaldelix.bestradioapp.Radio238103.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.jaldelix.bestradioapp.Radio238103.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.jaldelix.bestradioapp.Radio238103.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.jaldelix.bestradioapp.Radio238103.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use this prefix, which differs from the action prefix. Senders and receivers must
     * build keys from it exactly.
     */
    private static final String EXTRA_PREFIX = "com.jaldelix.bestradioapp.PlaylistManager.extra.";

    /**
     * These fields are volatile because onStartCommand() and onDestroy() run on the main thread
     * while onHandleIntent() runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Creates an intent that starts this service to perform action LOAD with the given file name.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String fileName) {
        // The explicit component means only this service receives the intent, whatever the action
        // string.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio238103_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
        // A max age of zero disables the staleness check in the intent handler
        intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Handle action LOAD in the provided background thread with the provided
     * parameters.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist newPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            // The FileNotFoundException catch must stay before the IOException one because it is a
            // subclass. Any other I/O failure, including one from decode(), ends as ERROR_LOADING.
            try {
                // The start time is taken before load(), so the time spent reading does not count
                // toward the age.
                long loadStartTime = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: start 10,000,000 and lastModified 9,000,000 give an age of
                    // 1,000,000 ms. That is fresh under the default max of 86,400,000.
                    long playlistAge = (loadStartTime - loader.timestamp);
                    // A negative age, meaning a modification time in the future, counts as stale.
                    // A max age of zero or less skips this check entirely.
                    if (maxAgeMillis > 0 && (playlistAge < 0 || (playlistAge > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                        newPlaylist = null;
                    } else {
                        // Try to decode the playlist from the file contents
                        newPlaylist = loader.getPlaylist(this);
                        // Successfully parsed the playlist from file contents
                        setStatus(PlaylistStatus.FRESH);
                        // Hand the playlist to the audio service
                        AudioService.onPlaylistLoaded(newPlaylist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // Unable to find the file
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Returns null when the file is stale, missing, unreadable, cancelled or aborted. After a
        // cancel no status is set here, so it stays LOADING; an abort sets ERROR_LOADING.
        return newPlaylist;
    }

    /**
     * A null playlist, or a null or empty file name, skips saving and reports ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                // Post local intent to broadcast event that the playlist was saved successfully
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
                broadcastManager.sendBroadcast(broadcastIntent);
                // Without this return the success path would fall through to the error status and
                // broadcast.
                return;
            } catch(IOException ioe) {
                ioe.printStackTrace();
            }
        }
        // Reached for invalid arguments and for a failed save alike.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * The field is updated first because broadcastError() reads it. commit() writes synchronously,
     * so getStatus() in other components sees the value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.jaldelix.bestradioapp.Radio238103.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("STATUS", status.name());
                ed.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the current field, so callers must call setStatus() before this.
     */
    private void broadcastError(String fileName, String playlistId) {
        // Post local intent to broadcast an error with the current status
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Matches the start of every action and broadcast string, but not EXTRA_PREFIX.
     */
    public static String getActionPrefix() {
        return "com.jaldelix.bestradioapp.Radio238103.PlaylistManager.";
    }

    // The current playlist, shared with the rest of the app
    private static Playlist currentPlaylist = null;

    // Accessors
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Nothing resets the stored value on destroy, so the last status written persists across
     * service instances. The result is UNKNOWN only if nothing was ever stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.jaldelix.bestradioapp.Radio238103.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled. onCreate() always precedes onHandleIntent().
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If the loader isn't currently performing a save, then abort in order to close any open files
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // Cancel the loader at the next opportunity
            }
        }
        // The expander is cancelled regardless of the current status, unlike the loader above.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel(); // Cancel the expander at the next opportunity
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued. A CANCEL can therefore reach a
        // LOAD or EXPAND that is still running on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Nothing here resets this flag. Later intents handled by the same instance see it
                // as cancelled.
                cancelled = true;
                // Flag the loader and the expander to stop at the next opportunity
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // Cancel the loader at the next opportunity
                }
                if (expander != null) {
                    expander.cancel(); // Cancel the expander at the next opportunity
                }
                // Destroy this service
                stopSelf();
            }
        }
        // super still queues the CANCEL intent, and onHandleIntent() ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        // Gets data from the incoming Intent
        if (workIntent != null) {
            final String action = workIntent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = workIntent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                // Defaults to one day
                final long maxAgeMillis = workIntent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                // A null or empty file name ends as ERROR_LOADING without touching the loader.
                if (fileName != null && !"".equals(fileName)) {
                    Playlist newPlaylist = loadPlaylist(fileName, maxAgeMillis);
                    // A cancelled expander left over from an earlier EXPAND also makes this load
                    // count as cancelled.
                    if (!cancelled && (loader == null || !loader.isCancelled()) &&
                       (expander == null || !expander.isCancelled())) {
                        if (newPlaylist != null) {
                            if (newPlaylist != null) {
                                // Post local intent to broadcast event that the playlist was successfully loaded
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is cached before the broadcast, so receivers
                                // calling getCurrentPlaylist() see the new one.
                                currentPlaylist = newPlaylist; // Cache the playlist that was retrieved
                                broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
                                broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", newPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // Post local intent to broadcast event that the playlist was not loaded
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here tells receivers why: STALE, NOT_FOUND,
                            // ERROR_LOADING, or LOADING after an abort.
                            broadcastIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
                            broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Loading was cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                } else {
                    // No file name was given
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    String playlistId = sourcePlaylist.id;
                    boolean autoSaving = false;
                    int filesResId = workIntent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
                    int titlesResId = workIntent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
                    int descriptionsResId = workIntent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = workIntent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
                    String fileName = workIntent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                    // A null file name passes this test. Auto-saving then ends in ERROR_SAVING
                    // inside savePlaylist().
                    if (!"".equals(fileName)
                            && workIntent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false)) {
                        autoSaving = true;
                    }

                    Playlist playlist;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        playlist = null;
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.folder);
                            if (expander != null) {
                                // Each resource id defaults to 0 when its extra is missing, and
                                // getStringArray(0) throws Resources.NotFoundException.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Metadata is copied from the source so the expanded playlist
                                // keeps its version, title, description and category.
                                expander.version = sourcePlaylist.version;
                                expander.description = sourcePlaylist.description;
                                expander.description = sourcePlaylist.description;
                                expander.category = sourcePlaylist.category;
                                // Expand the playlist
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                    // Cancellation is checked after expanding and before publishing, so a
                    // cancelled expansion never replaces currentPlaylist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Notify the audio service
                        AudioService.onPlaylistExpanded(sourcePlaylist);

                        if (playlist != null) {
                            // Post local intent to broadcast event that the playlist was successfully expanded
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist; // Cache the playlist that was retrieved
                            broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast. The status then moves from
                        // EXPANDED to SAVING and on to SAVED or ERROR_SAVING.
                        if (autoSaving) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    return;
                }
                // There is no playlist to expand
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else if (ACTION_SAVE.equals(action)) {
                // The current playlist is saved. If none is cached, the result is ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String fileName = workIntent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                Playlist playlist = null;
                playlist = currentPlaylist;
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }
}
