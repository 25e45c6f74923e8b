/*
 * Checks that a PlaylistExpander gives a null playlist when its arrays differ in length or it was
 * cancelled.
 */
package com.eldevan.lagubugis;

import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PlaylistTest
{
  private static final String[] TWO={"a","b"};

  @Test
  public void anExpansionOfArraysOfUnequalLengthOrCancelledGivesNoPlaylist()
  {
    // The third array has one element, the others two.
    assertNull(new Playlist.PlaylistExpander("p","n").expand(TWO,TWO,new String[]{"a"},TWO).getPlaylist());

    Playlist.PlaylistExpander cancelled=new Playlist.PlaylistExpander("p","n");
    cancelled.cancel();
    assertNull(cancelled.expand(TWO,TWO,TWO,TWO).getPlaylist());
  }
}
