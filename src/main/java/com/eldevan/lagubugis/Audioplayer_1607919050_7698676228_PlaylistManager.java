/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. A LOAD reads a file, rejects it when
 * it is older than the allowed age, and publishes it. An EXPAND builds a larger playlist from the
 * currently loaded one plus string-array resources, and can save it afterwards; a SAVE writes the
 * loaded playlist. The static loadedPlaylist links these steps, and each status change is
 * persisted to shared preferences so other components can poll it.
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

public class Audioplayer_1607919050_7698676228_PlaylistManager extends IntentService
{

  //Publicly accessible actions
  public static final String ACTION_LOAD="com.eldevan.lagubugis.Audioplayer_1607919050_7698676228.PlaylistManager.action.LOAD";
  public static final String ACTION_EXPAND="com.eldevan.lagubugis.Audioplayer_1607919050_7698676228.PlaylistManager.action.EXPAND";
  public static final String ACTION_SAVE="com.eldevan.lagubugis.Audioplayer_1607919050_7698676228.PlaylistManager.action.SAVE";
  public static final String ACTION_CANCEL="com.eldevan.lagubugis.Audioplayer_1607919050_7698676228.PlaylistManager.action.CANCEL";

  //Publicaly accessible broadcasts
  private static final String BROADCAST_PLAYLIST_LOADED="PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED="PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED="PLAYLIST_SAVED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED="PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_ERROR="ERROR";

  /**
   * Built from the action prefix, so the loaded action is the prefix followed by
   * broadcast.PLAYLIST_LOADED; receivers must register for these full strings.
   */
  public static final String BROADCAST_PLAYLIST_LOADED_ACTION=getActionPrefix()+"broadcast."+BROADCAST_PLAYLIST_LOADED;
  public static final String BROADCAST_PLAYLIST_EXPANDED_ACTION=getActionPrefix()+"broadcast."+BROADCAST_PLAYLIST_EXPANDED;
  public static final String BROADCAST_PLAYLIST_SAVED_ACTION=getActionPrefix()+"broadcast."+BROADCAST_PLAYLIST_SAVED;
  public static final String BROADCAST_PLAYLIST_NOT_LOADED_ACTION=getActionPrefix()+"broadcast."+BROADCAST_PLAYLIST_NOT_LOADED;
  public static final String BROADCAST_ERROR_ACTION=getActionPrefix()+"broadcast."+BROADCAST_ERROR;

  //Sent in BROADCAST_* broadcasts
  public static final String EXTRA_STATUS="com.eldevan.lagubugis.PlaylistManager.extra.STATUS";
  public static final String EXTRA_FILENAME="com.eldevan.lagubugis.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_PLAYLIST_ID="com.eldevan.lagubugis.PlaylistManager.extra.PLAYLIST_ID";

  //Used in actions
  public static final String EXTRA_FILES_RES_ID="com.eldevan.lagubugis.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID="com.eldevan.lagubugis.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID="com.eldevan.lagubugis.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID="com.eldevan.lagubugis.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_MAX_AGE_MILLISECS="com.eldevan.lagubugis.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_SAVE_AFTER_EXPANDING="com.eldevan.lagubugis.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  public static final String PREFS_NAME="com.eldevan.lagubugis.Audioplayer_1607919050_7698676228.PlaylistManager";
  public static final String PREF_STATUS="STATUS";

  /**
   * In-memory copy of the last status set by setStatus, used when building error and not-loaded
   * broadcasts; these fields are volatile because onStartCommand and onDestroy run on the main
   * thread while the worker thread writes them.
   */
  private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
  /**
   * Set by a CANCEL and never cleared in this instance, so later LOAD and EXPAND requests it
   * handles end as cancelled.
   */
  private volatile boolean cancelled;
  /**
   * Holds the loader for both reading and writing, so a CANCEL or onDestroy reaches whichever file
   * operation is running now.
   */
  private volatile Playlist.PlaylistLoader playlistTask;
  private volatile Playlist.PlaylistExpander expandTask;
  private LocalBroadcastManager broadcastManager;

  /**
   * Builds an explicit LOAD request for this service; the max age of 0 makes loadPlaylist accept
   * the file however old it is.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent=new Intent(ACTION_LOAD,null,context,Audioplayer_1607919050_7698676228_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME,filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS,0L);
    return(intent);
  }

  /**
   * Returns null when the load is cancelled or fails, or when the file is older than
   * maxAge_millisecs. The status is always set to FRESH, STALE, NOT_FOUND or ERROR_LOADING, except
   * after a cancel, where it stays unchanged.
   */
  private Playlist loadPlaylist(String filename, long maxAge_millisecs)
  {
    Playlist playlist=null;

    playlistTask=new Playlist.PlaylistLoader();
    if(playlistTask!=null)
    {
      try
      {
        long currentTime=System.currentTimeMillis();
        playlistTask.read(this,filename);
        if((playlistTask.isCancelled())||(playlistTask.hasError()))
        {
          //Cancelled or error
          playlist=null;
          if(playlistTask.hasError())
          {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
        }
        else
        {
          long fileAge_millisecs=currentTime-playlistTask.timestamp;
          // Accepts the file when no limit applies or its age lies in 0..max. Example: max
          // 86400000 and a timestamp two hours before the start give age 7200000, so it loads as
          // FRESH; a timestamp later than now gives a negative age and counts as STALE.
          if((maxAge_millisecs<=0)||
             ((fileAge_millisecs>=0)&&
              (fileAge_millisecs<=maxAge_millisecs)))
          {
            //Load raw playlist from file
            playlist=playlistTask.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told here, before onHandleIntent sends the loaded broadcast.
            AudioService.onPlaylistLoaded(playlist);
          }
          else
          {
            //File too old
            playlist=null;
            setStatus(PlaylistStatus.STALE);
          }
        }
      }
      catch(FileNotFoundException e1)
      {
        playlist=null;
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch(IOException e2)
      {
        playlist=null;
        e2.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return(playlist);
  }

  private void savePlaylist(Playlist playlist, String filename)
  {
    // A null playlist, a null filename or an empty filename all fall through to ERROR_SAVING and
    // an error broadcast carrying the filename as given.
    if((playlist!=null)&&(filename!=null)&&(!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);

      playlistTask=new Playlist.PlaylistLoader(playlist);
      if(playlistTask!=null)
      {
        try
        {
          playlistTask.write(this,filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
          return;
        }
        catch(IOException e)
        {
          e.printStackTrace();
        }
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename,null);
  }

  //Loaded playlist
  private static Playlist loadedPlaylist;

  /**
   * Static so activities can read the status without a service instance; it comes from shared
   * preferences rather than the status field, and is UNKNOWN when nothing has been stored yet.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus status=PlaylistStatus.UNKNOWN;

    SharedPreferences settings=contextWrapper.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
    if((settings!=null)&&(settings.contains(PREF_STATUS)))
    {
      status=PlaylistStatus.valueOf(settings.getString(PREF_STATUS,PlaylistStatus.UNKNOWN.name()));
    }
    return(status);
  }

  /**
   * Keeps the field and the persisted copy in step; every status change in this class goes through
   * here.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status=status;
    putStatus(PREF_STATUS,status);
  }

  private void broadcastError(String filename, String playlistId)
  {
    // Error broadcasts carry the current status name plus whichever of filename and playlist id is
    // non-null, so receivers must treat both as optional.
    Intent intent=new Intent();
    intent.setAction(BROADCAST_ERROR_ACTION);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS,status.name());
    if(filename!=null)
    {
      intent.putExtra(EXTRA_FILENAME,filename);
    }
    if(playlistId!=null)
    {
      intent.putExtra(EXTRA_PLAYLIST_ID,playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastPlaylistSaved(String filename)
  {
    Intent intent=new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED_ACTION);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME,filename);
    broadcastManager.sendBroadcast(intent);
  }

  static Playlist getLoadedPlaylist()
  {
    return(loadedPlaylist);
  }

  static void setLoadedPlaylist(Playlist playlist)
  {
    Audioplayer_1607919050_7698676228_PlaylistManager.loadedPlaylist=playlist;
  }

  public static String getActionPrefix()
  {
    return("com.eldevan.lagubugis.Audioplayer_1607919050_7698676228.PlaylistManager.");
  }

  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status=getStatus(contextWrapper);
    return(status==PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status=getStatus(contextWrapper);
    return((status==PlaylistStatus.LOADING)||(status==PlaylistStatus.EXPANDING));
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status=getStatus(contextWrapper);
    return((status==PlaylistStatus.SAVING)||(status==PlaylistStatus.EXPANDING));
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcastManager=LocalBroadcastManager.getInstance(this);
  }

  private void putStatus(String key, PlaylistStatus value)
  {
    SharedPreferences settings=getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
    if(settings!=null)
    {
      SharedPreferences.Editor editor=settings.edit();
      if(editor!=null)
      {
        editor.putString(key,value.name());
        // commit writes synchronously, so the new status is stored before the caller goes on to
        // broadcast.
        editor.commit();
      }
    }
  }

  public Audioplayer_1607919050_7698676228_PlaylistManager()
  {
    super(Audioplayer_1607919050_7698676228_PlaylistManager.class.getSimpleName());
  }

  /**
   * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL reaches the
   * running task at once instead of waiting behind it; every intent is still passed to super and
   * queued.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if(intent!=null)
    {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action))
      {
        cancelled=true;
        if(playlistTask!=null)
        {
          playlistTask.state= Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if(expandTask!=null)
        {
          expandTask.cancel();
        }
        // Stopping the service leads to onDestroy, which cancels any task still pending or
        // running.
        stopSelf();
      }
    }
    return(super.onStartCommand(intent,flags,startId));
  }

  @Override
  public void onDestroy()
  {
    // A loader is left alone while saving, so a write in progress is not marked cancelled; loads
    // and expansions that are still pending or running are cancelled.
    if((status!=PlaylistStatus.SAVING)&&
      (playlistTask!=null)&&((playlistTask.isPending())||(playlistTask.isRunning())))
    {
      playlistTask.state= Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    if((expandTask!=null)&&
       ((expandTask.isPending())||(expandTask.isRunning())))
    {
      expandTask.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String filename=intent.getStringExtra(EXTRA_FILENAME);
        // Default maximum age is one day
        long maxAge_millisecs=intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if((filename!=null)&&(!"".equals(filename)))
        {
          // Load playlist
          Playlist playlist=loadPlaylist(filename,maxAge_millisecs);
          // Playlist loaded
          if ((!cancelled)&&
             ((playlistTask==null)||(!playlistTask.isCancelled()))&&
             ((expandTask==null)||(!expandTask.isCancelled())))
          {
            if (playlist!=null)
            {
              // Broadcast loaded playlist
              broadcastPlaylist(playlist,filename);
            }
            else
            {
              // Playlist not loaded
              broadcastPlaylistNotLoaded(filename);
            }
          }
          else
          {
            // Either playlist loading or expanding was cancelled
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            // Any of the three cancel signals overrides the status that loadPlaylist set, so a
            // cancelled load ends as CANCELLED_LOADING.
            broadcastError(filename,null);
          }
        }
        else
        {
          // No filename provided for playlist loading
          setStatus(PlaylistStatus.ERROR_LOADING);
          // Reached for a null or empty filename, without touching the loader.
          broadcastError(filename,null);
        }
      }
      else if(ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Read once from the static field, so a later change to loadedPlaylist does not alter the
        // source during this expansion.
        Playlist sourcePlaylist=loadedPlaylist;
        if(sourcePlaylist!=null)
        {
          boolean saveAfterExpanding=false;
          String playlistId=sourcePlaylist.id;
          int filesResId=intent.getIntExtra(EXTRA_FILES_RES_ID,0);
          int titlesResId=intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
          int descriptionsResId=intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
          int trackTypesResId=intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
          String filename=intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this test, so saving can be requested without one; savePlaylist
          // then reports ERROR_SAVING after the expanded broadcast.
          if((!"".equals(filename))&&
            (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false)))
          {
            saveAfterExpanding=true;
          }
          Playlist playlist=null;
          if(cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null,sourcePlaylist.id);
            return;
          }
          else if(sourcePlaylist!=null)
          {
            Resources resources=getResources();
            if(resources!=null)
            {
              expandTask=new Playlist.PlaylistExpander(sourcePlaylist.id,sourcePlaylist.name);
              if(expandTask!=null)
              {
                String[] files=resources.getStringArray(filesResId);
                String[] titles=resources.getStringArray(titlesResId);
                String[] descriptions=resources.getStringArray(descriptionsResId);
                String[] trackTypes=resources.getStringArray(trackTypesResId);

                // The expander starts with the source playlist's id and name and takes over its
                // four folder settings, so the result keeps the same locations.
                expandTask.filesFolder=sourcePlaylist.filesFolder;
                expandTask.localFilesFolder = sourcePlaylist.localFilesFolder;
                expandTask.albumArtsFolder= sourcePlaylist.albumArtsFolder;
                expandTask.localAlbumArtsFolder = sourcePlaylist.localAlbumArtsFolder;

                playlist=expandTask.expand(files,titles,descriptions,trackTypes).getPlaylist();
              }
            }
          }
          // Checked after expand returns, so a cancel that arrived during expansion discards the
          // result even if one was built.
          if((expandTask!=null)&&(expandTask.isCancelled()))
          {
            //Cancelled
            playlist=null;
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null,playlistId);
          }
          else if(playlist!=null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService and the listeners receive the expanded playlist, which broadcastPlaylist
            // also stores as loadedPlaylist.
            AudioService.onPlaylistExpanded(playlist);
            // A null filename selects the EXPANDED action and also makes this playlist the new
            // loadedPlaylist, which a following SAVE writes.
            broadcastPlaylist(playlist,null);
            if (saveAfterExpanding)
            {
              // Runs after the broadcast, so listeners hear of the expansion before the save
              // result; the status then moves on from EXPANDED to SAVED or ERROR_SAVING.
              savePlaylist(playlist, filename);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null,playlistId);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null,null);
        }
      }
      else if (ACTION_SAVE.equals(action))
      {
        // The save uses whatever loadedPlaylist holds now, which is the last loaded or expanded
        // playlist.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(loadedPlaylist,intent.getStringExtra(EXTRA_FILENAME));
      }
      else if (ACTION_CANCEL.equals(action))
      {
        // Handled in onStartCommand
      }
    }
  }

  /**
   * The filename decides the kind of broadcast: it is given for LOAD results and null for EXPAND
   * results. Storing the playlist in loadedPlaylist here makes it available to later EXPAND and
   * SAVE requests.
   */
  private void broadcastPlaylist(Playlist playlist, String filename)
  {
    if(playlist!=null)
    {
      Intent intent=new Intent();
      intent.setAction((filename!=null)?BROADCAST_PLAYLIST_LOADED_ACTION:BROADCAST_PLAYLIST_EXPANDED_ACTION);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      loadedPlaylist=playlist;
      if(filename!=null)
      {
        intent.putExtra(EXTRA_FILENAME,filename);
      }
      intent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
      broadcastManager.sendBroadcast(intent);
    }
  }

  /**
   * Sent for stale, missing and failed loads alike; the status extra names which one, since the
   * filename alone cannot.
   */
  private void broadcastPlaylistNotLoaded(String filename)
  {
    Intent intent=new Intent();
    intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED_ACTION);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS,status.name());
    intent.putExtra(EXTRA_FILENAME,filename);
    broadcastManager.sendBroadcast(intent);
  }
}
