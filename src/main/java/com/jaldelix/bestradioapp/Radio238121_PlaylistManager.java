/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the resulting playlist in a static field that outlives the service instance. Each step
 * records its progress as a status name in private SharedPreferences, so other components can poll
 * it through getStatus, isLoading, isSaving and isExpanding even when the service is not running.
 * Results go out as local broadcasts (loaded, not loaded, expanded, saved or error), and the error
 * ones carry the status name as the reason. Expand and save work on whatever the shared playlist
 * holds, so a load or setSharedPlaylist must come first. A cancel request is handled in
 * onStartCommand on the main thread: it flags the running loader or expander, and onHandleIntent
 * checks those flags once the work returns.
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

public class Radio238121_PlaylistManager extends IntentService {
	/**
	 * Every action except ACTION_CANCEL is dispatched in onHandleIntent; cancel is acted on in
	 * onStartCommand before it is queued.
	 */
	private static final String ACTION_LOAD = "com.jaldelix.bestradioapp.Radio238121.PlaylistManager.action.LOAD";
    private static final String ACTION_CANCEL = "com.jaldelix.bestradioapp.Radio238121.PlaylistManager.action.CANCEL";

    private static final String ACTION_EXPAND = "com.jaldelix.bestradioapp.Radio238121.PlaylistManager.action.EXPAND";

    /**
     * The resource IDs of the string arrays the expand action reads; an absent extra reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.jaldelix.bestradioapp.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = "com.jaldelix.bestradioapp.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.jaldelix.bestradioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.jaldelix.bestradioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String ACTION_SAVE = "com.jaldelix.bestradioapp.Radio238121.PlaylistManager.action.SAVE";

    private static final String EXTRA_FILENAME = "com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME";

    /**
     * A value of 0 or less turns off the age check in loadPlaylist; an absent extra defaults to
     * one day in onHandleIntent.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.jaldelix.bestradioapp.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.jaldelix.bestradioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Every broadcast action starts with this prefix; getPrefix() exposes it so receivers can
     * match on it.
     */
    private static final String ACTION_PREFIX = "com.jaldelix.bestradioapp.Radio238121.PlaylistManager.";

    /**
     * setStatus writes the status enum name to this preferences file under PREF_STATUS, and
     * getStatus reads it back.
     */
    private static final String PREF_NAME = "com.jaldelix.bestradioapp.Radio238121.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";

    /**
     * Set after a successful load or expansion and read by expand and save; being static, it
     * survives across service instances.
     */
    private static Playlist sharedPlaylist;

    static Playlist getSharedPlaylist() { return sharedPlaylist; }
    static void setSharedPlaylist(Playlist sharedPlaylist) { Radio238121_PlaylistManager.sharedPlaylist = sharedPlaylist; }

    public static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * This holds the same string as EXTRA_FILENAME, so the filename on loaded and saved broadcasts
     * can be read with this key too.
     */
    public static final String ERROR_EXTRA_FILENAME = "com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME";
    public static final String ERROR_EXTRA_STATUS = "com.jaldelix.bestradioapp.PlaylistManager.extra.STATUS";
    public static final String ERROR_EXTRA_PLAYLIST_ID = "com.jaldelix.bestradioapp.PlaylistManager.extra.PLAYLIST_ID";

    private LocalBroadcastManager broadcastManager;

    /**
     * These fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * This is the in-memory copy of the persisted status; broadcastError reads it, so setStatus
     * must run before any error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Only onStartCommand sets this, on a cancel request; it is checked after loading and before
     * expanding.
     */
    private volatile boolean cancelled;

    public Radio238121_PlaylistManager() {
		super("Radio238121_PlaylistManager");
	}

	/**
	 * Creates an intent for ACTION_LOAD without a maximum age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio238121_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
        // The explicit 0L matters: with no extra, onHandleIntent would fall back to a one-day
        // maximum age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when cancelled, failed, stale, missing or unreadable. Status tells which,
	 * except after a cancel in loadSummary(), which leaves status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist p = null;
		// The loader is stored in the field so onStartCommand and onDestroy can cancel it while it
		// loads.
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// Taken before loading, to measure the summary's age.
				long now = System.currentTimeMillis();

				// Load summary first.
				this.loader.load(this, filename);
				// A cancel leaves the caller's LOADING status in place; the caller then sees the
				// cancelled loader and reports CANCELLED_LOADING.
				if (this.loader.isCancelled() || this.loader.hasFailed()) {
					if (this.loader.hasFailed()) {
						this.setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return p;
				}

				// Example: now 10,000, timestamp 4,000, maxAge 5,000 gives an age of 6,000, which
				// exceeds 5,000, so the result is STALE. A timestamp in the future gives a
				// negative age, which is also STALE whenever maxAge is positive.
				long ageInMillis = now - loader.timestamp;
				if ((maxAge > 0L) && ((ageInMillis < 0L) || (ageInMillis > maxAge))) {
					this.setStatus(PlaylistStatus.STALE);
					return p;
				}

				// Load entire playlist.
				p = this.loader.getPlaylist(this);
				this.setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(p);
            }
            catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

    /**
     * Reads the persisted status, so it works from any context; it returns UNKNOWN if nothing was
     * ever stored. The stored text is always an enum name written by setStatus, which keeps
     * valueOf valid.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences p = context.getSharedPreferences(
				Radio238121_PlaylistManager.PREF_NAME, Context.MODE_PRIVATE);
		if ((p != null) && p.contains(Radio238121_PlaylistManager.PREF_STATUS)) {
			status = PlaylistStatus.valueOf(p.getString(
					Radio238121_PlaylistManager.PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

    public static String getPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * A null playlist or a null or empty filename skips straight to the ERROR_SAVING path at the
     * end.
     */
    private void savePlaylist(Playlist p, String filename) {
		if ((p != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// While the status is SAVING, onDestroy leaves this loader alone, so destroying the
			// service does not cut a save short.
			this.loader = new Playlist.PlaylistLoader(p);
			if (this.loader == null) {
				return;
			}

			try {
				this.loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);

				Intent saveIntent = new Intent();
				saveIntent.setAction(PLAYLIST_SAVED);
				saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
				saveIntent.putExtra(EXTRA_FILENAME, filename);
				this.broadcastManager.sendBroadcast(saveIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// If we reached here, something went wrong.
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

    /**
     * The field is updated first, then commit() writes synchronously, so a getStatus call right
     * after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus value) {
		this.status = value;
		SharedPreferences p = this.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (p != null) {
			SharedPreferences.Editor editor = p.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, value.name());
				editor.commit();
			}
		}
	}

    static boolean isExpanding(ContextWrapper context) {
        return (Radio238121_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as both loading and saving, here and in isSaving.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus c = getStatus(context);
        return (c == PlaylistStatus.LOADING) ||
                (c == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus c = getStatus(context);
        return (c == PlaylistStatus.SAVING) ||
                (c == PlaylistStatus.EXPANDING);
    }

    /**
     * Receivers use the status extra to tell NOT_FOUND, STALE, CANCELLED_* and ERROR_* apart. The
     * filename and playlist ID are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(ERROR_EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(ERROR_EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(ERROR_EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(errorIntent);
	}

    @Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast path relies on this manager, which is set here before any onHandleIntent
		// call.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

    @Override
    public void onDestroy() {
        // Only a running or pending loader or expander is cancelled; a loader is left alone while
        // the status is SAVING.
        if (this.status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored first so pollers see it for the whole load.
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);

				if ((filename != null) && !"".equals(filename)) {
					Playlist p = loadPlaylist(filename, maxAge);

					// This reports CANCELLED_LOADING even when loadPlaylist returned a playlist,
					// whether the cancel came from the flag, the loader or the expander.
					if (this.cancelled || ((loader != null) && loader.isCancelled()) ||
							((expander != null) && expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
                        return;
					}

					if (p != null) {
						// Publish the loaded playlist.
						if (p != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is set before the broadcast, so a receiver
                            // calling getSharedPlaylist gets this playlist.
                            Radio238121_PlaylistManager.setSharedPlaylist(p);
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(ERROR_EXTRA_PLAYLIST_ID, p.id);
							this.broadcastManager.sendBroadcast(loadedIntent);
						}
					}
					else {
						// Not loaded
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(PLAYLIST_NOT_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Here the status is the reason loadPlaylist stored: STALE, NOT_FOUND or
						// ERROR_LOADING.
						loadedIntent.putExtra(ERROR_EXTRA_STATUS, status.name());
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						this.broadcastManager.sendBroadcast(loadedIntent);
					}
				}
				else {
					// Not loaded
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			}
            else if
            (ACTION_EXPAND.equals(action))
            {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist left by an earlier load or setSharedPlaylist
                // call; without one it fails right away.
                Playlist p = sharedPlaylist;

                if (p == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                String playlistId = p.id;
                Playlist newPlaylist = null;

                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename also passes this check, because "".equals(null) is false;
                // savePlaylist then rejects it and reports ERROR_SAVING.
                boolean save = (!"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                // A cancel that arrives before expansion starts is caught here; once expansion is
                // running, expander.cancel() is the only way to stop it.
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, p.id);
                    return;
                } else {
                    Resources r = null;
                    if (p != null) {
                        r = getResources();
                    }
                    if (r != null) {
                        // The expander copies the source playlist's description, image, category
                        // and author, so the new playlist keeps them.
                        this.expander = new Playlist.PlaylistExpander(p.id, p.folder);
                        if (this.expander != null) {
                            String[] files = r.getStringArray(filesResId);
                            String[] titles = r.getStringArray(titlesResId);
                            String[] descriptions = r.getStringArray(descriptionsResId);
                            String[] trackTypes = r.getStringArray(trackTypeResId);
                            this.expander.description = p.description;
                            this.expander.image = p.image;
                            this.expander.category = p.category;
                            this.expander.author = p.author;

                            // expand takes the four resource arrays, and build() produces the new
                            // playlist.
                            newPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel during expansion wins even if a playlist was built, and that playlist
                // is then thrown away.
                if ((this.expander != null) && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }

                if (newPlaylist != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(p);

                    if (newPlaylist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced before the broadcast, so receivers see
                        // the expanded version.
                        Radio238121_PlaylistManager.setSharedPlaylist(newPlaylist);
                        expandedIntent.putExtra(ERROR_EXTRA_PLAYLIST_ID, newPlaylist.id);
                        this.broadcastManager.sendBroadcast(expandedIntent);
                    }

                    // An expansion that succeeds but fails to save still sends PLAYLIST_EXPANDED,
                    // followed by an ERROR broadcast with ERROR_SAVING.
                    if (save) {
                        // Call savePlaylist() to reuse error code.
                        savePlaylist(newPlaylist, filename);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
            }
			else if (ACTION_SAVE.equals(action))
			{

				this.setStatus(PlaylistStatus.SAVING);
                // This saves whatever the shared playlist holds; if it is null, the result is
                // ERROR_SAVING.
                savePlaylist(Radio238121_PlaylistManager.getSharedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand().
            }
		}
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // work already running on the worker thread. super then queues the intent, and
        // onHandleIntent does nothing for it.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            // Cancel right away instead of waiting for the intent queue.
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
