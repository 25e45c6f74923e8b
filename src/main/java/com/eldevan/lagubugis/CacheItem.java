package com.eldevan.lagubugis;

/**
 * One song in the audio cache: the name of its file in the cache directory, how many bytes of it
 * are downloaded, whether it is complete, and its status.
 */
public class CacheItem
{
  public enum Status
  {
    READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
  }

  public String fileName="";
  public int progress;
  public boolean complete;
  /**
   * A new item is READY, empty-named, with zero progress and not complete.
   */
  public Status status=Status.READY;

  /** An item that is not in any cache. */
  public static CacheItem empty()
  {
    // Each call returns a new object, so a caller may change it without touching other items.
    return(new CacheItem());
  }
}
