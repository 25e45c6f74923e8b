/*
 * Drives AudioCacheService as the app does, by starting intents through the test host and by
 * calling the service object taken from its binder. It then checks three things: the STATUS_CHANGE
 * and result broadcasts the host recorded, the files left in the cache directory, and whether the
 * service is still in the foreground. The song server's URLs act both as download sources and as
 * cache keys. Downloaded bytes are compared with what SongServer.body gives for the URL's path.
 * The last tests skip the real downloader and send its broadcasts themselves.
 */
package com.eldevan.lagubugis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The audio cache run as the app runs it: by its intents and through its binder. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
  /**
   * Action, broadcast and extra names are built by appending a name such as "DOWNLOAD" or
   * "STATUS_CHANGE" to these prefixes, so the strings must match the service's exactly for any
   * intent to reach it or any broadcast to be found.
   */
  static final String ACTION="com.eldevan.lagubugis.AudioCache.action.";
  static final String BROADCAST="com.eldevan.lagubugis.AudioCache.broadcast.";
  static final String EXTRA="com.eldevan.lagubugis.extra.";
  /**
   * Prefix of the downloader's own broadcasts, used both to watch its PROGRESS broadcasts and to
   * imitate its broadcasts in fromDownloader.
   */
  private static final String DOWNLOADER="com.eldevan.lagubugis.FileDownloader.broadcast.";

  private TestHost host;
  private SongServer server;
  private AudioCacheService cache;

  @Before
  public void setUp() throws Exception
  {
    // The tests look up only these five cache broadcasts, through statuses() and host.last().
    host=new TestHost().listen(BROADCAST+"STATUS_CHANGE",BROADCAST+"DOWNLOADED",BROADCAST+"ALREADY_IN_CACHE",
                               BROADCAST+"DELETED",BROADCAST+"ERROR");
    server=new SongServer();
    // The tests start intents and then read state from this object, so they rely on both paths
    // reaching the same service instance.
    cache=((ServiceBinder<AudioCacheService>)host.bindable(AudioCacheService.class).onBind(null)).getService();
  }

  @After
  public void tearDown()
  {
    // Releases the server opened in setUp, since each test opens a new one.
    server.close();
  }

  private void download(String url)
  {
    // The URL goes in FROM_URI and is also the key the later lookups use, such as isDownloaded or
    // getItemPath.
    host.start(new Intent(ACTION+"DOWNLOAD",null,host.application,AudioCacheService.class).putExtra(EXTRA+"FROM_URI",url));
  }

  /**
   * Collects the STATUS extra of every STATUS_CHANGE broadcast whose FILE extra equals the key, in
   * the order they were recorded. With two songs downloaded, each key gets its own list, such as
   * QUEUED, DOWNLOADING, DOWNLOADED.
   */
  private List<String> statuses(String key)
  {
    List<String> statuses=new ArrayList<>();
    for(Intent intent : host.broadcasts)
    {
      if((BROADCAST+"STATUS_CHANGE").equals(intent.getAction())&&key.equals(intent.getStringExtra(EXTRA+"FILE")))
      {
        statuses.add(intent.getStringExtra(EXTRA+"STATUS"));
      }
    }
    return(statuses);
  }

  @Test
  public void downloadsSongsIntoTheCache() throws Exception
  {
    NotificationManager notifications=(NotificationManager)host.application.getSystemService(Context.NOTIFICATION_SERVICE);
    List<String> progressTexts=new ArrayList<>();
    // At each downloader PROGRESS broadcast, records the text the download notification shows at
    // that moment. This is how the test checks which song the notification names while it
    // downloads.
    LocalBroadcastManager.getInstance(host.application).registerReceiver(new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        progressTexts.add(shadowOf(notifications).getNotification(R.id.audio_download_notification)
                          .extras.getString("android.text"));
      }
    },new IntentFilter(DOWNLOADER+"PROGRESS"){{addCategory(Intent.CATEGORY_DEFAULT);}});
    String one=server.url("/one.mp3");
    String two=server.url("/two.mp3");

    download(one);
    download(two);

    for(String key : new String[]{one,two})
    {
      assertEquals(List.of("QUEUED","DOWNLOADING","DOWNLOADED"),statuses(key));
      assertTrue(cache.isDownloaded(key));
      File file=new File(cache.getItemPath(key));
      assertEquals(new File(cache.getCacheDirectory()),file.getParentFile());
      // The expected bytes are looked up by the path part of the URL, for example "/one.mp3".
      assertArrayEquals(SongServer.body(key.substring(key.lastIndexOf('/'))),Files.readAllBytes(file.toPath()));
    }
    // Exactly one progress text per song, in download order, each the cached file's name. Any
    // extra PROGRESS broadcast would fail this.
    assertEquals(List.of(new File(cache.getItemPath(one)).getName(),new File(cache.getItemPath(two)).getName()),progressTexts);
    // With both downloads finished, the service must have left the foreground.
    assertTrue(shadowOf(cache).isForegroundStopped());

    // A second download of a cached song only answers ALREADY_IN_CACHE, with TO_PATH set to the
    // cached file.
    download(one);
    assertEquals(cache.getItemPath(one),host.last(BROADCAST+"ALREADY_IN_CACHE").getStringExtra(EXTRA+"TO_PATH"));
    // Nothing is downloaded, so the service does not go back into the foreground.
    assertTrue(shadowOf(cache).isForegroundStopped());
  }

  @Test
  public void withoutNetworkADownloadIsRefused()
  {
    ConnectivityManager connectivity=(ConnectivityManager)host.application.getSystemService(Context.CONNECTIVITY_SERVICE);
    // A null active network is what the service sees as having no connection.
    shadowOf(connectivity).setActiveNetworkInfo(null);

    // The refusal shows in the return value. After idling, no item exists and no foreground
    // notification was ever posted.
    assertFalse(cache.queueDownload(server.url("/one.mp3")));
    host.idle();
    assertFalse(cache.hasItem(server.url("/one.mp3")));
    assertNull(shadowOf(cache).getLastForegroundNotification());
  }

  @Test
  public void anHtmlAnswerOrAnHttpErrorEndsInErrorWithNoFileKept()
  {
    // One URL answers with an HTML page and the other with an HTTP error. Each must end in ERROR,
    // leaving neither the final file nor the temporary file.
    for(String key : new String[]{server.url("/page.html"),server.url("/missing.mp3")})
    {
      download(key);
      assertEquals(CacheItem.Status.ERROR,cache.getItem(key).status);
      assertFalse(cache.isDownloaded(key));
      assertFalse(new File(cache.getItemPath(key)).exists());
      assertFalse(new File(cache.getItemTempPath(key)).exists());
    }
    assertNotNull(host.last(BROADCAST+"ERROR"));
  }

  @Test
  public void autoplayFiresTheGivenIntentOnceDownloaded()
  {
    Intent play=new Intent(host.application,Activity.class);
    // The service is expected to send this PendingIntent once the song is cached, because AUTOPLAY
    // is true.
    PendingIntent autoplay=PendingIntent.getActivity(host.application,0,play,PendingIntent.FLAG_IMMUTABLE);

    host.start(new Intent(ACTION+"DOWNLOAD",null,host.application,AudioCacheService.class)
               .putExtra(EXTRA+"FROM_URI",server.url("/one.mp3")).putExtra(EXTRA+"AUTOPLAY",true)
               .putExtra(EXTRA+"AUTOPLAY_INTENT",autoplay));

    // The next activity started is the one wrapped in the PendingIntent, which shows the intent
    // was sent.
    assertEquals(play.getComponent(),shadowOf(host.application).getNextStartedActivity().getComponent());
  }

  @Test
  public void cancelEndsARunningAndAQueuedDownload()
  {
    String running=server.url("/slow.mp3");
    String queued=server.url("/one.mp3");
    // The test expects the first queued download to be running and the second still waiting when
    // the cancels arrive. It covers both cancel paths.
    cache.queueDownload(running);
    cache.queueDownload(queued);
    host.deliverStarted();

    cache.cancelDownload(running);
    cache.cancelDownload(queued);
    host.idle();

    assertEquals(CacheItem.Status.CANCELLED,cache.getItem(running).status);
    assertEquals(CacheItem.Status.CANCELLED,cache.getItem(queued).status);
    // The queued song never produced a file, and the running one must have had its partial
    // temporary file removed.
    assertFalse(new File(cache.getItemPath(queued)).exists());
    assertFalse(new File(cache.getItemTempPath(running)).exists());
    assertTrue(shadowOf(cache).isForegroundStopped());
  }

  @Test
  public void deleteRemovesACachedFile()
  {
    String key=server.url("/one.mp3");
    download(key);
    File file=new File(cache.getItemPath(key));

    host.start(new Intent(ACTION+"DELETE",null,host.application,AudioCacheService.class).putExtra(EXTRA+"FROM_URI",key));
    // Deletion is reported by broadcast, so the test waits for DELETED before checking the disk.
    host.waitFor(()->host.last(BROADCAST+"DELETED")!=null);

    assertFalse(file.exists());
    assertEquals(file.getPath(),host.last(BROADCAST+"DELETED").getStringExtra(EXTRA+"TO_PATH"));
    assertFalse(cache.isDownloaded(key));
  }

  @Test
  public void aFileThatCannotBeDeletedIsAnError() throws Exception
  {
    String key=server.url("/one.mp3");
    download(key);
    File file=new File(cache.getItemPath(key));
    // A non-empty directory now sits at the cached path, so File.delete on that path fails.
    file.delete();
    new File(file,"inside").mkdirs();

    // True only means the request was taken. The failure arrives later as ERROR, carrying
    // unable_to_delete_file formatted with the path, and the item stays marked downloaded.
    assertTrue(cache.deleteItem(key));
    host.waitFor(()->host.last(BROADCAST+"ERROR")!=null);

    assertEquals(host.application.getString(R.string.unable_to_delete_file,file.getPath()),
                 host.last(BROADCAST+"ERROR").getStringExtra(EXTRA+"ERROR_MESSAGE"));
    assertTrue(cache.isDownloaded(key));
  }

  @Test
  public void itemSettersAndQueriesThroughTheBinder()
  {
    // This key is never fetched; it only checks that the setters work on an item the service has
    // never downloaded.
    String key="http://songs/one.mp3";
    assertFalse(cache.hasItem(key));
    // An unknown key has no item, and getItemPath gives an empty string rather than null.
    assertEquals("",cache.getItemPath(key));

    cache.setItemStatusWithProgress(key,10,CacheItem.Status.DOWNLOADING);
    cache.setItemProgress(key,20);
    cache.setItemComplete(key,true);
    cache.setItemStatus(key,CacheItem.Status.DOWNLOADED);
    host.idle();

    assertTrue(cache.hasItem(key));
    assertEquals(20,cache.getItem(key).progress);
    assertTrue(cache.isDownloaded(key));
    // Of the four calls, only the two status setters broadcast STATUS_CHANGE. Progress and
    // completion change the item silently, while progress 20 is kept.
    assertEquals(List.of("DOWNLOADING","DOWNLOADED"),statuses(key));
    // Cached songs live in an "audio" folder under the app's cache directory.
    assertEquals(new File(host.application.getCacheDir(),"audio").getPath(),cache.getCacheDirectory());
  }

  @Test
  public void aCachedSongWhoseFileIsGoneIsDownloadedAgain()
  {
    String key=server.url("/one.mp3");
    download(key);
    // The file is removed behind the service's back while its record still says downloaded.
    new File(cache.getItemPath(key)).delete();

    download(key);

    // The service checks the file itself, not only its record, so it downloads again instead of
    // answering ALREADY_IN_CACHE.
    assertNull(host.last(BROADCAST+"ALREADY_IN_CACHE"));
    assertTrue(new File(cache.getItemPath(key)).exists());
  }

  private void fromDownloader(String name, String key, String cacheName)
  {
    // Imitates a downloader broadcast. FROM_URI carries the key, TO_PATH is "/x/" plus the key,
    // and AUDIO_CACHE_FILENAME names the cache the broadcast belongs to. idle() then delivers it.
    Intent intent=new Intent(DOWNLOADER+name).addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA+"FROM_URI",key).putExtra(EXTRA+"TO_PATH","/x/"+key).putExtra(EXTRA+"AUDIO_CACHE_FILENAME",cacheName);
    LocalBroadcastManager.getInstance(host.application).sendBroadcast(intent);
    host.idle();
  }

  @Test
  public void downloaderBroadcastsOfAnotherCacheForUnknownSongsAreIgnored()
  {
    // Broadcasts naming another cache, for songs this cache never queued, must not create items.
    fromDownloader("DOWNLOADING","other-song","other-cache");
    fromDownloader("ERROR","other-song","other-cache");
    assertFalse(cache.hasItem("other-song"));
  }

  @Test
  public void theForegroundLastsUntilTheLastActiveDownloadEnds()
  {
    cache.queueDownload("a");
    cache.queueDownload("b");
    // The downloader does not run: its broadcasts are sent below.
    shadowOf(host.application).clearStartedServices();

    // One of the two active downloads ends, so the foreground must stay. It is stopped only when
    // the second one ends too.
    fromDownloader("CANCELLED","a","");
    assertFalse(shadowOf(cache).isForegroundStopped());
    fromDownloader("ERROR","b","");
    assertTrue(shadowOf(cache).isForegroundStopped());
  }
}
