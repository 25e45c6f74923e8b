/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Load reads a file through
 * Playlist.PlaylistLoader and rejects it when it is older than a maximum age; expand rebuilds the
 * shared static current playlist from four string-array resources; save writes the current
 * playlist to a file. Each step records its PlaylistStatus both in a volatile field and in a
 * private SharedPreferences file, so the static readStatus helpers can check progress from another
 * context. A cancel intent is handled in onStartCommand on the main thread and sets flags that the
 * worker checks after its blocking calls.
 */
package com.eldevan.lagubugis;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1607918898_b867f7c316_PlaylistManager extends IntentService {
    /**
     * Private SharedPreferences file that holds only the STATUS key, written by saveStatus and
     * read by readStatus.
     */
    private static final String PREFS_FILE ="com.eldevan.lagubugis.Audioplayer_1607918898_b867f7c316.PlaylistManager";
    private static final String ACTION_LOAD = "com.eldevan.lagubugis.Audioplayer_1607918898_b867f7c316.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.eldevan.lagubugis.Audioplayer_1607918898_b867f7c316.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.eldevan.lagubugis.Audioplayer_1607918898_b867f7c316.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.eldevan.lagubugis.Audioplayer_1607918898_b867f7c316.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.eldevan.lagubugis.Audioplayer_1607918898_b867f7c316.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.eldevan.lagubugis.Audioplayer_1607918898_b867f7c316.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.eldevan.lagubugis.Audioplayer_1607918898_b867f7c316.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.eldevan.lagubugis.Audioplayer_1607918898_b867f7c316.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.eldevan.lagubugis.Audioplayer_1607918898_b867f7c316.PlaylistManager.broadcast.ERROR";
    /**
     * Extra keys use a shorter prefix than the actions and broadcasts, so senders and receivers
     * must use these exact strings.
     */
    private static final String EXTRA_FILENAME = "com.eldevan.lagubugis.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.eldevan.lagubugis.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.eldevan.lagubugis.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.eldevan.lagubugis.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.eldevan.lagubugis.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.eldevan.lagubugis.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.eldevan.lagubugis.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.eldevan.lagubugis.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.eldevan.lagubugis.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String STATUS = "STATUS";
    /**
     * Returns UNKNOWN when the preferences or the key are absent; otherwise it parses the stored
     * enum name, and valueOf throws IllegalArgumentException for a name that is not in
     * PlaylistStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private LocalBroadcastManager broadcaster;
    /**
     * Mirrored to preferences by setStatus; volatile because onDestroy reads it on the main thread
     * while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader and expander of the current or most recent job, kept in fields so onStartCommand
     * and onDestroy can reach them from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent and never reset in this instance, so later load and expand requests
     * in the same instance report cancellation.
     */
    private volatile boolean cancelled;

    public Audioplayer_1607918898_b867f7c316_PlaylistManager() {
        super("Audioplayer_1607918898_b867f7c316_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Static so it outlives each service instance; load and expand replace it, save reads it, and
     * other classes share it through the getter and setter.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as both loading and saving, so isLoading and isSaving both return true
     * during an expand.
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onDestroy() {
        // During a save the loader is writing, so it is left alone; otherwise a pending or running
        // load is marked CANCELLED. A pending or running expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            // if loading, try to cancel it
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null &&
            (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // defaults to one day
            final long maxAge = intent.getLongExtra(
                EXTRA_MAX_AGE_MILLISECS, 86400000L);

            // A null or empty filename fails before any loader is created and broadcasts ERROR
            // with status ERROR_LOADING.
            if (filename == null ||
                "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            final Playlist playlist = loadPlaylist(filename, maxAge);
            // Cancellation is checked after the blocking read and takes priority over a loaded
            // playlist, so currentPlaylist stays unchanged. The expander test also catches an
            // expander left from an earlier expand in this instance, because that field is never
            // cleared.
            if (cancelled || loader != null && loader.isCancelled() ||
                expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist != null) {
                final Intent loadedIntent =
                    new Intent();
                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = playlist;
                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(loadedIntent);
            } else {
                // The broadcast carries the status that loadPlaylist set, such as STALE, NOT_FOUND
                // or ERROR_LOADING, so receivers can tell why nothing was loaded.
                final Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(notLoadedIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // get the unexpanded playlist to expand
            Playlist expanded = null;
            // Expanding needs a playlist already loaded by ACTION_LOAD or set through
            // setCurrentPlaylist; without one the request fails with ERROR_EXPANDING.
            Playlist unexpanded = currentPlaylist;
            if (unexpanded == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = unexpanded.id;
            // The four resource IDs default to 0 when absent, and getStringArray throws
            // Resources.NotFoundException for an ID that does not exist, so callers must supply
            // all four.
            final int filesResId = intent.getIntExtra(
                EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(
                EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(
                EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(
                EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A save after expanding needs the flag and a filename that is not the empty string; a
            // null filename passes this test and is then rejected by savePlaylist with
            // ERROR_SAVING.
            final boolean saveAfter =
                !"".equals(filename) &&
                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            String[] allFiles = null;
            String[] allTitles = null;
            String[] allDescriptions = null;
            String[] trackTypes = null;

            // Checked before the resources are read, so a cancel that arrives while this job waits
            // in the queue skips the expansion work.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, unexpanded.id);
                return;
            }

            if (unexpanded != null) {
                final Resources resources = getResources();
                if (resources != null) {
                    // Each job gets a new expander in the field so a cancel reaches it; it takes
                    // the unexpanded playlist's id and name, and its four folder fields must be
                    // copied before expand runs.
                    expander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.name);
                    if (expander != null) {
                        allFiles = resources.getStringArray(filesResId);
                        allTitles = resources.getStringArray(titlesResId);
                        allDescriptions = resources.getStringArray(descriptionsResId);
                        trackTypes = resources.getStringArray(trackTypesResId);

                        // expand it with the provided resources
                        expander.filesFolder = unexpanded.filesFolder;
                        expander.localFilesFolder = unexpanded.localFilesFolder;
                        expander.albumArtsFolder = unexpanded.albumArtsFolder;
                        expander.localAlbumArtsFolder = unexpanded.localAlbumArtsFolder;

                        expanded = expander.expand(allFiles, allTitles, allDescriptions, trackTypes).getPlaylist();
                    }
                }
            }

            // A cancel during expand takes priority over any result and leaves currentPlaylist
            // unexpanded.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (expanded != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService is told about the expanded playlist before currentPlaylist is
                // replaced with it.
                AudioService.onPlaylistExpanded(expanded);

                // broadcast the new playlist
                final Intent expandedIntent =
                    new Intent();
                expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = expanded;
                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                broadcaster.sendBroadcast(expandedIntent);

                // The save runs synchronously on this worker thread after the EXPANDED broadcast,
                // moving the status to SAVING and then to SAVED or ERROR_SAVING.
                if (saveAfter) {
                    savePlaylist(expanded, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            // get the expanded playlist to save
            // get the filename from the intent 
            final Playlist playlist = currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // handled in onStartCommand
        }
    }

    /**
     * Writes through a new PlaylistLoader kept in the loader field, whose SAVING status stops
     * onDestroy from marking it cancelled; only an IOException from write is caught, and it leads
     * to an ERROR broadcast with status ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null ||
            filename == null ||
            "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        // save the new playlist to file
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            return;
        } catch(IOException iox) {
            iox.printStackTrace();
        }

        // anything that gets here is an error
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the field first and then persists it, so broadcastError, which reads the field, must be
     * called after setStatus to report the right status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }

    private void saveStatus(String keyName, PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        final SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putString(keyName, value.name());
        // commit writes synchronously on the worker thread, so readStatus elsewhere sees the new
        // value once this returns; its boolean result is ignored.
        editor.commit();
    }

    // once saved broadcast
    private void broadcastPlaylistSaved(String filename) {
        final Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(playlistSavedIntent);
    }

    /**
     * The status name carried here tells receivers which operation failed; the filename and
     * playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String id) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (id != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        broadcaster.sendBroadcast(errorIntent);
    }

    /**
     * Builds an explicit load intent for this service with a max age of 0, so the file is used
     * however old it is.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        final Intent intent = new Intent(
            ACTION_LOAD, null, ctx, Audioplayer_1607918898_b867f7c316_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Prefix shared by every ACTION_ and BROADCAST_ string above, but not by the EXTRA_ keys.
     */
    public static String getActionPrefix() {
        return "com.eldevan.lagubugis.Audioplayer_1607918898_b867f7c316.PlaylistManager.";
    }

    /**
     * Returns a playlist only when the read succeeds and the file is fresh enough. Each null
     * return sets a status, except a cancelled read with no error, which leaves LOADING for
     * onHandleIntent to turn into CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // try to load from file
        // set status as appropriate
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            final long now;
            try {
                // The time is taken before the read, so time spent reading does not add to the
                // computed age.
                now = System.currentTimeMillis();
                loader.read(this, filename);
                if (loader.isCancelled() || loader.hasError()) {
                    if (loader.hasError()) setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }

                // how old is it?
                final long age = now - loader.timestamp;
                // a negative age counts as stale too
                if (maxAge > 0 &&
                    (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // ok to use it
                Playlist playlist = loader.createPlaylist(this);

                // it went through ok
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the playlist before onHandleIntent makes it the
                // shared currentPlaylist.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch(FileNotFoundException x) {
                setStatus(PlaylistStatus.NOT_FOUND);
                return null;
            } catch(IOException iox) {
                iox.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
        }

        return null;
    }
}
