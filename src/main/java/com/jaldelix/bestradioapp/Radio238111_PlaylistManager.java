/*
 * Runs playlist work as queued background requests: a load request reads a named playlist file and
 * checks its age, an expand request builds a fuller playlist from the current one plus four
 * string-array resources, and a save request writes the current playlist to a file. Each step
 * records a PlaylistStatus both in a volatile field and in private shared preferences, so the
 * static helpers such as readStatus and isExpanding can be called from other components. Results
 * go out as local broadcasts carrying the file name, playlist id or status name. The loaded or
 * expanded playlist lives in a static field shared by the whole process. A cancel request is acted
 * on in onStartCommand, so it takes effect while an earlier request is still running, and the
 * running request checks the flags after its work returns.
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

/*
 * Loads, expands and saves the playlist in the background and broadcasts the results locally.
 * The current status is also written to the shared preferences for others to read.
 */
public class Radio238111_PlaylistManager extends IntentService {

    /**
     * Actions accepted by this service; each starts with the prefix returned by getActionPrefix.
     */
    static final String ACTION_LOAD = "com.jaldelix.bestradioapp.Radio238111.PlaylistManager.action.LOAD";
    static final String ACTION_SAVE = "com.jaldelix.bestradioapp.Radio238111.PlaylistManager.action.SAVE";
    static final String ACTION_EXPAND = "com.jaldelix.bestradioapp.Radio238111.PlaylistManager.action.EXPAND";
    static final String ACTION_CANCEL = "com.jaldelix.bestradioapp.Radio238111.PlaylistManager.action.CANCEL";
    /**
     * Local broadcast actions sent back to receivers; these also start with the getActionPrefix
     * prefix.
     */
    static final String BROADCAST_PLAYLIST_LOADED = "com.jaldelix.bestradioapp.Radio238111.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.jaldelix.bestradioapp.Radio238111.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.jaldelix.bestradioapp.Radio238111.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.jaldelix.bestradioapp.Radio238111.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_ERROR = "com.jaldelix.bestradioapp.Radio238111.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a shorter prefix without Radio238111, so they do not start with
     * getActionPrefix.
     */
    static final String EXTRA_FILENAME = "com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = "com.jaldelix.bestradioapp.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.jaldelix.bestradioapp.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.jaldelix.bestradioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.jaldelix.bestradioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_PLAYLIST_ID = "com.jaldelix.bestradioapp.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "com.jaldelix.bestradioapp.PlaylistManager.extra.STATUS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.jaldelix.bestradioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Read as a long: zero or a negative value turns the age check in loadPlaylist off, and when
     * the extra is absent a load uses one day (24*60*60*1000 = 86,400,000 ms).
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.jaldelix.bestradioapp.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Key and preferences file under which setStatus stores the status name and readStatus reads
     * it back.
     */
    static final String STATUS_KEY = "STATUS";
    static final String PREFS_NAME = "com.jaldelix.bestradioapp.Radio238111.PlaylistManager";

    /**
     * Belong to the request in progress; volatile because onStartCommand and onDestroy run on the
     * main thread and cancel them while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * broadcastError and the not-loaded broadcast report this field's name, so setStatus must be
     * called before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request and never reset here, so once true every later load or expand
     * on this instance ends as cancelled.
     */
    private volatile boolean cancelled;

    // The one and only playlist
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    public static String getActionPrefix() {
        return "com.jaldelix.bestradioapp.Radio238111.PlaylistManager.";
    }

    /**
     * Passes max age 0, which makes loadPlaylist accept the file whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio238111_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Gives UNKNOWN when no status was ever written; Enum.valueOf throws IllegalArgumentException
     * if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(android.content.ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Radio238111_PlaylistManager() {
        super("Radio238111_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * This and the two helpers below read the persisted status, which stays in place after the
     * service stops.
     */
    static boolean isExpanding(android.content.ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(android.content.ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(android.content.ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so a save in progress is not marked cancelled;
        // otherwise a running or pending load is cancelled as the service goes away.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /*
     * onHandleIntent gets called one at a time, so we shouldn't run into concurrency problems here or when
     * accessing the playlist property
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no action, so it is ignored.
        if (intent == null) {
            return;
        }

        // Gets data from the incoming Intent
        final String action = intent.getAction();

        // Handle the action to load a playlist
        if (ACTION_LOAD.equals(action)) {
            // Handle loading the playlist
            setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day (86,400,000 ms) here, whereas createLoadIntent passes 0 to skip
            // the age check.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);

            // An absent or empty name fails at once as ERROR_LOADING; broadcastError omits the
            // file name when it is null.
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
            } else {
                // Returns a playlist only after setting FRESH; otherwise null, having set STALE,
                // NOT_FOUND or ERROR_LOADING unless the loader was cancelled.
                Playlist playlist = loadPlaylist(fileName, maxAge);

                // Don't do anything if the service, the loader or the expander has been cancelled
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        // Broadcast a message that the Playlist was loaded
                        Intent broadcastOkIntent = new Intent();
                        broadcastOkIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastOkIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast is sent, so receivers can fetch it with
                        // getCurrentPlaylist.
                        currentPlaylist = playlist;
                        broadcastOkIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastOkIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastOkIntent);
                    }
                } else {
                    // Broadcast a message that the Playlist was NOT loaded
                    Intent broadcastFailIntent = new Intent();
                    broadcastFailIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastFailIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // This carries the reason set in loadPlaylist: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcastFailIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastFailIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcastFailIntent);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // Handle expanding the playlist
            setStatus(PlaylistStatus.EXPANDING);
            // Works from the static playlist, so a load or setCurrentPlaylist must come first;
            // with none, ERROR_EXPANDING is broadcast with neither file name nor id.
            Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else {
                // Kept aside so the cancel and error broadcasts below can name the playlist.
                String playlistId = playlist.id;

                // Get the arrays passed in as resource Ids from the intent
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A null name passes this test ("".equals(null) is false), and savePlaylist then
                // refuses it with ERROR_SAVING.
                boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && !"".equals(fileName);

                Playlist expandedPlaylist = null;
                // A cancel that arrived before this request started stops it here, before any
                // expander is built.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field so onStartCommand and onDestroy can cancel it while
                        // expand() runs.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Carries the source playlist's description, category and image into
                            // the expander before expand() and build() run.
                            expander.description = playlist.description;
                            expander.category = playlist.category;
                            expander.description = playlist.description;
                            expander.image = playlist.image;

                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Don't do anything else if the expander has been cancelled
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    // Playlist is expanded
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(playlist);

                    if (expandedPlaylist != null) {
                        // Broadcast a message that the Playlist was expanded
                        Intent broadcastOkIntent = new Intent();
                        broadcastOkIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastOkIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Switched before the broadcast and saved only after it, so receivers hear
                        // of the expansion even if the save then fails.
                        currentPlaylist = expandedPlaylist;
                        broadcastOkIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastOkIntent);

                        // Save the Playlist
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    }
                } else {
                    // Reached when resources were null or build() returned null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Handle saving the playlist
            setStatus(PlaylistStatus.SAVING);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever the static playlist holds now; savePlaylist reports ERROR_SAVING if
            // it is null or the name is empty.
            savePlaylist(currentPlaylist, fileName);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancel is handled in onStartCommand.
        }
    }

    /*
     * Handle the input parameters
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each intent arrives, so a cancel reaches the
        // loader and expander while onHandleIntent is still busy with an earlier request.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stop this service so onHandleIntent can return and exit
            stopSelf();
        }
        // The cancel intent is still passed on and queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Puts a new loader in the shared field so a cancel can reach it, then keeps the result only
     * if its timestamp is within maxAge. Example: maxAge 86,400,000 and a file stamped 90,000,000
     * ms before now gives STALE and null.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before load() so the age is measured from when loading began.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A negative age (timestamp in the future) counts as stale unless maxAge <= 0
                    // turns the check off.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                e.printStackTrace();
            }
        }

        return playlist;
    }

    /*
     * Save the playlist and broadcast whether it was saved or not.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist or a null or empty name fails before any loader is made.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field means onDestroy sees this save loader and skips it
            // because status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    // Broadcast a message that the audio Playlist was saved
                    Intent broadcastOkIntent = new Intent();
                    broadcastOkIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastOkIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastOkIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcastOkIntent);
                    // Returning skips the failure path below, which is reached only when save()
                    // threw IOException.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Alas, not OK
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Set the status to disk for others to read.
     */
    private void setStatus(PlaylistStatus status) {
        // Set before writing so broadcastError sees the new value; commit() writes synchronously,
        // so readStatus called after this returns sees it.
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(STATUS_KEY, status.name());
                prefsEditor.commit();
            }
        }
    }

    /*
     * Broadcast an error message through the receiver
     */
    private void broadcastError(String fileName, String playlistId) {
        // Always carries the current status name; file name and playlist id are added only when
        // non-null, so receivers must treat them as optional.
        Intent broadcastErrorIntent = new Intent();
        broadcastErrorIntent.setAction(BROADCAST_ERROR);
        broadcastErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastErrorIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastErrorIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastErrorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastErrorIntent);
    }
}
