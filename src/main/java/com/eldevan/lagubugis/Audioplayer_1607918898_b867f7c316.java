package com.eldevan.lagubugis;

import android.app.Dialog;
import android.content.Intent;

/**
 * Player screen of the 1607918898 playlist. Its track info shows artist, album and year.
 */
public class Audioplayer_1607918898_b867f7c316 extends AudioPlayerActivity
{
  String downloadErrorMessage;
  String trackTitle;
  String trackArtist;
  String trackAlbum;
  String trackYear;
  String trackComment;
  String trackPath;
  boolean showTrackInfo;

  @Override
  String managerPrefix()
  {
    return(Audioplayer_1607918898_b867f7c316_PlaylistManager.getActionPrefix());
  }

  @Override
  Intent createLoadIntent(String filename)
  {
    return(Audioplayer_1607918898_b867f7c316_PlaylistManager.createLoadIntent(this,filename));
  }

  @Override
  Playlist getManagerPlaylist()
  {
    return(Audioplayer_1607918898_b867f7c316_PlaylistManager.getCurrentPlaylist());
  }

  @Override
  void setManagerPlaylist(Playlist playlist)
  {
    Audioplayer_1607918898_b867f7c316_PlaylistManager.setCurrentPlaylist(playlist);
  }

  @Override
  int[] playlistResources()
  {
    return(new int[]{R.string.audioplayer_1607918898_b867f7c316_playlist_id,R.string.audioplayer_1607918898_b867f7c316_playlist_name,
                     R.string.audioplayer_1607918898_b867f7c316_files_folder,R.string.audioplayer_1607918898_b867f7c316_local_files_folder,
                     R.string.audioplayer_1607918898_b867f7c316_album_arts_folder,R.string.audioplayer_1607918898_b867f7c316_local_album_arts_folder,
                     R.array.audioplayer_1607918898_b867f7c316_files,R.array.audioplayer_1607918898_b867f7c316_titles,
                     R.array.audioplayer_1607918898_b867f7c316_descriptions,R.array.audioplayer_1607918898_b867f7c316_track_types});
  }

  @Override
  AudioDownloader.DownloadListener newDownloadListener(AudioItem item)
  {
    return(new Audioplayer_1607918898_b867f7c316$16(this,item));
  }

  @Override
  TrackInfoCallback newTrackInfoCallback(AudioItem item)
  {
    return(new Audioplayer_1607918898_b867f7c316$17(this,item));
  }

  @Override
  Runnable newTrackInfoFallback(AudioItem item)
  {
    return(new Audioplayer_1607918898_b867f7c316$18(this,item));
  }

  @Override
  Runnable newTrackInfoErrorTask()
  {
    return(new Audioplayer_1607918898_b867f7c316$19(this));
  }

  @Override
  String keptErrorMessage()
  {
    return(downloadErrorMessage);
  }

  @Override
  void prepareTrackInfo()
  {
    removeDialog(2);
    showTrackInfo=false;
  }

  @Override
  void applyTrackInfo()
  {
    trackInfoText=infoLines(new int[]{R.string.label_artist,R.string.label_album,R.string.label_year,R.string.label_comment,R.string.label_path},
                            trackArtist,trackAlbum,trackYear,trackComment,trackPath);
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    return(((id==2)&&(showTrackInfo))?createInfoDialog(trackTitle):super.onCreateDialog(id));
  }
}
