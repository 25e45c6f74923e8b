/*
 * Base of the player screens: it shows a playlist's songs in a grid, plays a tapped song through
 * the audio cache and shows a long-pressed song's tags. onCreate registers for the playlist
 * manager's broadcasts, starts a load of the screen's playlist file and binds AudioCacheService.
 * The receiver fills songs from the manager's playlist, or builds one from resources and has it
 * expanded when none could be loaded. The cache binding creates the downloader, so play does
 * nothing until it is connected. Subclasses supply the manager, the resource ids and the listener
 * and dialog objects; dialog 3 is the progress dialog shown while tags are read.
 */
package com.eldevan.lagubugis;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * What the three player screens share: the list of the playlist's songs, got through the
 * screen's own playlist manager; the audio cache; playing a tapped song; and looking up the track
 * info of a long-pressed song (dialog 3 while it is looked up, then the screen's dialog 2).
 */
public abstract class AudioPlayerActivity extends Activity
{
  /**
   * Prefix of the extras that the EXPAND request carries.
   */
  private static final String EXTRA="com.eldevan.lagubugis.PlaylistManager.extra.";

  /**
   * Filled on the main thread by playlistReceiver and read by the adapter; its whole contents are
   * replaced with each broadcast.
   */
  final List<AudioItem> songs=new ArrayList<AudioItem>();
  RecyclerView.Adapter<SongHolder> adapter;
  AudioCacheService audioCache;
  private AudioDownloader downloader;
  /** The text of the info dialog, made by applyTrackInfo. */
  String trackInfoText="";

  /** The action prefix of the screen's playlist manager. */
  abstract String managerPrefix();

  abstract Intent createLoadIntent(String filename);

  abstract Playlist getManagerPlaylist();

  abstract void setManagerPlaylist(Playlist playlist);

  /** Ids of the playlist's id, name and four folders (strings), then its four arrays. */
  abstract int[] playlistResources();

  abstract AudioDownloader.DownloadListener newDownloadListener(AudioItem item);

  abstract TrackInfoCallback newTrackInfoCallback(AudioItem item);

  /** Shows the info of a song that is not cached. */
  abstract Runnable newTrackInfoFallback(AudioItem item);

  abstract Runnable newTrackInfoErrorTask();

  /** The error message that the download listener kept. */
  abstract String keptErrorMessage();

  abstract void prepareTrackInfo();

  abstract void applyTrackInfo();

  /**
   * Each subclass gets its own playlist and cache file, named after its simple class name; a class
   * Foo uses Foo.playlist and Foo.cache.
   */
  String playlistFilename()
  {
    return(getClass().getSimpleName()+".playlist");
  }

  String cacheName()
  {
    return(getClass().getSimpleName()+".cache");
  }

  private final BroadcastReceiver playlistReceiver=new BroadcastReceiver()
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      // NOT_LOADED leads to a playlist built from resources; LOADED and EXPANDED copy the
      // manager's current items.
      if((managerPrefix()+"broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction()))
      {
        expandPlaylist();
      }
      else if(getManagerPlaylist()!=null)
      {
        // Cleared and refilled rather than replaced, since the adapter reads this same list
        // object.
        songs.clear();
        songs.addAll(getManagerPlaylist().items);
        adapter.notifyDataSetChanged();
      }
    }
  };

  private final ServiceConnection cacheConnection=new ServiceConnection()
  {
    @Override
    @SuppressWarnings("unchecked")
    public void onServiceConnected(ComponentName name, IBinder binder)
    {
      // switchCache is given this screen's cache name before the downloader exists, so play cannot
      // reach the service earlier.
      audioCache=((ServiceBinder<AudioCacheService>)binder).getService();
      audioCache.switchCache(cacheName());
      downloader=new AudioDownloader(AudioPlayerActivity.this,audioCache);
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      // Until the next connection, play ignores taps and lookUpTrackInfo treats every song as not
      // cached.
      audioCache=null;
      downloader=null;
    }
  };

  static final class SongHolder extends RecyclerView.ViewHolder
  {
    final TextView title;
    final TextView description;

    SongHolder(View view)
    {
      super(view);
      title=view.findViewById(R.id.song_title);
      description=view.findViewById(R.id.song_description);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.player);
    RecyclerView list=findViewById(R.id.songs);
    // The column count comes from a resource, so it can differ by configuration.
    list.setLayoutManager(new ColumnGridLayoutManager(this,getResources().getInteger(R.integer.song_columns)));
    adapter=new RecyclerView.Adapter<SongHolder>()
    {
      @Override
      public SongHolder onCreateViewHolder(ViewGroup parent, int viewType)
      {
        return(new SongHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.song_item,parent,false)));
      }

      @Override
      public void onBindViewHolder(SongHolder holder, int position)
      {
        final AudioItem song=songs.get(position);
        holder.title.setText(song.title);
        holder.description.setText(song.description);
        // The listeners capture the bound song and are set anew on each bind because holders are
        // reused for other positions.
        holder.itemView.setOnClickListener(view->play(song));
        holder.itemView.setOnLongClickListener(view->
        {
          lookUpTrackInfo(song);
          return(true);
        });
      }

      @Override
      public int getItemCount()
      {
        return(songs.size());
      }
    };
    list.setAdapter(adapter);

    IntentFilter filter=new IntentFilter();
    // Only the three outcomes of the manager named by managerPrefix are heard.
    for(String name : new String[]{"PLAYLIST_LOADED","PLAYLIST_EXPANDED","PLAYLIST_NOT_LOADED"})
    {
      filter.addAction(managerPrefix()+"broadcast."+name);
    }
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver,filter);
    // Loading the playlist and binding the cache run independently of each other.
    startService(createLoadIntent(playlistFilename()));
    bindService(new Intent(this,AudioCacheService.class),cacheConnection,Context.BIND_AUTO_CREATE);
  }

  @Override
  protected void onDestroy()
  {
    // Undoes what onCreate registered and bound.
    LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
    unbindService(cacheConnection);
    super.onDestroy();
  }

  /** Sets the playlist of the screen's resources, unexpanded, and has the manager expand and save it. */
  private void expandPlaylist()
  {
    Resources resources=getResources();
    int[] ids=playlistResources();
    // ids[0] and ids[1] are the playlist's id and name, and ids[2] to ids[5] are its four folders.
    Playlist playlist=new Playlist(resources.getString(ids[0]),resources.getString(ids[1]));
    playlist.filesFolder=resources.getString(ids[2]);
    playlist.localFilesFolder=resources.getString(ids[3]);
    playlist.albumArtsFolder=resources.getString(ids[4]);
    playlist.localAlbumArtsFolder=resources.getString(ids[5]);
    setManagerPlaylist(playlist);
    Intent expand=createLoadIntent(playlistFilename()).setAction(managerPrefix()+"action.EXPAND");
    // ids[6] to ids[9] are array resource ids, passed on for the manager to read.
    expand.putExtra(EXTRA+"FILES_RES_ID",ids[6]);
    expand.putExtra(EXTRA+"TITLES_RES_ID",ids[7]);
    expand.putExtra(EXTRA+"DESCRIPTIONS_RES_ID",ids[8]);
    expand.putExtra(EXTRA+"TRACK_TYPES_RES_ID",ids[9]);
    expand.putExtra(EXTRA+"SAVE_AFTER_EXPANDING",true);
    startService(expand);
  }

  void play(AudioItem song)
  {
    // A tap before the cache service is connected is ignored.
    if(downloader!=null)
    {
      downloader.download(song,newDownloadListener(song));
    }
  }

  /** Plays a song that has a file; for one that failed, shows the error message that was kept. */
  void handleAudioResult(AudioItem song, AudioResult result)
  {
    // A null path means the download failed; AudioDownloader calls onError before onResult, so the
    // message is already kept by then.
    if(result.path!=null)
    {
      startService(AudioService.createPlayIntent(this,result.path,song.title));
    }
    else if(keptErrorMessage()!=null)
    {
      Toast.makeText(this,keptErrorMessage(),Toast.LENGTH_LONG).show();
    }
  }

  /** Redraws the list, whose rows show the songs. */
  void refreshTrackDisplay()
  {
    adapter.notifyDataSetChanged();
  }

  /** Dialog 3, then the tags of a cached song read on a worker thread, or the fallback. */
  void lookUpTrackInfo(AudioItem song)
  {
    // The progress dialog is shown first; the subclass's fallback, callback and error task each
    // remove it.
    showDialog(3);
    // The path is empty when the service is not bound or the song is not downloaded; isFile is
    // false for it, as for a file that has gone, so both take the fallback.
    final String path=((audioCache!=null)&&(audioCache.isDownloaded(song.path)))?audioCache.getItemPath(song.path):"";
    if(!new File(path).isFile())
    {
      // Called from the long-press on the main thread, so runOnUiThread runs the fallback at once.
      runOnUiThread(newTrackInfoFallback(song));
      return;
    }
    // Built on the main thread before the worker starts; the worker only hands results back
    // through runOnUiThread.
    final TrackInfoCallback callback=newTrackInfoCallback(song);
    final Runnable onError=newTrackInfoErrorTask();
    // The art is written into the app's cache directory under the audio file's name plus .art, so
    // abc.mp3 gives abc.mp3.art; a later lookup of the same song overwrites it.
    final File artFile=new File(getCacheDir(),new File(path).getName()+".art");
    new Thread(()->
    {
      try
      {
        TrackInfo info=readTrackInfo(path,artFile);
        runOnUiThread(()->callback.onTrackInfo(info));
      }
      catch(RuntimeException|IOException e)
      {
        // RuntimeException covers setDataSource rejecting a file; every failure reaches the
        // subclass's error task on the main thread.
        runOnUiThread(onError);
      }
    }).start();
  }

  private static TrackInfo readTrackInfo(String path, File artFile) throws IOException
  {
    MediaMetadataRetriever retriever=new MediaMetadataRetriever();
    try
    {
      // Tags missing from the file come back as empty strings through tag.
      retriever.setDataSource(path);
      TrackInfo info=new TrackInfo();
      info.artist=tag(retriever,MediaMetadataRetriever.METADATA_KEY_ARTIST);
      info.album=tag(retriever,MediaMetadataRetriever.METADATA_KEY_ALBUM);
      info.genre=tag(retriever,MediaMetadataRetriever.METADATA_KEY_GENRE);
      info.year=tag(retriever,MediaMetadataRetriever.METADATA_KEY_YEAR);
      byte[] picture=retriever.getEmbeddedPicture();
      // albumArtPath stays unset when the file has no embedded picture.
      if(picture!=null)
      {
        try(FileOutputStream out=new FileOutputStream(artFile))
        {
          out.write(picture);
        }
        info.albumArtPath=artFile.getPath();
      }
      return(info);
    }
    finally
    {
      // In finally, so the retriever is freed also when reading the file or writing the art fails.
      retriever.release();
    }
  }

  private static String tag(MediaMetadataRetriever retriever, int key)
  {
    String value=retriever.extractMetadata(key);
    return((value!=null)?value:"");
  }

  /** The info dialog: the song's title over the text that applyTrackInfo made. */
  Dialog createInfoDialog(String title)
  {
    // trackInfoText is read when the dialog is created, so applyTrackInfo must run before the
    // dialog is first shown.
    return(new AlertDialog.Builder(this).setTitle(title).setMessage(trackInfoText)
           .setPositiveButton(android.R.string.ok,null).create());
  }

  /** Builds text lines of label and value. */
  String infoLines(int[] labels, String... values)
  {
    StringBuilder text=new StringBuilder();
    // values needs at least as many entries as labels, and a null value prints as empty. With two
    // labels and the values x and null, the text is the first label, then ": x", a newline, then
    // the second label and a colon, because trim drops the trailing space and newline.
    for(int i=0;i<labels.length;i++)
    {
      text.append(getString(labels[i])).append(": ").append((values[i]!=null)?values[i]:"").append('\n');
    }
    return(text.toString().trim());
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    // Other ids go to the superclass; subclasses handle dialog 2 before calling this.
    if(id==3)
    {
      ProgressDialog progress=new ProgressDialog(this);
      progress.setMessage(getString(R.string.looking_up_track_info));
      progress.setIndeterminate(true);
      return(progress);
    }
    return(super.onCreateDialog(id));
  }
}
