/*
 * Runs on the IntentService worker thread and turns a saved cache map file back into a live map.
 * It fills a fresh map from the file, registers it with AudioCacheService under the same file
 * name, and reports the outcome by local broadcast. Each reply carries the file name and echoes
 * the request's merge flag.
 */
package com.lansarex.hasdev;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private file FILENAME into a new cache map, registers it with
 * AudioCacheService.putCacheMap, and broadcasts LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {
    private LocalBroadcastManager broadcastManager;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Adds the map in the app's private file of the given name; FileNotFoundException when there
     * is none.
     */
    static void readFile(Context context, String filename, AudioCacheMap cacheMap) throws IOException {
        try (InputStream in = context.openFileInput(filename)) {
            cacheMap.read(in);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String action;
        // A fresh map of the default size with no delete listener. Entries past that size are
        // dropped as they are read, and the files of dropped downloaded entries are still deleted.
        AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try {
            readFile(this, filename, cacheMap);
            // Reached only when the read succeeded, so a missing or partly read file is never
            // registered.
            AudioCacheService.putCacheMap(filename, cacheMap);
            action = BROADCAST_LOADED;
        } catch (FileNotFoundException e) {
            // A missing file is reported apart from other read failures. This catch only takes
            // effect because it comes before the IOException one, since FileNotFoundException is a
            // subclass of IOException.
            action = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            action = BROADCAST_ERROR;
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        // Copied from the request unchanged, and false when the request lacks it.
        result.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        broadcastManager.sendBroadcast(result);
    }

    public final static String EXTRA_FILENAME = "com.lansarex.hasdev.extra.FILENAME";
    public final static String EXTRA_MERGE_AND_DELETE = "com.lansarex.hasdev.extra.MERGE_AND_DELETE";

    public final static String BROADCAST_LOADED = "com.lansarex.hasdev.AudioCacheLoader.broadcast.LOADED";
    public final static String BROADCAST_FILE_NOT_FOUND = "com.lansarex.hasdev.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public final static String BROADCAST_ERROR = "com.lansarex.hasdev.AudioCacheLoader.broadcast.ERROR";
}
