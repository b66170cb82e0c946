/*
 * Keeps the state of cached downloads, keyed by URI, in an access-ordered LinkedHashMap, so reads
 * through get and writes both move an entry to the most recently used end. Setters go through
 * obtain, which creates a missing entry and, through put, evicts from the least recently used end,
 * deleting the files of evicted downloaded entries on a background task. Status changes reach
 * statusListener after the lock is released. write and read round-trip the entries as a JSON array
 * in recency order.
 */
package com.lansarex.hasdev;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps a download's URI (the key) to its CacheItem, holding at most size entries: adding one past
 * that drops the least recently used entry and deletes its downloaded file.
 */
public class AudioCacheMap {
    /**
     * With size 0, put still keeps the key it has just added, so this shared map holds at most one
     * entry, the latest.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface CacheDeleteListener {
        void onDeleted(String fromUri, String path, boolean success);
    }

    // The folder of every map's files, under the app's cache dir; see setDirectory
    private static String directory = "";

    /**
     * Read into a local before use, so the null check and the call see the same listener.
     */
    public CacheStatusHost.StatusListener statusListener = null;
    public CacheDeleteListener deleteListener = null;

    private final int size;
    // Access order: the first entry is the least recently used
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int size, CacheDeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    static void setDirectory(Context context) {
        directory = new File(context.getCacheDir(), "audio").getAbsolutePath();
    }

    public String getDirectory() {
        return directory;
    }

    public synchronized boolean hasKey(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        // items.get counts as a use and moves the entry to the most recent end. A missing key gets
        // a detached empty item and leaves the map unchanged.
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        obtain(key).downloaded = downloaded;
    }

    public synchronized void setSize(String key, int size) {
        obtain(key).size = size;
    }

    public synchronized void setFilename(String key, String filename) {
        obtain(key).filename = filename;
    }

    public synchronized String getFilename(String key) {
        return getItem(key).filename;
    }

    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            obtain(key).status = status;
        }
        // Called after the synchronized block ends, so the listener never runs while holding this
        // map's monitor.
        notifyStatus(key, status);
    }

    public void setDurationAndStatus(String key, int duration, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = obtain(key);
            item.duration = duration;
            item.status = status;
        }
        notifyStatus(key, status);
    }

    private void notifyStatus(String key, CacheItem.Status status) {
        CacheStatusHost.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * The directory joined with the key's file name; "" when the key has none.
     */
    public synchronized String getPath(String key) {
        String filename = getFilename(key);
        return filename.isEmpty() ? "" : new File(directory, filename).getAbsolutePath();
    }

    /**
     * A file name made from the key's last path segment, keeping its extension, that no other key
     * of this map uses.
     */
    public synchronized String generateFilename(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null || name.isEmpty()) {
            name = "audio";
        }
        // Any character other than a letter, digit, dot, underscore or hyphen becomes an
        // underscore, e.g. "my song.mp3" becomes "my_song.mp3".
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String result = name;
        for (int i = 1; isFilenameTaken(result, key); i++) {
            result = base + "_" + i + extension;
        }
        return result;
    }

    private boolean isFilenameTaken(String filename, String key) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // The key's own entry is skipped, so generating a name again for a key that already
            // holds it returns that same name.
            if (!entry.getKey().equals(key) && entry.getValue().filename.equals(filename)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The other map's entries come in and replace this map's entries of the same key.
     */
    public synchronized void merge(AudioCacheMap other) {
        // Both monitors are held so other can't change during the copy. The CacheItem objects are
        // shared, not copied, so later setters on either map change both, and the usual eviction
        // applies to this map.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                put(entry.getKey(), entry.getValue());
            }
        }
    }

    // The key's item, added (and the least recently used dropped past size) when missing
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            put(key, item);
        }
        return item;
    }

    private void put(String key, CacheItem item) {
        // Putting an existing key replaces its item and moves it to the recent end, and a new key
        // lands there too, so the iterator below starts at the least recently used entry.
        items.put(key, item);
        Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
        // Example with size 2 and entries A, B: putting C gives A, B, C; A is removed and, if
        // downloaded, its file deleted, leaving B, C. The new key is skipped, so it survives even
        // when size is 0.
        while (items.size() > size && eldest.hasNext()) {
            Map.Entry<String, CacheItem> entry = eldest.next();
            if (entry.getKey().equals(key)) {
                continue;
            }
            eldest.remove();
            if (entry.getValue().downloaded) {
                // The path is built now from the static directory; only the deletion itself runs
                // later on a FileDeleter task.
                deleteFile(entry.getKey(), new File(directory, entry.getValue().filename).getAbsolutePath());
            }
        }
    }

    private void deleteFile(final String key, final String path) {
        new FileDeleter(new FileDeleter.DeleteCallback() {
            @Override
            public void onDeleted(boolean success) {
                // Read when the deletion finishes, on the main thread, so a listener set after the
                // eviction still hears of it.
                CacheDeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleted(key, path, success);
                }
            }
        }).execute(path);
    }

    /**
     * Writes the entries, least recently used first, as JSON.
     */
    public synchronized void write(OutputStream out) throws IOException {
        try {
            JSONArray json = new JSONArray();
            // Iterates least recently used first, and read re-adds entries in file order, so a
            // round trip keeps the recency order.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(new JSONObject()
                        .put("key", entry.getKey())
                        .put("filename", item.filename)
                        .put("size", item.size)
                        .put("duration", item.duration)
                        .put("downloaded", item.downloaded)
                        .put("status", item.status.name()));
            }
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Adds the entries that write wrote; IOException when they can't be read.
     */
    public synchronized void read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        try {
            // Decoded only after the whole stream is buffered. Every field is required, and an
            // unknown status name makes valueOf throw IllegalArgumentException, which is reported
            // like a JSON error, as IOException.
            JSONArray json = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < json.length(); i++) {
                JSONObject entry = json.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.filename = entry.getString("filename");
                item.size = entry.getInt("size");
                item.duration = entry.getInt("duration");
                item.downloaded = entry.getBoolean("downloaded");
                item.status = CacheItem.Status.valueOf(entry.getString("status"));
                // Added through put, so a repeated key replaces its earlier item and entries
                // beyond size are evicted as they arrive, deleting the files of downloaded ones.
                put(entry.getString("key"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
