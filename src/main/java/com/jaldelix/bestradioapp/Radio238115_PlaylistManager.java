/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in the
 * status field and in shared preferences, so the static helpers readStatus, isLoading, isSaving
 * and isExpanding can query progress from other components without binding to the service. The
 * static currentPlaylist links the actions: a successful load or expand replaces it, while expand
 * and save read it. A CANCEL intent is handled in onStartCommand on the main thread, which flags
 * the loader and expander that the worker checks once its call returns.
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

public class Radio238115_PlaylistManager extends IntentService {
	
	/**
	 * The loader for the most recent load or save, replaced on every call. onStartCommand and
	 * onDestroy read it from the main thread while the worker uses it, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader storage;
	
	/**
	 * The expander for the most recent EXPAND. CANCEL and onDestroy cancel it through this field.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Holds the last value passed to writeStatus. broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast copy it into their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set only by a CANCEL intent in onStartCommand. The LOAD and EXPAND branches check it.
	 */
	private volatile boolean cancelRequested;
	
	/**
	 * Static, so it outlives any one service instance. Other classes read it through
	 * getCurrentPlaylist and replace it through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Assigned in onCreate and used for every broadcast, so all results stay inside the app's
	 * process.
	 */
	private LocalBroadcastManager broadcaster;
	
	public Radio238115_PlaylistManager() {
		super("Radio238115_PlaylistManager");
	}
	
	/**
	 * The max age of 0 makes loadPlaylist accept the file whatever its age, instead of falling
	 * back to the one-day default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent i = new Intent("com.jaldelix.bestradioapp.Radio238115.PlaylistManager.action.LOAD", null/*data uri*/,
				ctx, Radio238115_PlaylistManager.class);
		i.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", filename);
		i.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}
	
	/**
	 * Loads a Playlist from the specified file if it was modified within
	 * the given number of milliseconds
	 *
	 * @param filename   The filename
	 * @param maxAgeMillis   The maximum age of the file, in milliseconds
	 * @return   The playlist or null if no playlist loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// The field is replaced before load() runs, so a CANCEL that arrives during the load marks
		// this loader and not an earlier one.
		this.storage = new Playlist.PlaylistLoader();
		if (this.storage != null) {
			try {
				// The time is taken before loading. Example: now=10000, timestamp=4000 and
				// maxAgeMillis=5000 give an age of 6000, which is above 5000, so the result is
				// STALE.
				final long now = System.currentTimeMillis();
				this.storage.load(this, filename);
				// On cancel no status is written here, so it stays LOADING; a failure writes
				// ERROR_LOADING. The caller checks cancellation afterwards.
				if (!this.storage.isCancelled() && !this.storage.hasFailed()) {
					final long age = now - this.storage.timestamp;
					// The age >= 0 test rejects files whose timestamp is later than the start of
					// the load.
					final boolean good = (maxAgeMillis <= 0 /*must always load*/) || (age >= 0 && age <= maxAgeMillis);
					if (good) {
						// AudioService is told about the playlist here, before onHandleIntent
						// sends the PLAYLIST_LOADED broadcast.
						playlist = this.storage.getPlaylist(this);
						writeStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						writeStatus(PlaylistStatus.STALE);
					}
				} else if (this.storage.hasFailed()) {
					writeStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				writeStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				writeStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		// If no status has been written yet, the result is UNKNOWN. PlaylistStatus.valueOf throws
		// IllegalArgumentException for any stored string that is not an enum constant name.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = ctx.getSharedPreferences("com.jaldelix.bestradioapp.Radio238115.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getActionPrefix() {
		// The action strings used in this class start with this prefix.
		return "com.jaldelix.bestradioapp.Radio238115.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null filename or an empty filename skips the save and goes straight
		// to ERROR_SAVING plus an error broadcast. An IOException falls through to the same two
		// lines. Only a successful save returns early.
		if (playlist != null && filename != null && !"".equals(filename)) {
			writeStatus(PlaylistStatus.SAVING);
			// This loader wraps the playlist being saved. While the status is SAVING, onDestroy
			// leaves it alone.
			storage = new Playlist.PlaylistLoader(playlist);
			if (storage == null) {
				return;
			}
			try {
				storage.save(this, filename);
				writeStatus(PlaylistStatus.SAVED);
				Intent i = new Intent();
				i.setAction("com.jaldelix.bestradioapp.Radio238115.PlaylistManager.broadcast.PLAYLIST_SAVED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", filename);
				broadcaster.sendBroadcast(i);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		writeStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Stores the status in this field and in the shared preferences,
	 * from where 'readStatus' reads it.
	 *
	 * @param status
	 */
	private void writeStatus(PlaylistStatus status) {
		// commit() writes the preference synchronously on the calling thread, so the value is
		// stored when this method returns.
		this.status = status;
		final SharedPreferences preferences = getSharedPreferences("com.jaldelix.bestradioapp.Radio238115.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		final Intent i = new Intent();
		i.setAction("com.jaldelix.bestradioapp.Radio238115.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The extra uses the current status field, so callers write the failure status before
		// calling this.
		i.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			i.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			i.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(i);
	}
	
	/*package*/ static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		// A running expansion also counts as loading.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		// Also returns true while EXPANDING, because an expansion may be followed by a save.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// This must be set before any intent is handled, because every result path sends through
		// it.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is never cancelled here. A pending or running load is stopped by
		// setting the loader's state directly.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.storage != null && (this.storage.isPending() || this.storage.isRunning())) {
				this.storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents are handled one at a time. CANCEL needs no work here because onStartCommand has
		// already acted on it.
		if (intent != null) {
			final String action = intent.getAction();
			boolean load = "com.jaldelix.bestradioapp.Radio238115.PlaylistManager.action.LOAD".equals(action);
			boolean expand = "com.jaldelix.bestradioapp.Radio238115.PlaylistManager.action.EXPAND".equals(action);
			boolean save = "com.jaldelix.bestradioapp.Radio238115.PlaylistManager.action.SAVE".equals(action);
			boolean cancel = "com.jaldelix.bestradioapp.Radio238115.PlaylistManager.action.CANCEL".equals(action);
			if (load) {
				// LOADING is written before the filename is checked, so a missing or empty
				// filename moves the status from LOADING to ERROR_LOADING.
				writeStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME");
				// If the extra is absent, one day is the limit. createLoadIntent always supplies
				// 0.
				final long maxAgeMillis = intent.getLongExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after load returns, and any one of the three flags
					// overrides a result. A playlist already passed to AudioService is then
					// reported as CANCELLED_LOADING and does not become currentPlaylist.
					if (this.cancelRequested
							|| (this.storage != null && this.storage.isCancelled())
							|| (this.expander != null && this.expander.isCancelled())) {
						writeStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								final Intent i = new Intent();
								i.setAction("com.jaldelix.bestradioapp.Radio238115.PlaylistManager.broadcast.PLAYLIST_LOADED");
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist changes only on a successful, uncancelled load.
								currentPlaylist = playlist;
								i.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", filename);
								i.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcaster.sendBroadcast(i);
							}
						} else {
							final Intent i = new Intent();
							i.setAction("com.jaldelix.bestradioapp.Radio238115.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is whatever loadPlaylist wrote: STALE, NOT_FOUND or
							// ERROR_LOADING.
							i.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.STATUS", status.name());
							i.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", filename);
							broadcaster.sendBroadcast(i);
						}
					}
				} else {
					writeStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (expand) {
				writeStatus(PlaylistStatus.EXPANDING);
				boolean saveAfter = false;
				// Expansion always starts from the static current playlist. Without one, it fails
				// with ERROR_EXPANDING and an error broadcast that carries no id.
				final Playlist simple = Radio238115_PlaylistManager.currentPlaylist;
				if (simple != null) {
					final Playlist source = simple;
					final String sourceId = source.id;
					// Each of the four ids is later passed to getStringArray, so the caller must
					// supply all of them.
					final int filesResId = intent.getIntExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILES_RES_ID", 0/*INVALID*/);
					final int titlesResId = intent.getIntExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.TITLES_RES_ID", 0/*INVALID*/);
					final int descriptionsResId = intent.getIntExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0/*INVALID*/);
					final int trackTypesResId = intent.getIntExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0/*INVALID*/);
					final String filename = intent.getStringExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME");
					// Requires the flag and a filename that is not empty. A null filename passes
					// this test, but savePlaylist then rejects it with ERROR_SAVING.
					saveAfter = (!"".equals(filename)
							&& intent.getBooleanExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					Playlist expanded = null;
					// A cancel received before expansion starts reports CANCELLED_EXPANDING with
					// the source id and returns without expanding.
					if (this.cancelRequested) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					} else if (source != null) {
						final Resources res = getResources();
						if (res != null) {
							// The expander is stored before expand() runs, so a CANCEL arriving
							// meanwhile can reach it.
							this.expander = new Playlist.PlaylistExpander(source.id, source.folder);
							if (this.expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] types = res.getStringArray(trackTypesResId);
								this.expander.author = source.author;
								this.expander.description = source.description;
								this.expander.description = source.description;
								this.expander.image = source.image;
								expanded = this.expander.expand(files, titles, descriptions, types)
										.build();
							}
						}
					}
					// A cancelled expander takes priority over any result it produced.
					if (this.expander != null && this.expander.isCancelled()) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourceId);
					} else if (expanded != null) {
						writeStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(simple);
						if (expanded != null) {
							final Intent i = new Intent();
							i.setAction("com.jaldelix.bestradioapp.Radio238115.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the source, so a later SAVE or
							// saveAfter writes the expanded version.
							currentPlaylist = expanded;
							i.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							broadcaster.sendBroadcast(i);
						}
						if (saveAfter) {
							// The save runs after the EXPANDED broadcast and moves the status on
							// to SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(expanded, filename);
						}
					} else {
						writeStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourceId);
					}
				} else {
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (save) {
				writeStatus(PlaylistStatus.SAVING);
				// The static current playlist is saved. If it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(Radio238115_PlaylistManager.currentPlaylist,
						intent.getStringExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME"));
			} else if (cancel) {
				//WILL ALREADY HAVE RUN IN 'onStartCommand'
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a CANCEL takes effect while
		// the worker is still busy with an earlier intent.
		boolean cancel = (intent != null
				&& "com.jaldelix.bestradioapp.Radio238115.PlaylistManager.action.CANCEL".equals(intent.getAction()));
		if (cancel) {
			this.cancelRequested = true;
			if (this.storage != null) {
				this.storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			// onDestroy repeats the cancellation for any loader or expander that is still pending
			// or running.
			stopSelf();
		}
		// The superclass queues every intent, including CANCEL, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
