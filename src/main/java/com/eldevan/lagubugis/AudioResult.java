package com.eldevan.lagubugis;

/**
 * The outcome of a song's download: the path of its file, or null when the download failed.
 */
public class AudioResult
{
  /**
   * Null when the download failed or no network was available.
   */
  public final String path;

  public AudioResult(String path)
  {
    this.path=path;
  }
}
