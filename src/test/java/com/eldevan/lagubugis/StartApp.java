package com.eldevan.lagubugis;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start of the app (see README): starts the launcher screen under Robolectric, plays the
 * system's part for the services that it starts, and prints the songs that it lists. No test: its
 * name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
  @Test
  public void start()
  {
    TestHost host=new TestHost();
    // This binding comes before the activity is built, so the activity's bindService reaches this
    // instance.
    host.bindable(AudioCacheService.class);
    Audioplayer_1607919050_7698676228 screen=Robolectric.buildActivity(Audioplayer_1607919050_7698676228.class).setup().get();
    // This runs the started services and the main-thread work, so the playlist is loaded before
    // the songs are listed.
    host.idle();
    RecyclerView list=(RecyclerView)screen.findViewById(R.id.songs);
    // The RecyclerView makes no child views until it is laid out; without this, getChildCount is
    // 0.
    list.measure(0,0);
    list.layout(0,0,480,800);
    System.out.println(screen.getString(R.string.app_name)+": "+Audioplayer_1607919050_7698676228_PlaylistManager.getLoadedPlaylist().name);
    for(int i=0;i<list.getChildCount();i++)
    {
      System.out.println("  "+((TextView)list.getChildAt(i).findViewById(R.id.song_title)).getText()+" - "
                         +((TextView)list.getChildAt(i).findViewById(R.id.song_description)).getText());
    }
  }
}
