/*
 * Player screen for one playlist. It links the base screen to the playlist manager class whose
 * name is this class's name plus _PlaylistManager, and to this playlist's string and array
 * resources. It also holds the state that its helper objects write. SongDownloadListener keeps the
 * error message that handleAudioResult shows. SongTrackInfoCallback and UncachedSongInfoTask fill
 * the info fields, build the text and show dialog 2, and TrackInfoErrorToast closes the progress
 * dialog with a toast; infoReady lets dialog 2 be created only from filled fields.
 */
package com.eldevan.lagubugis;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Toast;

/**
 * Player screen of the 1606722160 playlist. Its track info shows artist, album and genre.
 */
public class Audioplayer_1606722160_4051696c84 extends AudioPlayerActivity
{
  /**
   * Set only by SongDownloadListener.onError, for the two codes it keeps.
   */
  String lastError;
  String infoTitle;
  String infoArtist;
  String infoAlbum;
  String infoGenre;
  String infoComment;
  String infoPath;
  /**
   * False from prepareTrackInfo until the fields are filled; while it is false, dialog 2 falls to
   * the superclass.
   */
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
    // Order matters: the base reads entries 0 to 5 as strings and passes entries 6 to 9 on as
    // array ids.
    return(new int[]{R.string.audioplayer_1606722160_4051696c84_playlist_id,R.string.audioplayer_1606722160_4051696c84_playlist_name,
                     R.string.audioplayer_1606722160_4051696c84_files_folder,R.string.audioplayer_1606722160_4051696c84_local_files_folder,
                     R.string.audioplayer_1606722160_4051696c84_album_arts_folder,R.string.audioplayer_1606722160_4051696c84_local_album_arts_folder,
                     R.array.audioplayer_1606722160_4051696c84_files,R.array.audioplayer_1606722160_4051696c84_titles,
                     R.array.audioplayer_1606722160_4051696c84_descriptions,R.array.audioplayer_1606722160_4051696c84_track_types});
  }

  @Override
  AudioDownloader.DownloadListener newDownloadListener(AudioItem item)
  {
    return(new SongDownloadListener(this,item));
  }

  @Override
  TrackInfoCallback newTrackInfoCallback(AudioItem item)
  {
    return(new SongTrackInfoCallback(this,item));
  }

  @Override
  Runnable newTrackInfoFallback(AudioItem item)
  {
    return(new UncachedSongInfoTask(this,item));
  }

  @Override
  Runnable newTrackInfoErrorTask()
  {
    return(new TrackInfoErrorToast(this));
  }

  @Override
  String keptErrorMessage()
  {
    return(lastError);
  }

  @Override
  void prepareTrackInfo()
  {
    // Removing dialog 2 makes the next showDialog(2) build it again through onCreateDialog with
    // the new text; otherwise the earlier dialog would be shown again.
    removeDialog(2);
    infoReady=false;
  }

  @Override
  void applyTrackInfo()
  {
    // Five labels match five values; the comment value is always empty on this screen.
    trackInfoText=infoLines(new int[]{R.string.label_artist,R.string.label_album,R.string.label_genre,R.string.label_comment,R.string.label_path},
                            infoArtist,infoAlbum,infoGenre,infoComment,infoPath);
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    // Dialog 2 is built only when infoReady is set; other ids go to the base, which makes dialog
    // 3.
    return(((id==2)&&(infoReady))?createInfoDialog(infoTitle):super.onCreateDialog(id));
  }

  static final class SongDownloadListener implements AudioDownloader.DownloadListener {
    final Audioplayer_1606722160_4051696c84 player;
    final AudioItem item;

    SongDownloadListener(final Audioplayer_1606722160_4051696c84 player, final AudioItem item) {
      this.player = player;
      this.item = item;
    }

    @Override
    public final void onResult(final AudioResult audioResult) {
      // On a failure this runs after onError, so lastError is already set when handleAudioResult
      // reads it.
      player.handleAudioResult(item, audioResult);
    }

    @Override
    public final void onError(final String message, final int code) {
      // Only the two codes that AudioDownloader sends are kept; any other code leaves the last
      // message unchanged.
      if (code == AudioDownloader.ERROR_NO_NETWORK || code == AudioDownloader.ERROR_DOWNLOAD) {
        player.lastError = message;
      }
    }
  }

  static final class SongTrackInfoCallback implements TrackInfoCallback {
    final Audioplayer_1606722160_4051696c84 player;
    final AudioItem item;

    SongTrackInfoCallback(final Audioplayer_1606722160_4051696c84 player, final AudioItem item) {
      this.player = player;
      this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
      // Runs on the main thread; the progress dialog is closed first.
      player.removeDialog(3);
      player.prepareTrackInfo();
      player.infoTitle = item.title;
      // A null TrackInfo gives empty tags, as for a song that is not cached.
      if (trackInfo != null) {
        player.infoArtist = trackInfo.artist;
        player.infoAlbum = trackInfo.album;
        player.infoGenre = trackInfo.genre;
      }
      else {
        player.infoArtist = "";
        player.infoAlbum = "";
        player.infoGenre = "";
      }
      player.infoComment = "";
      // The song's URI is shown as its path, not the path of the cached file.
      player.infoPath = item.path;
      // Must run before infoReady is set and showDialog(2) is called, since the dialog copies
      // trackInfoText when it is created.
      player.applyTrackInfo();
      player.infoReady = true;
      player.refreshTrackDisplay();
      player.showDialog(2);
    }
  }

  static final class UncachedSongInfoTask implements Runnable {
    final Audioplayer_1606722160_4051696c84 player;
    final AudioItem item;

    UncachedSongInfoTask(final Audioplayer_1606722160_4051696c84 player, final AudioItem item) {
      this.player = player;
      this.item = item;
    }

    @Override
    public final void run() {
      player.removeDialog(3);
      player.prepareTrackInfo();
      // The list is redrawn before the fields are set; the rows show only titles and descriptions,
      // so they do not depend on them.
      player.refreshTrackDisplay();
      player.infoTitle = item.title;
      player.infoArtist = "";
      player.infoAlbum = "";
      player.infoGenre = "";
      player.infoComment = "";
      player.infoPath = item.path;
      player.applyTrackInfo();
      player.infoReady = true;
      player.showDialog(2);
    }
  }

  static final class TrackInfoErrorToast implements Runnable {
    final Audioplayer_1606722160_4051696c84 player;

    TrackInfoErrorToast(final Audioplayer_1606722160_4051696c84 player) {
      this.player = player;
    }

    @Override
    public final void run() {
      // Closes the progress dialog that lookUpTrackInfo showed; dialog 2 and the info fields are
      // left unchanged.
      player.removeDialog(3);
      Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  }
}
