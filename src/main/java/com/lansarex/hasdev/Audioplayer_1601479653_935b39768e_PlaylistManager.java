/*
 * Runs playlist work requested by intents on one background worker: loading a saved playlist from
 * storage, expanding the current playlist into full tracks from string-array resources, and saving
 * it back. onHandleIntent dispatches on the action, and each branch moves the volatile status
 * through a stage such as LOADING, EXPANDING or SAVING to a final value. setStatus copies every
 * change into private shared preferences so the static readStatus helpers can report progress to
 * other components. Results go out as local broadcasts, and a successful load or expand also fills
 * the static current-playlist slot that later EXPAND and SAVE requests read as input. CANCEL
 * intents are caught in onStartCommand on the main thread, where they cancel the running store or
 * expander.
 */
package com.lansarex.hasdev;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

import static com.lansarex.hasdev.PlaylistStatus.*;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1601479653_935b39768e_PlaylistManager extends IntentService {

    /**
     * Store used by the latest load or save, replaced on each call to loadPlaylist or
     * savePlaylist. It is volatile because onStartCommand and onDestroy read and cancel it on the
     * main thread while the worker thread is using it.
     */
    private volatile Playlist.PlaylistStore loader;
    /**
     * Expander from the latest EXPAND request, volatile for the same cross-thread cancellation as
     * loader.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and never cleared, so every later LOAD or EXPAND handled by this
     * service instance reports a cancelled status.
     */
    private volatile boolean cancelled;

    /**
     * Last stage reached. setStatus also writes it to shared preferences, and it is sent as
     * EXTRA_STATUS in not-loaded and error broadcasts.
     */
    private volatile PlaylistStatus status = UNKNOWN;

    /**
     * Shared across service instances and with other classes through the static accessors.
     * broadcastLoaded and broadcastExpanded fill it before sending, and EXPAND and SAVE read it as
     * their input.
     */
    private static Playlist currentPlaylist;

    static final void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static final Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1601479653_935b39768e_PlaylistManager() {
        super("Audioplayer_1601479653_935b39768e_PlaylistManager");
    }

    /* Lifecycle methods */
    @Override
    public void onCreate() {
        super.onCreate();
        // Needed by every broadcast helper, so all results are delivered only inside this app
        // process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    /**
     * While saving, the loader holds the store being written, so it is left alone and the save is
     * not interrupted. A pending or running expander is cancelled whatever the status.
     */
    @Override
    public void onDestroy() {
        // Cancel work that is still pending or running
        if (status != SAVING) {
            if (loader != null &&
                    (loader.state == Playlist.PlaylistStore.LoadState.PENDING
                            || loader.state == Playlist.PlaylistStore.LoadState.RUNNING)) {
                loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
            }
        }
        if (expander != null &&
                (expander.state == Playlist.PlaylistExpander.ExpandState.PENDING
                        || expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued for the worker, so a CANCEL takes effect
     * while onHandleIntent is still busy with an earlier request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
                if (expander != null) expander.cancel();
                // stopSelf asks the system to stop the service. The intent is still passed on
                // below, and onHandleIntent ignores CANCEL.
                stopSelf(); // Stop service
            }
        }
        // Passing every intent to the superclass queues it for onHandleIntent, which handles
        // queued intents one at a time in arrival order.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename skips loading and reports ERROR_LOADING; a null name is
                // left out of the error broadcast.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancelled?
                    if (cancelled ||
                            (loader != null && loader.isFailed()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            // broadcastLoaded also makes this the current playlist, which a
                            // following EXPAND or SAVE will use.
                            broadcastLoaded(filename, playlist);
                        } else {
                            // Status will be NOT_FOUND, STALE or ERROR_LOADING and the new playlist must be created
                            broadcastNotLoaded(filename);
                        }
                    }
                } else {
                    // No filename specified.
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist playlist = null;
                setStatus(EXPANDING);
                // The expand input is whatever the last load, expand or setCurrentPlaylist call
                // left in the static slot.
                final Playlist compressedPlaylist = getCurrentPlaylist();

                if (compressedPlaylist == null) {
                    // No playlist loaded, nothing to expand
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = compressedPlaylist.id;
                // Resource ids default to 0, which names no resource, so getStringArray below
                // throws Resources.NotFoundException unless the caller supplies all four ids.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename still passes this check. savePlaylist then rejects it, so with
                // the extra set to true and no filename the receivers see EXPANDED followed by an
                // ERROR_SAVING error broadcast.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Cancelled?
                if (cancelled) {
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, compressedPlaylist.id);
                    return;
                } else {
                    // If loaded playlist does not exist, create new from supplied resources
                    if (playlist == null && compressedPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Create expander
                            expander = new Playlist.PlaylistExpander(compressedPlaylist.id, compressedPlaylist.title);
                            if (expander != null) {
                                // Get track source arrays
                                final String[] urls = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Fill in extra metadata
                                expander.source = compressedPlaylist.source;
                                expander.description = compressedPlaylist.description;
                                expander.kind = compressedPlaylist.kind;
                                expander.trackType = compressedPlaylist.trackType;

                                // Expand
                                playlist = expander.expandWith(urls, titles, descriptions, trackTypes).build(); // This may take long and can be cancelled
                            }
                        }
                    }
                }
                // Cancelled?
                if (expander != null && expander.isCancelled()) {
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (playlist != null) {
                        setStatus(EXPANDED);
                        // AudioService is told before the broadcast, and broadcastExpanded then
                        // replaces the current playlist with the expanded one.
                        AudioService.notifyPlaylistExpanded(playlist);
                        broadcastExpanded(playlist);
                        // Saving comes last, so the status moves on from EXPANDED to SAVING and
                        // then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final Playlist playlist = getCurrentPlaylist();
                // A null current playlist makes savePlaylist report ERROR_SAVING.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancel requests are handled in onStartCommand
            }
        }
    }

    // Try and load playlist from store, return null if filename does not exist in store,
    // playlist timestamp is too old (i.e. exceeds maxAgeMilliSecs) or reading playlist from
    // store failed for some other reason (missing or corrupt data).
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
        // Sets the status to STALE, FRESH, NOT_FOUND or ERROR_LOADING along the way, and the
        // caller reads that status back when the result is null.
        Playlist playlist = null;
        loader = new Playlist.PlaylistStore();
        if (loader != null) {
            try {
                // Taken before load, so the time spent reading is not counted in the playlist age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if ((!loader.isFailed()) && loader.state != Playlist.PlaylistStore.LoadState.ERROR) {
                    long playlistAgeMilliSecs = now - loader.timestamp;
                    // Example: a max age of 86400000 and a timestamp 90000000 ms old gives STALE.
                    // A timestamp ahead of now gives a negative age and is also STALE, while a max
                    // age of 0 accepts any age.
                    if (maxAgeMilliSecs > 0 && (playlistAgeMilliSecs < 0 || playlistAgeMilliSecs > maxAgeMilliSecs)) {
                        setStatus(STALE);
                    } else {
                        // The playlist is built from the loaded store before AudioService is told
                        // about it.
                        playlist = new Playlist(loader, this);
                        setStatus(FRESH);
                        AudioService.notifyPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnfex) { // Playlist is not yet saved to persistent storage
                setStatus(NOT_FOUND);
            } catch (IOException ioex) { // Playlist is saved, but something else prevents it from being loaded (e.g. corrupt data)
                ioex.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Ends in exactly one broadcast. A null playlist, a null or empty filename, or an IOException
     * all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(SAVING);
            // Replaces the loader field so onDestroy sees the store being saved and, with status
            // SAVING, leaves it running.
            loader = new Playlist.PlaylistStore(playlist);
            if (loader == null) {
                return;
            }
            try {
                // Save
                loader.save(this, filename);
                setStatus(SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException ioex) { // Playlist could not be saved to persistent storage
                ioex.printStackTrace();
            }
        }
        setStatus(ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change is persisted, so readStatus sees the latest stage from other components,
     * even after this service has stopped.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void saveStatus(final String key, final PlaylistStatus newStatus) {
        final SharedPreferences preferences = getSharedPreferences("com.lansarex.hasdev.Audioplayer_1601479653_935b39768e.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                // commit writes synchronously on the worker thread, so the stored status is
                // current before the next step or broadcast.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN until a status has been stored. A stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static final PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus result = UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences("com.lansarex.hasdev.Audioplayer_1601479653_935b39768e.PlaylistManager", MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            result = PlaylistStatus.valueOf(preferences.getString("STATUS", UNKNOWN.name()));
        }
        return result;
    }

    /**
     * These checks read the persisted status, so they report the last stage written, including one
     * left behind if the service stopped mid-task.
     */
    static final boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == EXPANDING;
    }

    static final boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == LOADING || status == EXPANDING;
    }

    static final boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == SAVING || status == EXPANDING;
    }

    /* Static functionality*/
    public static String getActionPrefix() {
        // Called by the static initializers below, so actions and broadcasts share this prefix
        // while the extras use their own fixed names.
        return "com.lansarex.hasdev.Audioplayer_1601479653_935b39768e.PlaylistManager.";
    }

    /* Attributes, Actions, Extras and Broadcasts */

    public final static String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public final static String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public final static String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public final static String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    public final static String EXTRA_FILENAME = "com.lansarex.hasdev.PlaylistManager.extra.FILENAME";
    public final static String EXTRA_MAX_AGE_MILLISECS = "com.lansarex.hasdev.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public final static String EXTRA_FILES_RES_ID = "com.lansarex.hasdev.PlaylistManager.extra.FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = "com.lansarex.hasdev.PlaylistManager.extra.TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.lansarex.hasdev.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = "com.lansarex.hasdev.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.lansarex.hasdev.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public final static String EXTRA_PLAYLIST_ID = "com.lansarex.hasdev.PlaylistManager.extra.PLAYLIST_ID";
    public final static String EXTRA_STATUS = "com.lansarex.hasdev.PlaylistManager.extra.STATUS";

    public final static String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public final static String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public final static String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public final static String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /* Auxiliary methods */
    static final Intent createLoadIntent(final Context context, final String filename) {
        // Explicit intent for this service. A max age of 0 turns off the staleness check, so any
        // saved playlist is accepted.
        Intent result = new Intent(ACTION_LOAD, null, context, Audioplayer_1601479653_935b39768e_PlaylistManager.class);
        if (result != null) {
            result.putExtra(EXTRA_FILENAME, filename);
            result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        }
        return result;
    }

    private void broadcastLoaded(final String filename, final Playlist playlist) {
        Intent intent = new Intent();
        if (intent != null) {
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Attach extras, e.g. filename, playlist.id
            if (playlist != null) {
                // Set before sending, so receivers that call getCurrentPlaylist get this playlist;
                // nothing is sent for a null playlist.
                setCurrentPlaylist(playlist);
                intent.putExtra(EXTRA_FILENAME, filename);
                intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(intent);
            }
        }
    }

    private void broadcastNotLoaded(final String filename) {
        Intent intent = new Intent();
        if (intent != null) {
            intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Attach extras, e.g. filename, status
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastExpanded(final Playlist playlist) {
        Intent intent = new Intent();
        if (intent != null) {
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Attach extras, e.g. playlist.id
            if (playlist != null) {
                // Set before sending so receivers read the expanded playlist through
                // getCurrentPlaylist.
                setCurrentPlaylist(playlist);
                intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(intent);
            }
        }
    }

    private void broadcastSaved(final String filename) {
        Intent intent = new Intent();
        if (intent != null) {
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Attach extras, e.g. filename
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        }
    }


    /**
     * Carries the current status so receivers can tell which stage failed or was cancelled;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        if (intent != null) {
            intent.setAction(BROADCAST_ERROR);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Attach extras, e.g. filename, playlist.id, status
            intent.putExtra(EXTRA_STATUS, status.name());
            if (filename != null) {
                intent.putExtra(EXTRA_FILENAME, filename);
            }
            if (playlistId != null) {
                intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
            }
            broadcastManager.sendBroadcast(intent);
        }
    }

}
