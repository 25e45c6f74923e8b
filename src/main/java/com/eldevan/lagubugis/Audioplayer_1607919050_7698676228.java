/*
 * A second player activity built the same way: its overrides route playlist access through its own
 * manager's loaded playlist and return listener and task objects that each receive this activity.
 * Its track fields feed applyTrackInfo, and showTrackInfo decides whether onCreateDialog builds
 * the info dialog for id 2. No code in this class assigns the track fields, lastErrorMessage or
 * showTrackInfo apart from prepareTrackInfo clearing the flag.
 */
package com.eldevan.lagubugis;

import android.app.Dialog;
import android.content.Intent;

/**
 * Player screen of the 1607919050 playlist, the app's launcher. Its track info shows artist,
 * album, album art and the song's description.
 */
public class Audioplayer_1607919050_7698676228 extends AudioPlayerActivity
{
  /**
   * Returned by keptErrorMessage; no code in this class assigns it, so it stays null unless the
   * listener it hands out writes it.
   */
  String lastErrorMessage;
  String trackTitle;
  String artistName;
  String albumName;
  String albumArtPath;
  String annotationPath;
  String trackDescription;
  /**
   * Cleared by prepareTrackInfo; onCreateDialog needs it true to build the info dialog.
   */
  boolean showTrackInfo;

  @Override
  String managerPrefix()
  {
    return(Audioplayer_1607919050_7698676228_PlaylistManager.getActionPrefix());
  }

  @Override
  Intent createLoadIntent(String filename)
  {
    return(Audioplayer_1607919050_7698676228_PlaylistManager.createLoadIntent(this,filename));
  }

  @Override
  Playlist getManagerPlaylist()
  {
    // Uses the manager's loaded playlist, read and written as a pair with setLoadedPlaylist below.
    return(Audioplayer_1607919050_7698676228_PlaylistManager.getLoadedPlaylist());
  }

  @Override
  void setManagerPlaylist(Playlist playlist)
  {
    Audioplayer_1607919050_7698676228_PlaylistManager.setLoadedPlaylist(playlist);
  }

  @Override
  int[] playlistResources()
  {
    return(new int[]{R.string.audioplayer_1607919050_7698676228_playlist_id,R.string.audioplayer_1607919050_7698676228_playlist_name,
                     R.string.audioplayer_1607919050_7698676228_files_folder,R.string.audioplayer_1607919050_7698676228_local_files_folder,
                     R.string.audioplayer_1607919050_7698676228_album_arts_folder,R.string.audioplayer_1607919050_7698676228_local_album_arts_folder,
                     R.array.audioplayer_1607919050_7698676228_files,R.array.audioplayer_1607919050_7698676228_titles,
                     R.array.audioplayer_1607919050_7698676228_descriptions,R.array.audioplayer_1607919050_7698676228_track_types});
  }

  @Override
  AudioDownloader.DownloadListener newDownloadListener(AudioItem item)
  {
    return(new AudioItemDownloadListener(this,item));
  }

  @Override
  TrackInfoCallback newTrackInfoCallback(AudioItem item)
  {
    return(new AudioItemTrackInfoCallback(this,item));
  }

  @Override
  Runnable newTrackInfoFallback(AudioItem item)
  {
    return(new ShowTrackInfoTask(this,item));
  }

  @Override
  Runnable newTrackInfoErrorTask()
  {
    return(new TrackInfoErrorTask(this));
  }

  @Override
  String keptErrorMessage()
  {
    return(lastErrorMessage);
  }

  @Override
  void prepareTrackInfo()
  {
    // Dropping dialog 2 makes the next showDialog(2) rebuild it through onCreateDialog rather than
    // reuse the old one.
    removeDialog(2);
    showTrackInfo=false;
  }

  @Override
  void applyTrackInfo()
  {
    // Labels pair by position with values: label_artist with artistName, label_album_art with
    // albumArtPath, label_description with trackDescription.
    trackInfoText=infoLines(new int[]{R.string.label_artist,R.string.label_album,R.string.label_album_art,R.string.label_annotation,
                                      R.string.label_description},
                            artistName,albumName,albumArtPath,annotationPath,trackDescription);
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    // Any other id, or id 2 while the flag is false, goes to the base activity.
    return(((id==2)&&(showTrackInfo))?createInfoDialog(trackTitle):super.onCreateDialog(id));
  }
}
