/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on an IntentService worker thread,
 * while a CANCEL request is acted on at once in onStartCommand on the main thread. The result of
 * each request is kept in three places. A volatile status field holds it for this instance. The
 * same value is written to SharedPreferences, so static helpers such as readStatus and isExpanding
 * can query it from other components. Receivers also hear of it through LocalBroadcastManager
 * broadcasts. A loaded or expanded playlist is stored in the static currentPlaylist, which EXPAND
 * and SAVE read, so one of them needs an earlier LOAD or setCurrentPlaylist call.
 */
package com.jaldelix.bestradioapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Each request moves status through updateStatus, so the in-memory field and the stored STATUS
 * preference are always set together.
 */
public class Radio238102_PlaylistManager extends IntentService {

    /**
     * Name of the preferences file; STATUS is the only key this class writes to it.
     */
    private static final String PREFS = "com.jaldelix.bestradioapp.Radio238102.PlaylistManager";
    protected static final String STATUS = "STATUS";
    /**
     * The extra keys below are public so that broadcast receivers can read the filename, playlist
     * id and status name.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.jaldelix.bestradioapp.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME = "com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.jaldelix.bestradioapp.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.jaldelix.bestradioapp.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.jaldelix.bestradioapp.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.jaldelix.bestradioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.jaldelix.bestradioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.jaldelix.bestradioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.jaldelix.bestradioapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String ACTION_LOAD = "com.jaldelix.bestradioapp.Radio238102.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.jaldelix.bestradioapp.Radio238102.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.jaldelix.bestradioapp.Radio238102.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.jaldelix.bestradioapp.Radio238102.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_ERROR = "com.jaldelix.bestradioapp.Radio238102.PlaylistManager.broadcast.ERROR";
    protected static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.jaldelix.bestradioapp.Radio238102.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    protected static final String BROADCAST_PLAYLIST_LOADED = "com.jaldelix.bestradioapp.Radio238102.PlaylistManager.broadcast.PLAYLIST_LOADED";
    protected static final String BROADCAST_PLAYLIST_EXPANDED = "com.jaldelix.bestradioapp.Radio238102.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    protected static final String BROADCAST_PLAYLIST_SAVED = "com.jaldelix.bestradioapp.Radio238102.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * 1000*60*60*24 = 86,400,000 ms, one day, which still fits in int arithmetic. It applies only
     * to LOAD intents without EXTRA_MAX_AGE_MILLISECS, because createLoadIntent always puts 0.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000*60*60*24;
    
    /**
     * Stays null until onCreate, which the service lifecycle runs before any intent is handled, so
     * every sendBroadcast call below can use it.
     */
    private LocalBroadcastManager broadcastManager = null;
    /**
     * Volatile because the worker thread writes it, while onDestroy and broadcastError on other
     * threads read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives any one service instance and is shared with callers of
     * getCurrentPlaylist for as long as the process lives.
     */
    private static Playlist currentPlaylist = null;
    /**
     * These fields are volatile so that onStartCommand and onDestroy on the main thread can cancel
     * the loader or expander while the worker thread is still using it.
     */
    private volatile Playlist.PlaylistLoader playlistFile = null;
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile boolean cancelled = false;

    public Radio238102_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio238102_PlaylistManager");
    }
    
    
    /**
     * Use this factory method to create an Intent that you use to tell the service to perform a {@code LOAD}
     * with the given {@code filename}.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent aimed at this service, with no data URI.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio238102_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);    // 0 means don't check the age of the data loaded
        return intent;
    }

    
    /**
     * Loads the playlist from the given filename.
     * 
     * @param filename
     * @param maxAgeMillis - the maximum age, in milliseconds, that the data loaded from
     *  the file is allowed to exist for.  If the data is older than this, null is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Returns null when the data is stale, the load was cancelled or failed, or the file is
        // missing. Status records which of these happened, except on cancellation, where the
        // caller's LOADING value is left in place.
        Playlist playlist = null;
        // Kept in a field so that a CANCEL arriving mid-load can set its state to CANCELLED.
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // Taken before the load, so the age is measured from when the request started.
                long before = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
    
                    // Reject data older than maxAgeMillis; a value of 0 skips the check.
                    long timeStamp = playlistFile.timestamp;
                    // Example: a timestamp 5,000 ms before `before` with the default one-day limit
                    // gives age 5,000, which is accepted. A timestamp in the future gives a
                    // negative age, which is rejected as STALE.
                    long age = before - timeStamp;
                    if (maxAgeMillis > 0) {
                        if (age < 0 || age > maxAgeMillis) {
                            updateStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }
                    
                    playlist = playlistFile.getPlaylist(this);
                    updateStatus(PlaylistStatus.FRESH);
                    
                    // AudioService hears of the playlist before onHandleIntent publishes it as
                    // current and broadcasts LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (playlistFile.hasFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get its own NOT_FOUND status.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    
    /**
     * Reads the stored status, so it works from any context even when no service instance exists;
     * it returns UNKNOWN when nothing has been written. valueOf throws IllegalArgumentException if
     * the stored name is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS)) {
                // The default is never used, because contains() has already been checked.
                String name = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(name);
            }
        }
        return status;
    }

    
    /**
     * Prefix of this service's action and broadcast names.
     */
    public static String getPrefix() {
        // Matches the prefix of the ACTION_ and BROADCAST_ constants; the EXTRA_ keys use a
        // different prefix.
        return "com.jaldelix.bestradioapp.Radio238102.PlaylistManager.";
    }


    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    
    /**
     * A null playlist and a null or empty filename skip straight to ERROR_SAVING plus an error
     * broadcast; an IOException during save ends the same way.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            // Stored in the field so that onDestroy can see it, although onDestroy leaves the
            // loader alone while status is SAVING.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                // Returning here keeps a successful save from falling through to the error path
                // below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        // broadcastError reads the status field, so ERROR_SAVING has to be set first to reach
        // EXTRA_STATUS.
        broadcastError(filename, null);
    }

    
    /**
     * The field is set first, and commit() writes synchronously, so once this returns readStatus
     * elsewhere sees the new value.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }

    
    /**
     * EXTRA_STATUS comes from the current status field; the filename and playlist id are added
     * only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
        intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    
    /**
     * Gets the current Playlist held by this class.
     * 
     * @return the current Playlist, or {@code null} if none has been loaded or set.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * These helpers read the stored value, so they report the last committed status even after the
     * service instance has gone.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    
    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here so it is ready before onHandleIntent sends any broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is allowed to finish. A pending or running load is cancelled by
        // setting its state field directly.
        if (status != PlaylistStatus.SAVING && playlistFile != null) {
            if (playlistFile.isPending() || playlistFile.isRunning()) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    
    @Override
    protected void onHandleIntent(Intent intent) {
        // Guards against a null intent before its action is read.
        if (intent == null)
            return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before the filename is checked, so status readers see the request
            // as in progress at once.
            updateStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is absent, the one-day default applies; 0 turns off the age check.
            final long maxAgeMillis =
                intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            boolean loaded = false;
            if (filename != null && !"".equals(filename)) {
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // A CANCEL may have set the cancelled flag or cancelled the loader or expander
                // during the load; any of these turns the result into CANCELLED_LOADING.
                if (!cancelled &&
                    (playlistFile == null || !playlistFile.isCancelled()) &&
                    (expander == null || !expander.isCancelled())) {
                    if (playlist != null) {
                        loaded = (playlist != null);
                        if (loaded) {
                            Intent responseIntent = new Intent();
                            responseIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast, so a receiver that calls
                            // getCurrentPlaylist gets the new playlist.
                            Radio238102_PlaylistManager.setCurrentPlaylist(playlist);
                            responseIntent.putExtra(EXTRA_FILENAME, filename);
                            responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(responseIntent);
                        }
                    } else {
                        // In this branch loadPlaylist returned null without a cancellation.
                        Intent responseIntent = new Intent();
                        responseIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here status is STALE, NOT_FOUND or ERROR_LOADING.
                        responseIntent.putExtra(EXTRA_STATUS, status.name());
                        responseIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(responseIntent);
                    }
                } else {
                    // Cancellation replaces whatever status loadPlaylist left.
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else {
                // Reached when the filename is null or empty.
                updateStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        
        } else if (ACTION_EXPAND.equals(action)) {
            updateStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = Radio238102_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                String playlistId = playlist.id;
                Playlist expanded = null;
                // Resource id 0 is not a valid resource, and getStringArray throws
                // Resources.NotFoundException for it, so all four id extras need to be set.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // "".equals(null) is false, so a null filename still reads the flag; savePlaylist
                // then rejects the null with ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding =
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                // If a CANCEL has already come in, the request stops before any resources are
                // read.
                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field so that CANCEL or onDestroy can stop the
                            // expansion while expand() runs.
                            expander =
                                new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
        
                                // Carry the current playlist's settings over to the expander.
                                expander.folder = playlist.folder;
                                expander.folder = playlist.folder;
                                expander.folder = playlist.folder;
                                expander.folder = playlist.folder;
        
                                expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }
                // Cancellation takes priority, even when expand() returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expanded != null) {
                    updateStatus(PlaylistStatus.EXPANDED);
                    // Receives the playlist read at the start of this request; the expanded one is
                    // published as current just below.
                    AudioService.onPlaylistExpanded(playlist);
                    if (expanded != null) {
                        Intent responseIntent = new Intent();
                        responseIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast, so receivers that read getCurrentPlaylist see
                        // the expanded playlist.
                        Radio238102_PlaylistManager.setCurrentPlaylist(expanded);
                        responseIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcastManager.sendBroadcast(responseIntent);
                    }
                    // The save runs after the EXPANDED broadcast, so status goes EXPANDED, then
                    // SAVING, then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, filename);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }

        } else if (ACTION_SAVE.equals(action)) {
            // SAVING is set here even for input that savePlaylist will then reject with
            // ERROR_SAVING.
            updateStatus(PlaylistStatus.SAVING);
            Playlist playlist = Radio238102_PlaylistManager.getCurrentPlaylist();
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);

        } else if (ACTION_CANCEL.equals(action)) {
            // Handled in onStartCommand().
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
        // effect at once rather than waiting behind queued requests.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    // The loader is cancelled by writing its state field directly.
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The CANCEL intent is still handed to super below, and once queued onHandleIntent
                // does nothing with it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
