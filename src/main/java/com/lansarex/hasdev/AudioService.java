package com.lansarex.hasdev;

/**
 * Stand-in for the app's player service, which is outside this code: it only keeps the playlist
 * handed in as the one it plays.
 */
public class AudioService {
    /**
     * Volatile, so a playlist set on a worker thread is seen by other threads.
     */
    static volatile Playlist playlist;

    static void notifyPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void notifyPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
