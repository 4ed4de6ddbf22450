package com.jaldelix.bestradioapp;

import android.content.Context;
import android.webkit.MimeTypeMap;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The in-memory index of one cache file: url to CacheItem. Setting a state tells statusListener;
 * giving a url a new file deletes its old one and tells deleteListener. Cached files lie in one
 * app-private directory, and items hold only their names. The methods are synchronized, as the
 * map is read by the stations' tasks and written by the loader, saver and updater threads.
 * <p>
 * The cache file is JSON: one object with a member per url, each holding "state" (the
 * CacheState name), "fileName", "pinned" and "progress".
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDelete(String uri, String toPath, boolean success);
    }

    /** Shared empty map; listeners are never attached to it. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public StatusListener statusListener;
    public DeleteListener deleteListener;

    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /** The item of uri, made with no state when it is not tracked yet. */
    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * Folds other's items into this map; where both hold a url, other's item wins.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(copy);
        }
    }

    public synchronized boolean isTracked(String uri) {
        return items.containsKey(uri);
    }

    /** True when uri's downloaded file is recorded as present (the item is pinned). */
    public synchronized boolean isInCache(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.pinned;
    }

    /**
     * Full path of a cached file, given the url it was downloaded from or the file name of its
     * item. Empty when the url has no file.
     */
    public synchronized String getFilePath(String uriOrFileName) {
        CacheItem item = items.get(uriOrFileName);
        String name = item != null ? item.fileName : uriOrFileName;
        if (name == null || name.length() == 0) {
            return "";
        }
        return new File(getDirectory(), name).getPath();
    }

    /** The app-private directory that holds the cached files. */
    public String getDirectory() {
        return BestRadioApplication.getContext().getDir("audio_cache", Context.MODE_PRIVATE)
                .getPath();
    }

    /** A new path in the directory for a download of uri, with the url's file extension. */
    public String newTempPath(String uri) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        String name = UUID.randomUUID().toString();
        if (extension != null && extension.length() > 0) {
            name += "." + extension;
        }
        return new File(getDirectory(), name).getPath();
    }

    /**
     * Records path as uri's cached file. A different file that uri had before is deleted.
     */
    public void setPath(final String uri, String path) {
        final String oldPath;
        synchronized (this) {
            oldPath = getFilePath(uri);
            obtain(uri).fileName = new File(path).getName();
        }
        if (oldPath.length() > 0 && !oldPath.equals(getFilePath(uri))
                && new File(oldPath).exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onResult(boolean success) {
                    if (deleteListener != null) {
                        deleteListener.onDelete(uri, oldPath, success);
                    }
                }
            }).execute(oldPath);
        }
    }

    /** Sets uri's state; a change is told to statusListener. */
    public void setStatus(String uri, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = obtain(uri);
            if (item.state == state) {
                return;
            }
            item.state = state;
        }
        if (statusListener != null) {
            statusListener.onStatusChange(uri, state);
        }
    }

    public synchronized CacheItem.CacheState getStatus(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized void setFlag(String uri, boolean flag) {
        obtain(uri).pinned = flag;
    }

    public synchronized void setProgress(String uri, int progress) {
        obtain(uri).progress = progress;
    }

    /** The item of uri; an empty one when uri is not tracked. */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Reads the cache file filename from the app's files. Throws FileNotFoundException when
     * there is none.
     */
    static AudioCacheMap read(Context context, String filename)
            throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = context.openFileInput(filename);
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        AudioCacheMap map = new AudioCacheMap(null);
        for (Iterator<String> uris = json.keys(); uris.hasNext(); ) {
            String uri = uris.next();
            JSONObject entry = json.getJSONObject(uri);
            CacheItem item = map.obtain(uri);
            item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
            item.fileName = entry.getString("fileName");
            item.pinned = entry.getBoolean("pinned");
            item.progress = entry.getInt("progress");
        }
        return map;
    }

    /** Writes this map to the cache file filename in the app's files. */
    synchronized void write(Context context, String filename) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            json.put(e.getKey(), new JSONObject()
                    .put("state", item.state.name())
                    .put("fileName", item.fileName)
                    .put("pinned", item.pinned)
                    .put("progress", item.progress));
        }
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
