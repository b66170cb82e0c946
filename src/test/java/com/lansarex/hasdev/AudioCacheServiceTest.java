/*
 * Drives AudioCacheService under Robolectric through its bound interface and its start commands,
 * and checks the item map, the status listener, the local broadcasts and the files in the app
 * cache directory. Each test binds a fresh service with bind. A Host built before the calls
 * records the broadcasts, and await then waits for them. cachedFile plants a downloaded entry and
 * a real file, so deletion and eviction can be seen on disk. The last test uses AudioCacheMap
 * alone, merging two maps and passing one through write and read.
 */
package com.lansarex.hasdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Shared prefix of the action and broadcast names; CacheWorkersTest imports it along with
     * bind.
     */
    static final String PREFIX = "com.lansarex.hasdev.AudioCache.";
    static final String KEY = "http://localhost/a.mp3";

    /**
     * Creates the service and unwraps the BinderService that onBind returns; the unchecked cast
     * throws ClassCastException if onBind ever returns another binder type.
     */
    @SuppressWarnings("unchecked")
    static AudioCacheService bind() {
        return ((BinderService<AudioCacheService>) Robolectric.buildService(AudioCacheService.class).create().get()
                .onBind(new Intent())).getService();
    }

    @Test
    public void boundCallsReachTheMapAndTheStatusListener() throws Exception {
        // Built before the service calls, so its receiver is already registered when the status
        // broadcasts are sent.
        Host host = new Host(PREFIX + "broadcast.STATUS_CHANGE");
        AudioCacheService service = bind();
        List<String> heard = new ArrayList<>();
        ((CacheStatusHost) service).setStatusListener((id, status) -> heard.add(id + " " + status));

        // Two status changes, the second also setting duration 42, should give two listener calls
        // and two STATUS_CHANGE broadcasts; await with count 2 returns the second, hence
        // DOWNLOADING.
        service.setItemStatus(KEY, CacheItem.Status.QUEUED);
        service.setItemStatus(KEY, 42, CacheItem.Status.DOWNLOADING);
        assertEquals(List.of(KEY + " QUEUED", KEY + " DOWNLOADING"), heard);
        assertEquals("DOWNLOADING", host.await(PREFIX + "broadcast.STATUS_CHANGE", 2).getStringExtra("com.lansarex.hasdev.extra.STATUS"));
        assertEquals(42, service.getCacheItem(KEY).duration);
        // A status alone is expected to make the item ready but not contained, with an empty path;
        // containsItem turns true only after setItemFlag below.
        assertTrue(service.isItemReady(KEY));
        assertFalse(service.containsItem(KEY));
        assertEquals("", service.getItemPath(KEY));

        service.setItemFlag(KEY, true);
        assertTrue(service.containsItem(KEY));
        // An unknown key is expected to give an item that is READY and not downloaded, rather than
        // null.
        assertFalse(service.getCacheItem("http://localhost/unknown.mp3").downloaded);
        assertEquals(CacheItem.Status.READY, service.getCacheItem("http://localhost/unknown.mp3").status);
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception {
        Host host = new Host(PREFIX + "broadcast.DELETED");
        AudioCacheService service = bind();
        File file = cachedFile(service, KEY, "a.mp3");
        // The path comes from the filename given in cachedFile, placed under the audio folder of
        // the cache directory.
        assertEquals(new File(host.app.getCacheDir(), "audio/a.mp3").getPath(), file.getPath());

        // DELETE arrives as a start command that names the item by its URI; the DELETED broadcast
        // reports the removed file in TO_PATH.
        service.onStartCommand(new Intent(PREFIX + "action.DELETE").putExtra("com.lansarex.hasdev.extra.FROM_URI", KEY), 0, 1);

        assertEquals(file.getPath(), host.await(PREFIX + "broadcast.DELETED").getStringExtra("com.lansarex.hasdev.extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.containsItem(KEY));
    }

    @Test
    public void aFullMapDropsItsLeastRecentlyUsedFile() throws Exception {
        Host host = new Host(PREFIX + "broadcast.DELETED");
        AudioCacheService service = bind();
        // Two entries fill this map, so the third key added below has to evict one.
        AudioCacheService.putCacheMap("small", new AudioCacheMap(2, null));
        service.setCurrentCache("small", false);
        File oldest = cachedFile(service, "http://localhost/1.mp3", "1.mp3");
        File used = cachedFile(service, "http://localhost/2.mp3", "2.mp3");
        // Reading item 1 makes it the most recently used. The use order becomes 2 then 1, so item
        // 2 is dropped even though it was added later.
        service.getCacheItem("http://localhost/1.mp3");

        // Even a bare QUEUED status for a third key overflows the map and deletes item 2's file.
        service.setItemStatus("http://localhost/3.mp3", CacheItem.Status.QUEUED);

        assertEquals("http://localhost/2.mp3", host.await(PREFIX + "broadcast.DELETED").getStringExtra("com.lansarex.hasdev.extra.FROM_URI"));
        assertFalse(used.exists());
        assertTrue(oldest.exists());
        assertFalse(service.isItemReady("http://localhost/2.mp3"));
        assertTrue(service.isItemReady("http://localhost/1.mp3"));
    }

    @Test
    public void mapsMergeNewerEntriesAndReadBackWhatTheyWrite() throws Exception {
        // loaded has an ERROR entry for KEY and a second, unrelated entry; memory has KEY
        // downloaded, with duration 7 and a filename generated from its URL.
        AudioCacheMap loaded = new AudioCacheMap(10, null);
        loaded.setStatus(KEY, CacheItem.Status.ERROR);
        loaded.setFilename("http://localhost/old.ogg", "old.ogg");
        AudioCacheMap memory = new AudioCacheMap(10, null);
        memory.setDurationAndStatus(KEY, 7, CacheItem.Status.DOWNLOADED);
        memory.setDownloaded(KEY, true);
        memory.setFilename(KEY, memory.generateFilename(KEY));

        // After the merge, KEY takes memory's DOWNLOADED status over ERROR, while the entry found
        // only in loaded survives.
        loaded.merge(memory);
        assertEquals(CacheItem.Status.DOWNLOADED, loaded.getItem(KEY).status);
        assertEquals("old.ogg", loaded.getFilename("http://localhost/old.ogg"));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A write into bytes followed by a read into an empty map should keep the flag, the
        // duration and both filenames.
        loaded.write(out);
        AudioCacheMap read = new AudioCacheMap(10, null);
        read.read(new ByteArrayInputStream(out.toByteArray()));
        assertTrue(read.isDownloaded(KEY));
        assertEquals(7, read.getItem(KEY).duration);
        assertEquals("a.mp3", read.getFilename(KEY));
        assertEquals("old.ogg", read.getFilename("http://localhost/old.ogg"));

        // A different URL with the same last segment must not reuse a.mp3, yet it keeps the .mp3
        // extension despite the query string.
        String other = read.generateFilename("http://elsewhere/a.mp3?x=1");
        assertNotEquals("a.mp3", other);
        assertTrue(other.endsWith(".mp3"));
    }

    // A downloaded item of the service's current map, with its file on disk
    static File cachedFile(AudioCacheService service, String key, String filename) throws Exception {
        // Reaches into the package-visible cacheMap to name the file before the item is flagged,
        // because getItemPath builds the path from that filename.
        service.cacheMap.setFilename(key, filename);
        service.setItemFlag(key, true);
        File file = new File(service.getItemPath(key));
        // The audio folder may not exist yet in a fresh test app; createNewFile returning false
        // would mean a file was left over.
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        return file;
    }
}
