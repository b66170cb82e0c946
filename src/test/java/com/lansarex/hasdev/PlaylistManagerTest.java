/*
 * Calls Audioplayer_1601479653_935b39768e_PlaylistManager's onHandleIntent directly on a created
 * service and checks the broadcasts and the stored status for expand, save, load and cancel. The
 * current playlist is static state set through setCurrentPlaylist, so each test sets it first, and
 * AudioService.playlist is expected to follow it. The Host field registers its receiver when the
 * test instance is built, before any intent is handled. Expanding fills the playlist from the
 * app's playlist array resources, which give two tracks.
 */
package com.lansarex.hasdev;

import static com.lansarex.hasdev.Audioplayer_1601479653_935b39768e_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    final Host host = new Host(BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED, BROADCAST_PLAYLIST_EXPANDED,
            BROADCAST_PLAYLIST_SAVED, BROADCAST_ERROR);
    final Audioplayer_1601479653_935b39768e_PlaylistManager manager =
            Robolectric.buildService(Audioplayer_1601479653_935b39768e_PlaylistManager.class).create().get();

    /**
     * An expand request that takes files, titles, descriptions and track types from four array
     * resources and then saves the playlist under filename.
     */
    static Intent expand(String filename) {
        return new Intent(ACTION_EXPAND).putExtra(EXTRA_FILENAME, filename).putExtra(EXTRA_SAVE_AFTER_EXPANDING, true)
                .putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files).putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
    }

    /**
     * The maximum age is in milliseconds; below, a file saved 5 ms earlier and loaded with 1 gives
     * STALE.
     */
    static Intent load(String filename, long maxAge) {
        return new Intent(ACTION_LOAD).putExtra(EXTRA_FILENAME, filename).putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
    }

    // The status extra of the last broadcast of the action
    String status(String action) throws Exception {
        // Idles the main looper first, so broadcasts sent through it have been delivered.
        shadowOf(Looper.getMainLooper()).idle();
        return host.heard(action).get(host.heard(action).size() - 1).getStringExtra(EXTRA_STATUS);
    }

    @Test
    public void anExpandedPlaylistIsSavedAndLoadsBack() throws Exception {
        // The expander has only an id and a name; the expand request adds the tracks.
        setCurrentPlaylist(new Playlist.PlaylistExpander("p1", "Playlist").build());

        manager.onHandleIntent(expand("playlist"));
        assertEquals("p1", host.await(BROADCAST_PLAYLIST_EXPANDED).getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals("playlist", host.await(BROADCAST_PLAYLIST_SAVED).getStringExtra(EXTRA_FILENAME));
        assertEquals(2, getCurrentPlaylist().tracks.size());
        assertEquals("Track two", getCurrentPlaylist().tracks.get(1).title);
        assertEquals(getCurrentPlaylist().tracks, AudioService.playlist.tracks);

        // Clearing the current playlist makes the load below the only source of p1.
        setCurrentPlaylist(null);
        manager.onHandleIntent(createLoadIntent(host.app, "playlist"));
        assertEquals("p1", host.await(BROADCAST_PLAYLIST_LOADED).getStringExtra(EXTRA_PLAYLIST_ID));
        // readStatus gives the status the manager stored, FRESH after a successful load.
        assertEquals(PlaylistStatus.FRESH, readStatus(host.app));
        Playlist loaded = getCurrentPlaylist();
        // The same object, not a copy, is expected in AudioService.
        assertSame(loaded, AudioService.playlist);
        assertEquals("track_02.mp3", loaded.tracks.get(1).url);
        assertEquals("The second track", loaded.tracks.get(1).description);
        assertEquals("audio", loaded.tracks.get(1).trackType);
    }

    @Test
    public void aPlaylistThatCantBeLoadedSaysWhy() throws Exception {
        setCurrentPlaylist(new Playlist.PlaylistExpander("p2", "Playlist").build());
        // Save, wait 5 ms, then load with a 1 ms maximum age, so the file is already too old.
        manager.onHandleIntent(new Intent(ACTION_SAVE).putExtra(EXTRA_FILENAME, "old"));
        Thread.sleep(5);
        manager.onHandleIntent(load("old", 1));
        assertEquals("STALE", status(BROADCAST_PLAYLIST_NOT_LOADED));

        manager.onHandleIntent(load("unknown", 0));
        assertEquals("NOT_FOUND", status(BROADCAST_PLAYLIST_NOT_LOADED));

        try (OutputStream out = host.app.openFileOutput("corrupt", 0)) {
            // A truncated JSON object: the file exists but doesn't parse, giving ERROR_LOADING
            // rather than NOT_FOUND.
            out.write("{\"id\":".getBytes());
        }
        manager.onHandleIntent(load("corrupt", 0));
        assertEquals("ERROR_LOADING", status(BROADCAST_PLAYLIST_NOT_LOADED));

        // An empty filename is expected to fail through BROADCAST_ERROR rather than NOT_LOADED,
        // still with ERROR_LOADING.
        manager.onHandleIntent(load("", 0));
        assertEquals("ERROR_LOADING", status(BROADCAST_ERROR));
    }

    @Test
    public void savingOrExpandingWithoutAPlaylistFails() throws Exception {
        setCurrentPlaylist(null);
        // With no current playlist, saving fails with ERROR_SAVING and expanding with
        // ERROR_EXPANDING, and no file is written even though the expand asked for a save.
        manager.onHandleIntent(new Intent(ACTION_SAVE).putExtra(EXTRA_FILENAME, "none"));
        assertEquals("ERROR_SAVING", status(BROADCAST_ERROR));

        manager.onHandleIntent(expand("none"));
        assertEquals("ERROR_EXPANDING", status(BROADCAST_ERROR));
        assertFalse(host.app.getFileStreamPath("none").exists());
    }

    @Test
    public void aCancelEndsLaterLoadsAndExpandsCancelled() throws Exception {
        setCurrentPlaylist(new Playlist.PlaylistExpander("p3", "Playlist").build());
        // CANCEL goes through onStartCommand rather than onHandleIntent, and later loads and
        // expands are expected to end cancelled.
        manager.onStartCommand(new Intent(ACTION_CANCEL), 0, 1);

        manager.onHandleIntent(createLoadIntent(host.app, "unknown"));
        assertEquals("CANCELLED_LOADING", status(BROADCAST_ERROR));
        manager.onHandleIntent(expand("p3"));
        assertEquals("CANCELLED_EXPANDING", status(BROADCAST_ERROR));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, readStatus(host.app));
        // After a cancel, the stored status no longer counts as loading or expanding.
        assertFalse(isLoadingOrExpanding(host.app));
    }
}
