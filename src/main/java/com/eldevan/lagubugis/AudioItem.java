package com.eldevan.lagubugis;

/**
 * One song of a playlist.
 */
public class AudioItem
{
  /**
   * Shown in the song's row and as the title of its info dialog.
   */
  public String title;
  public String description;
  /** Where the song is fetched from; also its key in the audio cache. */
  public String path;
  public String trackType;

  public AudioItem(String title, String description, String path, String trackType)
  {
    this.title=title;
    this.description=description;
    this.path=path;
    this.trackType=trackType;
  }
}
