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
 * An {@link IntentService} that loads, expands and saves the playlist on a
 * worker thread and reports the results with local broadcasts.
 */
public class Radio238119_PlaylistManager extends IntentService {
   // Constants and other rarely changing values: action strings and extras.
   private static final String ACTION_PREFIX = "com.jaldelix.bestradioapp.Radio238119.PlaylistManager.";
   /**
    * Broadcast actions reuse the service's action prefix, so receivers must register for these
    * exact strings.
    */
   private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
   // Extras use a prefix of their own, without the radio name.
   private static final String EXTRA_PREFIX = "com.jaldelix.bestradioapp.PlaylistManager.extra.";
   /**
    * Sent for any failed or cancelled task, with the status name and, when known, the file name or
    * playlist id.
    */
   private static final String
      BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
   private static final String
      EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME",
      EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS",
      EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID",
      EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

   // Default maximum age of a saved playlist: 24 hours in milliseconds.
   private static final Long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60 * 60 * 24;
   /**
    * Carries the file name and the id of the playlist that just became current.
    */
   private static final String BROADCAST_PLAYLIST_LOADED =
      BROADCAST_PREFIX + "PLAYLIST_LOADED";
   /**
    * Sent when a load ends without a playlist. EXTRA_STATUS holds the status at that moment, such
    * as STALE, NOT_FOUND or ERROR_LOADING.
    */
   private static final String BROADCAST_PLAYLIST_NOT_LOADED =
      BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
   private static final String BROADCAST_PLAYLIST_EXPANDED =
      BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
   private static final String BROADCAST_PLAYLIST_SAVED =
      BROADCAST_PREFIX + "PLAYLIST_SAVED";

   // Key of the persisted status in the shared preferences.
   private static final String MISC_STATUS_KEY = "STATUS";

	// The one playlist loaded from file, then annotated.
	private static Playlist currentPlaylist;

	// Status of the latest playlist task.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by ACTION_CANCEL in onStartCommand. Nothing in this class sets it back to false, so
	 * every later load or expand on this instance ends as cancelled.
	 */
	private volatile boolean stopRequested;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel work that
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;

   private final static String
      /**
       * Indicates an action to load the playlist from a file.
       */
      ACTION_LOAD = ACTION_PREFIX + "action.LOAD",
      /**
       * Indicates an action to take the playlist in memory and
       * annotate it with associated title and description strings.
       */
      ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
      /**
       * Indicates an action to save the current playlist to a file.
       */
      ACTION_SAVE = ACTION_PREFIX + "action.SAVE",
      /**
       * Indicates an action to cancel any playlist task in progress.
       */
      ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
   /**
    * Extras for ACTION_EXPAND. A missing resource id reads as 0, and getStringArray then throws
    * Resources.NotFoundException.
    */
   private final static String
      // Resource ids of the string arrays used to expand the playlist.
      EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID",
      EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID",
      EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
      EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
      EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

   /**
    * The name only labels the IntentService worker thread.
    */
   public Radio238119_PlaylistManager() {
      super("Radio238119_PlaylistManager");
	}

   // A maximum age of 0 accepts the saved file whatever its age.
   static Intent newLoadIntent(Context context, String filename) {
      Intent intent = new Intent(ACTION_LOAD, null, context,
            Radio238119_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      // Put as a long because getLongExtra does not read an int extra; it would fall back to the
      // 24-hour default.
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
   }

	@Override
	public void onCreate() {
		super.onCreate();
		// Set here and not in the constructor, since the service has no usable context until
		// onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels a load or expand that is queued or running when the service goes away. The loader is
	 * left alone while SAVING because the same field then holds the save's loader.
	 */
	@Override
	public void onDestroy() {
	  if (status != PlaylistStatus.SAVING &&
	      loader != null &&
	      (loader.isRunning() || loader.isPending()) ) {
	     loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	  }
	  if (expander != null &&
	      (expander.isRunning() || expander.isPending()) ) {
	     expander.cancel();
	  }
		super.onDestroy();
	}

	/**
	 * Runs on the IntentService worker thread, one intent at a time, so load, expand and save
	 * never overlap within this service.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
      String filename;
	   if (intent == null)
	      return;
      final String action = intent.getAction();
      Playlist loadedPlaylist;

      if (ACTION_LOAD.equals(action)) {
         setStatus(PlaylistStatus.LOADING);
         filename = intent.getStringExtra(EXTRA_FILENAME);
         // A missing extra falls back to the 24-hour default, while newLoadIntent passes 0 to
         // accept any age.
         long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
            DEFAULT_MAX_AGE_MILLISECS);
         if (filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
            return;
         }
         loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

         // Checked after loading, so a cancel that arrives mid-read is reported as
         // CANCELLED_LOADING instead of as a result.
         if (stopRequested ||
             (loader != null && loader.isCancelled()) ||
             (expander != null && expander.isCancelled()) ) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
         }
         
         if (loadedPlaylist != null) {
            if (loadedPlaylist != null) {
               // Let everyone know we're done (using local broadcast).
               Intent broadcastIntent = new Intent();
               broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
               broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
               // The shared playlist is replaced only on success; a failed load keeps the previous
               // one.
               currentPlaylist = loadedPlaylist;
               broadcastIntent.putExtra(EXTRA_FILENAME, filename);
               broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
               broadcastManager.sendBroadcast(broadcastIntent);
            }
         } else {
            // Tell anyone listening that we couldn't load the file (using local
            // broadcast).
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
         }

      } else if (ACTION_EXPAND.equals(action)) {
         boolean saveAfterExpanding;
         Playlist expandedPlaylist = null;
         // The playlist to expand is the one already in memory.
         setStatus(PlaylistStatus.EXPANDING);
         // Expanding works on the static current playlist, so a load must have finished first.
         // With none, the task ends as ERROR_EXPANDING.
         Playlist playlist = getCurrentPlaylist();
         String playlistId;
         if (playlist != null) {
            playlistId = playlist.id;
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving needs both the flag and a file name. A null name gets past this check and is
            // rejected in savePlaylist with ERROR_SAVING.
            saveAfterExpanding =
               !"".equals(filename) &&
               intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            if (!stopRequested && playlist != null) {
               Resources r = getResources();
               if (r != null) {
                  // A new expander is made for each request, so a cancel reaches only the latest
                  // one.
                  expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                  if (expander != null) {
                     // Contains filenames that match the titles and descriptions
                     // that follow.
                     String[] filesArray = r.getStringArray(filesResId);
                     String[] titlesArray = r.getStringArray(titlesResId);
                     String[] descriptionsArray = r.getStringArray(descriptionsResId);
                     String[] trackTypesArray = r.getStringArray(trackTypesResId);
                     // Pass the playlist's defaults on to the expander.
                     expander.folder = playlist.folder;
                     expander.description = playlist.description;
                     expander.description = playlist.description;
                     expandedPlaylist =
                        expander.expand(filesArray, titlesArray,
                               descriptionsArray, trackTypesArray).build();
                  }
               } else {
                  expandedPlaylist = null;
               }
            } else {
               expandedPlaylist = null;
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, playlist.id);
               return;
            }

            // Checked after expand returns, so a cancel during expansion discards any result it
            // produced.
            if (expander != null && expander.isCancelled()) {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, playlistId);
               return;
            }

            if (expandedPlaylist != null) {

               setStatus(PlaylistStatus.EXPANDED);
               AudioService.onPlaylistExpanded(playlist);

               if (expandedPlaylist != null) {
                  // Let everyone know we're done (using local broadcast).
                  Intent broadcastIntent = new Intent();
                  broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // The expanded form becomes current before any save, so a later ACTION_SAVE
                  // writes the expanded playlist.
                  currentPlaylist = expandedPlaylist;
                  broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                  broadcastManager.sendBroadcast(broadcastIntent);
               }
               if (saveAfterExpanding) {
                  // A save error is broadcast on its own and does not take back the EXPANDED
                  // broadcast already sent.
                  savePlaylist(expandedPlaylist, filename);
               }
            } else {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, playlistId);
            }
         } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
         }

      } else if (ACTION_SAVE.equals(action)) {
         setStatus(PlaylistStatus.SAVING);
         filename = intent.getStringExtra(EXTRA_FILENAME);
         // Saves whatever playlist is current when this intent is handled, not when it was sent.
         savePlaylist(currentPlaylist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
         // Cancelling is handled in onStartCommand.
      }
   }

   /**
    * Runs on the main thread as soon as an intent arrives, ahead of queued work in onHandleIntent,
    * so ACTION_CANCEL can stop a running task.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      String action;
      if (intent != null) {
         action = intent.getAction();
         if (ACTION_CANCEL.equals(action)) {
            // Only do this when someone sends the ACTION_CANCEL action
            // to the service.
            stopRequested = true;
            if (loader != null) {
               loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
               expander.cancel();
            }
            stopSelf();
         }
      }
      // The super call queues every intent, including CANCEL, for onHandleIntent, which ignores
      // CANCEL.
      return super.onStartCommand(intent, flags, startId);
   }

   /**
    * Returns null on cancel, failure, a stale or missing file, or an I/O error, with the status
    * set to say which. A cancel reported by the loader leaves it at LOADING; a failure sets
    * ERROR_LOADING.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillis) {
      loader = new Playlist.PlaylistLoader();
      Playlist playlist = null;
      if (loader != null) {
         // FileNotFoundException is caught ahead of IOException, its superclass, so a missing file
         // reports NOT_FOUND.
         try {
            // Taken before opening, so the time spent opening does not count toward the file's
            // age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.hasFailed()) {
               if (loader.hasFailed()) {
                  setStatus(PlaylistStatus.ERROR_LOADING);
               }
               return playlist;
            }
            long fileAgeMillis = now - loader.timestamp;
            // A max age of 0 or less skips this check. With the default, a file saved 25 hours ago
            // is 90,000,000 ms old, over 86,400,000, so it is STALE. A timestamp ahead of the
            // clock gives a negative age and is stale too.
            if (maxAgeMillis > 0 && (fileAgeMillis < 0 ||
                fileAgeMillis > maxAgeMillis)) {
               // The saved file is too old, or dated in the future.
               setStatus(PlaylistStatus.STALE);
               return null;
            }
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
         } catch (FileNotFoundException ex) {
            setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return playlist;
   }

   /**
    * Reuses the loader field, which is why onDestroy skips cancelling it while SAVING.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      if (playlist == null ||
          filename == null ||
          "".equals(filename)) {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
         return;
      }
      setStatus(PlaylistStatus.SAVING);

      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
         return;
      }
      try {
         loader.save(this, filename);
         setStatus(PlaylistStatus.SAVED);

         // Let everyone know we're done (using local broadcast).
         Intent broadcastIntent = new Intent();
         broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
         broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
         broadcastIntent.putExtra(EXTRA_FILENAME, filename);
         broadcastManager.sendBroadcast(broadcastIntent);

      } catch (IOException ex) {
         ex.printStackTrace();
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
   }

   /**
    * These read the persisted status, not the field, so code outside the service can ask.
    */
   static boolean isLoadingOrExpanding(ContextWrapper appContext) {
      PlaylistStatus status = getStatus(appContext);
      return status == PlaylistStatus.LOADING ||
         status == PlaylistStatus.EXPANDING;
   }

   static boolean isExpanding(ContextWrapper appContext) {
      PlaylistStatus status = getStatus(appContext);
      return status == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper appContext) {
      PlaylistStatus status = getStatus(appContext);
      return status == PlaylistStatus.SAVING ||
         status == PlaylistStatus.EXPANDING;
   }

   /**
    * The preferences file is ACTION_PREFIX without its trailing dot, matching setStatus. valueOf
    * throws if the stored name is not a PlaylistStatus constant.
    */
   static PlaylistStatus getStatus(ContextWrapper appContext) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences settings = appContext.getSharedPreferences(
            ACTION_PREFIX.substring(0, ACTION_PREFIX.lastIndexOf('.')),
            Context.MODE_PRIVATE);
      if (settings != null && settings.contains(Radio238119_PlaylistManager.MISC_STATUS_KEY)) {
         status = PlaylistStatus.valueOf(settings.getString(
               Radio238119_PlaylistManager.MISC_STATUS_KEY,
               PlaylistStatus.UNKNOWN.name() ));
      }
      return status;
   }

   public static String getActionPrefix() {
      return ACTION_PREFIX;
   }

   private void setStatus(PlaylistStatus status) {
      // Persist the status too, since the service can be destroyed and
      // recreated at any time.
      this.status = status;

      // Shared preferences stored in an XML file whose name is
      // the ACTION_PREFIX, minus the last ".".
      SharedPreferences settings = getSharedPreferences(
            ACTION_PREFIX.substring(0, ACTION_PREFIX.lastIndexOf('.')),
            Context.MODE_PRIVATE);
      if (settings != null) {
         SharedPreferences.Editor editor = settings.edit();
         if (editor != null) {
            editor.putString(Radio238119_PlaylistManager.MISC_STATUS_KEY, status.name());
            // commit writes synchronously on the worker thread, so the status is stored before any
            // broadcast that follows.
            editor.commit();
         }
      }
   }

   /**
    * Reads status from the field, so callers set the status before calling this.
    */
   private void broadcastError(String filename, String playlistId) {
      // Let anyone listening know that there's a problem.
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_ERROR);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null) {
         broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlistId != null) {
         broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      broadcastManager.sendBroadcast(broadcastIntent);
   }

   /**
    * Static, so the playlist outlives any one service instance and is shared within the process.
    */
   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

}
