/*
 * Runs playlist load, expand and save requests one at a time on a background worker, keeps the
 * resulting playlist in a static field that other code reads, and reports each outcome through
 * local broadcasts. Every step records a PlaylistStatus both in the instance and in private shared
 * preferences, so other components can ask the static status helpers what the service is doing
 * without binding to it. A CANCEL request is caught in onStartCommand on the calling thread, so it
 * can flag the running loader or expander while the worker is still busy. Expanding builds on
 * whatever playlist is current, so a load or setPlaylist must come first for it to succeed.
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

public class Audioplayer_1606722160_4051696c84_PlaylistManager
  extends IntentService
{
  /**
   * Static, so it is shared with callers of getPlaylist and setPlaylist; the worker replaces it
   * after a successful load or expand.
   */
  private static Playlist currentPlaylist;
  /**
   * In-memory copy of the persisted status; the STATUS extra of error and not-loaded broadcasts is
   * read from here.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * The volatile fields are written on the main thread by onStartCommand and onDestroy and read by
   * the worker thread in onHandleIntent.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Once set by a CANCEL request it is never cleared for the life of this service instance.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  
  public Audioplayer_1606722160_4051696c84_PlaylistManager()
  {
    super("Audioplayer_1606722160_4051696c84_PlaylistManager");
  }
  
  /**
   * Passes a max age of 0, which turns off the age check in loadPlaylist, so a file of any age is
   * accepted.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.eldevan.lagubugis.Audioplayer_1606722160_4051696c84.PlaylistManager.action.LOAD", null, context, Audioplayer_1606722160_4051696c84_PlaylistManager.class);
    intent.putExtra("com.eldevan.lagubugis.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.eldevan.lagubugis.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns null when the file is stale, missing, unreadable or the read was cancelled; on a
   * cancelled read without error the status stays LOADING and onHandleIntent turns it into
   * CANCELLED_LOADING.
   */
  private Playlist loadPlaylist(String fileName, long maxAge)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.loader != null)
    {
      PlaylistStatus failure;
      try
      {
        // Taken before the read, so the age is measured from when loading started.
        long now = System.currentTimeMillis();
        this.loader.read(this, fileName);
        if ((!this.loader.isCancelled()) && (!this.loader.hasError()))
        {
          // For example, with maxAge 86400000 and a file stamped 172800000 ms before now, age is
          // 172800000, which exceeds maxAge, so the status becomes STALE and null is returned.
          long age = now - this.loader.timestamp;
          // a positive max age rejects files that are too old or dated in the future
          if ((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          playlist = this.loader.createPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService receives the playlist here, before onHandleIntent stores it in
          // currentPlaylist and broadcasts.
          AudioService.onPlaylistLoaded(playlist);
        }
        else if (this.loader.hasError())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
      }
      catch (FileNotFoundException exception)
      {
        failure = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException exception)
      {
        exception.printStackTrace();
        failure = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(failure);
    }
    return playlist;
  }
  
  /**
   * Reads the persisted status so it works from any component; returns UNKNOWN when no status has
   * been written yet.
   */
  static PlaylistStatus getStatus(ContextWrapper wrapper)
  {
    SharedPreferences preferences = wrapper.getSharedPreferences("com.eldevan.lagubugis.Audioplayer_1606722160_4051696c84.PlaylistManager", MODE_PRIVATE);
    PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
    if (preferences != null)
    {
      if (preferences.contains("STATUS")) {
        storedStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }
    return storedStatus;
  }
  
  public static String getNamePrefix()
  {
    return "com.eldevan.lagubugis.Audioplayer_1606722160_4051696c84.PlaylistManager.";
  }
  
  static void setPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * A null playlist or a null or empty fileName skips straight to ERROR_SAVING and an error
   * broadcast.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.write(this, fileName);
        // SAVED is stored before the broadcast, so a receiver calling getStatus already sees it.
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(fileName);
        return;
      }
      catch (IOException exception)
      {
        exception.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }
  
  /**
   * Each change is also persisted, which is what the static status queries read.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    saveStatus("STATUS", newStatus);
  }
  
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.eldevan.lagubugis.Audioplayer_1606722160_4051696c84.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Carries whatever setStatus stored last, so every caller sets the failure status before
    // calling this.
    intent.putExtra("com.eldevan.lagubugis.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null) {
      intent.putExtra("com.eldevan.lagubugis.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      intent.putExtra("com.eldevan.lagubugis.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(intent);
  }
  
  private void saveStatus(String key, PlaylistStatus newStatus)
  {
    SharedPreferences preferences = getSharedPreferences("com.eldevan.lagubugis.Audioplayer_1606722160_4051696c84.PlaylistManager", MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, newStatus.name());
        // commit writes synchronously, so the stored status is up to date before the next
        // broadcast is sent.
        editor.commit();
      }
    }
  }
  
  static Playlist getPlaylist()
  {
    return currentPlaylist;
  }
  
  private void broadcastSaved(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction("com.eldevan.lagubugis.Audioplayer_1606722160_4051696c84.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.eldevan.lagubugis.PlaylistManager.extra.FILENAME", fileName);
    this.broadcastManager.sendBroadcast(intent);
  }
  
  static boolean isExpanding(ContextWrapper wrapper)
  {
    return getStatus(wrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus storedStatus = getStatus(wrapper);
    // Reads the persisted value once, so both comparisons test the same snapshot.
    return (storedStatus == PlaylistStatus.LOADING) || (storedStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus storedStatus = getStatus(wrapper);
    return (storedStatus == PlaylistStatus.SAVING) || (storedStatus == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast path uses this manager; onCreate runs before any onHandleIntent call, so it
    // is set by then.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // an unfinished load is cancelled, a save is left to finish
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning()))) {
      this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    // Expansion is cancelled whatever the status, unlike the loader check above.
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if ("com.eldevan.lagubugis.Audioplayer_1606722160_4051696c84.PlaylistManager.action.LOAD".equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String fileName = intent.getStringExtra("com.eldevan.lagubugis.PlaylistManager.extra.FILENAME");
      // The default of 86400000 ms, one day, applies only when the extra is absent;
      // createLoadIntent always passes 0.
      long maxAge = intent.getLongExtra("com.eldevan.lagubugis.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((fileName != null) && (!"".equals(fileName)))
      {
        Playlist playlist = loadPlaylist(fileName, maxAge);
        // Any cancel flag, whether from the service, the loader or an expander left over from an
        // earlier EXPAND in this instance, turns the outcome into CANCELLED_LOADING even if a
        // playlist was read.
        if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
        {
          if (playlist != null)
          {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction("com.eldevan.lagubugis.Audioplayer_1606722160_4051696c84.PlaylistManager.broadcast.PLAYLIST_LOADED");
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before the broadcast, so receivers calling getPlaylist get the new playlist.
            currentPlaylist = playlist;
            loadedIntent.putExtra("com.eldevan.lagubugis.PlaylistManager.extra.FILENAME", fileName);
            loadedIntent.putExtra("com.eldevan.lagubugis.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcastManager.sendBroadcast(loadedIntent);
            return;
          }
          Intent notLoadedIntent = new Intent();
          notLoadedIntent.setAction("com.eldevan.lagubugis.Audioplayer_1606722160_4051696c84.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // Tells receivers why nothing loaded, such as STALE, NOT_FOUND or ERROR_LOADING.
          notLoadedIntent.putExtra("com.eldevan.lagubugis.PlaylistManager.extra.STATUS", this.status.name());
          notLoadedIntent.putExtra("com.eldevan.lagubugis.PlaylistManager.extra.FILENAME", fileName);
          this.broadcastManager.sendBroadcast(notLoadedIntent);
          return;
        }
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(fileName, null);
        return;
      }
      // Reached when the filename extra is null or empty.
      setStatus(PlaylistStatus.ERROR_LOADING);
      broadcastError(fileName, null);
      return;
    }
    if ("com.eldevan.lagubugis.Audioplayer_1606722160_4051696c84.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // Snapshot taken once, so the whole expansion works on one playlist even if setPlaylist
      // swaps the static field meanwhile.
      Playlist sourcePlaylist = currentPlaylist;
      if (sourcePlaylist != null)
      {
        String playlistId = sourcePlaylist.id;
        boolean saveAfterExpanding = false;
        // Each resource id is 0 when its extra is absent.
        int filesResId = intent.getIntExtra("com.eldevan.lagubugis.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.eldevan.lagubugis.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.eldevan.lagubugis.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.eldevan.lagubugis.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String fileName = intent.getStringExtra("com.eldevan.lagubugis.PlaylistManager.extra.FILENAME");
        // A null fileName passes this check; savePlaylist then rejects it and reports
        // ERROR_SAVING.
        if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.eldevan.lagubugis.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
          saveAfterExpanding = true;
        }
        Playlist expanded;
        // Catches a cancel that arrived before expansion started.
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, sourcePlaylist.id);
          expanded = null;
          return;
        }
        else if (sourcePlaylist != null)
        {
          Resources resources = getResources();
          if (resources != null)
          {
            // The expander copies id, name and the four folders from the
            // current playlist and appends the tracks from the four arrays.
            this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
            if (this.expander != null)
            {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              this.expander.filesFolder = sourcePlaylist.filesFolder;
              this.expander.albumArtsFolder = sourcePlaylist.albumArtsFolder;
              this.expander.localFilesFolder = sourcePlaylist.localFilesFolder;
              this.expander.localAlbumArtsFolder = sourcePlaylist.localAlbumArtsFolder;
              expanded = this.expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
            }
            else
            {
              expanded = null;
            }
          }
          else
          {
            expanded = null;
          }
        }
        else
        {
          expanded = null;
        }
        // A cancel during expansion discards the result even when expand returned a playlist.
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (expanded != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService gets the expanded playlist; currentPlaylist is swapped for it just after.
          AudioService.onPlaylistExpanded(expanded);
          Intent expandedIntent = new Intent();
          expandedIntent.setAction("com.eldevan.lagubugis.Audioplayer_1606722160_4051696c84.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          currentPlaylist = expanded;
          expandedIntent.putExtra("com.eldevan.lagubugis.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
          this.broadcastManager.sendBroadcast(expandedIntent);
          // Saving runs after the EXPANDED broadcast, so the status moves on from EXPANDED to
          // SAVING and then SAVED or ERROR_SAVING.
          if (saveAfterExpanding)
          {
            savePlaylist(expanded, fileName);
            return;
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
        return;
      }
      // Reached when there is no current playlist to expand.
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, null);
      return;
    }
    if ("com.eldevan.lagubugis.Audioplayer_1606722160_4051696c84.PlaylistManager.action.SAVE".equals(action))
    {
      setStatus(PlaylistStatus.SAVING);
      // Saves whatever playlist is current at the time this request is handled.
      savePlaylist(currentPlaylist, intent.getStringExtra("com.eldevan.lagubugis.PlaylistManager.extra.FILENAME"));
      return;
    }
    // cancelling is handled in onStartCommand
    if ("com.eldevan.lagubugis.Audioplayer_1606722160_4051696c84.PlaylistManager.action.CANCEL".equals(action)) {}
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches work
    // already running instead of waiting behind it in the worker queue.
    if ((intent != null) && ("com.eldevan.lagubugis.Audioplayer_1606722160_4051696c84.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      // stopSelf without a start id asks the service to stop even with other requests pending;
      // onDestroy then cancels any pending or running loader or expander too.
      stopSelf();
    }
    // The CANCEL intent is still queued by the superclass, and onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }
}
