/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread, and reports each outcome through in-process LocalBroadcastManager broadcasts. Every step
 * records a PlaylistStatus, which is also written to private shared preferences so that the static
 * helpers can check progress from any context. A successful load or expand stores its playlist in
 * a static field that all instances share. Expand and save work on that field, so a load or
 * setLoadedPlaylist must come first. Cancel requests are caught on the main thread in
 * onStartCommand and mark the running loader or expander through volatile fields.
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

public class Audioplayer_1606722154_8114237e92_PlaylistManager extends IntentService {
    private static final String PREFS_NAME = "com.eldevan.lagubugis.Audioplayer_1606722154_8114237e92.PlaylistManager";
    private static final String PREFIX = PREFS_NAME + ".";
    private static final String ACTION_LOAD = "com.eldevan.lagubugis.Audioplayer_1606722154_8114237e92.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.eldevan.lagubugis.Audioplayer_1606722154_8114237e92.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.eldevan.lagubugis.Audioplayer_1606722154_8114237e92.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.eldevan.lagubugis.Audioplayer_1606722154_8114237e92.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.eldevan.lagubugis.Audioplayer_1606722154_8114237e92.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.eldevan.lagubugis.Audioplayer_1606722154_8114237e92.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.eldevan.lagubugis.Audioplayer_1606722154_8114237e92.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.eldevan.lagubugis.Audioplayer_1606722154_8114237e92.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.eldevan.lagubugis.Audioplayer_1606722154_8114237e92.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.eldevan.lagubugis.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME = "com.eldevan.lagubugis.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.eldevan.lagubugis.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.eldevan.lagubugis.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.eldevan.lagubugis.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.eldevan.lagubugis.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.eldevan.lagubugis.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.eldevan.lagubugis.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.eldevan.lagubugis.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Set on the main thread by a cancel request and read on the worker thread, so it is volatile.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last status, kept in step with the persisted value by setStatus and
     * reported by broadcastError.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the reader during a load and the writer during a save, so onStartCommand and onDestroy
     * can mark whichever one is running as cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so the result outlives any one service instance and later EXPAND and SAVE requests
     * can reach it.
     */
    private static Playlist loadedPlaylist;

    public Audioplayer_1606722154_8114237e92_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1606722154_8114237e92_PlaylistManager");
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Reads the status from preferences rather than from the instance, so it works when the
     * service is not running; it returns UNKNOWN when no status has been stored yet. valueOf
     * throws on any string that is not an enum name, and setStatus only ever writes name().
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so the playlist is accepted
     * whatever its timestamp; intents built without this extra fall back to 24 hours in
     * onHandleIntent.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1606722154_8114237e92_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only on the FRESH path; for a stale, missing, unreadable or cancelled
     * file it returns null. If the loader was only cancelled, the status is left at LOADING, and
     * onHandleIntent then turns it into CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before reading, so age is measured from the start of the read.
                final long currentTimeMillis = System.currentTimeMillis();
                this.loader.read(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasError()) {
                    // Example: with the 24-hour default of 86,400,000 ms and a file stamped 25
                    // hours ago, age is 90,000,000, which is greater than maxAge, so the status
                    // becomes STALE and null is returned.
                    final long age = currentTimeMillis - this.loader.timestamp;
                    // A positive maxAge rejects playlists that are older than it or dated in the future
                    if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = this.loader.createPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // The audio service is told about the new playlist before the load
                        // broadcast goes out in onHandleIntent.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (this.loader.hasError()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException ex) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Success sets SAVED, sends a saved broadcast and returns early. A null playlist, a null or
     * empty filename, or a write IOException all fall through to ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.write(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * Lets other code supply the playlist that later EXPAND and SAVE requests will use, without a
     * load.
     */
    static void setLoadedPlaylist(final Playlist loadedPlaylist) {
        Audioplayer_1606722154_8114237e92_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Every status change is persisted at once, so getStatus in other components sees the same
     * value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        this.saveStatus("STATUS", status);
    }

    private void saveStatus(final String key, final PlaylistStatus playlistStatus) {
        final SharedPreferences sharedPreferences = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                // commit writes synchronously, so the stored status is current before the next
                // broadcast is sent.
                editor.commit();
            }
        }
    }

    /**
     * The current status name goes into the intent so receivers can tell which failure happened.
     * Filename and playlist id are added only when known.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so the broadcast methods can rely on this
        // being set.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader in use during SAVING is the writer, so it is not marked cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        // LOADING is recorded before the filename is checked, so observers see that work has
        // started even when the request is rejected at once.
        if (ACTION_LOAD.equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
            if (filename == null || "".equals(filename)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            final Playlist playlist = this.loadPlaylist(filename, maxAge);
            // Cancellation is checked after the read, so a loader cancelled partway through is
            // reported as CANCELLED_LOADING and not as not-loaded.
            if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                final Intent loadedIntent = new Intent();
                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The playlist is stored before the broadcast, so receivers can read it at once
                // through getLoadedPlaylist.
                loadedPlaylist = playlist;
                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                this.broadcastManager.sendBroadcast(loadedIntent);
                return;
            }
            // Reached for STALE, NOT_FOUND or ERROR_LOADING, which receivers can tell apart from
            // the status extra.
            final Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
            this.broadcastManager.sendBroadcast(notLoadedIntent);
        }
        else {
            if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Expansion needs a playlist already put in place by a load or by
                // setLoadedPlaylist.
                final Playlist playlist = loadedPlaylist;
                if (playlist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                final String playlistId = playlist.id;
                // The four ids default to 0. The resources must exist as string arrays, or
                // getStringArray below fails.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off. A null filename with the flag set still
                // reaches savePlaylist, which then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlist.id);
                    expandedPlaylist = null;
                    return;
                }
                else if (playlist != null) {
                    final Resources resources = this.getResources();
                    if (resources != null) {
                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (this.expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The expanded playlist takes its file and album-art folders from the
                            // source playlist.
                            this.expander.filesFolder = playlist.filesFolder;
                            this.expander.localFilesFolder = playlist.localFilesFolder;
                            this.expander.albumArtsFolder = playlist.albumArtsFolder;
                            this.expander.localAlbumArtsFolder = playlist.localAlbumArtsFolder;
                            expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                        }
                    }
                }
                // The expander may have been cancelled from the main thread during expand, so this
                // check comes after it.
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    final Intent expandedIntent = new Intent();
                    expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the loaded one, so a later SAVE request
                    // writes the expanded version.
                    loadedPlaylist = expandedPlaylist;
                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    this.broadcastManager.sendBroadcast(expandedIntent);
                    // The expanded broadcast is sent before the save starts, so receivers hear
                    // about the expansion even if the save then fails.
                    if (saveAfterExpanding) {
                        this.savePlaylist(expandedPlaylist, filename);
                    }
                    return;
                }
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, playlistId);
            }
            else if (ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist the last load, expand or setLoadedPlaylist left in the
                // shared static field.
                this.savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }
}
