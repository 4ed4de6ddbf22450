/*
 * Loads, expands and saves a playlist on an IntentService worker thread, one intent at a time, and
 * reports each outcome through local broadcasts. Every status change goes through setStatus, which
 * keeps the status in a field and also commits it to shared preferences, so the static
 * is...Expanding checks read the stored value without needing the service instance. The playlist
 * from the last successful load or expansion sits in a static field shared across service
 * instances, and EXPAND and SAVE both work on it, so a LOAD or setLoadedPlaylist has to come
 * first. CANCEL is acted on in onStartCommand on the main thread by setting a flag and cancelling
 * the current loader and expander while the worker is still busy.
 */
package com.jaldelix.bestradioapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.jaldelix.bestradioapp.Playlist.PlaylistExpander;
import com.jaldelix.bestradioapp.Playlist.PlaylistLoader;
import com.jaldelix.bestradioapp.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio238100_PlaylistManager extends IntentService {

	/**
	 * The prefix ends with a dot; without that dot it names the preferences file, and broadcast
	 * actions are formed by appending "broadcast.X" to it.
	 */
	static final String ACTION_PREFIX = "com.jaldelix.bestradioapp.Radio238100.PlaylistManager.";

	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Static so it outlives a single service instance; it is written on a successful LOAD or
	 * EXPAND and by setLoadedPlaylist, and read by EXPAND and SAVE.
	 */
	static private Playlist loadedPlaylist = null;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * writes these fields on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;



	public Radio238100_PlaylistManager() {
		super("Radio238100_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the stored playlist whatever its timestamp; an
	 * intent without this extra falls back to the 24-hour default in onHandleIntent.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent load = new Intent(ACTION_LOAD, null, context, Radio238100_PlaylistManager.class);
		load.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", filename);
		load.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0); // Ignore age
		return load;
	}

	/**
	 * The new loader is stored in the field so that a cancel can reach it. The playlist is
	 * returned only when the load was neither cancelled nor failed and the data is young enough;
	 * otherwise the result is null and the status records the reason.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;

		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				final long start = System.currentTimeMillis();

				loader.load(this, filename);

				// On cancel the status stays LOADING and null is returned. A failure without an
				// exception sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: start 10,000 and timestamp 4,000 give age 6,000, which is FRESH
					// with a maxAge of 86,400,000 and STALE with 5,000. A negative age counts as
					// stale unless maxAge is 0 or less.
					final long age = start - loader.timestamp;
					if (maxAge <= 0
						|| (age >= 0 && age <= maxAge)) {
						playlist = loader.getPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is told before onHandleIntent stores the playlist in the
						// static field and sends the broadcast.
						AudioService.onPlaylistLoaded(playlist);
						
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch has to stay
				// before the general one for NOT_FOUND to be reported instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been committed yet.
	 */
	static PlaylistStatus readStoredStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// This file name must match the one setStatus writes to, or the static checks would always
		// see UNKNOWN.
		SharedPreferences savedPrefs = context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1), Context.MODE_PRIVATE);

		if (savedPrefs != null && savedPrefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(savedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setLoadedPlaylist(Playlist playlist){loadedPlaylist = playlist;}

	/**
	 * A null playlist, which is what SAVE passes before anything has been loaded, or a null or
	 * empty filename gives ERROR_SAVING and an error broadcast with no playlist id.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null
			|| filename == null
			|| "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// SAVING is set even when ACTION_SAVE has already set it, because this method is also
		// reached after an expansion; onDestroy leaves the loader alone while the status is
		// SAVING.
		setStatus(PlaylistStatus.SAVING);

        // The save loader replaces any loader left from an earlier load.
        loader = new PlaylistLoader(playlist);
		if (loader != null) {

			try {
                loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				// Send broadcast to notify receivers that the playlist was saved.
				Intent playlistSaved = new Intent();
				playlistSaved.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
				playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
                playlistSaved.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(playlistSaved);

			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}

		}
	}

	/**
	 * commit() writes synchronously, so a static check made from another component sees the new
	 * value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
        SharedPreferences savedPrefs = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1), Context.MODE_PRIVATE);
        if (savedPrefs != null) {
            SharedPreferences.Editor editor = savedPrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
	}

	/**
	 * The status is set before every call, so the STATUS extra tells receivers which failure
	 * happened; filename and id are added only when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		// Send broadcast to notify receivers that there was an error
		Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStoredStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStoredStatus(context);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStoredStatus(context);
		return status == PlaylistStatus.SAVING											
			|| status == PlaylistStatus.EXPANDING;
	}



	@Override
	public void onCreate() {
		super.onCreate();
        // Every broadcast path uses this manager; IntentService runs onCreate before any
        // onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A pending or running loader is marked cancelled unless a save is in progress, which lets
		// the save finish. The expander is cancelled whatever the status.
		if (this.status != PlaylistStatus.SAVING
            && loader != null
		    && (loader.isRunning()
				|| loader.isPending())) {
            loader.state = LoaderState.CANCELLED;
		}

		if (expander != null
			&& (expander.isPending()
				|| expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * CANCEL intents also arrive here after onStartCommand has handled them; they match no branch
	 * and are ignored.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			Playlist playlist = null;
			final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is set first so that isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME");

                // The default is 24 * 60 * 60 * 1000 = 86,400,000 ms when the extra is absent.
                final long maxAge = intent.getLongExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                playlist = loadPlaylist(filename, maxAge);

                // The cancelled flag is checked along with the loader because loadPlaylist creates
                // a new loader; a cancel that arrives before the load starts reaches only the old
                // loader but still sets the flag. Even a loaded playlist is discarded here.
                if (cancelled
                    || (loader != null
                        && loader.isCancelled())
                    || (expander != null
                        && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    // Send broadcast to notify receivers that the playlist was loaded
                    Intent playlistLoaded = new Intent();
                    playlistLoaded.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                    playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static field is set before the broadcast so that receivers calling
                    // getLoadedPlaylist see the new playlist.
                    Radio238100_PlaylistManager.loadedPlaylist = playlist;
                    playlistLoaded.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", filename);
                    playlistLoaded.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(playlistLoaded);

                } else {
                    Intent playlistNotLoaded = new Intent();
                    // Send broadcast to notify receivers that the playlist could not be loaded
                    playlistNotLoaded.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                    playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here gives the reason, such as NOT_FOUND, STALE or ERROR_LOADING.
                    playlistNotLoaded.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.STATUS", status.name());
                    playlistNotLoaded.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(playlistNotLoaded);
                }

			} else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // A local copy, so replacing the static field later does not change the playlist
                // used for this expansion.
                final Playlist loadedPlaylist = Radio238100_PlaylistManager.loadedPlaylist;
                if (loadedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String loadedPlaylistId = loadedPlaylist.id;

                // All four array ids default to 0 and are passed straight to getStringArray, so
                // callers are expected to supply each of them.
                final int filesId = intent.getIntExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesId = intent.getIntExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsId = intent.getIntExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesId = intent.getIntExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME");
                boolean saveAfterExpanding = false;
                // A null filename also passes this check; if saving is then requested,
                // savePlaylist rejects the null name with ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }

                // The flag is checked before the resource arrays are read and the expansion runs.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylist.id);
                    return;
                } else if (loadedPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new PlaylistExpander(loadedPlaylist.id, loadedPlaylist.folder);
                        if (expander != null) {
                            final String [] files = resources.getStringArray(filesId);
                            final String [] titles = resources.getStringArray(titlesId);
                            final String [] descriptions = resources.getStringArray(descriptionsId);
                            final String [] trackTypes = resources.getStringArray(trackTypesId);

                            // Preserve other loaded playlist details
                            expander.description = loadedPlaylist.description;
                            expander.version = loadedPlaylist.version;
                            expander.author = loadedPlaylist.author;
                            expander.created = loadedPlaylist.created;

                            // The four arrays are passed in parallel, and build() produces a new
                            // Playlist with the copied metadata.
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // The expander is null only when getResources returned null; in that case playlist
                // is also null, which leads to ERROR_EXPANDING.
                if (expander == null
                    || !expander.isCancelled()) {

                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion, because
                        // the static field is replaced only below.
                        AudioService.onPlaylistExpanded(loadedPlaylist);

                        if (playlist != null) {
                            Intent playlistExpanded = new Intent();
                            // Send broadcast to notify receivers that the playlist was expanded
                            playlistExpanded.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                            playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast so that receivers read the expanded
                            // playlist.
                            Radio238100_PlaylistManager.loadedPlaylist = playlist;
                            playlistExpanded.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(playlistExpanded);
                        }
                        // The save runs after the EXPANDED broadcast and moves the status on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    }

                } else {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylistId);
                }

			} else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME");

                // Saves whatever the static field holds; with nothing loaded this ends in
                // ERROR_SAVING.
                savePlaylist(Radio238100_PlaylistManager.loadedPlaylist, filename);
			}
       }
	}

	/**
	 * Runs on the main thread, so a CANCEL takes effect while onHandleIntent is still busy with an
	 * earlier intent; super still queues the intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null
			&& ACTION_CANCEL.equals(intent.getAction())) {

			cancelled = true;

			if (loader != null) {
                // Setting the state directly lets the loadPlaylist and onHandleIntent checks see
                // the load as cancelled.
                loader.state = LoaderState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}



}
