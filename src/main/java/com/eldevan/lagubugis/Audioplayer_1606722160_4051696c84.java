package com.eldevan.lagubugis;

import android.app.Dialog;
import android.content.Intent;

/**
 * Player screen of the 1606722160 playlist. Its track info shows artist, album and genre.
 */
public class Audioplayer_1606722160_4051696c84 extends AudioPlayerActivity
{
  String lastError;
  String infoTitle;
  String infoArtist;
  String infoAlbum;
  String infoGenre;
  String infoComment;
  String infoPath;
  boolean infoReady;

  @Override
  String managerPrefix()
  {
    return(Audioplayer_1606722160_4051696c84_PlaylistManager.getNamePrefix());
  }

  @Override
  Intent createLoadIntent(String filename)
  {
    return(Audioplayer_1606722160_4051696c84_PlaylistManager.createLoadIntent(this,filename));
  }

  @Override
  Playlist getManagerPlaylist()
  {
    return(Audioplayer_1606722160_4051696c84_PlaylistManager.getPlaylist());
  }

  @Override
  void setManagerPlaylist(Playlist playlist)
  {
    Audioplayer_1606722160_4051696c84_PlaylistManager.setPlaylist(playlist);
  }

  @Override
  int[] playlistResources()
  {
    return(new int[]{R.string.audioplayer_1606722160_4051696c84_playlist_id,R.string.audioplayer_1606722160_4051696c84_playlist_name,
                     R.string.audioplayer_1606722160_4051696c84_files_folder,R.string.audioplayer_1606722160_4051696c84_local_files_folder,
                     R.string.audioplayer_1606722160_4051696c84_album_arts_folder,R.string.audioplayer_1606722160_4051696c84_local_album_arts_folder,
                     R.array.audioplayer_1606722160_4051696c84_files,R.array.audioplayer_1606722160_4051696c84_titles,
                     R.array.audioplayer_1606722160_4051696c84_descriptions,R.array.audioplayer_1606722160_4051696c84_track_types});
  }

  @Override
  AudioDownloader.DownloadListener newDownloadListener(AudioItem item)
  {
    return(new Audioplayer_1606722160_4051696c84$16(this,item));
  }

  @Override
  TrackInfoCallback newTrackInfoCallback(AudioItem item)
  {
    return(new Audioplayer_1606722160_4051696c84$17(this,item));
  }

  @Override
  Runnable newTrackInfoFallback(AudioItem item)
  {
    return(new Audioplayer_1606722160_4051696c84$18(this,item));
  }

  @Override
  Runnable newTrackInfoErrorTask()
  {
    return(new Audioplayer_1606722160_4051696c84$19(this));
  }

  @Override
  String keptErrorMessage()
  {
    return(lastError);
  }

  @Override
  void prepareTrackInfo()
  {
    removeDialog(2);
    infoReady=false;
  }

  @Override
  void applyTrackInfo()
  {
    trackInfoText=infoLines(new int[]{R.string.label_artist,R.string.label_album,R.string.label_genre,R.string.label_comment,R.string.label_path},
                            infoArtist,infoAlbum,infoGenre,infoComment,infoPath);
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    return(((id==2)&&(infoReady))?createInfoDialog(infoTitle):super.onCreateDialog(id));
  }
}
