/*
 * Holds a playlist's fields and tracks, plus two helpers that fill one. PlaylistStore reads and
 * writes it as a JSON object in an app-private file, and PlaylistExpander appends tracks from
 * parallel arrays. Both helpers keep a volatile state that another thread may set to CANCELLED;
 * their loops check it between steps and stop early, keeping the work already done. A Playlist is
 * made only through the private constructor, which these helpers use, or by copying a store's
 * playlist.
 */
package com.lansarex.hasdev;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. A store loads and saves one in the app's private files; an expander
 * builds one from arrays of track data.
 */
public class Playlist {
    /**
     * load gives null for any field but id that the file lacks. save leaves null fields out of the
     * JSON, since org.json's put removes a key whose value is null.
     */
    public String id;
    public String title;
    public String source;
    public String description;
    public String kind;
    public String trackType;
    /**
     * Final, so the list is filled in place: the expander appends to it and the copy constructor
     * adds the store's tracks.
     */
    public final List<Track> tracks = new ArrayList<>();

    public static class Track {
        public final String url;
        public final String title;
        public final String description;
        public final String trackType;

        public Track(String url, String title, String description, String trackType) {
            this.url = url;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    private Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * The playlist that the store loaded.
     */
    public Playlist(PlaylistStore store, Context context) {
        // The store must hold a playlist, either from a successful load or from its constructor.
        // The Track objects are shared with it, while the list is new.
        this(store.playlist.id, store.playlist.title);
        source = store.playlist.source;
        description = store.playlist.description;
        kind = store.playlist.kind;
        trackType = store.playlist.trackType;
        tracks.addAll(store.playlist.tracks);
    }

    /**
     * Loads a playlist from, or saves one to, the app's private file of a given name.
     */
    public static class PlaylistStore {
        public enum LoadState {
            PENDING, RUNNING, LOADED, CANCELLED, ERROR
        }

        // Set to CANCELLED from another thread while a load runs
        public volatile LoadState state = LoadState.PENDING;
        // When the playlist was saved
        public long timestamp = 0;
        /**
         * Null for a store made with no playlist until a load completes.
         */
        private Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A cancelled load has failed.
         */
        public boolean isFailed() {
            // Only CANCELLED counts; ERROR does not.
            return state == LoadState.CANCELLED;
        }

        /**
         * FileNotFoundException when there is no such file, IOException when it can't be read.
         */
        public void load(Context context, String filename) throws IOException {
            // Only a PENDING store moves to RUNNING, so a store cancelled before the load stays
            // CANCELLED and stops after its first read.
            if (state == LoadState.PENDING) {
                state = LoadState.RUNNING;
            }
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1 && !isFailed(); ) {
                    bytes.write(buffer, 0, n);
                }
                // A cancelled load returns without touching playlist or timestamp, and without an
                // exception.
                if (isFailed()) {
                    return;
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // id, tracks and timestamp are required, and getString, getJSONArray or getLong
                // throws JSONException when one is missing. The other fields default to null.
                Playlist loaded = new Playlist(json.getString("id"), json.optString("title", null));
                loaded.source = json.optString("source", null);
                loaded.description = json.optString("description", null);
                loaded.kind = json.optString("kind", null);
                loaded.trackType = json.optString("trackType", null);
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    loaded.tracks.add(new Track(track.optString("url", null), track.optString("title", null),
                            track.optString("description", null), track.optString("trackType", null)));
                }
                timestamp = json.getLong("timestamp");
                // Set even if a cancel arrived after the bytes were read; state then stays
                // CANCELLED rather than LOADED.
                playlist = loaded;
                if (!isFailed()) {
                    state = LoadState.LOADED;
                }
            } catch (JSONException e) {
                state = LoadState.ERROR;
                throw new IOException("Corrupt playlist file " + filename, e);
            } catch (IOException e) {
                state = LoadState.ERROR;
                throw e;
            }
        }

        /**
         * Writes the playlist, its tracks and the current time.
         */
        public void save(Context context, String filename) throws IOException {
            // Needs a playlist, either from the constructor or from a successful load.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks) {
                    tracks.put(new JSONObject()
                            .put("url", track.url)
                            .put("title", track.title)
                            .put("description", track.description)
                            .put("trackType", track.trackType));
                }
                // Written to the file and kept in this store; a later load reads it back into
                // timestamp.
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject()
                        .put("id", playlist.id)
                        .put("title", playlist.title)
                        .put("source", playlist.source)
                        .put("description", playlist.description)
                        .put("kind", playlist.kind)
                        .put("trackType", playlist.trackType)
                        .put("timestamp", timestamp)
                        .put("tracks", tracks);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist, adding tracks from arrays of track data until it is cancelled.
     */
    public static class PlaylistExpander {
        public enum ExpandState {
            PENDING, RUNNING, EXPANDED, CANCELLED
        }

        // Set to CANCELLED from another thread while an expand runs
        public volatile ExpandState state = ExpandState.PENDING;
        /**
         * Copied onto the playlist at each build, so values set after expandWith still count.
         */
        public String source;
        public String description;
        public String kind;
        public String trackType;
        private final Playlist playlist;

        public PlaylistExpander(String id, String title) {
            playlist = new Playlist(id, title);
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        /**
         * One track per url, with the same index's title, description and track type.
         */
        public PlaylistExpander expandWith(String[] urls, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only PENDING moves to RUNNING, so a cancelled expander stays CANCELLED and adds
            // nothing.
            if (state == ExpandState.PENDING) {
                state = ExpandState.RUNNING;
            }
            // titles, descriptions and trackTypes must be at least as long as urls. Cancellation
            // is checked before each track, and tracks already added stay: with three urls and a
            // cancel after the first, one track is kept.
            for (int i = 0; i < urls.length && !isCancelled(); i++) {
                playlist.tracks.add(new Track(urls[i], titles[i], descriptions[i], trackTypes[i]));
            }
            // A later call on an EXPANDED expander appends again and stays EXPANDED.
            if (!isCancelled()) {
                state = ExpandState.EXPANDED;
            }
            return this;
        }

        /**
         * Returns the same Playlist each time, not a copy, so further expandWith calls change a
         * playlist already handed out.
         */
        public Playlist build() {
            playlist.source = source;
            playlist.description = description;
            playlist.kind = kind;
            playlist.trackType = trackType;
            return playlist;
        }
    }
}
