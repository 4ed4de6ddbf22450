/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each step's status is kept in a field and
 * also committed to private shared preferences, so static helpers such as getStatus, isLoading and
 * isSaving can read it from any context. A loaded or expanded playlist becomes the static
 * currentPlaylist, which EXPAND and SAVE then work from, so a load or setCurrentPlaylist must come
 * before them. CANCEL is caught in onStartCommand on the main thread, where it sets a flag and
 * cancels the live loader and expander that the worker thread keeps in volatile fields.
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

public class Radio239383_PlaylistManager extends IntentService {

    public Radio239383_PlaylistManager() {
        super(Radio239383_PlaylistManager.class.getSimpleName());
    }

    /**
     * Common start of every action and broadcast string this class uses; the extra keys use a
     * different prefix.
     */
    public static String getActionPrefix() {
        return "com.jaldelix.bestradioapp.Radio239383.PlaylistManager.";
    }

    /**
     * Builds an explicit LOAD intent for this service; the max age of 0 turns off the staleness
     * check in loadPlaylist, unlike the 86400000 ms default used when the extra is absent.
     */
    static Intent getLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.jaldelix.bestradioapp.Radio239383.PlaylistManager.action.LOAD", null, context, Radio239383_PlaylistManager.class);
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, unreadable or stale, or when the loader reports
     * cancelled or failed after open. A cancel leaves the status as LOADING, set by the caller; a
     * failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        // Stored in the field so a CANCEL arriving on the main thread, or onDestroy, can mark this
        // loader cancelled while load runs.
        this.loader = new Playlist.PlaylistLoader();
        Playlist.PlaylistLoader currentLoader = this.loader;
        Playlist playlist = null;
        if(currentLoader != null) {
            PlaylistStatus errorStatus;
            try {
                // Taken before load, so the time spent reading the file does not count toward its
                // age.
                long now = System.currentTimeMillis();
                this.loader.load(this, fileName);
                if(!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // A positive max age rejects playlists saved too long ago or with a timestamp in the future
                    long age = now - this.loader.timestamp;
                    // Example: with the 86400000 default and a timestamp 90000000 ms ago, age
                    // exceeds the limit and STALE is set; with a max age of 0 any timestamp
                    // passes.
                    if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        this.setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    playlist = this.loader.getPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    // AudioService learns of the playlist here, before onHandleIntent makes it
                    // current and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                else if(this.loader.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }

                return playlist;
            }
            catch(FileNotFoundException notFound) {
                // Caught before IOException, its superclass, so a missing file reports NOT_FOUND
                // instead of ERROR_LOADING; Java rejects the reverse order.
                errorStatus = PlaylistStatus.NOT_FOUND;
            }
            catch(IOException ioException) {
                ioException.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }

            this.setStatus(errorStatus);
        }

        return playlist;
    }

    /**
     * Reads the status last committed by setStatus, so any component with a ContextWrapper can
     * poll it; a missing key yields UNKNOWN. The stored text goes through valueOf, so it has to
     * name a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus status = null;
        SharedPreferences preferences = wrapper.getSharedPreferences("com.jaldelix.bestradioapp.Radio239383.PlaylistManager", Context.MODE_PRIVATE);
        if((preferences != null) && (preferences.contains("STATUS"))) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        if(status == null) {
            status = PlaylistStatus.UNKNOWN;
        }

        return status;
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE act on; the field is static, so it
     * outlives any one service instance.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Radio239383_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty name and an IOException all end in ERROR_SAVING plus an
     * ERROR broadcast; only a completed save reports SAVED and sends PLAYLIST_SAVED with the file
     * name.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if((playlist != null) && (fileName != null) && !"".equals(fileName)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Assigned while status is SAVING, which makes onDestroy leave this loader running.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if(this.loader == null) {
                return;
            }

            try {
                this.loader.save(this, fileName);
                this.setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction("com.jaldelix.bestradioapp.Radio239383.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory("android.intent.category.DEFAULT");
                broadcast.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", fileName);
                this.broadcaster.sendBroadcast(broadcast);
                return;
            }
            catch(IOException ioException) {
                ioException.printStackTrace();
            }
        }

        // Reached by every failure path; the broadcast leaves out the file name when it is null.
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(fileName, null);
    }

    static Playlist getCurrentPlaylist() {
        return Radio239383_PlaylistManager.currentPlaylist;
    }

    public void onCreate() {
        super.onCreate();
        // Has to run before any handler, since every broadcast goes through this manager.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        boolean expanding = Radio239383_PlaylistManager.getStatus(wrapper) == PlaylistStatus.EXPANDING ? true : false;
        return expanding;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus status = Radio239383_PlaylistManager.getStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus status = Radio239383_PlaylistManager.getStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public void onDestroy() {
        // A save in progress is left to finish; only a pending or running load is cancelled, along
        // with any pending or running expander.
        if((this.status != PlaylistStatus.SAVING) && (this.loader != null) && (this.loader.isPending() || (this.loader.isRunning()))) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if((this.expander != null) && (this.expander.isPending() || (this.expander.isRunning()))) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            String action = intent.getAction();
            if("com.jaldelix.bestradioapp.Radio239383.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME");
                // Defaults to 86400000 ms, one day, when the extra is absent.
                long max_age_millisecs = intent.getLongExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                // A null or empty name skips loading and falls through to the ERROR_LOADING path
                // below.
                if((fileName != null) && !"".equals(fileName)) {
                    Playlist playlist = this.loadPlaylist(fileName, max_age_millisecs);
                    // A cancel from any source, whether the service flag, the loader or the
                    // expander, wins over whatever playlist came back.
                    if((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled()))) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(fileName, null);
                    }
                    else {
                        if(playlist != null) {
                            if(playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.jaldelix.bestradioapp.Radio239383.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory("android.intent.category.DEFAULT");
                                // Made current before the broadcast goes out, so receivers calling
                                // getCurrentPlaylist see the new playlist.
                                Radio239383_PlaylistManager.setCurrentPlaylist(playlist);
                                broadcast.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", fileName);
                                broadcast.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                this.broadcaster.sendBroadcast(broadcast);
                            }
                        }
                        else {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.jaldelix.bestradioapp.Radio239383.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            // Carries whatever loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcast.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.STATUS", this.status.name());
                            broadcast.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", fileName);
                            this.broadcaster.sendBroadcast(broadcast);
                        }
                    }
                return;
                }

                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(fileName, null);
                return;
            }

            if("com.jaldelix.bestradioapp.Radio239383.PlaylistManager.action.EXPAND".equals(action)) {
                // Set before the current-playlist check, so isLoading and isSaving both read true
                // for the whole expansion.
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist current = Radio239383_PlaylistManager.currentPlaylist;
                if(current != null) {
                    String playlistId = current.id;
                    // Resource ids of string arrays; the four arrays are passed to expand in this
                    // order.
                    int files = intent.getIntExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titles = intent.getIntExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptions = intent.getIntExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypes = intent.getIntExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME");
                    // True only when the flag extra is set and the name is not empty; a null name
                    // still counts, and savePlaylist then reports ERROR_SAVING.
                    boolean save_after_expanding = ("".equals(filename)) || (!intent.getBooleanExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) ? false : true;
                    Playlist newPlaylist = null;
                    // A cancel that arrived before expansion started skips the resource reads.
                    if(this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, current.id);
                        return;
                    }
                    else if(current != null) {
                        Resources resources = this.getResources();
                        if(resources != null) {

                            // Kept in the field so a CANCEL can call cancel on it mid-expansion.
                            this.expander = new Playlist.PlaylistExpander(current.id, current.folder);

                            if(this.expander != null) {
                                String[] files_array = resources.getStringArray(files);
                                String[] titles_array = resources.getStringArray(titles);
                                String[] descriptions_array = resources.getStringArray(descriptions);
                                String[] trackTypes_array = resources.getStringArray(trackTypes);

                                Playlist.PlaylistExpander currentExpander = this.expander;
                                currentExpander.folder = current.folder;
                                currentExpander.description = current.description;
                                currentExpander.description = current.description;
                                newPlaylist = currentExpander.expand(files_array, titles_array, descriptions_array, trackTypes_array).build();

                            }
                        }
                    }

                    // A missing expander counts as not cancelled, so a null result here ends in
                    // ERROR_EXPANDING.
                    if((this.expander == null) || !this.expander.isCancelled()) {

                        if(newPlaylist != null) {
                            this.setStatus(PlaylistStatus.EXPANDED);

                            // Receives the old playlist, since currentPlaylist is replaced only
                            // below.
                            AudioService.onPlaylistExpanded(current);

                            if(newPlaylist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.jaldelix.bestradioapp.Radio239383.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcast.addCategory("android.intent.category.DEFAULT");
                                Radio239383_PlaylistManager.currentPlaylist = newPlaylist;
                                broadcast.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                                this.broadcaster.sendBroadcast(broadcast);
                            }

                            // Saving moves the status on from EXPANDED to SAVING, then to SAVED or
                            // ERROR_SAVING.
                            if(save_after_expanding) {
                                this.savePlaylist(newPlaylist, filename);
                            }
                        }
                        else {
                            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                            this.broadcastError(null, playlistId);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }
                else {
                    // There is no playlist to expand, so the error carries neither a file name nor
                    // an id.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }

                return;
            }

            if("com.jaldelix.bestradioapp.Radio239383.PlaylistManager.action.SAVE".equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // Uses the static current playlist; if it is null, savePlaylist reports
                // ERROR_SAVING.
                this.savePlaylist(Radio239383_PlaylistManager.currentPlaylist, intent.getStringExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME"));
            }
            else {
                    "com.jaldelix.bestradioapp.Radio239383.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }

    // Cancel requests are handled here so they take effect while earlier work is still queued or running
    public int onStartCommand(Intent intent, int flags, int startId) {
        if((intent != null) && ("com.jaldelix.bestradioapp.Radio239383.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            // Checked by the LOAD and EXPAND handlers once their work returns.
            this.cancelled = true;
            if(this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if(this.expander != null) {
                this.expander.cancel();
            }

            this.stopSelf();
        }

        // Every intent, CANCEL included, is passed to IntentService, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Updates the in-memory status used by broadcasts and onDestroy, and commits it synchronously
     * to shared preferences so getStatus in other components reads the new value at once.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences preferences = this.getSharedPreferences("com.jaldelix.bestradioapp.Radio239383.PlaylistManager", Context.MODE_PRIVATE);
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends ERROR with the current status name; each id extra is added only when it is non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.jaldelix.bestradioapp.Radio239383.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.STATUS", this.status.name());
        if(fileName != null) {
            broadcast.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.FILENAME", fileName);
        }

        if(playlistId != null) {
            broadcast.putExtra("com.jaldelix.bestradioapp.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        this.broadcaster.sendBroadcast(broadcast);
    }
    /**
     * Static, so every instance shares it and the static getters read it without a service
     * reference.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onDestroy reads it on the main thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the worker thread and cancelled from the main thread, hence volatile, like the
     * expander below.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by CANCEL in onStartCommand.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

}
