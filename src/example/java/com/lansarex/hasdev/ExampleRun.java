/*
 * Drives the cache and playlist services end to end under Robolectric in landscape. Each service
 * is started with an intent, then the test blocks on the shared Host until the broadcast that ends
 * that step arrives, so each step sees the result of the one before. The order matters: the cache
 * map is saved only after the download has settled, and the playlist load reads the file that the
 * expand step saved.
 */
package com.lansarex.hasdev;

import static com.lansarex.hasdev.AudioCacheServiceTest.PREFIX;
import static com.lansarex.hasdev.Audioplayer_1601479653_935b39768e_PlaylistManager.*;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/**
 * The start (README): Robolectric plays the host. It downloads -Durl into the cache and saves the
 * cache map as -Dcache, expands, saves and loads the shipped playlist, and lays out a
 * ColumnGridLayoutManager in landscape, printing each local broadcast with its extras.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class ExampleRun {
    @Test
    public void run() throws Exception {
        Host host = new Host(PREFIX + "broadcast.STATUS_CHANGE", PREFIX + "broadcast.DOWNLOADING",
                PREFIX + "broadcast.DOWNLOADED", PREFIX + "broadcast.ALREADY_IN_CACHE", PREFIX + "broadcast.ERROR",
                PREFIX + "broadcast.SAVED", BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED,
                BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED, BROADCAST_ERROR);
        host.print = true;

        ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class,
                CacheWorkersTest.download(System.getProperty("url"))).create().startCommand(0, 1);
        // Waits for the download's outcome, whatever it is. The regex must match the whole action,
        // so the leading .* accepts any action ending in DOWNLOADED, ALREADY_IN_CACHE or ERROR.
        host.runUntil(() -> host.broadcasts.stream().anyMatch(intent -> intent.getAction().matches(".*(DOWNLOADED|ALREADY_IN_CACHE|ERROR)")));
        // Reuses the same service instance with start id 2. The cache file name falls back to
        // "cache" when -Dcache is unset.
        cache.withIntent(new Intent(PREFIX + "action.SAVE_CACHE")
                .putExtra("com.lansarex.hasdev.extra.FILENAME", System.getProperty("cache", "cache"))).startCommand(0, 2);
        host.await(PREFIX + "broadcast.SAVED");

        // Built without expandWith, so this playlist has id "example" and no tracks.
        setCurrentPlaylist(new Playlist.PlaylistExpander("example", "Example playlist").build());
        Robolectric.buildService(Audioplayer_1601479653_935b39768e_PlaylistManager.class, PlaylistManagerTest.expand("playlist"))
                .create().startCommand(0, 1);
        host.await(BROADCAST_PLAYLIST_SAVED);
        // Loads by the same name, "playlist", that was passed to the expand step, so it relies on
        // that step's save having finished.
        Robolectric.buildService(Audioplayer_1601479653_935b39768e_PlaylistManager.class, createLoadIntent(host.app, "playlist"))
                .create().startCommand(0, 1);
        host.await(BROADCAST_PLAYLIST_LOADED);
        for (Playlist.Track track : getCurrentPlaylist().tracks) {
            System.out.println("track " + track.url + " " + track.title);
        }

        System.out.println("ColumnGridLayoutManager span count, twice the screen's width in landscape: "
                + ColumnGridLayoutManagerTest.laidOut(2).getSpanCount());
    }
}
