/*
 * Runs an Android service that keeps a per-file audio download cache and hands the real work to
 * helper services: a file downloader, a cache saver, a cache loader and a cache updater. Four
 * inner receivers, registered in onCreate, react to the helpers' local broadcasts. The live cache
 * is cacheMap, keyed by currentFilename, and a static registry maps filenames to maps so a map can
 * be passed to a helper by name. Each status change stamps lastChangeTime. When the count of
 * active downloads falls to zero, the map is saved if that stamp is newer than lastSaveTime.
 * Outcomes go out as local broadcasts using the BROADCAST_ and EXTRA_ keys declared here.
 */
package com.jaldelix.bestradioapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get a ServiceBinder around this instance and call the public methods directly.
 * Started clients send ACTION_ intents through onStartCommand. Both routes lead into the same
 * startDownload, startLoader, startSaver and deleteCachedFile logic.
 */
public class AudioCacheService extends Service implements AsyncInfoTask {
    
    /**
     * Prefix for every action, broadcast and extra name. The helper services' broadcast names are
     * also built inline from it, so a change here must match the names those services send.
     */
    private static final String packageName = "com.jaldelix.bestradioapp";

    /**
     * Values accepted by onStartCommand. ACTION_START and ACTION_SET_ITEM are matched but get no
     * further handling, so they only bring the service up.
     */
    public final static String ACTION_START       = packageName + ".AudioCache.action.START";
    public final static String ACTION_SAVE_CACHE  = packageName + ".AudioCache.action.SAVE_CACHE";
    public final static String ACTION_LOAD_CACHE  = packageName + ".AudioCache.action.LOAD_CACHE";
    public final static String ACTION_SET_ITEM    = packageName + ".AudioCache.action.SET_ITEM";
    public final static String ACTION_DOWNLOAD    = packageName + ".AudioCache.action.DOWNLOAD";
    public final static String ACTION_DELETE      = packageName + ".AudioCache.action.DELETE";

    /**
     * Sent through LocalBroadcastManager with CATEGORY_DEFAULT, so they reach only receivers in
     * this app's process whose filters include that category.
     */
    public final static String BROADCAST_SAVED             = packageName + ".AudioCache.broadcast.SAVED";
    public final static String BROADCAST_LOADED            = packageName + ".AudioCache.broadcast.LOADED";
    public final static String BROADCAST_DOWNLOADED        = packageName + ".AudioCache.broadcast.DOWNLOADED";
    public final static String BROADCAST_ALREADY_IN_CACHE  = packageName + ".AudioCache.broadcast.ALREADY_IN_CACHE";
    public final static String BROADCAST_DOWNLOADING       = packageName + ".AudioCache.broadcast.DOWNLOADING";
    public final static String BROADCAST_DELETED           = packageName + ".AudioCache.broadcast.DELETED";
    /**
     * Carries the state's enum name in EXTRA_STATUS and, in EXTRA_FILE, the key the map reported
     * the change for.
     */
    public final static String BROADCAST_STATUS_CHANGE = packageName + ".AudioCache.broadcast.STATUS_CHANGE";
    public final static String BROADCAST_CANCELLED = packageName + ".AudioCache.broadcast.CANCELLED";
    /**
     * Sent in three shapes: EXTRA_FILE empty from broadcastError; EXTRA_FILE holding the
     * downloader's message text; or EXTRA_FILE holding the uri plus EXTRA_ERROR_MESSAGE from
     * broadcastFileError.
     */
    public final static String BROADCAST_ERROR     = packageName + ".AudioCache.broadcast.ERROR";

    /**
     * Extra keys shared with the helper services. EXTRA_AUDIO_CACHE_FILENAME names the cache file
     * that was current when a request was sent, so late results can be matched against
     * currentFilename.
     */
    public final static String EXTRA_FILENAME    = packageName + ".extra.FILENAME";
    public final static String EXTRA_ONLY_IF_CHANGED  = packageName + ".extra.ONLY_IF_CHANGED";
    public final static String EXTRA_STATUS = packageName + ".extra.STATUS";
    public final static String EXTRA_FILE  = packageName + ".extra.FILE";
    public final static String EXTRA_FROM_URI = packageName + ".extra.FROM_URI";
    public final static String EXTRA_TO_PATH = packageName + ".extra.TO_PATH";
    public final static String EXTRA_OVERWRITE = packageName + ".extra.OVERWRITE";
    public final static String EXTRA_AUTOPLAY = packageName + ".extra.AUTOPLAY";
    public final static String EXTRA_AUTOPLAY_INTENT = packageName + ".extra.AUTOPLAY_INTENT";
    public final static String EXTRA_AUDIO_CACHE_FILENAME = packageName + ".extra.AUDIO_CACHE_FILENAME";
    public final static String EXTRA_TIMESTAMP = packageName + ".extra.TIMESTAMP";
    public final static String EXTRA_UNACCEPTABLE_MIME_TYPES = packageName + ".extra.UNACCEPTABLE_MIME_TYPES";
    public final static String EXTRA_ACCEPT_HEADER = packageName + ".extra.ACCEPT_HEADER";
    public final static String EXTRA_MERGE_AND_DELETE = packageName + ".extra.MERGE_AND_DELETE";
    public final static String EXTRA_ERROR_MESSAGE = packageName + ".extra.ERROR_MESSAGE";

    /**
     * SharedPreferences file holding the "notfound_" plus filename flags. markNotFound writes them
     * and loadFile reads them.
     */
    public final static String PREFS_NAME = "AudioCacheService";

    /**
     * Notification channel id. onCreate creates the channel on Android O and later, and
     * getNotificationBuilder uses it for the download notification.
     */
    private static final String AUDIO_CACHE_CHANNEL = "audio_cache";

    /**
     * Uris handed to the downloader, or reported as DOWNLOADING, that have no final result yet.
     * The field is null rather than empty when there are none, because removePending drops the set
     * once it empties.
     */
    private Set<String> pendingDownloads;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Downloads awaiting a final result. Reaching zero in decrementActive triggers saveIfChanged
     * and leaves the foreground state.
     */
    private int activeCount = 0;
    /**
     * Compared by hasUnsavedChanges. Status changes and completed loads stamp lastChangeTime; only
     * a SAVED reply from the saver stamps lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Filename of the saver or loader run in progress, or empty. It filters out replies for other
     * files and stops a second run for the same file from starting.
     */
    private String savingFilename;
    private String loadingFilename;
    /**
     * Static, so entries outlive a destroyed service instance. It is created lazily as a
     * ConcurrentHashMap by the first registerMap call.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * Registry key that cacheMap belongs to. It stays empty until switchFile or a load adopts a
     * file, and downloads are tagged with it.
     */
    private String currentFilename = "";
    /**
     * When non-empty after a saver reply, this name is passed to startLoader and then cleared.
     */
    private String pendingFilename = "";
    /**
     * Optional second StatusListener. If set, it is told of each change after the broadcast has
     * gone out.
     */
    private StatusListener listener;

    /**
     * Attached to each map this service adopts. It turns the map's delete outcomes into
     * BROADCAST_DELETED, or into BROADCAST_ERROR with a localized message naming the path.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String uri, String toPath, boolean success) {
            if (success) {
                broadcastDeleted(uri, toPath);
            } else {
                broadcastFileError(uri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Instance initializers run in textual order, so mapListener must stay declared above this
     * line or the map would receive null. statusListener is declared below and so is attached in
     * onCreate instead.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Forwards each map status change as a broadcast and marks the cache as changed.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChange(final String filename, final CacheItem.CacheState state) {
            // This stamp is what makes hasUnsavedChanges true, so the next decrementActive
            // reaching zero or onDestroy will start a save.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, state.name());
            intent.putExtra(EXTRA_FILE, filename);
            broadcastManager.sendBroadcast(intent);
            if (listener != null)
                listener.onStatusChange(filename, state);
        }
    };

    /**
     * Handles loader replies for two kinds of request. Plain loads come from startLoader and adopt
     * the loaded map if that file is still current. Merge loads come from loadFile with
     * EXTRA_MERGE_AND_DELETE and fold another file's map into the current one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ((packageName + ".AudioCacheLoader.broadcast.LOADED").equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    // The loader reply carries back the flag loadFile set on its request, which is
                    // how the two load kinds are told apart here.
                    boolean mergeAndDelete =
                            intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    if (mergeAndDelete) {
                        if (mergeAndDelete(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // With reuse true, setCurrentFile fetches the file's map from the registry
                        // again and, if it is a different object from cacheMap, calls merge on it
                        // with the current map before making it current.
                        setCurrentFile(filename, true);
                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ((packageName + ".AudioCacheLoader.broadcast.CANCELLED").equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ((packageName + ".AudioCacheLoader.broadcast.FILE_NOT_FOUND").equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final boolean mergeAndDelete =
                        intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ((packageName + ".AudioCacheLoader.broadcast.ERROR").equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final boolean mergeAndDelete =
                        intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Each of the three saver outcomes clears savingFilename and starts any pending load. Only
     * SAVED stamps lastSaveTime, so after a cancel or an error hasUnsavedChanges stays true and
     * the next trigger saves again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ((packageName + ".AudioCacheSaver.broadcast.SAVED").equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // Worked case: a change stamped at 1000 and this stamp at 1500 give 1000 >
                    // 1500 false, so hasUnsavedChanges reports nothing unsaved.
                    lastSaveTime = System.currentTimeMillis();
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ((packageName + ".AudioCacheSaver.broadcast.CANCELLED").equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ((packageName + ".AudioCacheSaver.broadcast.ERROR").equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Asks the updater service to record a finished download in the saved cache of a file other
     * than the current one. It does nothing unless key, uri and path are all non-empty. The
     * downloader intent's extras are copied first, so its autoplay extras go along, and then the
     * key and path are set.
     */
    private void sendSetDownloaded(String cacheKey, String from, String to, Intent in) {
        if (cacheKey != null && !cacheKey.isEmpty()
                && from != null && !from.isEmpty()
                && to != null && !to.isEmpty()) {
            Intent work = new Intent(packageName + ".AudioCacheUpdater.action.SET_DOWNLOADED", null,
                    getApplicationContext(), AudioCacheUpdater.class);
            if (in != null) {
                work.putExtras(in.getExtras());
            }
            work.putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheKey);
            work.putExtra(packageName + ".extra.KEY", from);
            work.putExtra(packageName + ".extra.PATH", to);
            // ContextCompat uses startForegroundService on Android O and later and startService
            // below that. On O and later the started service must call startForeground soon after.
            ContextCompat.startForegroundService(this, work);
        }
    }

    /**
     * Handles updater results for downloads forwarded by sendSetDownloaded. Only uris still in
     * pendingDownloads lower activeCount, which keeps one decrement per pending entry even if
     * several results arrive for it.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ((packageName + ".AudioCacheUpdater.broadcast.SAVED").equals(action)) {
                final String from = intent.getStringExtra(packageName + ".extra.KEY");
                if (from != null && from.length() > 0) {
                    final String to = intent.getStringExtra(packageName + ".extra.PATH");
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        PendingIntent playIntent =
                                intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (playIntent != null) {
                            try {
                                // A cancelled PendingIntent only means playback does not start;
                                // the download result below is still processed.
                                playIntent.send();
                            } catch (PendingIntent.CanceledException ce) {}
                        }
                    }
                    if (isPending(from)) {
                        removePending(from);
                        broadcastDownloaded(from, to);
                        decrementActive();
                    } else {
                        broadcastDownloaded(from, to);
                    }
                }
            } else if ((packageName + ".AudioCacheUpdater.broadcast.CANCELLED").equals(action)) {
                final String from = intent.getStringExtra(packageName + ".extra.KEY");
                if (from != null && from.length() > 0) {
                    if (isPending(from)) {
                        removePending(from);
                        decrementActive();
                    }
                }
            } else if ((packageName + ".AudioCacheUpdater.broadcast.ERROR").equals(action)) {
                final String from = intent.getStringExtra(packageName + ".extra.KEY");
                if (from != null && from.length() > 0) {
                    if (isPending(from)) {
                        removePending(from);
                        decrementActive();
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader results. A result is acted on when its cache key equals
     * currentFilename or when the current map already tracks the uri. Final results (DOWNLOADED,
     * CANCELLED, ERROR) clear the pending entry and, where relevant, lower activeCount.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            boolean currentFile = false;
            // The key is the currentFilename at the time the download was requested. Example: a
            // download started under "a" when "b" is now current gives currentFile false, so it is
            // handled here only if b's map tracks the uri, and DOWNLOADED also forwards it to the
            // updater for "a".
            final String cacheKey = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            if (cacheKey != null && cacheKey.equals(currentFilename)) {
                currentFile = true;
            }
            if ((packageName + ".FileDownloader.broadcast.DOWNLOADING").equals(action)) {
                final String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri == null || uri.length() == 0)
                    return;
                // Marks the item DOWNLOADING and records the uri as pending, so its later final
                // result is matched by isPending.
                if (currentFile || cacheMap.isTracked(uri)) {
                    final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
                    addPendingDownload(uri);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_DOWNLOADING);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FROM_URI, uri);
                    broadcast.putExtra(EXTRA_TO_PATH, toPath);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
            if ((packageName + ".FileDownloader.broadcast.DOWNLOADED").equals(action)) {
                final String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri == null || uri.length() == 0)
                    return;

                if (currentFile || cacheMap.isTracked(uri)) {
                    boolean relevant = false;
                    final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    // Sets the item's flag, which deleteCachedFile clears again once the file is
                    // removed.
                    cacheMap.setFlag(uri, true);
                    cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        PendingIntent playIntent =
                                intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException ce) {}
                        }
                    }
                    // Must be evaluated before removePending, which would make isPending false for
                    // this uri.
                    if (currentFile || isPending(uri))
                        relevant = true;
                    removePending(uri);
                    broadcastDownloaded(uri, toPath);
                    if (relevant) {
                        decrementActive();
                    }
                }
                // Whenever the key is not the current file, the result is also forwarded to the
                // updater for that file's saved cache, whether or not the current map tracked it.
                // A null or empty key is dropped inside sendSetDownloaded.
                if (!currentFile) {
                    final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    sendSetDownloaded(cacheKey, uri, toPath, intent);
                }
            } else if ((packageName + ".FileDownloader.broadcast.PROGRESS").equals(action)) {
                final String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri == null || uri.length() == 0)
                    return;

                if (currentFile || cacheMap.isTracked(uri)) {
                    final long progress = intent.getLongExtra(packageName + ".extra.PROGRESS_BYTES", 0);
                    final long total = intent.getLongExtra(packageName + ".extra.TOTAL_BYTES", 0);
                    final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    // Shows only the last path segment, for example "/x/cache/track.mp3" becomes
                    // "track.mp3".
                    final String filename = toPath != null ? baseName(toPath) : "";
                    Notification noti = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int)total, (int)progress, false)
                            .build();
                    // Uses the same id as startForeground in startDownload, so the ongoing
                    // foreground notification is updated in place instead of a second one
                    // appearing.
                    notificationManager.notify(R.id.audio_download_notification, noti);
                }
            } else if ((packageName + ".FileDownloader.broadcast.CANCELLED").equals(action)) {
                final String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri == null || uri.length() == 0)
                    return;

                // The item is marked CANCELLED whenever it is relevant, but the count is lowered
                // only for the current file or a pending uri.
                if (currentFile || cacheMap.isTracked(uri)) {
                    cacheMap.setStatus(uri, CacheItem.CacheState.CANCELLED);
                    if (currentFile || isPending(uri)) {
                        removePending(uri);
                        decrementActive();
                    }
                }
            } else if ((packageName + ".FileDownloader.broadcast.ERROR").equals(action)) {
                final String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri == null || uri.length() == 0)
                    return;
                if (currentFile || cacheMap.isTracked(uri)) {
                    cacheMap.setStatus(uri, CacheItem.CacheState.ERROR);
                    // A message from the downloader is sent in EXTRA_FILE; without one, the empty
                    // generic error is sent instead.
                    final String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (message != null && message.length() > 0) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_ERROR);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_FILE, message);
                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        broadcastError();
                    }
                    if (currentFile || isPending(uri)) {
                        removePending(uri);
                        decrementActive();
                    }
                }
            }
        }
    }

    /**
     * Assigned in onCreate. Every broadcast helper and receiver registration goes through it.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Stores a map under a filename, or removes the entry when map is null. A null or empty
     * filename is ignored.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheRegistry != null) {
                if (map != null) {
                    cacheRegistry.put(filename, map);
                } else {
                    cacheRegistry.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, an unknown name, or when nothing has been registered yet.
     */
    public static AudioCacheMap getMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheRegistry != null) {
            return cacheRegistry.get(filename);
        }
        return null;
    }

    /**
     * Static so it works with any Context. apply writes the flag asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Saves only the current file's map, and only when a change is newer than the last completed
     * save.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Registers the map under the filename before starting the saver, so it can be found in the
     * registry by that name. A second request for the file already being saved is ignored until a
     * saver reply clears savingFilename.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null) {
            if (!filename.equals(savingFilename)) {
                Intent i = new Intent(this, AudioCacheSaver.class);
                registerMap(filename, map);
                i.putExtra(EXTRA_FILENAME, filename);
                savingFilename = filename;
                ContextCompat.startForegroundService(this, i);
            }
        }
    }

    /**
     * Makes filename the current cache file. If the registry has no map for it, a fresh empty map
     * is registered and a plain load is started; the reply comes back through
     * AudioCacheLoaderReceiver, which calls this again with reuse true. Otherwise the registered
     * map gets both listeners and becomes current.
     */
    private void setCurrentFile(String filename, boolean reuse) {
        AudioCacheMap newMap = getMap(filename);
        if (newMap == null) {
            // In this branch the old cacheMap is replaced without any merge, whatever reuse says.
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusListener;
            registerMap(filename, cacheMap);
            startLoader(filename);
        } else {
            newMap.deleteListener = mapListener;
            newMap.statusListener = statusListener;
            // Merging happens only for reuse and only when the registry holds a different object
            // from the current map.
            if (reuse && cacheMap != null && newMap != cacheMap) {
                newMap.merge(cacheMap);
            }
            cacheMap = newMap;
        }
        currentFilename = filename;
    }

    /**
     * Strict comparison: both fields start at 0, so this is false until the first change is
     * stamped.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Folds a map loaded from another cache file into the current cache, then removes that file.
     * The loaded map has merge called on it with the current map, becomes cacheMap and is
     * registered under currentFilename. The file is then deleted, flagged not found and dropped
     * from the registry. Returns false for the current file or when no map is registered under
     * filename.
     */
    private boolean mergeAndDelete(String filename)
    {
        if (filename == null || filename.length() <= 0)
            return false;
        if (filename.equals(currentFilename))
            return false;
        AudioCacheMap oldMap = getMap(filename);
        if (oldMap != null) {
            if (oldMap != null) {
                oldMap.deleteListener = mapListener;
                oldMap.statusListener = statusListener;
                if (oldMap != cacheMap && cacheMap != null) {
                    oldMap.merge(cacheMap);
                }
                cacheMap = oldMap;
                registerMap(currentFilename, cacheMap);
            }

            // getFileStreamPath resolves the name inside the app's private files directory.
            // Deletion runs asynchronously and its outcome is ignored.
            File file = getFileStreamPath(filename);
            String toDel = file.getAbsolutePath();
            if (file.exists()) {
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onResult(boolean success) {
                        // Result is not used
                    }
                }).execute(toDel);
            }
            // The flag is set even if the file is already gone, so loadFile will not request this
            // name again.
            markNotFound(this, filename);
            if (filename != null && filename.length() > 0 && cacheRegistry != null) {
                cacheRegistry.remove(filename);
            }
            return true;
        }
        return false;
    }

    /**
     * Built once and reused. Settings made on it later, such as setContentText or setProgress,
     * carry over into later build calls.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    AUDIO_CACHE_CHANNEL)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Clamps the count at zero. Reaching zero saves pending changes and stopForeground(true) also
     * removes the download notification.
     */
    private void decrementActive() {
        activeCount--;
        if (activeCount <= 0) {
            activeCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    private void removePending(String uri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(uri);
            if (pendingDownloads.isEmpty())
                pendingDownloads = null;
        }
    }

    /**
     * Returns the text after the last separator. Example: "/a/b/song.mp3" gives "song.mp3",
     * "C:\x\y.mp3" gives "y.mp3", "name" gives "name", and null gives "".
     */
    private static String baseName(String path) {
        if (path == null)
            return "";
        int iSlash = path.lastIndexOf('/');
        if (iSlash < 0) { // Fall back to backslash separators
            iSlash = path.lastIndexOf('\\');
        }
        if (iSlash >= 0) {
            path = path.substring(iSlash + 1);
        }
        return path;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder around this instance, which clients use to reach
        // the public methods.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(
                Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O on. This one is low importance, hidden on the lock
        // screen, and uses no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chan =
                    new NotificationChannel(AUDIO_CACHE_CHANNEL,
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            chan.setShowBadge(false);
            chan.enableLights(false);
            chan.enableVibration(false);
            notificationManager.createNotificationChannel(chan);
        }
        // cacheMap is normally already set by its field initializer; this only replaces a missing
        // map or the shared EMPTY instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        // statusListener cannot be attached in the field initializer because it is declared after
        // cacheMap.
        cacheMap.statusListener = statusListener;
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(packageName + ".FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction(packageName + ".FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction(packageName + ".FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction(packageName + ".FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction(packageName + ".FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter(packageName + ".AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction(packageName + ".AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction(packageName + ".AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Reset at registration so a stale name cannot block the first save.
                // loadingFilename is reset the same way below.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter(packageName + ".AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction(packageName + ".AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction(packageName + ".AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction(packageName + ".AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter(packageName + ".AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction(packageName + ".AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction(packageName + ".AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so replies to the save started here are not delivered to
     * this instance. Listeners are cleared because the map may stay in the static registry after
     * this instance is gone.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * START_NOT_STICKY: if the process is killed, the service is not restarted with a null intent.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals(ACTION_START)) {
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Falls back to the current file when no name is given. If both are empty, startSaver
            // ignores the request.
            if ((filename == null || filename.length() == 0)
                    && (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            boolean onlyIfChanged =
                    intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // Example: with onlyIfChanged true and lastChangeTime not after lastSaveTime, no save
            // is started.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0)
                    && (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            // Goes through startLoader, so a load already running for this name is not started
            // twice.
            startLoader(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
        } else if (action.equals(ACTION_DOWNLOAD)) {
            final String uri = intent.getStringExtra(EXTRA_FROM_URI);
            final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            final PendingIntent playIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            startDownload(uri, overwrite, autoplay, playIntent);
        } else if (action.equals(ACTION_DELETE)) {
            final String uri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCachedFile(uri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the system call onRebind for later binds instead of onBind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Starts a plain load, at most one per filename at a time, tracked by loadingFilename. Its
     * reply is handled by AudioCacheLoaderReceiver. A matching pendingFilename is cleared because
     * the load it waited for is now under way.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent i = new Intent(this, AudioCacheLoader.class);
                i.putExtra(EXTRA_FILENAME, filename);
                loadingFilename = filename;
                startService(i);
                if (filename.equals(pendingFilename)) {
                    pendingFilename = "";
                }
            }
        }
    }

    final void broadcastDownloaded(String from, String to) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DOWNLOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, from);
        broadcast.putExtra(EXTRA_TO_PATH, to);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDeleted(String from, String to) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DELETED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, from);
        broadcast.putExtra(EXTRA_TO_PATH, to);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The empty EXTRA_FILE marks an error that is not tied to a particular item.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Unlike the downloader error path, EXTRA_FILE here carries the uri and the text goes in
     * EXTRA_ERROR_MESSAGE.
     */
    final void broadcastFileError(String filename, String message) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast.putExtra(EXTRA_FILE, filename);
        broadcastManager.sendBroadcast(broadcast);
    }
    
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }
    
    /**
     * Null-safe membership test. It is false whenever the set has been dropped after emptying.
     */
    final boolean isPending(String uri) {
        return (pendingDownloads != null && uri != null && pendingDownloads.contains(uri));
    }

    /**
     * Convenience form with no overwrite, no autoplay and no play intent.
     */
    public final boolean downloadFile(String uri) {
        return startDownload(uri, false, false, null);
    }

    /**
     * Returns true when the uri is already pending, is already cached with its file on disk, or
     * has been handed to the downloader. Returns false with no map, an empty uri or no network
     * connection.
     */
    public final boolean startDownload(final String uri, boolean overwrite,
            boolean autoplay, PendingIntent playIntent) {
        if (isPending(uri))
            return true;
        if (cacheMap != null && uri != null && uri.length() > 0) {
            if (!overwrite) {
                if (cacheMap.isInCache(uri)) {
                    final String toPath = cacheMap.getFilePath(uri);
                    // A cache entry whose file has vanished from disk falls through and is
                    // downloaded again.
                    File test = new File(toPath);
                    if (test.exists()) {
                        cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_ALREADY_IN_CACHE);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_FROM_URI, uri);
                        broadcast.putExtra(EXTRA_TO_PATH, toPath);
                        broadcastManager.sendBroadcast(broadcast);
                        return true;
                    }
                }
            }
            // Without a connection nothing is queued, activeCount is unchanged and false is
            // returned.
            if (NetworkState.isConnected()) {
                Notification noti = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // The count is raised only for a download handed to the downloader, as only its
                // result lowers the count again.
                activeCount++;
                // Each queued download re-enters the foreground under the same id, so only one
                // notification shows however many downloads run.
                startForeground(R.id.audio_download_notification, noti);
                cacheMap.setStatus(uri, CacheItem.CacheState.QUEUED);
                File dirFile = new File(cacheMap.getDirectory());
                dirFile.mkdirs();
                String toPath = cacheMap.newTempPath(uri);
                cacheMap.setPath(uri, toPath);
                Intent i = new Intent(this, FileDownloader.class);
                i.putExtra(EXTRA_FROM_URI, uri);
                i.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(uri));
                i.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                i.putExtra(EXTRA_AUTOPLAY, autoplay);
                // Tags the request with the current file, so FileDownloaderReceiver can tell
                // whether the result still belongs to cacheMap.
                i.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                i.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (playIntent !=null ) {
                    i.putExtra(EXTRA_AUTOPLAY_INTENT, playIntent);
                }
                i.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> unacceptable = new ArrayList<String> ();
                unacceptable.add("text/html");
                i.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable);
                startService(i);
                addPendingDownload(uri);
                return true;
            }
        }
        return false;
    }

    /**
     * Sends a cancel only for items still QUEUED or DOWNLOADING. The downloader's CANCELLED
     * broadcast then updates status and lowers activeCount in FileDownloaderReceiver.
     */
    public final void cancelDownload(String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0) {
            CacheItem.CacheState cstate = cacheMap.getStatus(uri);
            if (cstate == CacheItem.CacheState.QUEUED || cstate == CacheItem.CacheState.DOWNLOADING) {
                Intent i = new Intent(packageName + ".FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                i.putExtra(EXTRA_FROM_URI, uri);
                i.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                i.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                startService(i);
            }
        }
    }

    /**
     * Removes a cached file and resets its item to READY with the flag cleared. It needs a
     * connection and an entry in the cache. It returns true for any cached entry, including one
     * with an empty path or a missing file. For a file that exists, deletion is asynchronous and
     * the outcome is broadcast from the callback.
     */
    public final boolean deleteCachedFile(final String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0) {
            if (NetworkState.isConnected()) {
                if (cacheMap.isInCache(uri)) {
                    String path = cacheMap.getFilePath(uri);
                    if (path != null && path.length() > 0) {
                        File test = new File(path);
                        if (test.exists()) {
                            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onResult(boolean success) {
                                    if (success) {
                                        cacheMap.setFlag(uri, false);
                                        cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                                        broadcastDeleted(uri, path);
                                    } else {
                                        broadcastFileError(uri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                            return true;
                        } else {
                            // The file is already gone, so the entry is reset at once and no
                            // broadcast is sent.
                            cacheMap.setFlag(uri, false);
                            cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Switches cacheMap to another cache file. The same name is a no-op. If no file was current
     * yet, the current map is adopted with reuse, so its items are merged into a registered map
     * for the new name. Otherwise the old map is registered and saved under its own name before
     * switching without a merge.
     */
    public final void switchFile(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFilename)) {
                    return;
                } else if (currentFilename == null || currentFilename.length() <= 0) {
                    setCurrentFile(filename, true);
                    return;
                } else {
                    registerMap(currentFilename, cacheMap);
                    saveCache(currentFilename);
                }
            }
            setCurrentFile(filename, false);
        }
    }

    /**
     * Requests a merge load of another cache file into the current one, skipping names flagged not
     * found and the current file. The loader reply ends in mergeAndDelete via
     * AudioCacheLoaderReceiver.
     */
    public final void loadFile(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                String key = "notfound_" + filename;
                SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                if (settings != null) {
                    notFound = settings.getBoolean(key, false);
                }
            }
            if (!notFound) {
                if (!filename.equals(currentFilename)) {
                    Intent i = new Intent(this, AudioCacheLoader.class);
                    i.putExtra(EXTRA_FILENAME, filename);
                    i.putExtra(EXTRA_MERGE_AND_DELETE, true);
                    startService(i);
                }
            }
        }
    }

    /**
     * This and the following delegates are no-ops, or return a neutral value, once onDestroy has
     * set cacheMap to null.
     */
    public final void setProgress2(String uri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, progress);
        }
    }

    public final void setStatus(String uri, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(uri, status);
        }
    }

    public final void setFlag(String uri, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setFlag(uri, flag);
        }
    }

    public final boolean isInCache(String uri) {
        if (cacheMap != null) {
            return cacheMap.isInCache(uri);
        }
        return false;
    }

    public final boolean isTracked(String uri) {
        if (cacheMap != null) {
            return cacheMap.isTracked(uri);
        }
        return false;
    }

    public final String getFilePath(String uri) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(uri);
        }
        return "";
    }

    /**
     * Returns CacheItem.empty() instead of null when there is no map.
     */
    public final CacheItem getCacheItem(String uri) {
        if (cacheMap != null) {
            return cacheMap.getItem(uri);
        }
        return CacheItem.empty();
    }
}
