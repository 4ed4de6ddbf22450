package com.jaldelix.bestradioapp;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads urls over HTTP to local paths, one at a time on a worker thread, in the order they
 * are asked for. Each download broadcasts DOWNLOADING when it starts, PROGRESS while it runs,
 * then DOWNLOADED, CANCELLED or ERROR; every broadcast carries the url, the path and the cache
 * file name of the request. An answer that is not 2xx, or whose content type is one of the
 * request's unacceptable MIME types, is an error. The CANCEL action stops the download of its
 * url, queued or running; the part already written is deleted. The service stops itself when no
 * download is left.
 */
public class FileDownloader extends Service {

    private static final String P = "com.jaldelix.bestradioapp";
    private static final String ACTION_CANCEL = P + ".FileDownloader.action.CANCEL";
    private static final String EXTRA_PROGRESS_BYTES = P + ".extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = P + ".extra.TOTAL_BYTES";

    /** Least time between two PROGRESS broadcasts of one download. */
    private static final long PROGRESS_INTERVAL_MS = 500;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());
    private int queued;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        final String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(uri);
            if (queued == 0) {
                stopSelf();
            }
        } else {
            cancelled.remove(uri);
            queued++;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    download(intent);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (--queued == 0) {
                                stopSelf();
                            }
                        }
                    });
                }
            });
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        executor.shutdownNow();
        super.onDestroy();
    }

    private void download(Intent request) {
        final String uri = request.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        final File file = new File(request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        if (cancelled.remove(uri)) {
            send(reply(request, "CANCELLED"));
            return;
        }
        send(reply(request, "DOWNLOADING"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = request.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            type = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
            ArrayList<String> unacceptable = request.getStringArrayListExtra(
                    AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (unacceptable != null && unacceptable.contains(type)) {
                throw new IOException("Unacceptable content type: " + type);
            }
            if (!copy(request, connection, file)) {
                file.delete();
                send(reply(request, "CANCELLED"));
                return;
            }
        } catch (IOException e) {
            file.delete();
            send(reply(request, "ERROR").putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE,
                    e.getMessage()));
            return;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        send(reply(request, "DOWNLOADED"));
    }

    /**
     * Writes the answer's body to file with PROGRESS broadcasts. False when the download was
     * cancelled on the way.
     */
    private boolean copy(Intent request, HttpURLConnection connection, File file)
            throws IOException {
        final String uri = request.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        final long total = connection.getContentLength();
        long done = 0;
        long lastProgress = 0;
        InputStream in = connection.getInputStream();
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[16384];
            for (int n; (n = in.read(buffer)) > 0; ) {
                if (cancelled.remove(uri)) {
                    return false;
                }
                out.write(buffer, 0, n);
                done += n;
                long now = System.currentTimeMillis();
                if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
                    lastProgress = now;
                    send(reply(request, "PROGRESS").putExtra(EXTRA_PROGRESS_BYTES, done)
                            .putExtra(EXTRA_TOTAL_BYTES, total));
                }
            }
        } finally {
            out.close();
            in.close();
        }
        return true;
    }

    /**
     * A broadcast of result for request, with its url, path and cache file name; DOWNLOADED
     * also carries the autoplay extras.
     */
    private Intent reply(Intent request, String result) {
        Intent broadcast = new Intent(P + ".FileDownloader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME,
                request.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME));
        broadcast.putExtra(AudioCacheService.EXTRA_FROM_URI,
                request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        broadcast.putExtra(AudioCacheService.EXTRA_TO_PATH,
                request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        if ("DOWNLOADED".equals(result)) {
            broadcast.putExtra(AudioCacheService.EXTRA_AUTOPLAY,
                    request.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
            broadcast.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT,
                    (Parcelable) request.getParcelableExtra(
                            AudioCacheService.EXTRA_AUTOPLAY_INTENT));
        }
        return broadcast;
    }

    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
