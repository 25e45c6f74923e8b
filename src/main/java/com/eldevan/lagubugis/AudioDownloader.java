/*
 * Gets a playable file for a song, keyed by its URI. download answers at once when the cache says
 * the song is complete and its file exists, or when there is no network. Otherwise it registers a
 * one-off local receiver and starts AudioCacheService's DOWNLOAD for the key, and the receiver
 * turns the service's answer into listener calls. On the error paths onError is called first, then
 * onResult with a null path.
 */
package com.eldevan.lagubugis;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Gets a song's file from the audio cache: a cached song at once, another through the cache's
 * DOWNLOAD and its broadcast for that song. Errors are told with onError before onResult: code -1
 * for a failed download, -3 for no network.
 */
public class AudioDownloader
{
  public interface DownloadListener
  {
    void onResult(AudioResult result);

    void onError(String message, int code);
  }

  static final int ERROR_DOWNLOAD=-1;
  static final int ERROR_NO_NETWORK=-3;
  private static final String BROADCAST="com.eldevan.lagubugis.AudioCache.broadcast.";
  private static final String EXTRA="com.eldevan.lagubugis.extra.";

  private final Context context;
  private final AudioCacheService cache;

  public AudioDownloader(Context context, AudioCacheService cache)
  {
    this.context=context;
    this.cache=cache;
  }

  public void download(AudioItem item, final DownloadListener listener)
  {
    final String key=item.path;
    // Both checks are needed: the map can say complete while its file is gone, and then the song
    // is fetched again.
    if((cache.isDownloaded(key))&&(new File(cache.getItemPath(key)).exists()))
    {
      listener.onResult(new AudioResult(cache.getItemPath(key)));
      return;
    }
    if(!ConnectivityUtils.isNetworkAvailable())
    {
      listener.onError(context.getString(R.string.no_network),ERROR_NO_NETWORK);
      listener.onResult(new AudioResult(null));
      return;
    }
    final LocalBroadcastManager broadcastManager=LocalBroadcastManager.getInstance(context);
    IntentFilter filter=new IntentFilter(BROADCAST+"DOWNLOADED");
    filter.addAction(BROADCAST+"ALREADY_IN_CACHE");
    filter.addAction(BROADCAST+"ERROR");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    // Registered before the service is started, so a receiver is already waiting for the answer
    // about this key.
    broadcastManager.registerReceiver(new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        boolean error=(BROADCAST+"ERROR").equals(intent.getAction());
        // Error broadcasts name the song under FILE and the others under FROM_URI; broadcasts
        // about other songs are ignored, so several downloads can run at once.
        if(!key.equals(intent.getStringExtra(EXTRA+(error?"FILE":"FROM_URI"))))
        {
          return;
        }
        // Unregistered on the first matching answer, so each call gets a single result.
        broadcastManager.unregisterReceiver(this);
        if(error)
        {
          listener.onError(intent.getStringExtra(EXTRA+"ERROR_MESSAGE"),ERROR_DOWNLOAD);
          listener.onResult(new AudioResult(null));
        }
        else
        {
          // DOWNLOADED and ALREADY_IN_CACHE both carry the file's path in TO_PATH.
          listener.onResult(new AudioResult(intent.getStringExtra(EXTRA+"TO_PATH")));
        }
      }
    },filter);
    context.startService(new Intent("com.eldevan.lagubugis.AudioCache.action.DOWNLOAD",null,context,AudioCacheService.class)
                         .putExtra(EXTRA+"FROM_URI",key));
  }
}
