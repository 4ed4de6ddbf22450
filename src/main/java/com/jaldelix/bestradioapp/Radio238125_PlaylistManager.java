/*
 * Runs playlist jobs (load from file, expand from string-array resources, save, cancel) one intent
 * at a time on the IntentService worker thread, and reports each result through local broadcasts
 * under the getActionPrefix() namespace. Every step records a PlaylistStatus both in a field and
 * in private SharedPreferences, so the static getStatus and is* helpers can be polled from any
 * context, even when no service instance exists. A loaded or expanded playlist is kept in the
 * static currentPlaylist. EXPAND and SAVE act on that playlist, so a LOAD or a setCurrentPlaylist
 * call must come first. CANCEL is caught in onStartCommand, which runs on the main thread while
 * the worker may be busy; it sets flags that the worker checks after loading or expanding.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio238125_PlaylistManager extends IntentService {

	/**
	 * Obtained in onCreate, which runs before any onHandleIntent, so the broadcast code can use it
	 * without a null check.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * broadcastError copies its name into the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent in onStartCommand and never cleared here. It is checked after a
	 * load finishes and before an expand starts.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives this service instance and can be read through
	 * getCurrentPlaylist after the service stops.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Passes a max age of 0, which loadPlaylist treats as "no age limit". An intent built without
	 * this extra gets the one-day default in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio238125_PlaylistManager.class);
		i.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", filename);
		i.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		return i;
	}
		
	public Radio238125_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Radio238125_PlaylistManager");
	}

	/**
	 * Load the specified (saved) playlist.
	 * @param loadFromFile the filename containing the playlist.
	 * @param maxAgeMillisecs The maximum age (millisec) of the playlist. If positive, playlists with an age (now - updated timestamp) greater than this, or a negative age, will not be loaded, resulting in PlaylistStatus STALE.
	 * @return The loaded playlist, or null
	 */
	private Playlist loadPlaylist(String loadFromFile, long maxAgeMillisecs){
		Playlist playlist = null;
		// Kept in the field so onStartCommand and onDestroy can mark this load CANCELLED from the
		// main thread while load() is running.
		loader = new PlaylistLoader();
		if (loader != null){
			try {
				// Taken before load() runs, so the age is measured from the start of the load.
				long now = System.currentTimeMillis();
				loader.load(this, loadFromFile);
				// On cancel this returns null and leaves the status as the caller set it; a
				// failure sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()){
					long age = now - loader.timestamp;
					// Example: with maxAgeMillisecs 86,400,000 (one day), a timestamp 90,000,000
					// ms old is STALE, and so is a timestamp in the future (negative age). With 0,
					// any age loads.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)){
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before onHandleIntent makes it
						// current and broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()){
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e){
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e){
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the persisted status rather than a field, so it reflects the last value written by any
	 * instance. It returns UNKNOWN if nothing was ever stored, and valueOf throws if the stored
	 * text is not an enum constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences("com.jaldelix.bestradioapp.Radio238125.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return "com.jaldelix.bestradioapp.Radio238125.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Radio238125_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Sends PLAYLIST_SAVED with the filename on success and returns early. A null playlist, a null
	 * or empty filename, or an IOException all fall through to ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String saveToFile){
		if (playlist != null && saveToFile != null && !"".equals(saveToFile)){
			setStatus(PlaylistStatus.SAVING);
			// This replaces the load's loader in the field. Because status is SAVING meanwhile,
			// onDestroy leaves this loader alone.
			loader = new PlaylistLoader(playlist);
			if (loader != null){
				try {
					loader.save(this, saveToFile);
					setStatus(PlaylistStatus.SAVED);
					Intent i = new Intent();
					i.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", saveToFile);
					broadcastManager.sendBroadcast(i);
					return;
				} catch (IOException e){
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(saveToFile, null);
	}

	/**
	 * The field is written first so broadcastError sees the new value. commit() writes
	 * synchronously, so a static getStatus call made right after this returns already sees the new
	 * status.
	 */
	private void setStatus(PlaylistStatus status){
		this.status = status;
		SharedPreferences settings = getSharedPreferences("com.jaldelix.bestradioapp.Radio238125.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null){
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null){
				editor.putString("STATUS", status.name());
				editor.commit();
			} 
		}
	}

	/**
	 * Callers set the status before calling this, because the STATUS extra always carries the
	 * current value. The filename and playlist-id extras are added only when they are non-null.
	 */
	private void broadcastError(String saveToFile, String uid) {
		Intent i = new Intent();
		i.setAction(getActionPrefix() + "broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.STATUS", this.status.name());
		if (saveToFile != null){
			i.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", saveToFile);
		}
		if (uid != null) {
			i.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.PLAYLIST_ID", uid);
		}
		broadcastManager.sendBroadcast(i);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate(){
		super.onCreate();
		// LocalBroadcastManager delivers only inside this app's process, and every broadcast here
		// goes through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy(){
		// A running save is never cancelled here; only a pending or running load is marked
		// CANCELLED, by assigning its state directly.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())){
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())){
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (("" + getActionPrefix() + "action.LOAD").equals(action)){
				setStatus(PlaylistStatus.LOADING);
				String loadFromFile = intent.getStringExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME");
				// When the extra is absent, the limit defaults to one day. createLoadIntent always
				// supplies 0, which removes the limit.
				long maxAgeMillisecs = intent.getLongExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (loadFromFile == null || "".equals(loadFromFile)){
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(loadFromFile, null);
				} else {
					Playlist playlist = loadPlaylist(loadFromFile, maxAgeMillisecs);
					// Cancellation overrides whatever loadPlaylist set, even if a playlist was
					// returned. An expander left over from an earlier EXPAND in this instance also
					// counts.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())){
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(loadFromFile, null);
					} else {
						if (playlist != null){
							if (playlist != null) {
								Intent i = new Intent();
								i.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is made current before the broadcast, so receivers
								// calling getCurrentPlaylist get the new playlist.
								setCurrentPlaylist(playlist);
								i.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", loadFromFile);
								i.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(i);
							} 
						} else {
							Intent i = new Intent();
							i.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is STALE, NOT_FOUND or ERROR_LOADING.
							i.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.STATUS", this.status.name());
							i.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", loadFromFile);
							broadcastManager.sendBroadcast(i);
						} 
					}
				}
			} else if (("" + getActionPrefix() + "action.EXPAND").equals(action)){
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion needs a current playlist; without one, the intent ends in
				// ERROR_EXPANDING with no id or filename extras.
				Playlist current = getCurrentPlaylist();
				if (current == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String uid = current.id;
					// A missing extra yields 0, which is not a valid resource id, so
					// getStringArray would throw Resources.NotFoundException for it.
					int filesResID = intent.getIntExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResID = intent.getIntExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResID = intent.getIntExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResID = intent.getIntExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String saveToFile = intent.getStringExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME");
					// A null filename passes this test. In that case savePlaylist rejects it and
					// reports ERROR_SAVING.
					boolean save = (!"".equals(saveToFile) && intent.getBooleanExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					Playlist playlist;
					// A cancel that arrived earlier stops the job before any resources are read,
					// and the method returns without touching the expander.
					if (cancelled){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						playlist = null;
						return;
					} else {
						Resources res = getResources();
						if (res == null) {
							playlist = null;
						} else {
							// Stored in the field so a CANCEL arriving during expand() can call
							// cancel() on it from the main thread.
							expander = new PlaylistExpander(current.id, current.folder);
							if (expander == null) {
								playlist = null;
							} else {
								String [] files = res.getStringArray(filesResID);
								String [] titles = res.getStringArray(titlesResID);
								String [] descriptions = res.getStringArray(descriptionsResID);
								String [] trackTypes = res.getStringArray(trackTypesResID);
								// Metadata is copied from the current playlist so the expanded
								// playlist keeps its description, author, folder and image.
								expander.description = current.description;
								expander.author = current.author;
								expander.folder = current.folder;
								expander.image = current.image;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked after expand() returns; a cancelled expansion is reported even if a
					// playlist was built.
					if (expander != null && expander.isCancelled()){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, uid);
					} else {
						if (playlist != null){
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the playlist from before expansion;
							// currentPlaylist becomes the expanded one just below.
							AudioService.onPlaylistExpanded(current);
							if (playlist != null) {
								Intent i = new Intent();
								i.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
								i.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(playlist);
								i.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(i);
							} 
							// Saving comes after the EXPANDED broadcast. The status then moves on
							// to SAVING, followed by SAVED or ERROR_SAVING.
							if (save) {
								savePlaylist(playlist, saveToFile);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, uid);
						}
					}
				}
			} else if (("" + getActionPrefix() + "action.SAVE").equals(action)){
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist sets SAVING again itself. A null current playlist or filename ends
				// in ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME"));
			} else if (("" + getActionPrefix() + "action.CANCEL").equals(action)){
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startid) {
		// This runs on the main thread before the intent is queued, so the flags reach a job that
		// is already running. stopSelf then leads to onDestroy, which repeats the cancel checks.
		if (intent != null && ("" + getActionPrefix() + "action.CANCEL").equals(intent.getAction())){
			cancelled = true;
			if (loader != null){
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null){
				expander.cancel();
			}
			stopSelf();
		}
		// The super call still queues the intent, so a CANCEL also reaches onHandleIntent, where
		// its branch does nothing.
		return super.onStartCommand(intent, flags, startid);
	}


	
	
}
