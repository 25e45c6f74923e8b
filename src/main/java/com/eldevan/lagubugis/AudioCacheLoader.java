/*
 * Loads a saved audio cache on the IntentService's worker thread. read parses a file in the layout
 * that AudioCacheSaver.write produces, and onHandleIntent stores the resulting map under the
 * file's name. The outcome goes out as a local broadcast whose action ends in LOADED,
 * FILE_NOT_FOUND or ERROR. That broadcast carries back the file name and the MERGE_AND_DELETE
 * flag, so a receiver can tell which request it answers.
 */
package com.eldevan.lagubugis;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's cache file FILENAME into a new map, stores it with AudioCacheService.putCache,
 * and answers LOADED, FILE_NOT_FOUND or ERROR with FILENAME and the MERGE_AND_DELETE flag given.
 */
public class AudioCacheLoader extends IntentService
{
  private static final String EXTRA_FILENAME="com.eldevan.lagubugis.extra.FILENAME";
  private static final String EXTRA_MERGE_AND_DELETE="com.eldevan.lagubugis.extra.MERGE_AND_DELETE";

  public AudioCacheLoader()
  {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    String filename=intent.getStringExtra(EXTRA_FILENAME);
    String result;
    try
    {
      // read runs first, so nothing is stored under the file name when reading fails.
      AudioCacheService.putCache(filename,read(this,filename));
      result="LOADED";
    }
    catch(FileNotFoundException e)
    {
      result="FILE_NOT_FOUND";
    }
    catch(IOException|IllegalArgumentException e)
    {
      // A status name that no constant has makes Status.valueOf throw IllegalArgumentException,
      // and a file cut short fails with an IOException; a missing file is caught above because
      // FileNotFoundException is the narrower type.
      e.printStackTrace();
      result="ERROR";
    }
    Intent answer=new Intent("com.eldevan.lagubugis.AudioCacheLoader.broadcast."+result);
    answer.addCategory(Intent.CATEGORY_DEFAULT);
    answer.putExtra(EXTRA_FILENAME,filename);
    // The flag is only echoed here, never used; it is false when the request lacks it.
    answer.putExtra(EXTRA_MERGE_AND_DELETE,intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE,false));
    LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
  }

  /**
   * @throws FileNotFoundException when there is no such file
   * @throws IOException when it is no cache file
   */
  static AudioCacheMap read(Context context, String filename) throws IOException
  {
    try(DataInputStream in=new DataInputStream(new BufferedInputStream(context.openFileInput(filename))))
    {
      // The format string must come first; a file that starts with anything else is refused before
      // any item is read.
      if(!AudioCacheSaver.FORMAT.equals(in.readUTF()))
      {
        throw new IOException(filename+" is not a cache file");
      }
      AudioCacheMap cache=new AudioCacheMap(AudioCacheService.defaultCacheSize(),null);
      // Fields are read in the order write writes them: key, file name, completeness, status. A
      // count of zero or less gives an empty map.
      for(int count=in.readInt();count>0;count--)
      {
        CacheItem item=new CacheItem();
        String key=in.readUTF();
        item.fileName=in.readUTF();
        item.complete=in.readBoolean();
        item.status=CacheItem.Status.valueOf(in.readUTF());
        cache.items.put(key,item);
      }
      return(cache);
    }
  }
}
