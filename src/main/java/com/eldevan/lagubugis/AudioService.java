/*
 * Plays a song's file in a started service, one song at a time. Each PLAY start releases any
 * current MediaPlayer, prepares a new one synchronously and starts it. It then puts the service in
 * the foreground with a notification showing the song's title and the playlist name last set by
 * onPlaylistLoaded or onPlaylistExpanded. The service stops itself when playback completes or the
 * file cannot be prepared, and onDestroy frees the player.
 */
package com.eldevan.lagubugis;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays one song's file with MediaPlayer, in the foreground while it plays. A new song replaces
 * the one playing; the service stops itself when the song ends.
 */
public class AudioService extends Service
{
  public static final String ACTION_PLAY="com.eldevan.lagubugis.AudioService.action.PLAY";
  public static final String EXTRA_PATH="com.eldevan.lagubugis.AudioService.extra.PATH";
  public static final String EXTRA_TITLE="com.eldevan.lagubugis.AudioService.extra.TITLE";
  private static final String CHANNEL_ID="audio_player";

  /** The playlist that the playlist managers loaded or expanded last. */
  private static volatile Playlist playlist;
  private MediaPlayer mediaPlayer;

  /**
   * Both hooks store into the same field, so the later call wins.
   */
  static void onPlaylistLoaded(Playlist playlist)
  {
    AudioService.playlist=playlist;
  }

  static void onPlaylistExpanded(Playlist playlist)
  {
    AudioService.playlist=playlist;
  }

  static Intent createPlayIntent(Context context, String path, String title)
  {
    Intent intent=new Intent(ACTION_PLAY,null,context,AudioService.class);
    intent.putExtra(EXTRA_PATH,path);
    intent.putExtra(EXTRA_TITLE,title);
    return(intent);
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    // The service is only started, so binding is refused.
    return(null);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if((intent!=null)&&(ACTION_PLAY.equals(intent.getAction())))
    {
      play(intent.getStringExtra(EXTRA_PATH),intent.getStringExtra(EXTRA_TITLE));
    }
    // A killed service is not restarted, so playback does not resume on its own.
    return(START_NOT_STICKY);
  }

  private void play(String path, String title)
  {
    // The old player is freed first, so a new song replaces the one playing.
    release();
    mediaPlayer=new MediaPlayer();
    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
    {
      @Override
      public void onCompletion(MediaPlayer player)
      {
        // Ending the song ends the service, and onDestroy then releases the player and removes the
        // notification.
        stopSelf();
      }
    });
    try
    {
      mediaPlayer.setDataSource(path);
      mediaPlayer.prepare();
    }
    catch(IOException e)
    {
      e.printStackTrace();
      // The previous player is already released, so nothing keeps playing after a file that cannot
      // be prepared.
      stopSelf();
      return;
    }
    mediaPlayer.start();
    // Called again for each new song under the same id, which updates the shown title.
    startForeground(R.id.audio_player_notification,buildNotification(title));
  }

  private Notification buildNotification(String title)
  {
    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
    {
      NotificationManager manager=(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
      // Creating a channel with an id that already exists is allowed, so this can run for every
      // song.
      manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,getString(R.string.audio_player_notification_channel),
                                                                NotificationManager.IMPORTANCE_LOW));
    }
    // Read once into a local because another thread can replace the static field.
    Playlist current=playlist;
    return(new NotificationCompat.Builder(this,CHANNEL_ID)
           .setContentTitle(title)
           .setContentText((current!=null)?current.name:"")
           .setSmallIcon(android.R.drawable.ic_media_play)
           .setOngoing(true)
           .build());
  }

  private void release()
  {
    if(mediaPlayer!=null)
    {
      mediaPlayer.release();
      mediaPlayer=null;
    }
  }

  @Override
  public void onDestroy()
  {
    // The player is released before the notification is removed.
    release();
    stopForeground(true);
    super.onDestroy();
  }
}
