package com.eldevan.lagubugis;

/**
 * Implemented by the audio cache; its StatusListener hears of each status change of an item.
 */
public interface AudioCacheListener
{
  interface StatusListener
  {
    /**
     * Called only when an item's status really changes, never for the same status again.
     */
    void onStatusChanged(String key, CacheItem.Status status);
  }
}
