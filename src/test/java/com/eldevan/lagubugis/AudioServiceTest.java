/*
 * Checks that a second play intent releases AudioService's current MediaPlayer and plays the new
 * path on a new player. It also checks that the service stops itself once that song finishes. The
 * private mediaPlayer field is read by reflection after each start.
 */
package com.eldevan.lagubugis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
  @Test
  public void aNewSongReplacesTheOneThatPlays_theServiceStopsWhenTheSongEnds()
  {
    // Every source reports a 1000 ms duration and no preparation delay, so a song can finish in
    // simulated time.
    ShadowMediaPlayer.setMediaInfoProvider(source->new ShadowMediaPlayer.MediaInfo(1000,0));
    TestHost host=new TestHost();
    AudioService service=host.service(AudioService.class);
    service.onStartCommand(AudioService.createPlayIntent(host.application,"/songs/a.mp3","A"),0,1);
    MediaPlayer first=ReflectionHelpers.getField(service,"mediaPlayer");

    service.onStartCommand(AudioService.createPlayIntent(host.application,"/songs/b.mp3","B"),0,2);
    MediaPlayer second=ReflectionHelpers.getField(service,"mediaPlayer");
    // END means the first player was released rather than reused.
    assertEquals(ShadowMediaPlayer.State.END,shadowOf(first).getState());
    assertEquals(DataSource.toDataSource("/songs/b.mp3"),shadowOf(second).getDataSource());
    assertTrue(second.isPlaying());

    // Two simulated seconds run past the 1000 ms song, so completion fires and the service stops
    // itself.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertTrue(shadowOf(service).isStoppedBySelf());
  }
}
