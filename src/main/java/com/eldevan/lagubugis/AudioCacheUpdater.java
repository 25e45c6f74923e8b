/*
 * Marks one song as downloaded in a named audio cache and saves that cache, as a foreground
 * IntentService. The map comes from AudioCacheService when one is stored under the name, else from
 * the file through AudioCacheLoader.read, else a new empty map when no file exists yet. The item
 * is updated and written back with AudioCacheSaver.write, and a local broadcast ending in SAVED or
 * ERROR answers.
 */
package com.eldevan.lagubugis;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY as downloaded at PATH in the cache AUDIO_CACHE_FILENAME (its stored
 * map, else its file) and saves that cache; answers SAVED with the extras given, or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService
{
  public static final String ACTION_SET_DOWNLOADED="com.eldevan.lagubugis.AudioCacheUpdater.action.SET_DOWNLOADED";
  private static final String EXTRA="com.eldevan.lagubugis.extra.";

  public AudioCacheUpdater()
  {
    super("AudioCacheUpdater");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    AudioCacheSaver.showForeground(this);
    return(super.onStartCommand(intent,flags,startId));
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    // Other actions are ignored and get no answer.
    if(!ACTION_SET_DOWNLOADED.equals(intent.getAction()))
    {
      return;
    }
    String cacheName=intent.getStringExtra(EXTRA+"AUDIO_CACHE_FILENAME");
    String key=intent.getStringExtra(EXTRA+"KEY");
    String path=intent.getStringExtra(EXTRA+"PATH");
    Intent answer;
    try
    {
      AudioCacheMap cache=AudioCacheService.getCache(cacheName);
      if(cache==null)
      {
        try
        {
          cache=AudioCacheLoader.read(this,cacheName);
        }
        catch(FileNotFoundException e)
        {
          // A missing file means no cache was saved yet, so the song becomes its first item; other
          // read failures go to ERROR.
          cache=new AudioCacheMap(AudioCacheService.defaultCacheSize(),null);
        }
      }
      // Only the last segment is kept because the map joins file names with its own directory; a
      // path ending in /x.mp3 gives x.mp3.
      cache.setFileName(key,new File(path).getName());
      cache.setComplete(key,true);
      // On a map that AudioCacheService holds, this can also tell that map's statusListener of the
      // change.
      cache.setStatus(key,CacheItem.Status.DOWNLOADED);
      AudioCacheSaver.write(this,cacheName,cache);
      answer=new Intent("com.eldevan.lagubugis.AudioCacheUpdater.broadcast.SAVED");
      // The answer copies every extra of the request, so receivers get the cache name, key and
      // path back.
      answer.putExtras(intent);
    }
    catch(IOException|IllegalArgumentException e)
    {
      e.printStackTrace();
      answer=new Intent("com.eldevan.lagubugis.AudioCacheUpdater.broadcast.ERROR");
      answer.putExtra(EXTRA+"KEY",key);
    }
    answer.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
  }

  @Override
  public void onDestroy()
  {
    stopForeground(true);
    super.onDestroy();
  }
}
