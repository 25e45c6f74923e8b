package com.eldevan.lagubugis;

/**
 * Hears the track info of a song, on the main thread.
 */
public interface TrackInfoCallback
{
  /**
   * info may be null; SongTrackInfoCallback then shows empty tags.
   */
  void onTrackInfo(TrackInfo info);
}
