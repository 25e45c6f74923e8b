/*
 * Runs each of the three player screens, built through Robolectric's full lifecycle, against an
 * AudioCacheService bound through the test host and a loopback song server. The tests cover the
 * first-start expand and save, and reloading that saved playlist. They also cover tapping a song
 * to download it and play it through AudioService, the error toasts, and the tag dialog shown on a
 * long press. ShadowMediaPlayer gives every source a 1000 ms duration.
 */
package com.eldevan.lagubugis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The three player screens, started as the app starts them, with a song server on loopback. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerScreenTest
{
  /**
   * Each row gives the display name, the screen class, and the metadata key of the third tag that
   * screen's info dialog shows, or -1 where it shows only artist and album.
   */
  @Parameters(name="{0}")
  public static Collection<Object[]> screens()
  {
    return(Arrays.asList(new Object[][]{
      {Audioplayer_1606722160_4051696c84.class.getSimpleName(),Audioplayer_1606722160_4051696c84.class,MediaMetadataRetriever.METADATA_KEY_GENRE},
      {Audioplayer_1607918898_b867f7c316.class.getSimpleName(),Audioplayer_1607918898_b867f7c316.class,MediaMetadataRetriever.METADATA_KEY_YEAR},
      {Audioplayer_1607919050_7698676228.class.getSimpleName(),Audioplayer_1607919050_7698676228.class,-1},
    }));
  }

  private final Class<? extends AudioPlayerActivity> type;
  private final int thirdTag;
  private TestHost host;
  private SongServer server;

  public PlayerScreenTest(String name, Class<? extends AudioPlayerActivity> type, int thirdTag)
  {
    this.type=type;
    this.thirdTag=thirdTag;
  }

  @Before
  public void setUp() throws Exception
  {
    host=new TestHost();
    // The cache service is made bindable before any screen starts, because the screens reach it
    // through audioCache.
    host.bindable(AudioCacheService.class);
    server=new SongServer();
    ShadowMediaPlayer.setMediaInfoProvider(source->new ShadowMediaPlayer.MediaInfo(1000,0));
  }

  @After
  public void tearDown()
  {
    server.close();
  }

  private AudioPlayerActivity start()
  {
    // setup() takes the screen through create, start, resume and visible. idle() then runs the
    // work it posted, such as loading the playlist.
    AudioPlayerActivity screen=Robolectric.buildActivity(type).setup().get();
    host.idle();
    return(screen);
  }

  /** Saves the screen's playlist file with songs of the server, as an earlier run would have. */
  private AudioPlayerActivity startWithServerSongs() throws Exception
  {
    Playlist playlist=new Playlist("server","Server songs");
    playlist.items.add(new AudioItem("One","First",server.url("/one.mp3"),"audio/mpeg"));
    playlist.items.add(new AudioItem("Two","Second",server.url("/two.mp3"),"audio/mpeg"));
    // The third song points at a path the server answers with an error, which
    // aFailedDownloadShowsTheKeptErrorMessage relies on.
    playlist.items.add(new AudioItem("Gone","Missing",server.url("/missing.mp3"),"audio/mpeg"));
    // Saved under the screen's simple class name plus ".playlist", so the next start finds this
    // playlist.
    new Playlist.PlaylistLoader(playlist).write(host.application,type.getSimpleName()+".playlist");
    return(start());
  }

  private static RecyclerView list(AudioPlayerActivity screen)
  {
    RecyclerView list=(RecyclerView)screen.findViewById(R.id.songs);
    // Rows exist as children only after measure and layout. At 480x800 all three server songs fit,
    // so getChildAt(i) is row i.
    list.measure(0,0);
    list.layout(0,0,480,800);
    return(list);
  }

  private static List<String> rowTitles(AudioPlayerActivity screen)
  {
    List<String> titles=new ArrayList<>();
    RecyclerView list=list(screen);
    for(int i=0;i<list.getChildCount();i++)
    {
      titles.add(((TextView)list.getChildAt(i).findViewById(R.id.song_title)).getText().toString());
    }
    return(titles);
  }

  private static void tap(AudioPlayerActivity screen, int row)
  {
    list(screen).getChildAt(row).performClick();
  }

  private MediaPlayer player()
  {
    // Reads the private player of the AudioService instance the host created.
    return(ReflectionHelpers.getField(host.service(AudioService.class),"mediaPlayer"));
  }

  @Test
  public void firstStartExpandsThePlaylistOfTheResourcesAndSavesIt_nextStartLoadsIt()
  {
    AudioPlayerActivity screen=start();
    // The expected titles come from one of the string arrays the screen expands its playlist from.
    List<String> titles=Arrays.asList(screen.getResources().getStringArray(screen.playlistResources()[7]));
    assertEquals(titles,rowTitles(screen));
    assertTrue(host.application.getFileStreamPath(screen.playlistFilename()).exists());

    // PLAYLIST_LOADED is watched only from here on, and the manager's playlist is cleared. The
    // second start must therefore load the saved file, which gives exactly one broadcast.
    host.listen(screen.managerPrefix()+"broadcast.PLAYLIST_LOADED");
    screen.setManagerPlaylist(null);
    AudioPlayerActivity again=start();
    assertEquals(1,host.broadcasts.size());
    assertEquals(titles,rowTitles(again));
  }

  @Test
  public void aTappedSongIsDownloadedThenPlayed_aCachedOneAtOnce() throws Exception
  {
    AudioPlayerActivity screen=startWithServerSongs();
    assertEquals(Arrays.asList("One","Two","Gone"),rowTitles(screen));

    // The first tap on an uncached song queues its download. idle() lets it finish, and playback
    // then starts from the cached path.
    tap(screen,0);
    host.idle();
    String path=screen.audioCache.getItemPath(server.url("/one.mp3"));
    assertEquals(DataSource.toDataSource(path),shadowOf(player()).getDataSource());
    assertTrue(player().isPlaying());
    // The playback notification shows the song title as its title and the playlist name as its
    // text.
    android.app.Notification playing=shadowOf(host.service(AudioService.class)).getLastForegroundNotification();
    assertEquals("One",playing.extras.getString("android.title"));
    assertEquals("Server songs",playing.extras.getString("android.text"));

    // The song is now cached, so a second tap starts AudioService straight away with the cached
    // path in EXTRA_PATH.
    tap(screen,0);
    Intent next=shadowOf(host.application).getNextStartedService();
    assertEquals(AudioService.class.getName(),next.getComponent().getClassName());
    assertEquals(path,next.getStringExtra(AudioService.EXTRA_PATH));
  }

  @Test
  public void aFailedDownloadShowsTheKeptErrorMessage() throws Exception
  {
    AudioPlayerActivity screen=startWithServerSongs();
    tap(screen,2);
    host.idle();
    // The server's 404 message is shown, and no playback service is started for the failed song.
    assertTrue(ShadowToast.getTextOfLatestToast().contains("404"));
    assertNull(shadowOf(host.application).peekNextStartedService());

    ConnectivityManager connectivity=(ConnectivityManager)host.application.getSystemService(Context.CONNECTIVITY_SERVICE);
    // With no active network, tapping a song that is not cached only shows the no_network toast.
    shadowOf(connectivity).setActiveNetworkInfo(null);
    tap(screen,1);
    assertEquals(host.application.getString(R.string.no_network),ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void theListenerKeepsTheMessagesOfCodesMinusOneAndMinusThreeOnly()
  {
    AudioPlayerActivity screen=start();
    AudioDownloader.DownloadListener listener=screen.newDownloadListener(new AudioItem("t","d","p","audio/mpeg"));
    // Traced: -3 keeps "kept", -2 leaves it unchanged, and -1 then replaces it with "kept too".
    listener.onError("kept",-3);
    listener.onError("dropped",-2);
    assertEquals("kept",screen.keptErrorMessage());
    listener.onError("kept too",-1);
    assertEquals("kept too",screen.keptErrorMessage());
  }

  private AlertDialog waitForInfoDialog(String title)
  {
    // Tags are read after a progress dialog, so the test waits until the newest alert dialog has
    // the expected title.
    host.waitFor(()->(ShadowAlertDialog.getLatestAlertDialog()!=null)&&
                     title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
    return(ShadowAlertDialog.getLatestAlertDialog());
  }

  private static String message(AlertDialog dialog)
  {
    return(shadowOf(dialog).getMessage().toString());
  }

  @Test
  public void aLongPressedCachedSongShowsItsTags() throws Exception
  {
    AudioPlayerActivity screen=startWithServerSongs();
    String[] keys={server.url("/one.mp3"),server.url("/two.mp3")};
    // Caches each of the first two songs, then registers artist, album and the optional third tag
    // for its cached path.
    for(int row=0;row<2;row++)
    {
      tap(screen,row);
      host.idle();
      String path=screen.audioCache.getItemPath(keys[row]);
      ShadowMediaMetadataRetriever.addMetadata(path,MediaMetadataRetriever.METADATA_KEY_ARTIST,"Artist "+row);
      ShadowMediaMetadataRetriever.addMetadata(path,MediaMetadataRetriever.METADATA_KEY_ALBUM,"Album "+row);
      if(thirdTag>=0)
      {
        ShadowMediaMetadataRetriever.addMetadata(path,thirdTag,"Third "+row);
      }
    }

    list(screen).getChildAt(0).performLongClick();
    // A progress dialog shows while the tags are read.
    assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    String first=message(waitForInfoDialog("One"));
    assertTrue(first,first.contains("Artist 0")&&first.contains("Album 0")&&((thirdTag<0)||first.contains("Third 0")));

    list(screen).getChildAt(1).performLongClick();
    String second=message(waitForInfoDialog("Two"));
    // The second dialog must show only row 1's tags and none of row 0's.
    assertTrue(second,second.contains("Artist 1")&&!second.contains("Artist 0"));
  }

  @Test
  public void aLongPressedSongThatIsNotCachedShowsTitleAndPathOrDescription() throws Exception
  {
    AudioPlayerActivity screen=startWithServerSongs();
    list(screen).getChildAt(1).performLongClick();
    String text=message(waitForInfoDialog("Two"));
    // One screen shows the song's description; the others show its URL. In both cases the artist
    // label is followed by an empty value.
    String shown=(type==Audioplayer_1607919050_7698676228.class)?"Second":server.url("/two.mp3");
    assertTrue(text,text.contains(shown)&&text.contains(screen.getString(R.string.label_artist)+": \n"));
  }

  @Test
  public void aTagReadThatFailsClosesTheProgressAndSaysSo() throws Exception
  {
    AudioPlayerActivity screen=startWithServerSongs();
    tap(screen,0);
    host.idle();
    // Reading the cached file's metadata now throws, to drive the failure path.
    ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(screen.audioCache.getItemPath(server.url("/one.mp3"))),
                                              new IllegalArgumentException("unreadable"));

    list(screen).getChildAt(0).performLongClick();
    assertTrue(shadowOf(screen).getDialogById(3) instanceof ProgressDialog);
    host.waitFor(()->screen.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
    // After the failure toast, the progress dialog with that id has been removed.
    assertNull(shadowOf(screen).getDialogById(3));
  }
}
