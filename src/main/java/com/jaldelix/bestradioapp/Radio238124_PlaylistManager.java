/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to the app through local broadcasts. Every operation records a
 * PlaylistStatus both in an instance field and in private shared preferences, so other components
 * can check progress through the static getStatus helpers without binding to the service. A loaded
 * or expanded playlist is kept in a static field that later EXPAND and SAVE requests read, so a
 * LOAD (or a setCurrentPlaylist call) must come before them. CANCEL is handled in onStartCommand
 * on the main thread, which flags the loader or expander that onHandleIntent may still be running.
 */
package com.jaldelix.bestradioapp;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

public class Radio238124_PlaylistManager extends IntentService
{
    /**
     * Prefix for the four request actions; the broadcast actions use ACTION_BROADCAST_PREFIX, and
     * extra keys use EXTRA_PREFIX, which lacks the Radio238124 part.
     */
    private static final String ACTION_PREFIX = "com.jaldelix.bestradioapp.Radio238124.PlaylistManager.";

    private static final String EXTRA_PREFIX = "com.jaldelix.bestradioapp.PlaylistManager.";

    /**
     * Action to load a playlist from a file.
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    /**
     * Action to save the current playlist.
     */
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Action to expand the current playlist.
     */
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /**
     * Action to cancel loading, saving, or expanding.
     */
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Extra for the filename to load, save, etc.
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

    /**
     * Extra for the maximum age of a playlist in milliseconds.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * This and the next three extras carry string-array resource ids for ACTION_EXPAND; each
     * defaults to 0 when absent, and the four arrays go together to PlaylistExpander.expand.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * Read only for ACTION_EXPAND; when true and EXTRA_FILENAME is not empty, the expanded
     * playlist is saved right after the EXPANDED broadcast.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * All broadcasts here go through LocalBroadcastManager with CATEGORY_DEFAULT, so receivers
     * must register with the local manager, not the system.
     */
    public static final String ACTION_BROADCAST_PREFIX = "com.jaldelix.bestradioapp.Radio238124.PlaylistManager.broadcast.";

    /**
     * Sent for cancelled or failed operations; carries EXTRA_STATUS and, when known,
     * EXTRA_FILENAME or EXTRA_PLAYLIST_ID.
     */
    public static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";

    public static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";

    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    public static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**
     * Holds a PlaylistStatus name as a string; receivers can turn it back into the enum with
     * PlaylistStatus.valueOf.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * Private shared-preferences file where setStatus persists the status under PREF_STATUS,
     * letting the static getStatus read it from any ContextWrapper.
     */
    public static final String PREF_FILENAME = "com.jaldelix.bestradioapp.Radio238124.PlaylistManager";

    public static final String PREF_STATUS = "STATUS";

    /**
     * Written on a successful load or expand and read by EXPAND and SAVE; being static, it
     * outlives a single service instance.
     */
    private static Playlist currentPlaylist = null;

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when the preference is absent; valueOf throws IllegalArgumentException if
     * the stored string names no PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(final ContextWrapper wrapper)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        final android.content.SharedPreferences preferences =
            wrapper.getSharedPreferences(PREF_FILENAME, android.content.Context.MODE_PRIVATE);

        if ((preferences != null) && preferences.contains(PREF_STATUS))
        {
            result = PlaylistStatus.valueOf
            (preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    static boolean isLoading(final ContextWrapper wrapper)
    {
        final PlaylistStatus status = getStatus(wrapper);

        // EXPANDING counts as both loading and saving, so during an expand isLoading and isSaving
        // both return true.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(final ContextWrapper wrapper)
    {
        return (getStatus(wrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(final ContextWrapper wrapper)
    {
        final PlaylistStatus status = getStatus(wrapper);

        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Builds an explicit LOAD intent for this service. Putting 0 as the max age turns off the
     * freshness check in loadPlaylist, so the file is accepted however old; without the extra,
     * onHandleIntent would default to one day.
     */
    static Intent createLoadIntent(final android.content.Context context, final String filename)
    {
        final Intent result = new Intent(ACTION_LOAD, null, context, Radio238124_PlaylistManager.class);

        result.putExtra(EXTRA_FILENAME, filename);

        result.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);

        return result;
    }

    /**
     * Set in onCreate; every broadcast goes through it, so nothing that sends may run before
     * onCreate.
     */
    private LocalBroadcastManager broadcastManager = null;

    /**
     * Last status set by this instance, read by broadcastError and onDestroy; volatile because
     * onDestroy and onStartCommand run on the main thread while onHandleIntent runs on the worker
     * thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Loader of the current load or save, kept in a field so onStartCommand and onDestroy can mark
     * it CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader = null;

    /**
     * Expander of the current expand, kept so onStartCommand and onDestroy can cancel it from the
     * main thread.
     */
    private volatile Playlist.PlaylistExpander expander = null;

    /**
     * Set by a CANCEL request and never cleared in this class; it makes a running load report
     * CANCELLED_LOADING and stops a later expand before it starts.
     */
    private volatile boolean cancelled = false;

    /**
     * Returns null when the header read is cancelled or fails, when the playlist is too old, or on
     * an IO error; the status then tells which. After a cancelled header the status stays
     * LOADING; a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
    {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null)
        {
            try
            {
                // The time is taken before the read, so the age computed below does not include
                // the time spent loading.
                final long now = System.currentTimeMillis();

                // A missing file throws FileNotFoundException, caught ahead of the general
                // IOException handler because it is a subclass of it.
                loader.load(this, filename);

                if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

                if (loader.isCancelled() || loader.hasFailed()) {}
                else
                {
                    final long age = (now - loader.timestamp);

                    // A non-positive max age accepts any file; otherwise the age must lie in [0,
                    // maxAgeMillis]. With a one-day limit of 86400000 ms, a file stamped 3600000
                    // ms ago is FRESH, one stamped 90000000 ms ago is STALE, and a timestamp in
                    // the future gives a negative age and is also STALE.
                    if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis)))
                    {
                        result = loader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears about the playlist before onHandleIntent stores it as
                        // current and broadcasts it.
                        AudioService.onPlaylistLoaded(result);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (final java.io.FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final java.io.IOException e)
            {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Builds a new playlist with the source's id and folder from four parallel string arrays read
     * from resources, copying the source description and image. Returns null only if getResources
     * returns null; a resource id of 0 or any unknown id makes getStringArray throw
     * Resources.NotFoundException, which propagates to the caller.
     */
    private Playlist expandPlaylist(final Playlist source, final int filesResId, final int titlesResId,
        final int descriptionsResId, final int trackTypesResId)
    {
        Playlist result = null;

        final Resources resources = getResources();

        if (resources != null)
        {
            expander = new Playlist.PlaylistExpander(source.id, source.folder);

            if (expander != null)
            {
                final String[] files = resources.getStringArray(filesResId);
                final String[] titles = resources.getStringArray(titlesResId);
                final String[] descriptions = resources.getStringArray(descriptionsResId);
                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                // Local reference so the steps below keep using one expander even if the field is
                // reassigned; onStartCommand cancels through the field, which points to the same
                // object.
                final Playlist.PlaylistExpander currentExpander = expander;

                currentExpander.description = source.description;
                currentExpander.description = source.description;
                currentExpander.description = source.description;
                currentExpander.image = source.image;

                // Cancellation through expander.cancel() is not checked here; onHandleIntent
                // checks it after this returns.
                result = currentExpander.expand(files, titles, descriptions, trackTypes).build();
            }
        }

        return result;
    }

    /**
     * Writes the playlist through a PlaylistLoader wrapping it and broadcasts PLAYLIST_SAVED with
     * the filename on success. A null playlist, a null or empty filename, or an IOException all
     * end in ERROR_SAVING plus an error broadcast; success returns early so that tail is skipped.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        boolean saved = (playlist != null) && (filename != null) && !"".equals(filename);

        if (saved)
        {
            // SAVING is set here as well because the expand path calls this without going through
            // the SAVE branch; onDestroy leaves the loader alone while this status holds.
            setStatus(PlaylistStatus.SAVING);

            // Replaces any loader from an earlier load in the field, so a CANCEL now targets this
            // save.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null)
            {
                return;
            }

            try
            {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                final Intent intent = new Intent();

                intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);

                intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

                intent.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(intent);

                return;
            }
            catch (final java.io.IOException e)
            {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(filename, null);
    }

    /**
     * The broadcast carries the current status name, so callers set the status first to report the
     * right cause; filename and playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        final Intent intent = new Intent();

        intent.setAction(ACTION_BROADCAST_ERROR);//  action to be performed

        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously on the calling thread, so getStatus from another component
     * sees the new value once this returns.
     */
    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;

        final android.content.SharedPreferences preferences =
            getSharedPreferences(PREF_FILENAME, android.content.Context.MODE_PRIVATE);

        if (preferences != null)
        {
            final android.content.SharedPreferences.Editor editor =
                preferences.edit();

            if (editor != null)
            {
                editor.putString(PREF_STATUS, status.name());

                editor.commit();
            }
        }
    }

    /**
     * IntentService takes the worker thread name in its constructor; Android creates the service
     * through this no-argument constructor.
     */
    public Radio238124_PlaylistManager()
    {
        super("Radio238124_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Obtained here because the service's Context is usable only from onCreate on.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * When the service stops, a loader still running or pending is marked CANCELLED unless a save
     * is under way, which is left to finish; a pending or running expander is cancelled.
     */
    @Override
    public void onDestroy()
    {
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((expander != null) && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time. Each branch sets its in-progress status
     * first, then calls the helper and turns its result into a broadcast.
     */
    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                final String filename =
                    intent.getStringExtra(EXTRA_FILENAME);

                // Defaults to one day when the extra is absent; createLoadIntent always puts 0,
                // which turns the age check off.
                final long maxAge =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if ((filename != null) && !"".equals(filename))
                {
                    final Playlist playlist =
                        loadPlaylist(filename, maxAge);

                    // Cancellation wins over a result: a CANCEL that arrived during the read
                    // discards even a loaded playlist.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            final Intent localIntent = new Intent();

                            localIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);

                            localIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

                            // Stored before broadcasting, so receivers that call
                            // getCurrentPlaylist get the new playlist.
                            setCurrentPlaylist(playlist);

                            localIntent.putExtra(EXTRA_FILENAME, filename);

                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(localIntent);
                        }
                    }
                    else
                    {
                        final Intent localIntent = new Intent();

                        localIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);

                        localIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

                        // STALE, NOT_FOUND or ERROR_LOADING.
                        localIntent.putExtra(EXTRA_STATUS, status.name());

                        localIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(localIntent);
                    }
                }
                else
                {
                    // A missing or empty filename is reported as ERROR_LOADING without creating a
                    // loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist sourcePlaylist = getCurrentPlaylist();

                if (sourcePlaylist != null)
                {
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // With a null filename and the flag true, the check passes and savePlaylist
                    // then ends in ERROR_SAVING.
                    final boolean saveAfterExpanding =
                        !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    final Playlist playlist;

                    // A CANCEL received earlier by this instance stops the expand before it starts
                    // and returns after the error broadcast.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, sourcePlaylist.id);

                        playlist = null;

                        return;
                    }
                    else
                    {
                        playlist = expandPlaylist(sourcePlaylist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
                    }

                    // A cancel that arrived during expandPlaylist discards its result.
                    if ((expander != null) && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, sourcePlaylist.id);
                    }
                    else if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the source playlist, not the expanded one, before
                        // the current playlist is replaced.
                        AudioService.onPlaylistExpanded(sourcePlaylist);

                        if (playlist != null)
                        {
                            final Intent localIntent = new Intent();

                            localIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);

                            localIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

                            setCurrentPlaylist(playlist);

                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(localIntent);
                        }

                        // Saving runs after the EXPANDED broadcast, so receivers may see the
                        // expanded playlist before it is on disk; the status then moves to SAVING
                        // and on to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, sourcePlaylist.id);
                    }
                }
                else
                {
                    // With no current playlist there is nothing to expand; the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again and reports a null current playlist or empty
                // filename as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = getCurrentPlaylist();

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancel work is done in onStartCommand; the queued intent needs nothing more
                // here.
                ;
            }
        }
    }

    /**
     * Runs on the main thread as each intent is delivered, before IntentService queues it, so
     * CANCEL acts here instead of waiting behind the very operation it should stop.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;

                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null)
                {
                    expander.cancel();
                }

                // Stopping the service triggers onDestroy, which cancels anything still pending;
                // the intent is still handed to super below.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
