/*
 * Robolectric tests that drive AudioCacheService through a TestHost, with a local SongServer
 * supplying song URLs and count tallying the broadcasts the host records. They check these cases:
 * saving once the last download ends, saves with ONLY_IF_CHANGED, and reloading in a fresh service
 * after the static cacheMaps field is cleared. They also cover switching between named caches,
 * merging and deleting an old cache file, a download that finishes after a switch, and load and
 * save requests that fail.
 */
package com.eldevan.lagubugis;

import static com.eldevan.lagubugis.AudioCacheServiceTest.ACTION;
import static com.eldevan.lagubugis.AudioCacheServiceTest.BROADCAST;
import static com.eldevan.lagubugis.AudioCacheServiceTest.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import java.io.FileOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The audio cache's files, written and read by the saver, loader and updater services. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest
{
  private TestHost host;
  private SongServer server;
  private AudioCacheService cache;

  @Before
  public void setUp() throws Exception
  {
    // The host records the saved, loaded, error and downloaded broadcasts that the assertions
    // count.
    host=new TestHost().listen(BROADCAST+"SAVED",BROADCAST+"LOADED",BROADCAST+"ERROR",BROADCAST+"DOWNLOADED");
    server=new SongServer();
    cache=host.service(AudioCacheService.class);
  }

  @After
  public void tearDown()
  {
    // The server is closed after each test so that none of them leaves it running.
    server.close();
  }

  private int count(String action)
  {
    // Counts recorded broadcasts whose action matches exactly.
    return((int)host.broadcasts.stream().filter(intent->action.equals(intent.getAction())).count());
  }

  private void saveCache(boolean onlyIfChanged)
  {
    // With ONLY_IF_CHANGED true, the test expects no SAVED broadcast unless the map changed since
    // the last save.
    host.start(new Intent(ACTION+"SAVE_CACHE",null,host.application,AudioCacheService.class)
               .putExtra(EXTRA+"ONLY_IF_CHANGED",onlyIfChanged));
  }

  @Test
  public void aSavedCacheIsLoadedBackByANewService() throws Exception
  {
    String song=server.url("/one.mp3");
    cache.switchCache("a");
    host.idle();
    cache.queueDownload(song);
    host.idle();
    // The cache saves itself once its last download has ended.
    assertEquals(1,count(BROADCAST+"SAVED"));
    // The saved file is named after the cache, "a", in the app's files directory.
    assertTrue(host.application.getFileStreamPath("a").exists());

    // Nothing has changed, so the count stays at 1.
    saveCache(true);
    assertEquals(1,count(BROADCAST+"SAVED"));
    // The sleep puts the status change at a later millisecond than the save before it.
    Thread.sleep(2);
    cache.setItemStatus(song,CacheItem.Status.READY);
    saveCache(true);
    assertEquals(2,count(BROADCAST+"SAVED"));

    // A change made while a save runs is saved by the next save.
    cache.onStartCommand(new Intent(ACTION+"SAVE_CACHE",null,host.application,AudioCacheService.class),0,0);
    Thread.sleep(2);
    cache.setItemStatus(song,CacheItem.Status.DOWNLOADED);
    Thread.sleep(2);
    host.idle();
    saveCache(true);
    assertEquals(4,count(BROADCAST+"SAVED"));

    // A new process: no stored maps, a new service.
    ReflectionHelpers.setStaticField(AudioCacheService.class,"cacheMaps",null);
    // A fresh host and service, so whatever restarted knows about "a" must come from the saved
    // file.
    AudioCacheService restarted=new TestHost().service(AudioCacheService.class);
    restarted.switchCache("a");
    host.idle();
    assertTrue(restarted.isDownloaded(song));
    // The downloaded state and the item's path both survive the round trip through the file.
    assertEquals(cache.getItemPath(song),restarted.getItemPath(song));
  }

  @Test
  public void switchingSavesTheOldCacheAndReusesItWhenSwitchedBack()
  {
    // What the unnamed cache held before the first switch is kept.
    cache.setItemStatus("early",CacheItem.Status.DOWNLOADED);
    cache.switchCache("a");
    host.idle();
    assertTrue(cache.hasItem("early"));
    cache.setItemStatus("song",CacheItem.Status.DOWNLOADED);
    // Kept so that switching back can be checked to reuse the same map object.
    AudioCacheMap first=AudioCacheService.getCache("a");

    cache.switchCache("b");
    host.idle();
    // Switching away writes "a" to its file, and "b" starts without the song.
    assertTrue(host.application.getFileStreamPath("a").exists());
    assertFalse(cache.hasItem("song"));

    cache.switchCache("a");
    // Switching back to "a" starts only the saver service and no loader, because the stored map is
    // reused.
    assertEquals(AudioCacheSaver.class.getName(),shadowOf(host.application).getNextStartedService().getComponent().getClassName());
    assertNull(shadowOf(host.application).peekNextStartedService());
    assertSame(first,AudioCacheService.getCache("a"));
    assertTrue(cache.hasItem("song"));
  }

  @Test
  public void mergeAndDeleteFoldsAnOldCacheFileIn() throws Exception
  {
    AudioCacheMap old=new AudioCacheMap(4,null);
    old.setFileName("old-song","f.mp3");
    old.setComplete("old-song",true);
    // The old cache file is written directly, without any service.
    AudioCacheSaver.write(host.application,"old",old);
    cache.switchCache("a");
    host.idle();

    cache.mergeAndDelete("old");
    host.waitFor(()->!host.application.getFileStreamPath("old").exists());

    assertTrue(cache.isDownloaded("old-song"));
    // After the merge, no map stays registered under "old", and a second merge starts no service.
    assertNull(AudioCacheService.getCache("old"));
    cache.mergeAndDelete("old");
    assertNull(shadowOf(host.application).peekNextStartedService());

    // A name with no file starts nothing the second time either.
    cache.mergeAndDelete("never-written");
    host.idle();
    cache.mergeAndDelete("never-written");
    assertNull(shadowOf(host.application).peekNextStartedService());
  }

  @Test
  public void aDownloadThatEndsAfterASwitchIsRecordedInItsOwnCache() throws Exception
  {
    String song=server.url("/one.mp3");
    cache.switchCache("a");
    host.idle();
    cache.queueDownload(song);
    // The switch happens before the queued download has finished.
    cache.switchCache("b");
    host.idle();

    assertFalse(cache.hasItem(song));
    AudioCacheMap saved=AudioCacheLoader.read(host.application,"a");
    assertTrue(saved.isDownloaded(song));
    // An item's path is the cache directory, a slash and its file name.
    assertEquals(cache.getCacheDirectory()+"/"+saved.getItem(song).fileName,saved.getPath(song));
    assertEquals(song,host.last(BROADCAST+"DOWNLOADED").getStringExtra(EXTRA+"FROM_URI"));
  }

  @Test
  public void aMissingOrUnreadableFileOrNoMapIsAnError() throws Exception
  {
    // A missing file gives one ERROR broadcast.
    host.start(new Intent(ACTION+"LOAD_CACHE",null,host.application,AudioCacheService.class).putExtra(EXTRA+"FILENAME","missing"));
    assertEquals(1,count(BROADCAST+"ERROR"));

    try(FileOutputStream out=host.application.openFileOutput("garbled",Context.MODE_PRIVATE))
    {
      // Three bytes that are not a cache file give a second error, and no map is registered under
      // that name.
      out.write(new byte[]{1,2,3});
    }
    host.start(new Intent(ACTION+"LOAD_CACHE",null,host.application,AudioCacheService.class).putExtra(EXTRA+"FILENAME","garbled"));
    assertEquals(2,count(BROADCAST+"ERROR"));
    assertNull(AudioCacheService.getCache("garbled"));

    host.listen("com.eldevan.lagubugis.AudioCacheSaver.broadcast.ERROR");
    // Asking the saver to save a name with no map gives the saver's own ERROR and writes no file.
    host.start(new Intent(host.application,AudioCacheSaver.class).putExtra(EXTRA+"FILENAME","no-map"));
    assertNotNull(host.last("com.eldevan.lagubugis.AudioCacheSaver.broadcast.ERROR"));
    assertFalse(host.application.getFileStreamPath("no-map").exists());
  }
}
