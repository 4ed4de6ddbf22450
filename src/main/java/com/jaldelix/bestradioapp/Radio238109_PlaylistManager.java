/*
 * Runs playlist jobs on the IntentService worker thread. It loads a playlist file, expands the
 * current playlist from string-array resources, and saves it; each job is requested by an action
 * intent and answered with a local broadcast. Every step records a PlaylistStatus in a volatile
 * field and in private SharedPreferences, so the static isLoading, isSaving and isExpanding can
 * read progress from any context. The loaded or expanded playlist lives in a static field that
 * SAVE and getCurrentPlaylist read. A cancel intent is caught in onStartCommand on the main thread
 * and sets flags that the worker checks after it loads or expands.
 */
package com.jaldelix.bestradioapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio238109_PlaylistManager extends IntentService
{
    /**
     * Action names, broadcast names and the preferences file name are all built from this prefix.
     */
    private static final String ACTION_PREFIX = "com.jaldelix.bestradioapp.Radio238109.PlaylistManager.";
    public static String getActionPrefix() { return ACTION_PREFIX; }
    /**
     * Same as ACTION_PREFIX without its trailing dot, so the preferences file is named
     * "com.jaldelix.bestradioapp.Radio238109.PlaylistManager".
     */
    private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    // Extras use a shorter prefix than the actions and broadcasts
    private static final String EXTRA_PREFIX = "com.jaldelix.bestradioapp.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_ERROR =           ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED =  ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =  ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =    ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String EXTRA_FILENAME =                    EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =           EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =                EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =               EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =         EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =          EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =        EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * The status and playlist-id extras are only put on outgoing broadcasts; status carries
     * PlaylistStatus.name().
     */
    private static final String EXTRA_STATUS =                      EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =                  EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
     * setStatus also mirrors it to preferences.
     */
    private volatile PlaylistStatus   status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the job in progress so onStartCommand and onDestroy, on the main thread, can cancel
     * it; after a save it holds the saving loader.
     */
    private volatile Playlist.PlaylistLoader   loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent and never cleared in this class, so any later load or expand handled
     * by the same instance reports cancelled.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives each service instance within the process; load and expand replace it,
     * and setCurrentPlaylist lets callers replace it too.
     */
    private static Playlist currentPlaylist;

    public Radio238109_PlaylistManager()
    {
        super("Radio238109_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so this intent accepts a file
     * of any age. An intent without the extra gets the 24-hour default instead.
     */
    static Intent createLoadIntent(Context context, String filename){
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio238109_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the loader is cancelled or failed, or the file is stale, missing or
     * unreadable. The cancelled path leaves the status as the caller set it (LOADING); the failed
     * one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if(loader != null) try {
            // Taken before reading, so the file's age is measured from when the request started.
            long nowMilliseconds = System.currentTimeMillis();
            loader.load(this, filename);
            if(loader.isCancelled() || loader.hasFailed()) {
                if(loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms old, the age exceeds
            // the limit and the result is STALE. A negative age also counts as stale unless maxAge
            // is 0 or less.
            long fileAgeMilliseconds = nowMilliseconds - loader.timestamp;
            if(maxAgeMilliseconds <= 0 || (fileAgeMilliseconds >= 0 && fileAgeMilliseconds <= maxAgeMilliseconds)) {
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears of the playlist before onHandleIntent sends the LOADED
                // broadcast.
                AudioService.onPlaylistLoaded(playlist);
            }
            else {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
        }
        catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads preferences rather than the field, so it works from any ContextWrapper whether or not
     * the service is running. It returns UNKNOWN when nothing is stored, and valueOf throws if the
     * stored name matches no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * The playlist set here is the one a SAVE request writes.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING with an
     * error broadcast. Success returns early after the SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist != null && filename != null && ! "".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader != null) try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                return;
            }
            catch(IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so the new status is stored before the next step or
     * broadcast, and getStatus in another context sees it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status so receivers can tell which failure happened; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here, and also as saving in isSaving, so callers checking either
     * one see an expansion in progress.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast path uses this manager; onCreate runs before any intent is handled, so
        // it is set by then.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish. Only a pending or running load is cancelled, by
        // setting the loader's state directly.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * IntentService calls this on one worker thread, one intent at a time.
     */
    @Override
    protected void onHandleIntent(Intent serviceIntent) {
        if (serviceIntent != null) {
            final String action = serviceIntent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String  filename = serviceIntent.getStringExtra(EXTRA_FILENAME);
                // 86,400,000 ms is one day. It applies only when the intent lacks the max-age
                // extra; createLoadIntent always puts 0.
                final long MAX_AGE_MILLISECONDS_DEFAULT = 24 * 60 * 60 * 1000;
                long    maxAgeMilliseconds = serviceIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECONDS_DEFAULT);
                Playlist playlist = null;
                if(filename != null && ! "".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Cancellation is checked after loading and covers the cancel flag, a
                    // cancelled loader, and an expander cancelled earlier.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    } else if (playlist == null) {
                        Intent intent = new Intent();
                        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        intent.putExtra(EXTRA_STATUS, status.name());
                        intent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(intent);
                        return;
                    }
                }
                else {
                    // Reached for a null or empty filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if(playlist != null) {
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_LOADED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared playlist is replaced before the broadcast, so receivers calling
                    // getCurrentPlaylist see the new one.
                    currentPlaylist = playlist;
                    intent.putExtra(EXTRA_FILENAME, filename);
                    intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(intent);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                Playlist playlist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy, so the whole expansion works on one playlist even if the static
                // changes meanwhile.
                Playlist currentPlaylist = Radio238109_PlaylistManager.currentPlaylist;
                if(currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = (currentPlaylist != null ? currentPlaylist.id : null);
                // All four must name real string arrays; the 0 default names no resource, and
                // getStringArray throws for it.
                int filesResId = serviceIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = serviceIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = serviceIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = serviceIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = serviceIntent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the extra set to true and a filename that is not empty. A null
                // filename passes this check, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = ("".equals(filename) ? false : serviceIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, (currentPlaylist != null ? currentPlaylist.id : null));
                    return;
                } else if(currentPlaylist != null) {
                    Resources res = getResources();
                    if(res != null) {
                        // The expander starts from the current playlist's id and folder, and gets
                        // its description, version and category before expanding.
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.folder);
                        if(expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.description = currentPlaylist.description;
                            expander.version = currentPlaylist.version;
                            expander.category = currentPlaylist.category;
                            expander.category = currentPlaylist.category;
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked first, so a cancelled expansion reports CANCELLED_EXPANDING even if
                // build still produced a playlist.
                if(expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if(playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(currentPlaylist);
                    if(playlist != null) {
                        Intent intent = new Intent();
                        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the shared one, so later SAVE requests
                        // write it.
                        Radio238109_PlaylistManager.currentPlaylist = playlist;
                        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(intent);
                    }
                    if(saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // On valid input savePlaylist sets SAVING again; a null current playlist or
                // missing filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = serviceIntent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, so a cancel takes effect at once instead of
     * waiting behind queued work. stopSelf then ends the service, which triggers onDestroy.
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

}
