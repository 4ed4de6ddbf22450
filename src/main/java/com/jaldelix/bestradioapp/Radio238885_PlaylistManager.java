/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread, and
 * reports each outcome by local broadcast. Every step records a PlaylistStatus in a volatile field
 * and in private SharedPreferences, so the static helpers let other components poll progress. The
 * static currentPlaylist carries results between jobs: a load fills it, an expand reads and
 * replaces it, and a save writes out whatever it holds. A CANCEL request arrives through
 * onStartCommand on the main thread, which stops the active loader or expander while the worker is
 * still busy; this is why those fields are volatile.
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

import com.jaldelix.bestradioapp.Playlist.PlaylistExpander;
import com.jaldelix.bestradioapp.Playlist.PlaylistLoader;
import com.jaldelix.bestradioapp.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio238885_PlaylistManager extends IntentService {

    private static final String PKG = "com.jaldelix.bestradioapp";
    private static final String APP_CLASS_NAME = "Radio238885";
    private static final String CLASS_NAME = "PlaylistManager";

    /**
     * Intent actions for the four jobs; LOAD, EXPAND and SAVE are queued for the worker thread,
     * while CANCEL is acted on in onStartCommand as soon as it arrives.
     */
    static final String ACTION_LOAD = "com.jaldelix.bestradioapp.Radio238885.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.jaldelix.bestradioapp.Radio238885.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.jaldelix.bestradioapp.Radio238885.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.jaldelix.bestradioapp.Radio238885.PlaylistManager.action.CANCEL";

    /**
     * Local broadcasts sent back to listeners; ERROR carries EXTRA_STATUS with the failing status
     * name, plus the filename or playlist id when known.
     */
    static final String BROADCAST_PLAYLIST_LOADED = "com.jaldelix.bestradioapp.Radio238885.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.jaldelix.bestradioapp.Radio238885.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.jaldelix.bestradioapp.Radio238885.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.jaldelix.bestradioapp.Radio238885.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.jaldelix.bestradioapp.Radio238885.PlaylistManager.broadcast.ERROR";

    static final String EXTRA_FILENAME = "com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.jaldelix.bestradioapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.jaldelix.bestradioapp.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.jaldelix.bestradioapp.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Resource ids of the four string arrays that expansion reads; a missing extra reads as 0,
     * which is not a valid resource id.
     */
    static final String EXTRA_FILES_RES_ID = "com.jaldelix.bestradioapp.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.jaldelix.bestradioapp.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.jaldelix.bestradioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.jaldelix.bestradioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Only read by ACTION_EXPAND, and only acted on when the expansion succeeds.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.jaldelix.bestradioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preferences file holding the last status under STATUS_KEY, so the status outlives the
     * service instance.
     */
    private static final String PREFS_NAME = "com.jaldelix.bestradioapp.Radio238885.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * 86,400,000 ms; used as the load age limit when a LOAD intent has no EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long MILLISECONDS_PER_DAY = DateUtils.DAY_IN_MILLIS;

    /**
     * Written on the worker thread but read and cancelled from the main thread in onStartCommand
     * and onDestroy, hence volatile.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Set by a CANCEL intent; nothing in this class clears it, so it stays true for the rest of
     * this service instance's life.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status; broadcastError and the NOT_LOADED broadcast read it for
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static so the playlist outlives each service instance, which stops once its queue is empty;
     * the static accessors and all jobs share it.
     */
    private static Playlist currentPlaylist;

    public Radio238885_PlaylistManager() {
        super(APP_CLASS_NAME + "_" + CLASS_NAME);
    }

    /**
     * The max age of 0 makes loadPlaylist skip its age check, so a load started by this intent
     * returns the stored playlist however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // LoadPlaylist
        final Intent retval;

        retval = new Intent(ACTION_LOAD, null, context, Radio238885_PlaylistManager.class);
        retval.putExtra(EXTRA_FILENAME, filename);
        retval.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0); // Don't care if it is old

        return retval;
    }

    /**
     * Returns the playlist only when loading neither failed nor was cancelled and the playlist is
     * young enough; every other path returns null and leaves the reason in the status. For
     * example, with maxAgeMillis of one day (86,400,000) and a timestamp two days before now, age
     * is 172,800,000, so the status becomes STALE and the result is null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist retval;

        retval = null;

        // Kept in the field, not a local, so a CANCEL handled on the main thread can mark this
        // loader cancelled while load runs.
        loader = new PlaylistLoader();

        if (loader != null) {
            try {
                final long now;
                final long age;

                // Taken before load, so the age is measured from when the request started.
                now = System.currentTimeMillis();

                loader.load(this, filename);

                // A cancelled loader falls through with the status still LOADING; onHandleIntent
                // then reports CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // A max age of 0 or below accepts any age; otherwise a negative age (timestamp
                    // in the future) or one above the limit counts as stale.
                    age = now - loader.timestamp;

                    // Discard if obsolete
                    if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
                        retval = loader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears of the playlist here, before onHandleIntent stores it
                        // in currentPlaylist and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(retval);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is caught before the IOException it extends, so a missing
                // file is reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return retval;
    }

    /**
     * Reads the status persisted by setStatus, so it works from any component without the service
     * running, and gives UNKNOWN when nothing was ever stored. Only enum names are written under
     * STATUS_KEY, so valueOf receives a matching name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus retval;

        retval = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs;

        prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null && prefs.contains(STATUS_KEY)) {
            retval = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return retval;
    }

    /**
     * Gives "com.jaldelix.bestradioapp.Radio238885.PlaylistManager.". The action and broadcast
     * names start with it; the EXTRA_ keys do not.
     */
    public static String getPrefix() {
        return PKG + "." + APP_CLASS_NAME + "." + CLASS_NAME + ".";
    }

    /**
     * Supplies the playlist that the next EXPAND or SAVE job works on.
     */
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Radio238885_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Saves through a PlaylistLoader that wraps the playlist, and broadcasts PLAYLIST_SAVED on
     * success. A null playlist, a null or empty filename, or an IOException each end in
     * ERROR_SAVING and an error broadcast, which carries the filename when it is not null.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean successful;

        successful = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING is set only after the inputs pass, and it keeps onDestroy from cancelling
            // this loader; a CANCEL intent still marks the loader CANCELLED.
            setStatus(PlaylistStatus.SAVING);

            loader = new PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                final Intent intent;

                intent = new Intent();

                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);

                intent.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(intent);

                successful = true;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (!successful) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field first, then persists the name with commit, which writes synchronously, so
     * a static getStatus call made right afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs;

        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor;

            editor = prefs.edit();

            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends BROADCAST_ERROR with the current status name, so receivers can tell which step failed;
     * the filename and playlist id are added only when they are not null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent;

        intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, this.status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, not the field, so a LOADING, SAVING or EXPANDING
     * status stays reported until the next setStatus call.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status;

        status = getStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status;

        status = getStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate runs before any intent reaches onStartCommand or onHandleIntent, so every
        // broadcast path can rely on this manager being set.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader working for a save is left alone, so an in-progress save is not marked
        // cancelled when the service is torn down; loads and expansions are cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the single worker thread, one queued intent at a time, so LOAD, EXPAND and SAVE jobs
     * never overlap within one instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action;

            action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first so that isLoadingOrExpanding reports it while the file
                // is read.
                setStatus(PlaylistStatus.LOADING);

                final String filename;
                final long maxAgeMilliseconds;
                final Playlist playlist;

                filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always passes 0.
                maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECONDS_PER_DAY);

                playlist = ((filename == null || "".equals(filename)) ? null : loadPlaylist(filename, maxAgeMilliseconds));

                // The checks run in this order, so cancellation wins over a null result: a
                // cancelled load reports CANCELLED_LOADING, not NOT_LOADED. The expander test also
                // counts an expander cancelled during an earlier job.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist == null) {
                    // The status that loadPlaylist set, such as STALE, NOT_FOUND or ERROR_LOADING,
                    // goes into EXTRA_STATUS so receivers learn why nothing loaded.
                    final Intent retval;

                    retval = new Intent();

                    retval.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    retval.addCategory(Intent.CATEGORY_DEFAULT);

                    retval.putExtra(EXTRA_STATUS, this.status.name());
                    retval.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(retval);
                }
                else {
                    final Intent broadcastIntent;

                    broadcastIntent = new Intent();

                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Stored before the broadcast so that receivers calling getCurrentPlaylist see
                    // the new playlist.
                    currentPlaylist = playlist;

                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist unexpandedPlaylist;
                Playlist playlist;
                final String playlistId;
                final int filesResId;
                final int titlesResId;
                final int descriptionsResId;
                final int trackTypesResId;
                final String filename;
                final boolean save;

                // Expansion works on whatever the last load, expansion or setCurrentPlaylist left
                // behind; with nothing there, the job ends in ERROR_EXPANDING with neither a
                // filename nor an id.
                unexpandedPlaylist = currentPlaylist;

                if (unexpandedPlaylist != null) {
                    playlistId = unexpandedPlaylist.id;

                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only the empty string is excluded, so a null filename still gives true here;
                    // savePlaylist then reports ERROR_SAVING.
                    save = ((!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

                    // A CANCEL that arrived earlier stops the job before any resources are read.
                    if (cancelled) {
                        playlist = null;

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    }
                    else if (unexpandedPlaylist == null) {
                        playlist = null;
                    }
                    else {
                        final Resources res;

                        res = getResources();

                        if (res == null) {
                            playlist = null;
                        }
                        else {
                            expander = new PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.folder);

                            if (expander != null) {
                                final String[] files;
                                final String[] titles;
                                final String[] descriptions;
                                final String[] trackTypes;

                                // Each id must name a string array resource; the default 0 does
                                // not, and getStringArray then throws Resources.NotFoundException,
                                // which nothing here catches.
                                files = res.getStringArray(filesResId);
                                titles = res.getStringArray(titlesResId);
                                descriptions = res.getStringArray(descriptionsResId);
                                trackTypes = res.getStringArray(trackTypesResId);

                                expander.folder = unexpandedPlaylist.folder;
                                expander.folder = unexpandedPlaylist.folder;
                                expander.folder = unexpandedPlaylist.folder;
                                expander.folder = unexpandedPlaylist.folder;

                                // expand runs on this worker thread, while a CANCEL on the main
                                // thread may call expander.cancel in the meantime.
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                            else {
                                playlist = null;
                            }
                        }
                    }

                    // Cancellation is checked before the null test, so a cancelled expansion
                    // reports CANCELLED_EXPANDING even when build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(unexpandedPlaylist);

                        if (playlist != null) {
                            final Intent broadcastIntent;

                            broadcastIntent = new Intent();

                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaces the stored playlist before broadcasting, so the next SAVE
                            // writes the expanded version.
                            currentPlaylist = playlist;

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Saving runs after the EXPANDED broadcast, in the same job, and sets its
                        // own SAVING, SAVED or ERROR_SAVING status.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL takes
     * effect while the worker is still busy. It sets the flag, marks the active loader and
     * expander cancelled, and asks the service to stop. The intent is still passed on and queued,
     * and onHandleIntent ignores it there.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;

                if (loader != null) {
                    loader.state = LoaderState.CANCELLED;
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
