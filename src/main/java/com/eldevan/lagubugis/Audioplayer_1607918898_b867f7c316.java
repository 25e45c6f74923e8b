/*
 * A player activity tied to its own playlist manager class: the overrides pass playlist access,
 * load intents and resource ids to that manager, and hand the base activity listeners and tasks
 * from the nested classes, each holding this activity. Download errors with one of two codes are
 * stored in downloadErrorMessage, which keptErrorMessage returns. When track info arrives, or the
 * fallback task runs, the fields are filled and applyTrackInfo builds trackInfoText. Then
 * showTrackInfo is set and dialog 2 is shown, which onCreateDialog builds as the info dialog only
 * while that flag is true.
 */
package com.eldevan.lagubugis;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Toast;

/**
 * Player screen of the 1607918898 playlist. Its track info shows artist, album and year.
 */
public class Audioplayer_1607918898_b867f7c316 extends AudioPlayerActivity
{
  /**
   * Assigned only by SongDownloadListener.onError and null until then; a later error with another
   * code leaves an earlier message in place.
   */
  String downloadErrorMessage;
  String trackTitle;
  /**
   * The track fields are filled by the two track-info tasks below before applyTrackInfo reads
   * them; trackTitle goes to the dialog title instead.
   */
  String trackArtist;
  String trackAlbum;
  String trackYear;
  /**
   * Both tasks below set this to an empty string.
   */
  String trackComment;
  String trackPath;
  /**
   * Gates onCreateDialog; prepareTrackInfo clears it and the tasks set it only after the fields
   * are filled.
   */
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
    return(downloadErrorMessage);
  }

  @Override
  void prepareTrackInfo()
  {
    // Removing dialog 2 drops Android's cached instance, so the next showDialog(2) calls
    // onCreateDialog again with the new title and text.
    removeDialog(2);
    // Until the new fields are in place, a request for dialog 2 falls through to super.
    showTrackInfo=false;
  }

  @Override
  void applyTrackInfo()
  {
    // Labels and values pair by position: label_artist with trackArtist, label_album with
    // trackAlbum, through label_path with trackPath.
    trackInfoText=infoLines(new int[]{R.string.label_artist,R.string.label_album,R.string.label_year,R.string.label_comment,R.string.label_path},
                            trackArtist,trackAlbum,trackYear,trackComment,trackPath);
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    // Any other id, or id 2 while showTrackInfo is false, is left to the base activity.
    return(((id==2)&&(showTrackInfo))?createInfoDialog(trackTitle):super.onCreateDialog(id));
  }

  static final class SongDownloadListener
    implements AudioDownloader.DownloadListener
  {
    final Audioplayer_1607918898_b867f7c316 player;
    final AudioItem item;

    SongDownloadListener(Audioplayer_1607918898_b867f7c316 player, AudioItem item)
    {
      this.player = player;
      this.item = item;
    }

    @Override
    public final void onResult(AudioResult result)
    {
      // Passes the result on together with the item that this listener was created for.
      this.player.handleAudioResult(this.item, result);
    }

    @Override
    public final void onError(String message, int code)
    {
      // only the codes -3 and -1 keep their message
      if ((code == AudioDownloader.ERROR_NO_NETWORK) || (code == AudioDownloader.ERROR_DOWNLOAD)) {
        this.player.downloadErrorMessage = message;
      }
    }
  }

  static final class SongTrackInfoCallback
    implements TrackInfoCallback
  {
    final Audioplayer_1607918898_b867f7c316 player;
    final AudioItem item;

    SongTrackInfoCallback(Audioplayer_1607918898_b867f7c316 player, AudioItem item)
    {
      this.player = player;
      this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
      // Dialog 3 is removed first, then prepareTrackInfo drops dialog 2 and clears the flag before
      // any field changes.
      this.player.removeDialog(3);
      this.player.prepareTrackInfo();
      this.player.trackTitle = this.item.title;
      // With no track info, artist, album and year become empty, so the dialog never shows the
      // previous song's tags.
      if (trackInfo != null)
      {
        this.player.trackArtist = trackInfo.artist;
        this.player.trackAlbum = trackInfo.album;
        this.player.trackYear = trackInfo.year;
      }
      else
      {
        this.player.trackArtist = "";
        this.player.trackAlbum = "";
        this.player.trackYear = "";
      }
      this.player.trackComment = "";
      this.player.trackPath = this.item.path;
      this.player.applyTrackInfo();
      // The flag is set after applyTrackInfo and before showDialog(2), so onCreateDialog sees it
      // true and builds the dialog from the fields just filled.
      this.player.showTrackInfo = true;
      this.player.refreshTrackDisplay();
      this.player.showDialog(2);
    }
  }

  static final class UncachedSongInfoTask
    implements Runnable
  {
    final Audioplayer_1607918898_b867f7c316 player;
    final AudioItem item;

    UncachedSongInfoTask(Audioplayer_1607918898_b867f7c316 player, AudioItem item)
    {
      this.player = player;
      this.item = item;
    }

    @Override
    public final void run()
    {
      // Same steps as SongTrackInfoCallback, except refreshTrackDisplay runs before the fields
      // change and artist, album and year are always empty.
      this.player.removeDialog(3);
      this.player.prepareTrackInfo();
      this.player.refreshTrackDisplay();
      this.player.trackTitle = this.item.title;
      this.player.trackArtist = "";
      this.player.trackAlbum = "";
      this.player.trackYear = "";
      this.player.trackComment = "";
      this.player.trackPath = this.item.path;
      this.player.applyTrackInfo();
      this.player.showTrackInfo = true;
      this.player.showDialog(2);
    }
  }

  static final class TrackInfoErrorToast
    implements Runnable
  {
    final Audioplayer_1607918898_b867f7c316 player;

    TrackInfoErrorToast(Audioplayer_1607918898_b867f7c316 player)
    {
      this.player = player;
    }

    @Override
    public final void run()
    {
      // Only dialog 3 is removed; the track fields and showTrackInfo keep their values.
      this.player.removeDialog(3);
      Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  }
}
