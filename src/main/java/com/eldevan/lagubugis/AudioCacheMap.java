package com.eldevan.lagubugis;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache: each song's key (the URI that it is downloaded from) mapped to its CacheItem.
 * The files lie in one directory of the app's cache.
 */
public class AudioCacheMap
{
  /** Tells of a file of the cache that was deleted, or could not be. */
  public interface DeleteCallback
  {
    void onDeleted(String key, String filename, boolean success);
  }

  /** A download is written to its path plus this suffix until it is complete. */
  static final String TEMP_SUFFIX=".part";

  /**
   * A size of 0 only sizes the ConcurrentHashMap at the start; the map can still grow.
   */
  public static final AudioCacheMap EMPTY=new AudioCacheMap(0,null);

  final Map<String,CacheItem> items;
  public volatile AudioCacheListener.StatusListener statusListener;
  public volatile DeleteCallback deleteCallback;
  private String directory;

  public AudioCacheMap(int initialSize, DeleteCallback deleteCallback)
  {
    this.items=new ConcurrentHashMap<String,CacheItem>(initialSize);
    this.deleteCallback=deleteCallback;
  }

  /** The "audio" folder of the app's cache directory. */
  public String getDirectory()
  {
    // Worked out on first use; two threads doing this at once both get the same path.
    if(directory==null)
    {
      directory=new File(ConnectivityUtils.application().getCacheDir(),"audio").getAbsolutePath();
    }
    return(directory);
  }

  private CacheItem obtain(String key)
  {
    CacheItem item=items.get(key);
    if(item==null)
    {
      item=new CacheItem();
      items.put(key,item);
    }
    return(item);
  }

  /** The item of the key, or an empty one when the key is not in the cache. */
  public CacheItem getItem(String key)
  {
    CacheItem item=items.get(key);
    // Never null; the empty item for a missing key is not put in the map.
    return((item!=null)?item:CacheItem.empty());
  }

  public boolean hasItem(String key)
  {
    return(items.containsKey(key));
  }

  public boolean isDownloaded(String key)
  {
    return(getItem(key).complete);
  }

  public CacheItem.Status getStatus(String key)
  {
    return(getItem(key).status);
  }

  /** Creates the item when the key is new; a change of status is told to the statusListener. */
  public void setStatus(String key, CacheItem.Status status)
  {
    CacheItem item=obtain(key);
    if(item.status!=status)
    {
      item.status=status;
      // Read once, so the null check and the call use the same listener even if another thread
      // changes the field.
      AudioCacheListener.StatusListener listener=statusListener;
      if(listener!=null)
      {
        listener.onStatusChanged(key,status);
      }
    }
  }

  public void setProgress(String key, int progress)
  {
    obtain(key).progress=progress;
  }

  public void setStatusWithProgress(String key, int progress, CacheItem.Status status)
  {
    // Progress is set first, so a listener told of the new status already finds the new progress.
    setProgress(key,progress);
    setStatus(key,status);
  }

  public void setComplete(String key, boolean complete)
  {
    obtain(key).complete=complete;
  }

  public void setFileName(String key, String fileName)
  {
    obtain(key).fileName=fileName;
  }

  /**
   * A file name of the URI's SHA-1, which no two URIs share, and the extension of the URI's last
   * segment.
   */
  public String generateFileName(String uri)
  {
    // Example: for ".../song.mp3?x=1" the extension is ".mp3" and the name is the 40 hex digits of
    // the SHA-1 of the whole URI, query included, then ".mp3".
    String name=uri.substring(uri.lastIndexOf('/')+1);
    int query=name.indexOf('?');
    if(query>=0)
    {
      name=name.substring(0,query);
    }
    int dot=name.lastIndexOf('.');
    // A last segment without a dot gives no extension.
    String extension=(dot>=0)?name.substring(dot):"";
    StringBuilder fileName=new StringBuilder();
    try
    {
      for(byte b : MessageDigest.getInstance("SHA-1").digest(uri.getBytes(StandardCharsets.UTF_8)))
      {
        // %02x keeps leading zeros, so every name has exactly 40 hex digits before the extension.
        fileName.append(String.format("%02x",b));
      }
    }
    catch(NoSuchAlgorithmException e)
    {
      // Every Java platform must provide SHA-1, so this is not expected to happen.
      throw new IllegalStateException(e);
    }
    return(fileName.append(extension).toString());
  }

  /** Where the item's file lies, or an empty string when it has no file name. */
  public String getPath(String key)
  {
    String fileName=getItem(key).fileName;
    // Null and empty both mean no file, and then getTempPath is empty too.
    return(((fileName==null)||(fileName.length()==0))?"":new File(getDirectory(),fileName).getAbsolutePath());
  }

  /** Where the item's download is written before it is complete. */
  public String getTempPath(String key)
  {
    String path=getPath(key);
    return((path.length()>0)?path+TEMP_SUFFIX:"");
  }

  /**
   * Takes in the items of the other map: those that this map lacks, and those that are downloaded
   * there and not here.
   */
  public void merge(AudioCacheMap other)
  {
    for(Map.Entry<String,CacheItem> entry : other.items.entrySet())
    {
      CacheItem mine=items.get(entry.getKey());
      // A complete item here is never replaced; an incomplete one is replaced only by a complete
      // one. The other map's item objects are put in as they are, not copied.
      if((mine==null)||((!mine.complete)&&(entry.getValue().complete)))
      {
        items.put(entry.getKey(),entry.getValue());
      }
    }
  }
}
