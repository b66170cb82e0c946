/*
 * Records a finished download in a cache map named by the request. It uses the map registered
 * under that file name, else reads the saved file, else starts with an empty map. It then marks
 * the key downloaded, writes the whole map back to that file, and broadcasts the outcome with the
 * key.
 */
package com.lansarex.hasdev;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Marks a download that finished for another cache file than AudioCacheService's current one as
 * downloaded in that file's map, writes the map, and broadcasts SAVED or ERROR.
 */
public class AudioCacheUpdater extends IntentService {
    private LocalBroadcastManager broadcastManager;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Uses AudioCacheSaver's foreground notification, so this service can be started with
        // startForegroundService.
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored and gets no reply.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(FileDownloader.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);

        // The registered map, else the one in the file, else a new one
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        if (cacheMap == null) {
            // A registered map is changed in place, so whoever holds it sees the update. Only this
            // fallback map belongs to this call alone.
            cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            try {
                AudioCacheLoader.readFile(this, filename, cacheMap);
            } catch (IOException e) {
                // No saved map yet: the new one is written
            }
        }
        // Only the path's last component is kept, e.g. ".../audio/song.mp3" gives "song.mp3";
        // getPath joins it back to the map's directory.
        cacheMap.setFilename(key, new File(path).getName());
        cacheMap.setDownloaded(key, true);
        // Notifies the map's statusListener, if it has one; a newly made map has none.
        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);

        Intent result;
        try {
            AudioCacheSaver.writeFile(this, filename, cacheMap);
            result = new Intent(BROADCAST_SAVED);
            result.putExtra(EXTRA_PATH, path);
            // The autoplay extras are passed on only after a successful write.
            result.putExtra(FileDownloader.EXTRA_AUTOPLAY, intent.getBooleanExtra(FileDownloader.EXTRA_AUTOPLAY, false));
            result.putExtra(FileDownloader.EXTRA_AUTOPLAY_INTENT, (Parcelable) intent.getParcelableExtra(FileDownloader.EXTRA_AUTOPLAY_INTENT));
        } catch (IOException e) {
            e.printStackTrace();
            result = new Intent(BROADCAST_ERROR);
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_KEY, key);
        broadcastManager.sendBroadcast(result);
    }

    public final static String ACTION_SET_DOWNLOADED = "com.lansarex.hasdev.AudioCacheUpdater.action.SET_DOWNLOADED";

    public final static String EXTRA_KEY = "com.lansarex.hasdev.extra.KEY";
    public final static String EXTRA_PATH = "com.lansarex.hasdev.extra.PATH";

    public final static String BROADCAST_SAVED = "com.lansarex.hasdev.AudioCacheUpdater.broadcast.SAVED";
    public final static String BROADCAST_ERROR = "com.lansarex.hasdev.AudioCacheUpdater.broadcast.ERROR";
}
