package com.lansarex.hasdev;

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

public class AudioCacheService extends Service implements CacheStatusHost {
    // Pending download progress Notification data
    private NotificationManager notificationManager = null;
    private NotificationCompat.Builder notificationBuilder = null;

    // Number of active downloads running
    private int activeDownloads = 0;

    // Receiver used to listen for signals from FileDownloader
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // This flag is true when the broadcast names the same cache file as currentFilename.
            // When it is true, every check below passes without a cacheMap key lookup, and the
            // download is treated as pending.
            boolean forCurrentCache = false;
            // A missing extra leaves this null, so the flag stays false and the cacheMap key check
            // alone decides.
            String cacheFilename = intent.getStringExtra("com.lansarex.hasdev.extra.AUDIO_CACHE_FILENAME");
            if (cacheFilename != null && cacheFilename.equals(currentFilename)) {
                forCurrentCache = true;
            }

            // Downloader is downloading a file
            if ("com.lansarex.hasdev.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.lansarex.hasdev.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Check download belongs to the current cache file or FROM_URI key is in current cacheMap
                    if (forCurrentCache || cacheMap.hasKey(fromUri)) {
                        // Retrieve received parameters
                        String toPath = intent.getStringExtra("com.lansarex.hasdev.extra.TO_PATH");

                        // Update item's status in map
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);

                        // Add file to 'pending download' list
                        addPendingDownload(fromUri);

                        // Broadcast Intent that a download has begun, and send file in/out URIs
                        Intent downloading = new Intent();
                        downloading.setAction("com.lansarex.hasdev.AudioCache.broadcast.DOWNLOADING");
                        downloading.addCategory(Intent.CATEGORY_DEFAULT);
                        downloading.putExtra("com.lansarex.hasdev.extra.FROM_URI", fromUri);
                        downloading.putExtra("com.lansarex.hasdev.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(downloading);
                    }
                }
            }

            // Downloader has finished downloading an asset
            if ("com.lansarex.hasdev.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.lansarex.hasdev.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Check download belongs to the current cache file or FROM_URI key is in current cacheMap
                    if (forCurrentCache || cacheMap.hasKey(fromUri)) {
                        // Retrieve received parameters
                        String toPath = intent.getStringExtra("com.lansarex.hasdev.extra.TO_PATH");

                        // Set file exists in cache + update status
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        // Autoplay downloaded file if required
                        boolean autoplay = intent.getBooleanExtra("com.lansarex.hasdev.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.lansarex.hasdev.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // When the flag is true, the download counts as pending even if fromUri
                        // never entered pendingDownloads. activeDownloads is then decremented
                        // anyway, and the reset to 0 below keeps it from going negative.
                        boolean hadPendingDownload = false;
                        if (forCurrentCache || isPendingDownload(fromUri)) {
                            hadPendingDownload = true;
                        }

                        // Remove file from 'pending download' list and clear list if it's empty
                        if (pendingDownloads != null) {
                            // The set is dropped to null once it is empty. isPendingDownload and
                            // addPendingDownload both handle null, so no caller may assume the set
                            // exists.
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Broadcast Intent that download has finished
                        broadcastDownloaded(fromUri, toPath);

                        // If this transaction was counted in the activeDownloads, decrement it
                        if (hadPendingDownload) {
                            // Decrement the number of active downloads
                            --activeDownloads;

                            // If no active downloads remain, return Service to background and request a save
                            if (activeDownloads <= 0) {
                                // Reset to 0 so decrementing does not end up negative
                                activeDownloads = 0;

                                // Request that current cache maps are saved
                                saveCurrentCache();

                                // Return service to background
                                stopForeground(true);
                            }
                        }
                    }

                    // Download belongs to another cache file, so send DOWNLOADED status for merge by AudioCacheUpdater
                    if (!forCurrentCache) {
                        // This branch runs only when the flag is false, which includes an absent
                        // AUDIO_CACHE_FILENAME. The emptiness test below then skips forwarding,
                        // because no cache file is named.
                        String filePath = intent.getStringExtra("com.lansarex.hasdev.extra.TO_PATH");
                        if (cacheFilename != null && !cacheFilename.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                filePath != null && !filePath.isEmpty()) {
                            Intent setDownloadedIntent = new Intent("com.lansarex.hasdev.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // The original extras, including AUTOPLAY and AUTOPLAY_INTENT, are
                                // copied first. The three puts that follow then overwrite any
                                // extras of the same name.
                                setDownloadedIntent.putExtras(intent.getExtras());
                            }
                            setDownloadedIntent.putExtra("com.lansarex.hasdev.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            setDownloadedIntent.putExtra("com.lansarex.hasdev.extra.KEY", fromUri);
                            setDownloadedIntent.putExtra("com.lansarex.hasdev.extra.PATH", filePath);
                            // The updater is started as a foreground service. On API 26+ it must
                            // call startForeground soon after starting or the system stops it.
                            ContextCompat.startForegroundService(AudioCacheService.this, setDownloadedIntent);
                        }
                    }
                }

                // DOWNLOADED, PROGRESS, CANCELLED and ERROR return after handling. DOWNLOADING
                // falls through, but no later action string can match it.
                return;
            }

            // Downloader is reporting download progress
            if ("com.lansarex.hasdev.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Ignore if this broadcast is not from a file we're interested in (not part of CacheMap)
                String fromUri = intent.getStringExtra("com.lansarex.hasdev.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Check download belongs to the current cache file or FROM_URI key is in current cacheMap
                    if (forCurrentCache || cacheMap.hasKey(fromUri)) {
                        // Retrieve progress details from Intent
                        long progressBytes = intent.getLongExtra("com.lansarex.hasdev.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.lansarex.hasdev.extra.TOTAL_BYTES", 0);

                        // Update Notification
                        String toPath = intent.getStringExtra("com.lansarex.hasdev.extra.TO_PATH");
                        // An empty filename is used when TO_PATH is absent, so the notification
                        // then shows no file name.
                        String filename = "";
                        if (toPath != null) {
                            // Backslash is tried only when no '/' is present. For example
                            // "/data/cache/a.mp3" gives "a.mp3", "C:\x\b.ogg" gives "b.ogg", and
                            // "c.wav" stays "c.wav".
                            int lastSlash = toPath.lastIndexOf('/');
                            if (lastSlash < 0) {
                                lastSlash = toPath.lastIndexOf('\\');
                            }
                            if (lastSlash >= 0) {
                                filename = toPath.substring(lastSlash + 1);
                            } else {
                                filename = toPath;
                            }
                        }
                        // Both values are cast from long to int, so byte counts above 2147483647
                        // do not fit. When both extras are missing they default to 0, giving a
                        // progress bar with maximum 0.
                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // This uses the same id as startForeground, so the update replaces the
                        // foreground notification rather than adding a new one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }

                return;
            }

            // Downloader has cancelled a download
            if ("com.lansarex.hasdev.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Ignore if this broadcast is not from a file we're interested in (not part of CacheMap)
                String fromUri = intent.getStringExtra("com.lansarex.hasdev.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Check download belongs to the current cache file or FROM_URI key is in current cacheMap
                    if (forCurrentCache || cacheMap.hasKey(fromUri)) {
                        // Update item's status in map
                        cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);

                        // CANCELLED sends no AudioCache broadcast of its own. Listeners learn of
                        // it only through the STATUS_CHANGE that setStatus raises via
                        // internalStatusListener.
                        boolean hadPendingDownload = false;
                        if (forCurrentCache || isPendingDownload(fromUri)) {
                            hadPendingDownload = true;
                        }
                        if (hadPendingDownload) {
                            // Remove file from 'pending download' list and clear list if it's empty
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            // Decrement the number of active downloads
                            --activeDownloads;

                            // If no active downloads remain, return Service to background and request a save
                            if (activeDownloads <= 0) {
                                // Reset to 0 so decrementing does not end up negative
                                activeDownloads = 0;

                                // Request that current cache maps are saved
                                saveCurrentCache();

                                // Return service to background
                                stopForeground(true);
                            }
                        }
                    }
                }

                return;
            }

            // Error received from FileDownloader
            if ("com.lansarex.hasdev.FileDownloader.broadcast.ERROR".equals(action)) {
                // Ignore if this broadcast is not from a file we're interested in (not part of CacheMap)
                String fromUri = intent.getStringExtra("com.lansarex.hasdev.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Check download belongs to the current cache file or FROM_URI key is in current cacheMap
                    if (forCurrentCache || cacheMap.hasKey(fromUri)) {
                        // Update item's status in map
                        cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);

                        // Relay error message received from FileDownloader, or produce generic error message
                        String errorString = intent.getStringExtra("com.lansarex.hasdev.extra.ERROR_MESSAGE");
                        if (errorString != null && errorString.length() > 0) {
                            broadcastError(fromUri, errorString);
                        } else {
                            broadcastError();
                        }

                        boolean hadPendingDownload = false;
                        if (forCurrentCache || isPendingDownload(fromUri)) {
                            hadPendingDownload = true;
                        }

                        if (hadPendingDownload) {
                            // Remove file from 'pending download' list and clear list if it's empty
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            // Decrement the number of active downloads
                            --activeDownloads;

                            // If no active downloads remain, return Service to background and request a save
                            if (activeDownloads <= 0) {
                                // Reset to 0 so decrementing does not end up negative
                                activeDownloads = 0;

                                // Request that current cache maps are saved
                                saveCurrentCache();

                                // Return service to background
                                stopForeground(true);
                            }
                        }
                    }
                }

                return;
            }
        }
    }

    // Receiver used to listen for signals from AudioCacheUpdater
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Updater has finished merging cached item
            if ("com.lansarex.hasdev.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.lansarex.hasdev.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.lansarex.hasdev.extra.PATH");

                    // Autoplay downloaded file if required
                    boolean autoplay = intent.getBooleanExtra("com.lansarex.hasdev.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.lansarex.hasdev.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Updater broadcasts have no current-file check. Only membership in
                    // pendingDownloads decides whether the counter is decremented.
                    boolean hadPendingDownload = false;
                    if (isPendingDownload(key)) {
                        // This download is managed by the Service
                        hadPendingDownload = true;
                    }

                    // This download was managed by the Service and is still pending
                    if (hadPendingDownload) {
                        // Remove file from 'pending download' list and clear list if it's empty
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Broadcast Intent that download has finished
                        broadcastDownloaded(key, path);

                        // Decrement the number of active downloads
                        --activeDownloads;

                        // If no active downloads remain, return Service to background and request a save
                        if (activeDownloads <= 0) {
                            // Reset to 0 so decrementing does not end up negative
                            activeDownloads = 0;

                            // Request that current cache maps are saved
                            saveCurrentCache();

                            // Return service to background
                            stopForeground(true);
                        }
                    } else {
                        // This download was not managed by the Service -- pass along DOWNLOADED broadcast
                        broadcastDownloaded(key, path);
                    }
                }

                return;
            }

            // Updater has cancelled merging cached item
            if ("com.lansarex.hasdev.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.lansarex.hasdev.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Keys not in pendingDownloads are ignored entirely, and no AudioCache
                    // broadcast is sent for them.
                    if (isPendingDownload(key)) {
                        // Remove file from 'pending download' list and clear list if it's empty
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Decrement the number of active downloads
                        --activeDownloads;

                        // If no active downloads remain, return Service to background and request a save
                        if (activeDownloads <= 0) {
                            // Reset to 0 so decrementing does not end up negative
                            activeDownloads = 0;

                            // Request that current cache maps are saved
                            saveCurrentCache();

                            // Return service to background
                            stopForeground(true);
                        }
                    }
                }

                return;
            }

            // Updater has errored/aborted merging cached item
            if ("com.lansarex.hasdev.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.lansarex.hasdev.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        // Remove file from 'pending download' list and clear list if it's empty
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Decrement the number of active downloads
                        --activeDownloads;

                        // If no active downloads remain, return Service to background and request a save
                        if (activeDownloads <= 0) {
                            // Reset to 0 so decrementing does not end up negative
                            activeDownloads = 0;

                            // Request that current cache maps are saved
                            saveCurrentCache();

                            // Return service to background
                            stopForeground(true);
                        }
                    }
                }

                return;
            }
        }
    }

    // Receiver used to listen for signals from AudioCacheSaver
    private AudioCacheSaverReceiver saverReceiver = null;
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Saver has successfully saved the current cache
            if ("com.lansarex.hasdev.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // Ignore if broadcast is not for the file we're interested in
                String filename = intent.getStringExtra("com.lansarex.hasdev.extra.FILENAME");
                // Results are accepted only for the file this instance asked to save. Broadcasts
                // from other saves, or arriving after savingFilename was reset, are ignored.
                if (filename != null && filename.equals(savingFilename)) {
                    // Reset save mark
                    lastSaveTime = System.currentTimeMillis();

                    // Broadcast AudioCacheService save
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.lansarex.hasdev.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.lansarex.hasdev.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);

                    // Reset saving filename
                    savingFilename = "";

                    // Check pendingLoad to see if we should initiate a load now
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        // A deferred load starts once the save ends, whatever the outcome.
                        // pendingLoad is cleared after the call, and startLoader also clears it
                        // when the names match.
                        startLoader(pendingLoad);
                        pendingLoad = "";
                    }
                }

                return;
            }

            // Saver has cancelled saving the current cache
            if ("com.lansarex.hasdev.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // Ignore if broadcast is not for the file we're interested in
                String filename = intent.getStringExtra("com.lansarex.hasdev.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Broadcast AudioCacheService cancellation
                    broadcastCancelled(filename);

                    // Reset saving filename
                    savingFilename = "";

                    // Check pendingLoad to see if we should initiate a load now
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        startLoader(pendingLoad);
                        pendingLoad = "";
                    }
                }

                return;
            }

            // Saver has errored/aborted saving the current cache
            if ("com.lansarex.hasdev.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // Ignore if broadcast is not for the file we're interested in
                String filename = intent.getStringExtra("com.lansarex.hasdev.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Broadcast AudioCacheService error
                    broadcastError();

                    // Reset saving filename
                    savingFilename = "";

                    // Check pendingLoad to see if we should initiate a load now
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        startLoader(pendingLoad);
                        pendingLoad = "";
                    }
                }

                return;
            }
        }
    }

    // Receiver used to listen for signals from AudioCacheLoader
    private AudioCacheLoaderReceiver loaderReceiver = null;
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Loader has successfully loaded the current cache
            if ("com.lansarex.hasdev.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // Get filename from broadcast Intent
                String filename = intent.getStringExtra("com.lansarex.hasdev.extra.FILENAME");

                // Get command to discard prior cache map
                boolean mergeAndDelete = intent.getBooleanExtra("com.lansarex.hasdev.extra.MERGE_AND_DELETE", false);

                // Ignore if no filename was received
                if (filename != null && filename.length() > 0) {
                    // With MERGE_AND_DELETE, filename names a prior cache file whose map is folded
                    // into the current one. currentFilename itself is rejected here.
                    if (mergeAndDelete) {
                        boolean isValidOperation = false;
                        if (filename.length() > 0 && (!filename.equals(currentFilename))) {
                            // A map for the prior file must already be registered in cacheMaps.
                            // Otherwise nothing changes and no LOADED broadcast is sent.
                            AudioCacheMap replacement = getCacheMap(filename);
                            if (replacement != null) {
                                // Prepare listeners for replaced cache map
                                replacement.deleteListener = deleteListener;
                                replacement.statusListener = internalStatusListener;

                                // Merge replacement map with current map
                                if (replacement != cacheMap && cacheMap != null) {
                                    // The replacement map absorbs the current map's entries and
                                    // then becomes cacheMap, so this service's listeners must be
                                    // attached first.
                                    replacement.merge(cacheMap);
                                }
                                cacheMap = replacement;

                                // Map the current filename to the merged cache map
                                putCacheMap(currentFilename, cacheMap);

                                // Start deletion of prior cache meta file
                                File priorMetaFile = getFileStreamPath(filename);
                                final String priorMetaFilename = priorMetaFile.getAbsolutePath();
                                if (priorMetaFile.exists()) {
                                    // The callback ignores the result, so a failed delete leaves
                                    // the prior meta file on disk with no broadcast.
                                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean success) {
                                            // Nothing to do once the prior meta file is deleted
                                        }
                                    });
                                    deleter.execute(priorMetaFilename);
                                }

                                // Ensure prior filename is no longer linked to a CacheMap
                                markNotFound(AudioCacheService.this, filename);
                                if (filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }

                                // Mark this as a valid operation
                                isValidOperation = true;
                            }
                        }

                        if (isValidOperation) {
                            // Mark behaviour change time
                            lastChangeTime = System.currentTimeMillis();

                            // Broadcast AudioCacheService load
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A plain LOAD result is applied only for the current file. Passing true
                        // merges the current in-memory map into the loaded one.
                        if (filename.equals(currentFilename)) {
                            setCurrentCache(filename, true);

                            // Reset pendingLoad if it corresponds with this filename
                            if (filename.equals(pendingLoad)) {
                                pendingLoad = "";
                            }

                            // Mark behaviour change time
                            lastChangeTime = System.currentTimeMillis();

                            // Broadcast AudioCacheService load
                            broadcastLoaded(filename);

                            // Reset loading filename
                            loadingFilename = "";
                        }
                    }
                }

                return;
            }

            // Loader has cancelled loading the current cache
            if ("com.lansarex.hasdev.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Ignore if broadcast is not for the file we're interested in
                String filename = intent.getStringExtra("com.lansarex.hasdev.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    // Broadcast AudioCacheService cancellation
                    broadcastCancelled(filename);

                    // Reset loading filename
                    loadingFilename = "";
                }

                return;
            }

            // Loader could not find the cache meta file
            if ("com.lansarex.hasdev.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // Get filename from broadcast Intent
                String filename = intent.getStringExtra("com.lansarex.hasdev.extra.FILENAME");

                // Get action, since we may need to handle existing maps with a different workflow
                boolean mergeAndDelete = intent.getBooleanExtra("com.lansarex.hasdev.extra.MERGE_AND_DELETE", false);
                // markNotFound ignores a null or empty name, so a missing FILENAME extra is
                // harmless here.
                if (mergeAndDelete) {
                    // If working with existing maps, we want to simply mark the filename as not being found so the map can be deleted
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    // Ignore if broadcast is not for the file we're interested in
                    if (filename != null && filename.equals(loadingFilename)) {
                        // Broadcast AudioCacheService error
                        broadcastError();

                        // Reset loading filename
                        loadingFilename = "";
                    }
                }

                return;
            }

            // Loader has errored/aborted loading the current cache
            if ("com.lansarex.hasdev.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Get filename from broadcast Intent
                String filename = intent.getStringExtra("com.lansarex.hasdev.extra.FILENAME");

                // Get action, since we may need to handle existing maps with a different workflow
                boolean mergeAndDelete = intent.getBooleanExtra("com.lansarex.hasdev.extra.MERGE_AND_DELETE", false);
                // Errors on the merge path are dropped without a broadcast.
                if (!mergeAndDelete) {
                    // Ignore if broadcast is not for the file we're interested in
                    if (filename != null && filename.equals(loadingFilename)) {
                        // Broadcast AudioCacheService error
                        broadcastError();

                        // Reset loading filename
                        loadingFilename = "";
                    }
                }

                return;
            }
        }
    }

    // Mappings of cache filename to cache map instances
    private static Map<String,AudioCacheMap> cacheMaps;

    // Records metadata of files downloaded and their local URIs
    AudioCacheMap cacheMap = null;

    // Listener interface for monitoring changes in cached file status
    private CacheStatusHost.StatusListener externalStatusListener = null;

    // Pending downloads with statuses monitored by caller component
    private Set<String> pendingDownloads = null;

    // Cache filename associated with current cacheMap
    String currentFilename = "";

    // Cache filename to load once the current save finishes
    private String pendingLoad = "";

    // Filename currently being saved
    private String savingFilename = null;

    // Filename currently being loaded
    private String loadingFilename = null;

    // Times of the last cacheMap change and the last save
    private long lastChangeTime = 0;
    /**
     * Both times start at 0, so hasUnsavedChanges is false until a status change sets
     * lastChangeTime.
     */
    private long lastSaveTime = 0;

    // Receivers for file download and cache update broadcasts
    private FileDownloaderReceiver downloaderReceiver = null;
    private AudioCacheUpdaterReceiver updaterReceiver = null;
    LocalBroadcastManager broadcastManager = null;

    @Override
    public void onCreate() {
        super.onCreate();

        // Get local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Initialize notificationManager
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Create Notification Channel on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            // The "audio_cache" id must match the id passed to NotificationCompat.Builder in
            // getNotificationBuilder.
            NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Every cache map keeps its files under this service's cache dir
        AudioCacheMap.setDirectory(this);

        // Start listening for status updates from file cache
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        cacheMap.statusListener = internalStatusListener;

        // Start FileDownloader Broadcast Listener
        if (downloaderReceiver == null) {
            IntentFilter ifDownloader = new IntentFilter("com.lansarex.hasdev.FileDownloader.broadcast.DOWNLOADED");
            ifDownloader.addAction("com.lansarex.hasdev.FileDownloader.broadcast.DOWNLOADING");
            ifDownloader.addAction("com.lansarex.hasdev.FileDownloader.broadcast.PROGRESS");
            ifDownloader.addAction("com.lansarex.hasdev.FileDownloader.broadcast.CANCELLED");
            ifDownloader.addAction("com.lansarex.hasdev.FileDownloader.broadcast.ERROR");
            ifDownloader.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(
                        downloaderReceiver,
                        ifDownloader
                );
            }
        }

        // Start AudioCacheSaver Broadcast Listener
        if (saverReceiver == null) {
            IntentFilter ifSaver = new IntentFilter("com.lansarex.hasdev.AudioCacheSaver.broadcast.SAVED");
            ifSaver.addAction("com.lansarex.hasdev.AudioCacheSaver.broadcast.CANCELLED");
            ifSaver.addAction("com.lansarex.hasdev.AudioCacheSaver.broadcast.ERROR");
            ifSaver.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(
                        saverReceiver,
                        ifSaver
                );
                // The filename markers start as null and become "" only when the receiver
                // registers. Both values fail equals against a real filename.
                savingFilename = "";
            }
        }

        // Start AudioCacheLoader Broadcast Listener
        if (loaderReceiver == null) {
            IntentFilter ifLoader = new IntentFilter("com.lansarex.hasdev.AudioCacheLoader.broadcast.LOADED");
            ifLoader.addAction("com.lansarex.hasdev.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            ifLoader.addAction("com.lansarex.hasdev.AudioCacheLoader.broadcast.CANCELLED");
            ifLoader.addAction("com.lansarex.hasdev.AudioCacheLoader.broadcast.ERROR");
            ifLoader.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(
                        loaderReceiver,
                        ifLoader
                );
                loadingFilename = "";
            }
        }

        // Start AudioCacheUpdater Broadcast Listener
        if (updaterReceiver == null) {
            IntentFilter ifUpdater = new IntentFilter("com.lansarex.hasdev.AudioCacheUpdater.broadcast.SAVED");
            ifUpdater.addAction("com.lansarex.hasdev.AudioCacheUpdater.broadcast.CANCELLED");
            ifUpdater.addAction("com.lansarex.hasdev.AudioCacheUpdater.broadcast.ERROR");
            ifUpdater.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(
                        updaterReceiver,
                        ifUpdater
                );
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Both the intent and its action are dereferenced without checks. Returning
        // START_NOT_STICKY means the system will not restart the service with a null intent.
        String action = intent.getAction();

        // Nothing to do for START
        if (action.equals("com.lansarex.hasdev.AudioCache.action.START")) {
        }

        // Save cache map to device storage
        if (action.equals("com.lansarex.hasdev.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.lansarex.hasdev.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file. If both are empty,
            // startSaver and startLoader do nothing.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.lansarex.hasdev.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED, the save is skipped unless a status change happened after the
            // last successful save.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        }

        // Load cache meta file from device storage
        if (action.equals("com.lansarex.hasdev.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.lansarex.hasdev.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            startLoader(filename);
        }

        // Nothing to do for SET_ITEM
        if (action.equals("com.lansarex.hasdev.AudioCache.action.SET_ITEM")) {
        }

        // Download file from URI into local storage (add to cache)
        if (action.equals("com.lansarex.hasdev.AudioCache.action.DOWNLOAD")) {
            // Retrieve URI received via intent
            String fromUri = intent.getStringExtra("com.lansarex.hasdev.extra.FROM_URI");
            boolean overwriteExistingItem = intent.getBooleanExtra("com.lansarex.hasdev.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.lansarex.hasdev.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.lansarex.hasdev.extra.AUTOPLAY_INTENT");

            // Perform download
            download(fromUri, overwriteExistingItem, autoplay, autoplayIntent);
        }

        // Delete the specified file from the local cache
        if (action.equals("com.lansarex.hasdev.AudioCache.action.DELETE")) {
            // Retrieve URI received via intent
            String fromUri = intent.getStringExtra("com.lansarex.hasdev.extra.FROM_URI");

            // Execute deletion task if valid fromUri received
            deleteCached(fromUri);
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * Each call adds one to activeDownloads and re-posts the shared notification id. Terminal
     * downloader or updater broadcasts take the count back down, and so does download() when it
     * starts no download.
     */
    private void startDownloadForeground(Notification notification) {
        // Increment active downloads count
        ++activeDownloads;

        // Move service to foreground
        startForeground(R.id.audio_download_notification, notification);
    }

    private void saveCurrentCache() {
        if (hasUnsavedChanges()) {
            // This saves under currentFilename. An empty currentFilename makes startSaver do
            // nothing, and hasUnsavedChanges stays true.
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * This bypasses the change check and always attempts a save of the current map.
     */
    final void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null) {
            // Validate filename has changed before going forward with save
            if (!filename.equals(savingFilename)) {
                // Build Intent for starting AudioCacheSaver
                Intent saverIntent = new Intent(this, AudioCacheSaver.class);

                // Register the map under the filename
                AudioCacheService.putCacheMap(filename, cacheMap);

                // Add Extra which tells saver which filename to save to
                saverIntent.putExtra("com.lansarex.hasdev.extra.FILENAME", filename);

                // Start AudioCacheSaver service
                savingFilename = filename;
                ContextCompat.startForegroundService(this, saverIntent);
            }
        }
    }

    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0) {
            // Loads of the name already loading are dropped, as with saves. Unlike the saver, the
            // loader is started with plain startService.
            if (!filename.equals(loadingFilename)) {
                // Build Intent for starting AudioCacheLoader
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);

                // Put filename in Intent, so loader will load the correct map
                loaderIntent.putExtra("com.lansarex.hasdev.extra.FILENAME", filename);

                // Start AudioCacheLoader
                loadingFilename = filename;
                startService(loaderIntent);

                // Reset if this was the pending load
                if (filename.equals(pendingLoad)) {
                    pendingLoad = "";
                }
            }
        }
    }

    /**
     * A null map removes the entry, and a null or empty filename is ignored. ConcurrentHashMap
     * rejects null keys and values, so both are filtered before it is used.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an unknown, empty or null name, or when no map was ever registered.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap result = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            result = cacheMaps.get(filename);
        }
        return result;
    }

    /**
     * With no registered map, a blank map becomes current at once and a load is started. The
     * LOADED broadcast later calls back here with isUsingMemoryCopy true.
     */
    final void setCurrentCache(String filename, boolean isUsingMemoryCopy) {
        // Check if a cached copy of the cache map exists (may avoid reload from storage)
        AudioCacheMap newCache = getCacheMap(filename);
        if (newCache == null) {
            // Set a new instance of cacheMap, since any old copy will remain in the static location
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
            cacheMap.statusListener = internalStatusListener;

            // Register this brand-new cache map so its copy is in static area
            putCacheMap(filename, cacheMap);

            // Load Cache Map into memory
            startLoader(filename);
        } else {
            // Update listeners and set as current cacheMap
            newCache.deleteListener = deleteListener;
            newCache.statusListener = internalStatusListener;

            // Merge newCache with existing cacheMap
            if (isUsingMemoryCopy && cacheMap != null && newCache != cacheMap) {
                // The map being replaced is merged into the registered one only when
                // isUsingMemoryCopy is true. When it is false, the old in-memory entries are
                // dropped from the current view.
                newCache.merge(cacheMap);
            }

            // Finish setting up new cacheMap
            cacheMap = newCache;
        }

        // currentFilename is updated on both paths, after the map is swapped.
        currentFilename = filename;
    }

    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * ArraySet ignores duplicates, so adding the same URI twice leaves one entry.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    final boolean isPendingDownload(String fromUri) {
        boolean result = false;
        if (pendingDownloads != null && fromUri != null) {
            result = pendingDownloads.contains(fromUri);
        }
        return result;
    }

    public final boolean download(String fromUri) {
        return download(fromUri, false, false, null);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Returns true if the URI is already pending, already cached with its file on disk, or a
     * download was started. Returns false for a null map or empty URI, or when NetworkUtils
     * reports no network.
     */
    public final boolean download(String fromUri, boolean overwriteExistingItem, boolean autoplay, PendingIntent autoplayIntent) {
        boolean result = false;

        // Prevent repeat downloads
        if (isPendingDownload(fromUri)) {
            // A repeat request returns true without touching the counter or the notification.
            result = true;
        } else {
            // Move service to foreground on starting Notification
            startDownloadForeground(getNotificationBuilder().setContentText("").build());

            // Check that current cache map and URI are valid
            if (cacheMap != null && fromUri != null && (fromUri.length() > 0)) {
                // Check if the item has already been downloaded
                if (!overwriteExistingItem && cacheMap.isDownloaded(fromUri)) {
                    // Verify the file exists on disk and re-broadcast download as complete if so
                    String alreadyInCachePath = cacheMap.getPath(fromUri);
                    // The download restarts below when the recorded path no longer exists on disk,
                    // even though isDownloaded reported true.
                    File alreadyInCacheFile = new File(alreadyInCachePath);
                    if (alreadyInCacheFile.exists()) {
                        // Mark item as ready in CacheMap
                        cacheMap.setStatus(fromUri, CacheItem.Status.READY);

                        // Report that this item is already downloaded
                        broadcastAlreadyInCache(fromUri, alreadyInCachePath);

                        // Not pending download because already available
                        result = true;
                    }
                }

                // Start download if not already downloaded and downloading is available
                if (!result && NetworkUtils.isAvailable()) {
                    // Add download to cacheMap and set file as queued
                    cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);

                    // Make sure the cache directory exists
                    File cacheDirectory = new File(cacheMap.getDirectory());
                    cacheDirectory.mkdirs();

                    // Generate filename and tie it to URI in cacheMap
                    String filename = cacheMap.generateFilename(fromUri);
                    // The filename must be set before getPath is read for TO_PATH.
                    cacheMap.setFilename(fromUri, filename);

                    // Prepare Intent for calling FileDownloader
                    Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                    intent.putExtra("com.lansarex.hasdev.extra.FROM_URI", fromUri);
                    intent.putExtra("com.lansarex.hasdev.extra.TO_PATH", cacheMap.getPath(fromUri));
                    intent.putExtra("com.lansarex.hasdev.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.lansarex.hasdev.extra.AUTOPLAY", autoplay);
                    // The downloader echoes this name back. It is what the receiver compares
                    // against currentFilename.
                    intent.putExtra("com.lansarex.hasdev.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    intent.putExtra("com.lansarex.hasdev.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra("com.lansarex.hasdev.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    // OVERWRITE is always false for the downloader. The overwrite choice is made
                    // here, before the request is sent.
                    intent.putExtra("com.lansarex.hasdev.extra.OVERWRITE", false);

                    ArrayList<String> unacceptable = new ArrayList<>();
                    unacceptable.add("text/html");
                    // A response typed text/html is listed as unacceptable to the downloader.
                    intent.putStringArrayListExtra("com.lansarex.hasdev.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                    // Start FileDownloader and add file to pending downloads
                    startService(intent);
                    // The URI is marked pending only after the downloader is started.
                    addPendingDownload(fromUri);

                    // Download has been started
                    result = true;
                }
            }

            // No download was started, so take back the count and leave the foreground if none is left
            if (!isPendingDownload(fromUri)) {
                --activeDownloads;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    stopForeground(true);
                }
            }
        }

        return result;
    }

    public final boolean deleteCached(final String filename) {
        boolean result = false;
        // Deletion is attempted only when NetworkUtils reports a network and the item is marked
        // downloaded. Otherwise it returns false.
        if (cacheMap != null && filename != null && filename.length() > 0 && NetworkUtils.isAvailable()) {
            if (cacheMap.isDownloaded(filename)) {
                final String cachePath = cacheMap.getPath(filename);
                if (cachePath != null && cachePath.length() > 0) {
                    File file = new File(cachePath);
                    if (file.exists()) {
                        // Forward deletion request to FileDeleter
                        final AudioCacheMap deletingMap = cacheMap;
                        FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                            @Override
                            public void onDeleted(boolean success) {
                                // The callback updates the map the item was deleted from, even if
                                // the service has since switched maps or been destroyed.
                                if (success) {
                                    deletingMap.setDownloaded(filename, false);
                                    deletingMap.setStatus(filename, CacheItem.Status.READY);
                                    broadcastDeleted(filename, cachePath);
                                } else {
                                    broadcastError(filename, AudioCacheService.this.getString(R.string.unable_to_delete_file, cachePath));
                                }
                            }
                        });
                        deleter.execute(cachePath);
                    } else {
                        cacheMap.setDownloaded(filename, false);
                        cacheMap.setStatus(filename, CacheItem.Status.READY);
                    }
                }

                // Returns true for any downloaded item, even one with an empty path where nothing
                // was done.
                result = true;
            }
        }
        return result;
    }

    public final String getCachePath() {
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getDirectory();
        }
        return result;
    }

    /**
     * Falls back to CacheItem.empty() instead of null when no map is set.
     */
    public final CacheItem getCacheItem(String filename) {
        CacheItem result;
        if (cacheMap != null) {
            result = cacheMap.getItem(filename);
        } else {
            result = CacheItem.empty();
        }
        return result;
    }

    /**
     * This reports only whether the key is present in the map, not its status.
     */
    public final boolean isItemReady(String filename) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.hasKey(filename);
        }
        return result;
    }

    public final boolean containsItem(String filename) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.isDownloaded(filename);
        }
        return result;
    }

    public final void setItemFlag(String filename, boolean status) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(filename, status);
        }
    }

    public final void setItemSize(String filename, int size) {
        if (cacheMap != null) {
            cacheMap.setSize(filename, size);
        }
    }

    public final void setItemStatus(String filename, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(filename, status);
        }
    }

    public final void setItemStatus(String filename, int duration, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setDurationAndStatus(filename, duration, status);
        }
    }

    public final String getItemPath(String filename) {
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getPath(filename);
        }
        return result;
    }

    public final String getItemFilename(String key) {
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getFilename(key);
        }
        return result;
    }

    // Alert host about cache deletion success or failure
    private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public void onDeleted(String fromUri, String path, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, path);
            } else {
                broadcastError(fromUri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    // Pass messages received from CacheMap onto the external status listener
    private CacheStatusHost.StatusListener internalStatusListener = new CacheStatusHost.StatusListener() {
        @Override
        public void onStatusChanged(String stringId, CacheItem.Status status) {
            // Mark behaviour change time
            lastChangeTime = System.currentTimeMillis();

            // Broadcast AudioCacheService received status update
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.lansarex.hasdev.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.lansarex.hasdev.extra.STATUS", status.name());
            broadcastIntent.putExtra("com.lansarex.hasdev.extra.FILE", stringId);
            broadcastManager.sendBroadcast(broadcastIntent);

            // Report status update to any external (to Service) listener
            if (externalStatusListener != null) {
                externalStatusListener.onStatusChanged(stringId, status);
            }
        }
    };

    @Override
    public void setStatusListener(CacheStatusHost.StatusListener listener) {
        externalStatusListener = listener;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save, so this instance never sees that
        // save's result.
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

        // Execute save to device if changes made to cache map
        saveCurrentCache();

        // Deregister listeners from cacheMap
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again later.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new BinderService<>(this);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.lansarex.hasdev.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lansarex.hasdev.extra.FROM_URI", fromUri);
        intent.putExtra("com.lansarex.hasdev.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String alreadyInCachePath) {
        Intent intent = new Intent();
        intent.setAction("com.lansarex.hasdev.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lansarex.hasdev.extra.FROM_URI", fromUri);
        intent.putExtra("com.lansarex.hasdev.extra.TO_PATH", alreadyInCachePath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        // Queue up loaded Intent
        Intent intent = new Intent();
        intent.setAction("com.lansarex.hasdev.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lansarex.hasdev.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        // Queue up cancelled Intent
        Intent intent = new Intent();
        intent.setAction("com.lansarex.hasdev.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lansarex.hasdev.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.lansarex.hasdev.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lansarex.hasdev.extra.FROM_URI", fromUri);
        intent.putExtra("com.lansarex.hasdev.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The FILE extra is empty and no ERROR_MESSAGE is sent.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.lansarex.hasdev.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lansarex.hasdev.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The message goes in ERROR_MESSAGE and the item key goes in FILE.
     */
    final void broadcastError(String filename, String errorMessage) {
        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction("com.lansarex.hasdev.AudioCache.broadcast.ERROR");
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcast.putExtra("com.lansarex.hasdev.extra.ERROR_MESSAGE", errorMessage);
        errorBroadcast.putExtra("com.lansarex.hasdev.extra.FILE", filename);
        broadcastManager.sendBroadcast(errorBroadcast);
    }

    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            // Get internal preferences
            final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                // Mark filename as not having a map/not created
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // For example the file "cache_a" is stored as boolean key "notfound_cache_a"
                    // set to true in the "AudioCacheService" preferences. apply() writes it
                    // asynchronously.
                    String notFoundKey = "notfound_" + filename;
                    editor.putBoolean(notFoundKey, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Size passed to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }
}
