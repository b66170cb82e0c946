package com.lansarex.hasdev;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.putCacheMap) to the app's
 * private file of that name, and broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    // Apart from AudioCacheService's, so that a worker's end leaves the download notification
    static final int NOTIFICATION_ID = 1;

    private LocalBroadcastManager broadcastManager;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // A service started with startForegroundService must call startForeground soon after it
        // starts, or the system stops the app.
        startForeground(this);
    }

    /**
     * Moves a worker started through startForegroundService to the foreground, on
     * AudioCacheService's "audio_cache" channel.
     */
    static void startForeground(Service service) {
        service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
    }

    /**
     * Writes the map to the app's private file of the given name.
     */
    static void writeFile(Context context, String filename, AudioCacheMap cacheMap) throws IOException {
        // Opening empties the file, so a write that fails partway leaves a partial map, and a
        // later load reports ERROR.
        try (OutputStream out = context.openFileOutput(filename, MODE_PRIVATE)) {
            cacheMap.write(out);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // ERROR also when no map is registered under the name, with no stack trace.
        String action = BROADCAST_ERROR;
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        if (cacheMap != null) {
            try {
                writeFile(this, filename, cacheMap);
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Passed back so the receiver can tell which save finished.
        result.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(result);
    }

    public final static String EXTRA_FILENAME = "com.lansarex.hasdev.extra.FILENAME";

    public final static String BROADCAST_SAVED = "com.lansarex.hasdev.AudioCacheSaver.broadcast.SAVED";
    public final static String BROADCAST_ERROR = "com.lansarex.hasdev.AudioCacheSaver.broadcast.ERROR";
}
