/*
 * Runs one download per intent on the IntentService worker thread and reports each stage by local
 * broadcast. It sends DOWNLOADING once the response passes its checks, PROGRESS after each chunk
 * written, then one of DOWNLOADED, CANCELLED or ERROR. Every broadcast echoes FROM_URI, TO_PATH
 * and AUDIO_CACHE_FILENAME through createBroadcast, so a receiver can match it to its request.
 * onDestroy, on the main thread, and the download loop share the destroyed flag, which is how a
 * stopped service ends a transfer.
 */
package com.lansarex.hasdev;

import android.app.IntentService;
import android.content.Intent;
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

/**
 * Downloads FROM_URI into TO_PATH, reporting through local broadcasts
 * (com.lansarex.hasdev.FileDownloader.broadcast.*) to AudioCacheService.
 */
public class FileDownloader extends IntentService {
    // Set when the service is destroyed, so a running download ends CANCELLED
    private volatile boolean destroyed = false;

    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Set before super.onDestroy, so the worker thread sees it at its next chunk; it is
        // volatile because the two run on different threads.
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        File file = new File(intent.getStringExtra(EXTRA_TO_PATH));
        // An existing file counts as downloaded, with no network access, unless OVERWRITE is true.
        // The reply still carries the autoplay extras.
        if (file.exists() && !intent.getBooleanExtra(EXTRA_OVERWRITE, false)) {
            broadcastDownloaded(intent);
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA_FROM_URI)).openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA_ACCEPT_HEADER));
            int responseCode = connection.getResponseCode();
            // Any status outside 200 to 299 ends here, e.g. "HTTP 404 Not Found". This happens
            // before the target file is opened, so an existing file is left as it was.
            if (responseCode < 200 || responseCode > 299) {
                broadcastError(intent, "HTTP " + responseCode + " " + connection.getResponseMessage());
                return;
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Only the media type before any ';' is compared, lower-cased: "Audio/MPEG; charset=x"
            // is checked as "audio/mpeg", so the list must hold bare lower-case types. A missing
            // Content-Type or list skips the check.
            if (contentType != null && unacceptable != null
                    && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase())) {
                broadcastError(intent, "Unacceptable content type " + contentType);
                return;
            }
            // Sent only once the status and content type checks have passed.
            broadcastManager.sendBroadcast(createBroadcast(BROADCAST_DOWNLOADING, intent));

            // -1 when the server gives no length, and PROGRESS then carries -1 as the total.
            long totalBytes = connection.getContentLengthLong();
            long progressBytes = 0;
            // Opening the FileOutputStream truncates any existing file, so from here on the old
            // content is gone.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // Checked before writing, so a chunk read after the flag is set is dropped and
                    // the loop ends with the partial file closed.
                    if (destroyed) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    progressBytes += n;
                    Intent progress = createBroadcast(BROADCAST_PROGRESS, intent);
                    progress.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                    progress.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                    broadcastManager.sendBroadcast(progress);
                }
            }
            if (destroyed) {
                // A cancelled transfer leaves no partial file.
                file.delete();
                broadcastManager.sendBroadcast(createBroadcast(BROADCAST_CANCELLED, intent));
            } else {
                broadcastDownloaded(intent);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Any I/O failure, including one while connecting, removes whatever is at TO_PATH
            // before ERROR is sent.
            file.delete();
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null) {
                // Runs on every path, the early error returns included.
                connection.disconnect();
            }
        }
    }

    // A broadcast that carries FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME as received
    private Intent createBroadcast(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        return intent;
    }

    private void broadcastDownloaded(Intent request) {
        Intent intent = createBroadcast(BROADCAST_DOWNLOADED, request);
        intent.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
        // Cast so that putExtra picks the Parcelable overload. The value is passed on as received,
        // and is null when absent.
        intent.putExtra(EXTRA_AUTOPLAY_INTENT, (Parcelable) request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = createBroadcast(BROADCAST_ERROR, request);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    public final static String EXTRA_FROM_URI = "com.lansarex.hasdev.extra.FROM_URI";
    public final static String EXTRA_TO_PATH = "com.lansarex.hasdev.extra.TO_PATH";
    public final static String EXTRA_ACCEPT_HEADER = "com.lansarex.hasdev.extra.ACCEPT_HEADER";
    public final static String EXTRA_AUTOPLAY = "com.lansarex.hasdev.extra.AUTOPLAY";
    public final static String EXTRA_AUTOPLAY_INTENT = "com.lansarex.hasdev.extra.AUTOPLAY_INTENT";
    public final static String EXTRA_AUDIO_CACHE_FILENAME = "com.lansarex.hasdev.extra.AUDIO_CACHE_FILENAME";
    public final static String EXTRA_OVERWRITE = "com.lansarex.hasdev.extra.OVERWRITE";
    public final static String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.lansarex.hasdev.extra.UNACCEPTABLE_MIME_TYPES";
    public final static String EXTRA_PROGRESS_BYTES = "com.lansarex.hasdev.extra.PROGRESS_BYTES";
    public final static String EXTRA_TOTAL_BYTES = "com.lansarex.hasdev.extra.TOTAL_BYTES";
    public final static String EXTRA_ERROR_MESSAGE = "com.lansarex.hasdev.extra.ERROR_MESSAGE";

    public final static String BROADCAST_DOWNLOADING = "com.lansarex.hasdev.FileDownloader.broadcast.DOWNLOADING";
    public final static String BROADCAST_PROGRESS = "com.lansarex.hasdev.FileDownloader.broadcast.PROGRESS";
    public final static String BROADCAST_DOWNLOADED = "com.lansarex.hasdev.FileDownloader.broadcast.DOWNLOADED";
    public final static String BROADCAST_CANCELLED = "com.lansarex.hasdev.FileDownloader.broadcast.CANCELLED";
    public final static String BROADCAST_ERROR = "com.lansarex.hasdev.FileDownloader.broadcast.ERROR";
}
