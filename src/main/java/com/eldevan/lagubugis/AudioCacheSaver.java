/*
 * Saves an audio cache map to a private app file on the IntentService's worker thread. The map
 * must already be stored with AudioCacheService under the file's name: onHandleIntent fetches it
 * and write serializes it. A local broadcast ending in SAVED or ERROR then carries the file name
 * back. While requests are queued the service runs in the foreground; its notification is raised
 * in onStartCommand and removed in onDestroy, and AudioCacheUpdater shares showForeground.
 */
package com.eldevan.lagubugis;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Writes the cache map stored under FILENAME (AudioCacheService.putCache) to the app's file of that
 * name, in the foreground while it works; answers SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService
{
  /**
   * Written as the first field of every file; AudioCacheLoader.read refuses a file whose first
   * string differs, so a change of layout needs a new value here.
   */
  static final String FORMAT="com.eldevan.lagubugis.AudioCache/1";
  private static final String EXTRA_FILENAME="com.eldevan.lagubugis.extra.FILENAME";

  public AudioCacheSaver()
  {
    super("AudioCacheSaver");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Raised as each start command arrives, before the request is queued for the worker.
    showForeground(this);
    return(super.onStartCommand(intent,flags,startId));
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    String filename=intent.getStringExtra(EXTRA_FILENAME);
    AudioCacheMap cache=AudioCacheService.getCache(filename);
    // Stays ERROR both when no map is stored under the name and when writing fails.
    String result="ERROR";
    if(cache!=null)
    {
      try
      {
        write(this,filename,cache);
        result="SAVED";
      }
      catch(IOException e)
      {
        e.printStackTrace();
      }
    }
    Intent answer=new Intent("com.eldevan.lagubugis.AudioCacheSaver.broadcast."+result);
    answer.addCategory(Intent.CATEGORY_DEFAULT);
    answer.putExtra(EXTRA_FILENAME,filename);
    LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
  }

  @Override
  public void onDestroy()
  {
    stopForeground(true);
    super.onDestroy();
  }

  /** The foreground notification of a service that writes a cache file. */
  static void showForeground(Service service)
  {
    service.startForeground(R.id.audio_cache_file_notification,
                            new NotificationCompat.Builder(service,"audio_cache")
                            .setContentTitle(service.getString(R.string.status_saving_cache))
                            .setSmallIcon(android.R.drawable.stat_sys_download_done)
                            .build());
  }

  /** Writes each item's key, file name, completeness and status. */
  static void write(Context context, String filename, AudioCacheMap cache) throws IOException
  {
    // MODE_PRIVATE replaces any earlier file of the same name.
    try(DataOutputStream out=new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename,Context.MODE_PRIVATE))))
    {
      out.writeUTF(FORMAT);
      Map<String,CacheItem> items=cache.items;
      // The count comes before the items so that the reader knows how many records follow.
      out.writeInt(items.size());
      for(Map.Entry<String,CacheItem> entry : items.entrySet())
      {
        CacheItem item=entry.getValue();
        out.writeUTF(entry.getKey());
        // A null file name is stored as an empty string, which getPath of the reloaded map treats
        // as no file.
        out.writeUTF((item.fileName!=null)?item.fileName:"");
        out.writeBoolean(item.complete);
        out.writeUTF(item.status.name());
      }
    }
  }
}
