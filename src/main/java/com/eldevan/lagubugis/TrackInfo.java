package com.eldevan.lagubugis;

/**
 * The tags looked up in a song's file; a tag that the file lacks is empty.
 */
public class TrackInfo
{
  /**
   * All tags start empty, not null, so they can be shown without null checks.
   */
  public String artist="";
  public String album="";
  public String genre="";
  public String year="";
  /** Where the picture that the file holds was written, or empty. */
  public String albumArtPath="";
}
