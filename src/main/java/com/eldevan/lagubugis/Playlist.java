package com.eldevan.lagubugis;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A player's playlist: its id and name, the folders that its songs and album arts come from, and
 * its songs.
 */
public class Playlist
{
  public String id;
  public String name;
  public String filesFolder;
  public String localFilesFolder;
  public String albumArtsFolder;
  public String localAlbumArtsFolder;
  public final List<AudioItem> items=new ArrayList<AudioItem>();

  public Playlist(String id, String name)
  {
    this.id=id;
    this.name=name;
  }

  /**
   * Reads a playlist file of the app's files, or writes one. The file holds a format mark, the
   * time it was written, the playlist's fields and then its songs.
   */
  public static class PlaylistLoader
  {
    public enum LoadState
    {
      PENDING, RUNNING, FINISHED, CANCELLED, ERROR
    }

    /**
     * Written first in every file. A file that starts with any other mark is refused.
     */
    private static final String FORMAT="com.eldevan.lagubugis.Playlist/1";

    public volatile LoadState state=LoadState.PENDING;
    /** When the file read or written last was written, in milliseconds since the epoch. */
    public long timestamp;
    private Playlist playlist;

    public PlaylistLoader()
    {
    }

    public PlaylistLoader(Playlist playlist)
    {
      this.playlist=playlist;
    }

    /**
     * @throws java.io.FileNotFoundException when there is no such file
     * @throws IOException when the file cannot be read or is no playlist file; hasError() is then true
     */
    public void read(Context context, String filename) throws IOException
    {
      // A cancelled loader reads nothing and stays CANCELLED.
      if(isCancelled())
      {
        return;
      }
      state=LoadState.RUNNING;
      // A missing file throws here, before the try, so state stays RUNNING rather than ERROR.
      DataInputStream in=new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
      try
      {
        if(!FORMAT.equals(in.readUTF()))
        {
          throw new IOException(filename+" is not a playlist file");
        }
        long writtenAt=in.readLong();
        // Fields are read in the order write puts them: id, name, the four folders, the song
        // count, then title, description, path and track type for each song.
        Playlist read=new Playlist(in.readUTF(),in.readUTF());
        read.filesFolder=in.readUTF();
        read.localFilesFolder=in.readUTF();
        read.albumArtsFolder=in.readUTF();
        read.localAlbumArtsFolder=in.readUTF();
        int count=in.readInt();
        // When state is set to CANCELLED from another thread, reading stops at the next song and
        // finish leaves the state as it is.
        for(int i=0;(i<count)&&(!isCancelled());i++)
        {
          read.items.add(new AudioItem(in.readUTF(),in.readUTF(),in.readUTF(),in.readUTF()));
        }
        // timestamp and playlist change only after the whole file is read, so a failed read keeps
        // the previous values.
        timestamp=writtenAt;
        playlist=read;
        finish();
      }
      catch(IOException e)
      {
        state=LoadState.ERROR;
        throw e;
      }
      finally
      {
        in.close();
      }
    }

    /** The playlist read last, or the one given to write. */
    public Playlist createPlaylist(Context context)
    {
      return(playlist);
    }

    public void write(Context context, String filename) throws IOException
    {
      state=LoadState.RUNNING;
      // The write time goes into the file, so a later read reports the same timestamp.
      timestamp=System.currentTimeMillis();
      DataOutputStream out=new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename,Context.MODE_PRIVATE)));
      try
      {
        out.writeUTF(FORMAT);
        out.writeLong(timestamp);
        for(String text : new String[]{playlist.id,playlist.name,playlist.filesFolder,playlist.localFilesFolder,
                                       playlist.albumArtsFolder,playlist.localAlbumArtsFolder})
        {
          // writeUTF does not accept null, so null fields are written as empty and read back as ""
          // rather than null. A string above 65535 encoded bytes makes writeUTF throw.
          out.writeUTF(orEmpty(text));
        }
        out.writeInt(playlist.items.size());
        for(AudioItem item : playlist.items)
        {
          out.writeUTF(orEmpty(item.title));
          out.writeUTF(orEmpty(item.description));
          out.writeUTF(orEmpty(item.path));
          out.writeUTF(orEmpty(item.trackType));
        }
        finish();
      }
      catch(IOException e)
      {
        state=LoadState.ERROR;
        throw e;
      }
      finally
      {
        out.close();
      }
    }

    private static String orEmpty(String text)
    {
      return((text!=null)?text:"");
    }

    private void finish()
    {
      // A cancel during the work is not overwritten by FINISHED.
      if(!isCancelled())
      {
        state=LoadState.FINISHED;
      }
    }

    public boolean isPending()
    {
      return(state==LoadState.PENDING);
    }

    public boolean isRunning()
    {
      return(state==LoadState.RUNNING);
    }

    public boolean isCancelled()
    {
      return(state==LoadState.CANCELLED);
    }

    public boolean hasError()
    {
      return(state==LoadState.ERROR);
    }
  }

  /**
   * Builds a playlist from a source playlist's id, name and folders and one song for each index of
   * the arrays of files, titles, descriptions and track types.
   */
  public static class PlaylistExpander
  {
    private final String id;
    private final String name;
    /**
     * The four folders are copied into the playlist, so set them before expand.
     */
    public String filesFolder;
    public String localFilesFolder;
    public String albumArtsFolder;
    public String localAlbumArtsFolder;
    private volatile PlaylistLoader.LoadState state=PlaylistLoader.LoadState.PENDING;
    private Playlist playlist;

    public PlaylistExpander(String id, String name)
    {
      this.id=id;
      this.name=name;
    }

    /**
     * A song's path is the files folder followed by its file. Arrays of unequal length leave no
     * playlist.
     */
    public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
    {
      if(isCancelled())
      {
        return(this);
      }
      state=PlaylistLoader.LoadState.RUNNING;
      // A null array or any length that differs from files.length sets ERROR and builds no
      // playlist.
      if((files==null)||(titles==null)||(descriptions==null)||(trackTypes==null)||
         (titles.length!=files.length)||(descriptions.length!=files.length)||(trackTypes.length!=files.length))
      {
        state=PlaylistLoader.LoadState.ERROR;
        return(this);
      }
      Playlist expanded=new Playlist(id,name);
      expanded.filesFolder=filesFolder;
      expanded.localFilesFolder=localFilesFolder;
      expanded.albumArtsFolder=albumArtsFolder;
      expanded.localAlbumArtsFolder=localAlbumArtsFolder;
      // A null files folder counts as empty. No separator is added: "songs/" + "a.mp3" gives
      // "songs/a.mp3", and "songs" + "a.mp3" gives "songsa.mp3".
      String folder=(filesFolder!=null)?filesFolder:"";
      for(int i=0;(i<files.length)&&(!isCancelled());i++)
      {
        expanded.items.add(new AudioItem(titles[i],descriptions[i],folder+files[i],trackTypes[i]));
      }
      // Stored even when cancelled, but getPlaylist hands it out only in the FINISHED state.
      playlist=expanded;
      if(!isCancelled())
      {
        state=PlaylistLoader.LoadState.FINISHED;
      }
      return(this);
    }

    /** The playlist built, or null when the expansion was cancelled or failed. */
    public Playlist getPlaylist()
    {
      return((state==PlaylistLoader.LoadState.FINISHED)?playlist:null);
    }

    public void cancel()
    {
      // May be called from another thread. expand checks it before each song.
      state=PlaylistLoader.LoadState.CANCELLED;
    }

    public boolean isPending()
    {
      return(state==PlaylistLoader.LoadState.PENDING);
    }

    public boolean isRunning()
    {
      return(state==PlaylistLoader.LoadState.RUNNING);
    }

    public boolean isCancelled()
    {
      return(state==PlaylistLoader.LoadState.CANCELLED);
    }
  }
}
