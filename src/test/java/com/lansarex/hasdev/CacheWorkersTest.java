/*
 * Runs AudioCacheService's download, save and load work against a local HTTP server started for
 * each test, and waits for the results through Host. The server answers every path with the same
 * 20000 bytes. It sends 404 for paths containing missing and text/html for paths containing page,
 * so one handler covers success and both kinds of failure. Tests pick a named map with putCacheMap
 * and setCurrentCache. They then check the map, the downloaded files, and the map files saved in
 * the app's files directory. One test starts AudioCacheLoader as a separate service, and Host's
 * runUntil runs it once it sees the start request.
 */
package com.lansarex.hasdev;

import static com.lansarex.hasdev.AudioCacheServiceTest.PREFIX;
import static com.lansarex.hasdev.AudioCacheServiceTest.bind;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class CacheWorkersTest {
    /**
     * Body of every response and also its Content-Length; downloaded files are compared to it byte
     * for byte.
     */
    static final byte[] AUDIO = new byte[20000];
    HttpServer server;
    String url;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system choose a free port, which is read back below to build url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The content type lets page.mp3 fail despite its 200 status, while missing.mp3 gets a
            // 404 that still carries a body.
            exchange.getResponseHeaders().set("Content-Type", path.contains("page") ? "text/html" : "audio/mpeg");
            exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stop() {
        // A delay of 0 closes the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * A DOWNLOAD start command carrying the URL in FROM_URI.
     */
    static Intent download(String uri) {
        return new Intent(PREFIX + "action.DOWNLOAD").putExtra("com.lansarex.hasdev.extra.FROM_URI", uri);
    }

    @Test
    public void downloadsLandInTheCacheAndTheMapIsSaved() throws Exception {
        Host host = new Host(PREFIX + "broadcast.DOWNLOADED", PREFIX + "broadcast.SAVED", PREFIX + "broadcast.ALREADY_IN_CACHE");
        AudioCacheService service = bind();
        // Registers an empty map under the name downloads and makes it current; the same name
        // later becomes the file the map is saved to.
        AudioCacheService.putCacheMap("downloads", new AudioCacheMap(10, null));
        service.setCurrentCache("downloads", false);
        // The broadcast the service is expected to fire because AUTOPLAY is set; it is checked
        // among the context's broadcasts below.
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);

        service.onStartCommand(download(url + "a.mp3").putExtra("com.lansarex.hasdev.extra.AUTOPLAY", true)
                .putExtra("com.lansarex.hasdev.extra.AUTOPLAY_INTENT", autoplay), 0, 1);
        // A second download with its own start id; both run before the second DOWNLOADED broadcast
        // is awaited.
        service.onStartCommand(download(url + "b.ogg"), 0, 2);

        // Waiting for the second DOWNLOADED broadcast means both files are in place, in whichever
        // order they finished.
        host.await(PREFIX + "broadcast.DOWNLOADED", 2);
        for (String key : new String[] {url + "a.mp3", url + "b.ogg"}) {
            assertTrue(service.containsItem(key));
            assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(key).status);
            assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getItemPath(key)).toPath()));
        }
        // The autoplay PendingIntent goes through the context, so Robolectric's shadow lists it
        // apart from the local broadcasts Host records.
        assertEquals("autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        // SAVED names the map file; reading that file into a new map shows the save included
        // b.ogg.
        assertEquals("downloads", host.await(PREFIX + "broadcast.SAVED").getStringExtra("com.lansarex.hasdev.extra.FILENAME"));
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.read(new FileInputStream(host.app.getFileStreamPath("downloads")));
        assertTrue(saved.isDownloaded(url + "b.ogg"));

        // A second request for a.mp3 should not fetch it again: the service answers
        // ALREADY_IN_CACHE and leaves the foreground.
        service.download(url + "a.mp3");
        assertEquals(url + "a.mp3", host.await(PREFIX + "broadcast.ALREADY_IN_CACHE").getStringExtra("com.lansarex.hasdev.extra.FROM_URI"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void failedDownloadsReportAnErrorAndLeaveNoFile() throws Exception {
        Host host = new Host(PREFIX + "broadcast.ERROR");
        AudioCacheService service = bind();

        // One 404 and one 200 with an HTML type; both must end in ERROR broadcasts that name the
        // URI in FILE and carry a non-empty message.
        service.onStartCommand(download(url + "missing.mp3"), 0, 1);
        service.onStartCommand(download(url + "page.mp3"), 0, 2);

        host.await(PREFIX + "broadcast.ERROR", 2);
        // A set, because the two downloads may fail in either order.
        Set<String> failed = new HashSet<>();
        for (Intent error : host.heard(PREFIX + "broadcast.ERROR")) {
            failed.add(error.getStringExtra("com.lansarex.hasdev.extra.FILE"));
            assertFalse(error.getStringExtra("com.lansarex.hasdev.extra.ERROR_MESSAGE").isEmpty());
        }
        assertEquals(Set.of(url + "missing.mp3", url + "page.mp3"), failed);
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(url + "missing.mp3").status);
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(url + "page.mp3").status);
        // getItemPath still gives a path for a failed item, and no partial file may remain there.
        assertFalse(new File(service.getItemPath(url + "missing.mp3")).exists());
        assertFalse(new File(service.getItemPath(url + "page.mp3")).exists());
    }

    @Test
    public void aSavedCacheLoadsBackInANewServiceAndAMissingOneIsAnError() throws Exception {
        Host host = new Host(PREFIX + "broadcast.SAVED", PREFIX + "broadcast.LOADED", PREFIX + "broadcast.ERROR");
        AudioCacheService first = bind();
        // Duration 3 and DOWNLOADED go into the map that is current at bind time; SAVE_CACHE then
        // writes that map to the file named saved.
        first.setItemStatus(url + "a.mp3", 3, CacheItem.Status.DOWNLOADED);
        first.onStartCommand(new Intent(PREFIX + "action.SAVE_CACHE").putExtra("com.lansarex.hasdev.extra.FILENAME", "saved"), 0, 1);
        host.await(PREFIX + "broadcast.SAVED");
        // putCacheMap is static, so without clearing this entry the second service would reuse the
        // map in memory instead of reading the file.
        AudioCacheService.putCacheMap("saved", null);

        AudioCacheService second = bind();
        // Switching to a name with no map in memory starts a load from the file, reported by
        // LOADED.
        second.setCurrentCache("saved", false);
        assertEquals("saved", host.await(PREFIX + "broadcast.LOADED").getStringExtra("com.lansarex.hasdev.extra.FILENAME"));
        assertEquals(3, second.getCacheItem(url + "a.mp3").duration);

        // Loading a file that doesn't exist should broadcast ERROR and no second LOADED, hence the
        // count of 1.
        second.onStartCommand(new Intent(PREFIX + "action.LOAD_CACHE").putExtra("com.lansarex.hasdev.extra.FILENAME", "missing"), 0, 1);
        host.await(PREFIX + "broadcast.ERROR");
        assertEquals(1, host.heard(PREFIX + "broadcast.LOADED").size());
    }

    @Test
    public void aDownloadForAnotherCacheFileReachesItsSavedMap() throws Exception {
        Host host = new Host(PREFIX + "broadcast.DOWNLOADED");
        AudioCacheService service = bind();
        AudioCacheService.putCacheMap("earlier", new AudioCacheMap(10, null));
        AudioCacheService.putCacheMap("later", new AudioCacheMap(10, null));
        // The download starts while earlier is current and finishes after later has taken over;
        // its result must reach earlier's saved file, not the current map.
        service.setCurrentCache("earlier", false);
        service.download(url + "a.mp3");
        service.setCurrentCache("later", false);

        host.await(PREFIX + "broadcast.DOWNLOADED");
        assertFalse(service.isItemReady(url + "a.mp3"));
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.read(new FileInputStream(host.app.getFileStreamPath("earlier")));
        assertTrue(saved.isDownloaded(url + "a.mp3"));
        // getPath turns the stored filename into the downloaded file's path, and that file must
        // exist.
        assertTrue(new File(saved.getPath(url + "a.mp3")).exists());
    }

    @Test
    public void mergeAndDeleteFoldsAPriorCacheFileIntoTheCurrentOne() throws Exception {
        Host host = new Host(PREFIX + "broadcast.LOADED");
        // Writes a map file named prior straight into the files directory, holding one DOWNLOADED
        // entry, as a cache saved earlier would.
        AudioCacheMap prior = new AudioCacheMap(10, null);
        prior.setStatus(url + "prior.mp3", CacheItem.Status.DOWNLOADED);
        try (OutputStream out = host.app.openFileOutput("prior", 0)) {
            prior.write(out);
        }
        AudioCacheService service = bind();
        AudioCacheService.putCacheMap("current", new AudioCacheMap(10, null));
        service.setCurrentCache("current", false);
        service.setItemStatus(url + "current.mp3", CacheItem.Status.QUEUED);

        // Robolectric only records this start; runUntil, called from await, builds
        // AudioCacheLoader and runs its start command.
        host.app.startService(new Intent(host.app, AudioCacheLoader.class).putExtra("com.lansarex.hasdev.extra.FILENAME", "prior")
                .putExtra("com.lansarex.hasdev.extra.MERGE_AND_DELETE", true));

        assertEquals("prior", host.await(PREFIX + "broadcast.LOADED").getStringExtra("com.lansarex.hasdev.extra.FILENAME"));
        // The current map gains the prior entry, keeps its own QUEUED one, and is still the same
        // registered object, so the merge went into it in place.
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(url + "prior.mp3").status);
        assertEquals(CacheItem.Status.QUEUED, service.getCacheItem(url + "current.mp3").status);
        assertTrue(AudioCacheService.getCacheMap("current") == service.cacheMap);
        // Deleting the prior file is checked by polling, since it may happen after LOADED.
        host.runUntil(() -> !host.app.getFileStreamPath("prior").exists());
    }
}
