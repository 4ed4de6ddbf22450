/*
 * Background service that loads a playlist from a file, expands the current playlist from
 * string-array resources and saves it back, handling queued intents one at a time on the
 * IntentService worker thread. Each step records a PlaylistStatus both in a field and in shared
 * preferences, so other components can poll progress through the static getStatus helpers, and
 * each outcome is published as a local broadcast. The last loaded or expanded playlist lives in a
 * static field, so EXPAND and SAVE requests work on whatever an earlier LOAD or EXPAND left there.
 * CANCEL requests skip the queue in onStartCommand and set flags and loader or expander states
 * that the running work checks once its current step returns.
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

// -----------------------------------------------------------------------
public class Radio238122_PlaylistManager extends IntentService 
{
	/**
	 * Obtained in onCreate, so it is set before any intent is handled and before any broadcast is
	 * sent.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * These fields are written from the main thread (onStartCommand, onDestroy) and read on the
	 * worker thread, so volatile makes each write visible to the other thread. The status field is
	 * what broadcastError and the PLAYLIST_NOT_LOADED broadcast report.
	 */
	private volatile PlaylistStatus 					status 		= PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader 		loader;
	private volatile Playlist.PlaylistExpander 	expander;
	private volatile boolean 						cancelled;

	/**
	 * Static so the playlist outlives a single service instance and can be read and replaced by
	 * other classes through the static accessors.
	 */
	private static Playlist currentPlaylist;
	// -------------------------------------------------------------------
	// Constructor.
	// -------------------------------------------------------------------
	public Radio238122_PlaylistManager()
	{
		super( "Radio238122_PlaylistManager" );
	}
	
	// -------------------------------------------------------------------
	// Returns the common prefix of the manager's identifiers.
	// -------------------------------------------------------------------
	public static String getPrefsName()
	{
		// This prefix ends with a dot and is not the preference file name that getStatus and
		// setStatus open.
		return "com.jaldelix.bestradioapp.Radio238122.PlaylistManager.";
	}

	// -------------------------------------------------------------------
	// Creates an intent to load a playlist asynchronously.
	// -------------------------------------------------------------------
	static Intent createLoadIntent( Context context, String filename )
	{
		Intent i = new Intent( "com.jaldelix.bestradioapp.Radio238122.PlaylistManager.action.LOAD", null, context, Radio238122_PlaylistManager.class );
		i.putExtra( "com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", filename );
		// A maximum age of 0 turns the staleness check off, because loadPlaylist only compares
		// ages when the limit is above zero. If the extra were absent, onHandleIntent would fall
		// back to 86400000 ms (24 hours).
		i.putExtra( "com.jaldelix.bestradioapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l );
		return i;
	}

	// -------------------------------------------------------------------
	// Attempts to retrieve last known status of playlist loading.
	// -------------------------------------------------------------------
	static PlaylistStatus getStatus( ContextWrapper wrapper )
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Reads the same preference file and key that setStatus writes, so the result reflects the
		// last committed step even from outside the service. The stored name must match a
		// PlaylistStatus constant for valueOf to succeed.
		SharedPreferences prefs = wrapper.getSharedPreferences( "com.jaldelix.bestradioapp.Radio238122.PlaylistManager", Context.MODE_PRIVATE );
		if ( prefs != null && prefs.contains( "STATUS" ) )
		{
			String name = prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() );
			status = PlaylistStatus.valueOf( name );
		}
		
		return status;
	}
	
	// -------------------------------------------------------------------
	// Gets whether playlist is being expanded.
	// -------------------------------------------------------------------
	static boolean isExpanding( ContextWrapper wrapper )
	{
		return getStatus( wrapper ) == PlaylistStatus.EXPANDING;
	}

	// -------------------------------------------------------------------
	// Gets whether playlist is being loaded or expanded.
	// -------------------------------------------------------------------
	static boolean isLoadingOrExpanding( ContextWrapper wrapper )
	{
		PlaylistStatus status = getStatus( wrapper );
		return ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING );
	}

	// -------------------------------------------------------------------
	// Gets whether playlist is being saved or expanded.
	// -------------------------------------------------------------------
	static boolean isSavingOrExpanding( ContextWrapper wrapper )
	{
		PlaylistStatus status = getStatus( wrapper );
		return ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );
	}

	// -------------------------------------------------------------------
	// Returns the playlist most recently loaded or expanded.
	// -------------------------------------------------------------------
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	// -------------------------------------------------------------------
	// Replaces the current playlist.
	// -------------------------------------------------------------------
	static void setCurrentPlaylist( Playlist playlist )
	{
		currentPlaylist = playlist;
	}

	// -------------------------------------------------------------------
	// Loads playlist resources from the given filename.
	// -------------------------------------------------------------------
	private Playlist loadPlaylist( String filename, long maxCacheAgeMS )
	{
		Playlist playlist = null;
		// Kept in the field rather than a local so onStartCommand and onDestroy can mark this load
		// cancelled while it runs.
		loader = new Playlist.PlaylistLoader();
		if ( loader != null )
		{
			try 
			{
				long loadStartMS = System.currentTimeMillis();
				// Reads the file into the loader, which sets its cancelled and failed state and a
				// timestamp checked below. A missing file surfaces as FileNotFoundException and is
				// recorded as NOT_FOUND.
				loader.load( this, filename );
				
				// Returns null. A failed load is recorded as ERROR_LOADING.
				if ( loader.isCancelled() )
					return playlist;
				if ( loader.hasFailed() )
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
					return playlist;
				}

				// Age of the stored data measured back from when this load began. Example: if the
				// timestamp is 100,000,000 ms before loadStartMS and the limit is 86,400,000, the
				// age exceeds the limit and the result is STALE. A negative age, meaning a
				// timestamp later than the start, is treated as stale too.
				long timeSinceLoadStarted = loadStartMS - loader.timestamp;
				
				// Treat the stored playlist as stale when it is older than the allowed age
				if ( maxCacheAgeMS > 0 && ( timeSinceLoadStarted < 0 || timeSinceLoadStarted > maxCacheAgeMS ) )
				{
					setStatus( PlaylistStatus.STALE );
					return playlist;
				}

				// Only reached when the data was neither cancelled, failed nor stale; FRESH is
				// recorded before AudioService is told.
				playlist = loader.getPlaylist( this );
				setStatus( PlaylistStatus.FRESH );

				// AudioService is notified here, before onHandleIntent stores the playlist as
				// current and sends PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded( playlist );
			}
			catch ( FileNotFoundException e ) 
			{
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch ( IOException e1 ) 
			{
				e1.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}

		return playlist;
	}

	// -------------------------------------------------------------------
	// Saves the given playlist to the specified file.
	// -------------------------------------------------------------------
	private void savePlaylist( Playlist playlist, String filename )
	{
		// A null playlist, null filename or empty filename skips the save and falls through to
		// ERROR_SAVING with an error broadcast, just as an IOException does.
		if ( playlist != null && filename != null && !"".equals( filename ) )
		{
			setStatus( PlaylistStatus.SAVING );

			loader = new Playlist.PlaylistLoader( playlist );
			if ( loader == null )
				return;

			try 
			{
				loader.save( this, filename );
				setStatus( PlaylistStatus.SAVED );

				Intent i = new Intent();
				i.setAction( "com.jaldelix.bestradioapp.Radio238122.PlaylistManager.broadcast.PLAYLIST_SAVED" );
				i.addCategory( Intent.CATEGORY_DEFAULT );
				i.putExtra( "com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", filename );
				broadcastManager.sendBroadcast( i );
				// Returning here keeps a successful save from reaching the error status and error
				// broadcast below.
				return;
			} 
			catch ( IOException e1 ) 
			{
				e1.printStackTrace();
			}
		}

		setStatus( PlaylistStatus.ERROR_SAVING );
		broadcastError( filename, null );
	}

	// -------------------------------------------------------------------
	// Records the status and persists it in the shared preferences.
	// -------------------------------------------------------------------
	private void setStatus( PlaylistStatus status )
	{
		this.status = status;
		// commit writes synchronously, so a getStatus call made right after this returns already
		// sees the new value.
		SharedPreferences prefs = getSharedPreferences( "com.jaldelix.bestradioapp.Radio238122.PlaylistManager", Context.MODE_PRIVATE );
		if ( prefs != null )
		{
			SharedPreferences.Editor e = prefs.edit();
			if ( e != null )
			{
				e.putString( "STATUS", status.name() );
				e.commit();
			}
		}
	}

	// -------------------------------------------------------------------
	// Broadcasts an error with the current status.
	// -------------------------------------------------------------------
	private void broadcastError( String filename, String playlistId )
	{
		Intent i = new Intent();
		i.setAction( "com.jaldelix.bestradioapp.Radio238122.PlaylistManager.broadcast.ERROR" );
		i.addCategory( Intent.CATEGORY_DEFAULT );
		// Reports the status field as it stands, so every caller sets the matching error status
		// before calling this.
		i.putExtra( "com.jaldelix.bestradioapp.PlaylistManager.extra.STATUS", status.name() );
		if ( filename != null )
			i.putExtra( "com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", filename );
		if ( playlistId != null )
			i.putExtra( "com.jaldelix.bestradioapp.PlaylistManager.extra.PLAYLIST_ID", playlistId );
		
		broadcastManager.sendBroadcast( i );
	}
	

	// -------------------------------------------------------------------
	// Obtains the local broadcast manager used to publish results.
	// -------------------------------------------------------------------
	@Override
	public void onCreate() 
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance( this );
	}

	// -------------------------------------------------------------------
	// Cancels any loading or expanding still in progress.
	// -------------------------------------------------------------------
	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish; only a pending or running load is marked
		// cancelled. An active expander is cancelled in every case.
		if ( status != PlaylistStatus.SAVING )
		{
			if ( loader != null && ( loader.isPending() || loader.isRunning() ) )
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
	
		if ( expander != null && ( expander.isPending() || expander.isRunning() ) )
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	// -------------------------------------------------------------------
	// InentService method to handle incoming intents asynchronously.
	// -------------------------------------------------------------------
	@Override
	protected void onHandleIntent( Intent intent )
	{
		Intent i;
		
		if ( intent != null )
		{
			String action = intent.getAction();

			if ( "com.jaldelix.bestradioapp.Radio238122.PlaylistManager.action.LOAD".equals( action ) )
			{
				// LOADING is recorded before the filename is checked, so a request without a
				// filename moves from LOADING to ERROR_LOADING.
				setStatus( PlaylistStatus.LOADING );

				String filename = intent.getStringExtra( "com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME" );
				long maxAge = intent.getLongExtra( "com.jaldelix.bestradioapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000l );
				if ( filename == null || "".equals( filename ) )
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
					return;
				}

				// Returns null on cancellation, failure, staleness or a missing file; in those
				// cases the reason is already in the status field, apart from cancellation, which
				// is handled just below.
				Playlist playlist = loadPlaylist( filename, maxAge );

				// Cancellation is tested before success, so a load cancelled after it produced a
				// playlist still reports CANCELLED_LOADING and does not replace the current
				// playlist.
				if ( cancelled || ( loader != null && loader.isCancelled() ) ||
					 ( expander != null && expander.isCancelled() ) )
				{
					setStatus( PlaylistStatus.CANCELLED_LOADING );
					broadcastError( filename, null );
				}
				else if ( playlist != null )
				{
					if ( playlist != null )
					{
						i = new Intent();
						i.setAction( "com.jaldelix.bestradioapp.Radio238122.PlaylistManager.broadcast.PLAYLIST_LOADED" );
						i.addCategory( Intent.CATEGORY_DEFAULT );
						// The current playlist is replaced only on a successful, uncancelled load,
						// before listeners get the PLAYLIST_LOADED broadcast.
						setCurrentPlaylist( playlist );
						i.putExtra( "com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", filename );
						i.putExtra( "com.jaldelix.bestradioapp.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
						broadcastManager.sendBroadcast( i );
					}
				}
				else 
				{
					i = new Intent();
					i.setAction( "com.jaldelix.bestradioapp.Radio238122.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
					i.addCategory( Intent.CATEGORY_DEFAULT );
					// STATUS carries the reason: NOT_FOUND, STALE or ERROR_LOADING.
					i.putExtra( "com.jaldelix.bestradioapp.PlaylistManager.extra.STATUS", status.name() );
					i.putExtra( "com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", filename );
					broadcastManager.sendBroadcast( i );
				}
			}
			else if ( "com.jaldelix.bestradioapp.Radio238122.PlaylistManager.action.EXPAND".equals( action ) )
			{
				setStatus( PlaylistStatus.EXPANDING );

				// EXPAND works on the playlist left by an earlier LOAD or EXPAND; if none exists
				// the request ends with ERROR_EXPANDING and an error broadcast with no playlist
				// id.
				Playlist current = currentPlaylist;
				if ( current != null )
				{
					String playlistId = current.id;
					
					int trackFilenamesResId = intent.getIntExtra( "com.jaldelix.bestradioapp.PlaylistManager.extra.FILES_RES_ID", 0 );
					int trackTitlesResId = intent.getIntExtra( "com.jaldelix.bestradioapp.PlaylistManager.extra.TITLES_RES_ID", 0 );
					int trackDescriptionsResId = intent.getIntExtra( "com.jaldelix.bestradioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
					int trackTypesResId = intent.getIntExtra( "com.jaldelix.bestradioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
					
					String filename = intent.getStringExtra( "com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME" );
					// The save happens only when the flag is set and the filename is not empty. A
					// missing filename still passes this test, but savePlaylist then rejects it
					// and records ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals( filename )
							&& intent.getBooleanExtra( "com.jaldelix.bestradioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );
				
					
					Playlist expandedPlaylist = null;
					
					// A CANCEL that arrived earlier stops the expansion before any resources are
					// read.
					if ( cancelled )
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					}
					else if ( current != null )
					{
						Resources res = getResources();
						if ( res != null )
						{
							// Stored in the field so a CANCEL arriving during expand can reach it
							// through onStartCommand or onDestroy.
							expander = new Playlist.PlaylistExpander( current.id, current.folder );
							if ( expander != null )
							{
								String[] trackFilenames = res.getStringArray( trackFilenamesResId );
								String[] trackTitles = res.getStringArray( trackTitlesResId );
								String[] trackDescriptions = res.getStringArray( trackDescriptionsResId );
								String[] trackTypes = res.getStringArray( trackTypesResId );
								
								expander.folder = current.folder;
								expander.folder = current.folder;
								expander.folder = current.folder;
								expander.category = current.category;
								
								// The four resource ids come from the intent extras; the resulting
								// arrays are handed to the expander together, and the built
								// playlist becomes the expansion result.
								expandedPlaylist = expander.expand( trackFilenames, trackTitles, trackDescriptions, trackTypes ).build();
							}
						}
					}
					
					// Checked before the result, so a cancelled expansion reports
					// CANCELLED_EXPANDING even if a playlist was built.
					if ( expander != null && expander.isCancelled() )
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if ( expandedPlaylist != null )
					{
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the playlist as it was before expansion, because
						// the current playlist is only replaced just below.
						AudioService.onPlaylistExpanded( current );
						if ( expandedPlaylist != null )
						{
							i = new Intent();
							i.setAction( "com.jaldelix.bestradioapp.Radio238122.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
							i.addCategory( Intent.CATEGORY_DEFAULT );
							setCurrentPlaylist( expandedPlaylist );
							i.putExtra( "com.jaldelix.bestradioapp.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id );
							broadcastManager.sendBroadcast( i );
						}

						// Status then moves from EXPANDED to SAVING and on to SAVED or
						// ERROR_SAVING, each with its own broadcast.
						if ( saveAfterExpanding )
						{
							savePlaylist( expandedPlaylist, filename );
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ( "com.jaldelix.bestradioapp.Radio238122.PlaylistManager.action.SAVE".equals( action ) )
			{
				setStatus( PlaylistStatus.SAVING );
				
				String filename = intent.getStringExtra( "com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME" );
				// Saves whatever playlist is current; if none has been loaded, savePlaylist
				// records ERROR_SAVING.
				savePlaylist( currentPlaylist, filename );
			}
			else if ( "com.jaldelix.bestradioapp.Radio238122.PlaylistManager.action.CANCEL".equals( action ) )
			{
				// Cancellation is already handled in onStartCommand
			}
		}
	}
	
	// -------------------------------------------------------------------
	// Handles cancel requests as soon as they arrive, before queueing.
	// -------------------------------------------------------------------
	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) 
	{
		// onStartCommand runs on the main thread as each start request arrives, while
		// onHandleIntent handles queued intents one at a time, so a cancel handled here reaches
		// work already in progress.
		if ( intent != null )
		{
			String action = intent.getAction();
			if ( "com.jaldelix.bestradioapp.Radio238122.PlaylistManager.action.CANCEL".equals( action ) )
			{
				// Flag that we want the work cancelled and stop.
				this.cancelled = true;
				if ( loader != null )
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if ( expander != null )
					expander.cancel();
				
				// The CANCEL intent is still passed to super below and queued, where
				// onHandleIntent treats it as a no-op.
				stopSelf();
			}
		}
		
		return super.onStartCommand( intent, flags, startId );
	}
}
