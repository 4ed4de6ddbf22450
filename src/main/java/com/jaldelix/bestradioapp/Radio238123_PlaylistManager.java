/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a LocalBroadcastManager intent carrying a status name, filename or
 * playlist id. A load reads a file through a Playlist.PlaylistLoader and checks its timestamp
 * against a maximum age; when it succeeds, the result is stored as the static current playlist. An
 * expand takes that current playlist, builds a fuller one from four string-array resources,
 * replaces it, and can then save it. Every status change is written to private SharedPreferences,
 * so the static isLoading, isSaving and isExpanding helpers can read it from any context. A cancel
 * request is acted on in onStartCommand on the main thread, by setting flags that the worker
 * checks between steps.
 */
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

public class Radio238123_PlaylistManager extends IntentService {
    
    /**
     * Actions accepted in request intents; ACTION_CANCEL does its work in onStartCommand, and
     * onHandleIntent does nothing with it.
     */
    public static final String ACTION_LOAD = "com.jaldelix.bestradioapp.Radio238123.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.jaldelix.bestradioapp.Radio238123.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.jaldelix.bestradioapp.Radio238123.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.jaldelix.bestradioapp.Radio238123.PlaylistManager.action.CANCEL";
    
    /**
     * Local broadcast actions sent back to callers; BROADCAST_ERROR carries EXTRA_STATUS with the
     * status that was set just before it was sent.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.jaldelix.bestradioapp.Radio238123.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.jaldelix.bestradioapp.Radio238123.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.jaldelix.bestradioapp.Radio238123.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.jaldelix.bestradioapp.Radio238123.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = "com.jaldelix.bestradioapp.Radio238123.PlaylistManager.broadcast.ERROR";
    
    /**
     * Extra keys shared by request and broadcast intents; unlike the action strings, they do not
     * start with getPrefix().
     */
    public static final String EXTRA_STATUS = "com.jaldelix.bestradioapp.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.jaldelix.bestradioapp.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.jaldelix.bestradioapp.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.jaldelix.bestradioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.jaldelix.bestradioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.jaldelix.bestradioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.jaldelix.bestradioapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.jaldelix.bestradioapp.PlaylistManager.extra.PLAYLIST_ID";
    
    
    /**
     * Last status passed to setStatus; volatile because onDestroy reads it on the main thread
     * while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so a playlist stored by a LOAD is still available to a later EXPAND or SAVE even if
     * that request is handled by a new service instance.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Assigned on the worker thread and read by onStartCommand and onDestroy on the main thread to
     * cancel work that is still running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Never reset within an instance, so a LOAD or EXPAND that this instance handles after a
     * cancel reports cancellation.
     */
    private volatile boolean cancelled = false;
    
    public Radio238123_PlaylistManager() {
        super("Radio238123_PlaylistManager");
    }
    
    /**
     * Reads the status stored by setStatus, so it works without a service instance, and returns
     * UNKNOWN if nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus statusValue = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.jaldelix.bestradioapp.Radio238123.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            statusValue = PlaylistStatus.valueOf(statusString);
        }
        return statusValue;
    }
    
    /**
     * EXPANDING counts as loading here and also as saving in isSaving, because an expand can end
     * with a save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        return (currentStatus == PlaylistStatus.EXPANDING);
    }
    
    public static String getPrefix() {
        return "com.jaldelix.bestradioapp.Radio238123.PlaylistManager.";
    }
    
    /**
     * Sets a max age of 0, which loadPlaylist treats as no age limit; a LOAD intent without this
     * extra would fall back to one day instead.
     */
    static Intent buildLoadIntent(Context ctx, String filename) {
        Intent loadServiceIntent = new Intent(Radio238123_PlaylistManager.ACTION_LOAD, null, ctx, Radio238123_PlaylistManager.class);
        loadServiceIntent.putExtra(Radio238123_PlaylistManager.EXTRA_FILENAME, filename);
        loadServiceIntent.putExtra(Radio238123_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long)(0));
        return loadServiceIntent;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any request is handled, since every result is sent through
        // broadcaster.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Each branch first sets an in-progress status, so the static helpers report it while the work
     * runs, and then reports its outcome by local broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the caller leaves out the extra.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist undigested = loadPlaylist(filename, maxAgeMillis);
                    // Checked after loadPlaylist returns, so a cancel that arrived during the load
                    // wins even over a successfully read playlist; an expander left cancelled by
                    // an earlier expand in this instance also counts.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (undigested != null) {
                        if (undigested != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast goes out, so a receiver that reacts by
                            // requesting EXPAND or SAVE finds this playlist.
                            setCurrentPlaylist(undigested);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, undigested.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // This is the status loadPlaylist left: NOT_FOUND, STALE or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null or empty filename fails at once, without creating a loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expands whatever a LOAD or setCurrentPlaylist stored last; the four resource ids
                // default to 0 when they are not supplied.
                Playlist undigested = getCurrentPlaylist();
                if (undigested != null) {
                    String playlistId = undigested.id;
                    Playlist digested = null;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after the expand needs both the extra and a filename other than the
                    // empty string; savePlaylist itself rejects a null filename and reports
                    // ERROR_SAVING.
                    boolean isAnythingSaved = !"".equals(filename);
                    boolean shouldSaveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && isAnythingSaved;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, undigested.id);
                        return;
                    } else if (undigested != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Kept in a field so that a cancel arriving during expand() can reach
                            // it from onStartCommand.
                            expander = new Playlist.PlaylistExpander(undigested.id, undigested.folder);
                            if (expander != null) {
                                // getStringArray throws Resources.NotFoundException when an id
                                // does not name a string array, for example 0.
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                
                                // Metadata that the resource arrays do not provide is copied from
                                // the loaded playlist before build().
                                expander.description = undigested.description;
                                expander.category = undigested.category;
                                expander.author = undigested.author;
                                expander.image = undigested.image;
                                digested = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    
                    // A cancelled expander overrides the result; otherwise success depends only on
                    // whether a playlist was built.
                    if (expander == null || !expander.isCancelled()) {
                        if (digested != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is given the unexpanded playlist, and only after that
                            // is the current playlist replaced by the expanded one.
                            AudioService.onPlaylistExpanded(undigested);
                            if (digested != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(digested);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, digested.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                            // The save runs in the same worker call, so the status moves from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING before the next
                            // request starts.
                            if (shouldSaveAfterExpanding) {
                                savePlaylist(digested, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // A null current playlist or an empty filename ends in ERROR_SAVING inside
                // savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * The loader field also holds the loader used for saving, so the status check keeps
     * destruction from marking a save as cancelled; loads and expands that are still running or
     * pending are cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        } // a running save is not interrupted
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    /**
     * Runs on the main thread before the intent is queued, which lets a cancel reach the worker
     * while it is busy with the request being cancelled; the cancel intent is still passed to
     * super and queued afterwards.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Updates the field and the preference together; commit() writes synchronously, so getStatus
     * called right afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        final SharedPreferences prefs = getSharedPreferences("com.jaldelix.bestradioapp.Radio238123.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }
    
    
    /**
     * Returns the playlist only when it was read without cancellation or failure and is young
     * enough; every other outcome returns null and, except for cancellation, records the reason in
     * status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            // stays null when the loader was cancelled, leaving the status untouched
            PlaylistStatus loadStatus = null;
            try {
                // The time is taken before reading, so the time spent loading does not add to the
                // measured age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = now - loader.timestamp;
                    // A maxAgeMillis of 0 or less turns off the age check. Example: with a max age
                    // of 86,400,000 ms (one day), a file stamped 90,000,000 ms ago is STALE, and a
                    // timestamp in the future gives a negative age, which is also STALE.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = loader.getPlaylist(this);
                        loadStatus = PlaylistStatus.FRESH;
                    } else {
                        loadStatus = PlaylistStatus.STALE;
                    }
                } else if (loader.hasFailed()) {
                    loadStatus = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException e) {
                loadStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                loadStatus = PlaylistStatus.ERROR_LOADING;
            }
            if (loadStatus != null) {
                setStatus(loadStatus);
            }
            // AudioService is notified only for FRESH, and only after the status has been stored.
            if (loadStatus == PlaylistStatus.FRESH) {
                AudioService.onPlaylistLoaded(playlist);
            }
        }
        return playlist;
    }

    /**
     * Static, so other classes can read the playlist without a service instance; it is set on the
     * worker thread after a LOAD or EXPAND.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    
    /**
     * errorSaving starts as true, so bad arguments or an IOException fall through to ERROR_SAVING
     * and a single error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean errorSaving = true;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a later cancel or onDestroy sees the saving loader;
            // onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    errorSaving = false;
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }

        if (errorSaving) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * Sends whatever status the caller set just before; filename and id extras are added only when
     * they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }
}
