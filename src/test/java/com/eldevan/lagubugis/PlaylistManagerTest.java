/*
 * Runs the four playlist manager services through the same tests, started by intents as the system
 * starts an IntentService. The four classes name their equivalent static methods differently, so
 * Manager gathers method references, and each test reaches its class only through them. The
 * current playlist and the status are read through static calls, so setUp clears the playlist
 * before each test. Results are checked through the broadcasts the host records under the
 * manager's prefix, the stored status, and the saved file read back.
 */
package com.eldevan.lagubugis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.util.ReflectionHelpers;

/** The four playlist managers, each run as the system runs an IntentService. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest
{
  /**
   * The extra names share this prefix in all four managers, while actions and broadcasts use each
   * manager's own prefix.
   */
  private static final String EXTRA="com.eldevan.lagubugis.PlaylistManager.extra.";
  private static final String FILE="playlist.bin";

  /** What the test needs of one manager; the names differ from manager to manager. */
  static final class Manager
  {
    final Class<? extends IntentService> type;
    /**
     * Prefix of the manager's actions and broadcasts. The last test requires it to end in
     * ".PlaylistManager.".
     */
    final Supplier<String> prefix;
    final BiFunction<Context,String,Intent> loadIntent;
    final Supplier<Playlist> getter;
    final Consumer<Playlist> setter;
    final Function<ContextWrapper,PlaylistStatus> status;
    /**
     * The three predicates are expected to follow one truth table in every manager. loading is
     * true for LOADING or EXPANDING, saving for SAVING or EXPANDING, and expanding for EXPANDING
     * only.
     */
    final Predicate<ContextWrapper> loading;
    final Predicate<ContextWrapper> saving;
    final Predicate<ContextWrapper> expanding;

    Manager(Class<? extends IntentService> type, Supplier<String> prefix, BiFunction<Context,String,Intent> loadIntent,
            Supplier<Playlist> getter, Consumer<Playlist> setter, Function<ContextWrapper,PlaylistStatus> status,
            Predicate<ContextWrapper> loading, Predicate<ContextWrapper> saving, Predicate<ContextWrapper> expanding)
    {
      this.type=type;
      this.prefix=prefix;
      this.loadIntent=loadIntent;
      this.getter=getter;
      this.setter=setter;
      this.status=status;
      this.loading=loading;
      this.saving=saving;
      this.expanding=expanding;
    }

    /**
     * Gives the name the parameterized runner shows for each run.
     */
    @Override
    public String toString()
    {
      return(type.getSimpleName());
    }
  }

  @Parameters(name="{0}")
  public static Collection<Object[]> managers()
  {
    return(Arrays.asList(new Object[][]{
      {new Manager(Audioplayer_1606722154_8114237e92_PlaylistManager.class,Audioplayer_1606722154_8114237e92_PlaylistManager::getPrefix,
                   Audioplayer_1606722154_8114237e92_PlaylistManager::createLoadIntent,Audioplayer_1606722154_8114237e92_PlaylistManager::getLoadedPlaylist,
                   Audioplayer_1606722154_8114237e92_PlaylistManager::setLoadedPlaylist,Audioplayer_1606722154_8114237e92_PlaylistManager::getStatus,
                   Audioplayer_1606722154_8114237e92_PlaylistManager::isLoadingOrExpanding,Audioplayer_1606722154_8114237e92_PlaylistManager::isSavingOrExpanding,
                   Audioplayer_1606722154_8114237e92_PlaylistManager::isExpanding)},
      {new Manager(Audioplayer_1606722160_4051696c84_PlaylistManager.class,Audioplayer_1606722160_4051696c84_PlaylistManager::getNamePrefix,
                   Audioplayer_1606722160_4051696c84_PlaylistManager::createLoadIntent,Audioplayer_1606722160_4051696c84_PlaylistManager::getPlaylist,
                   Audioplayer_1606722160_4051696c84_PlaylistManager::setPlaylist,Audioplayer_1606722160_4051696c84_PlaylistManager::getStatus,
                   Audioplayer_1606722160_4051696c84_PlaylistManager::isLoadingOrExpanding,Audioplayer_1606722160_4051696c84_PlaylistManager::isSavingOrExpanding,
                   Audioplayer_1606722160_4051696c84_PlaylistManager::isExpanding)},
      {new Manager(Audioplayer_1607918898_b867f7c316_PlaylistManager.class,Audioplayer_1607918898_b867f7c316_PlaylistManager::getActionPrefix,
                   Audioplayer_1607918898_b867f7c316_PlaylistManager::createLoadIntent,Audioplayer_1607918898_b867f7c316_PlaylistManager::getCurrentPlaylist,
                   Audioplayer_1607918898_b867f7c316_PlaylistManager::setCurrentPlaylist,Audioplayer_1607918898_b867f7c316_PlaylistManager::readStatus,
                   Audioplayer_1607918898_b867f7c316_PlaylistManager::isLoading,Audioplayer_1607918898_b867f7c316_PlaylistManager::isSaving,
                   Audioplayer_1607918898_b867f7c316_PlaylistManager::isExpanding)},
      {new Manager(Audioplayer_1607919050_7698676228_PlaylistManager.class,Audioplayer_1607919050_7698676228_PlaylistManager::getActionPrefix,
                   Audioplayer_1607919050_7698676228_PlaylistManager::createLoadIntent,Audioplayer_1607919050_7698676228_PlaylistManager::getLoadedPlaylist,
                   Audioplayer_1607919050_7698676228_PlaylistManager::setLoadedPlaylist,Audioplayer_1607919050_7698676228_PlaylistManager::getStatus,
                   Audioplayer_1607919050_7698676228_PlaylistManager::isLoadingOrExpanding,Audioplayer_1607919050_7698676228_PlaylistManager::isSavingOrExpanding,
                   Audioplayer_1607919050_7698676228_PlaylistManager::isExpanding)},
    }));
  }

  private final Manager manager;
  private TestHost host;

  public PlaylistManagerTest(Manager manager)
  {
    this.manager=manager;
  }

  @Before
  public void setUp()
  {
    host=new TestHost();
    // Watches the five result broadcasts under this manager's prefix.
    String broadcast=manager.prefix.get()+"broadcast.";
    host.listen(broadcast+"PLAYLIST_LOADED",broadcast+"PLAYLIST_NOT_LOADED",broadcast+"PLAYLIST_EXPANDED",
                broadcast+"PLAYLIST_SAVED",broadcast+"ERROR");
    // The playlist is held statically and outlives a test, so it is cleared here to keep tests
    // apart.
    manager.setter.accept(null);
  }

  private Intent action(String name)
  {
    return(new Intent(manager.prefix.get()+"action."+name,null,host.application,manager.type));
  }

  private Intent broadcast(String name)
  {
    // The latest recorded broadcast of that name, or null if there was none.
    return(host.last(manager.prefix.get()+"broadcast."+name));
  }

  private PlaylistStatus status()
  {
    return(manager.status.apply(host.application));
  }

  private static Playlist samplePlaylist()
  {
    Playlist playlist=new Playlist("p1","Sample");
    playlist.filesFolder="http://localhost/songs/";
    playlist.localFilesFolder="songs/";
    playlist.albumArtsFolder="http://localhost/art/";
    playlist.localAlbumArtsFolder="art/";
    playlist.items.add(new AudioItem("One","First song","http://localhost/songs/one.mp3","audio/mpeg"));
    playlist.items.add(new AudioItem("Two","Second song","http://localhost/songs/two.mp3","audio/mpeg"));
    return(playlist);
  }

  /**
   * Compares the four song fields one by one, in order, rather than relying on AudioItem equality.
   */
  private void assertSameSongs(Playlist expected, Playlist actual)
  {
    assertEquals(expected.items.size(),actual.items.size());
    for(int i=0;i<expected.items.size();i++)
    {
      AudioItem want=expected.items.get(i);
      AudioItem got=actual.items.get(i);
      assertEquals(Arrays.asList(want.title,want.description,want.path,want.trackType),
                   Arrays.asList(got.title,got.description,got.path,got.trackType));
    }
  }

  @Test
  public void loadReadsTheSavedFile() throws Exception
  {
    Playlist saved=samplePlaylist();
    new Playlist.PlaylistLoader(saved).write(host.application,FILE);

    host.start(manager.loadIntent.apply(host.application,FILE));

    // A successful load leaves the status FRESH and reports both the file name and the playlist
    // id.
    assertEquals(PlaylistStatus.FRESH,status());
    Intent loaded=broadcast("PLAYLIST_LOADED");
    assertEquals(FILE,loaded.getStringExtra(EXTRA+"FILENAME"));
    assertEquals("p1",loaded.getStringExtra(EXTRA+"PLAYLIST_ID"));
    Playlist playlist=manager.getter.get();
    assertEquals(Arrays.asList("p1","Sample","http://localhost/songs/","songs/","http://localhost/art/","art/"),
                 Arrays.asList(playlist.id,playlist.name,playlist.filesFolder,playlist.localFilesFolder,
                               playlist.albumArtsFolder,playlist.localAlbumArtsFolder));
    assertSameSongs(saved,playlist);
  }

  @Test
  public void loadThatFindsNoUsablePlaylistSaysWhy() throws Exception
  {
    // Three failures, each reported in the STATUS extra of PLAYLIST_NOT_LOADED: a missing file, a
    // file too old, and a file that is not a playlist.
    host.start(manager.loadIntent.apply(host.application,"missing.bin"));
    assertEquals(PlaylistStatus.NOT_FOUND.name(),broadcast("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA+"STATUS"));

    new Playlist.PlaylistLoader(samplePlaylist()).write(host.application,FILE);
    // Sleeping 5 ms makes the file older than the 1 ms MAX_AGE_MILLISECS given next, so the load
    // reports STALE.
    Thread.sleep(5);
    host.start(action("LOAD").putExtra(EXTRA+"FILENAME",FILE).putExtra(EXTRA+"MAX_AGE_MILLISECS",1L));
    assertEquals(PlaylistStatus.STALE.name(),broadcast("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA+"STATUS"));

    try(FileOutputStream out=host.application.openFileOutput("bad.bin",Context.MODE_PRIVATE))
    {
      out.write("not a playlist".getBytes("UTF-8"));
    }
    host.start(manager.loadIntent.apply(host.application,"bad.bin"));
    assertEquals(PlaylistStatus.ERROR_LOADING.name(),broadcast("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA+"STATUS"));
    // None of the three loads may produce a playlist or a PLAYLIST_LOADED broadcast.
    assertNull(broadcast("PLAYLIST_LOADED"));
    assertNull(manager.getter.get());
  }

  @Test
  public void loadWithoutFileNameIsAnError()
  {
    // A LOAD without FILENAME sets ERROR_LOADING and carries that status in an ERROR broadcast.
    host.start(action("LOAD"));
    assertEquals(PlaylistStatus.ERROR_LOADING,status());
    assertEquals(PlaylistStatus.ERROR_LOADING.name(),broadcast("ERROR").getStringExtra(EXTRA+"STATUS"));
  }

  @Test
  public void aCancelThatArrivesFirstWins() throws Exception
  {
    new Playlist.PlaylistLoader(samplePlaylist()).write(host.application,FILE);
    // CANCEL reaches the service before the load starts, and the load must then end
    // CANCELLED_LOADING instead of loading.
    host.service(manager.type).onStartCommand(action("CANCEL"),0,1);

    host.start(manager.loadIntent.apply(host.application,FILE));

    assertEquals(PlaylistStatus.CANCELLED_LOADING,status());
    assertNotNull(broadcast("ERROR"));
    assertNull(broadcast("PLAYLIST_LOADED"));
  }

  @Test
  public void expandBuildsTheSongsOfTheArraysAndSavesThem()
  {
    // Only filesFolder is set; EXPAND builds the songs from the four resource arrays.
    Playlist unexpanded=new Playlist("p2","Klasik");
    unexpanded.filesFolder="http://localhost/klasik/";
    manager.setter.accept(unexpanded);

    host.start(action("EXPAND")
               .putExtra(EXTRA+"FILES_RES_ID",R.array.audioplayer_1606722160_4051696c84_files)
               .putExtra(EXTRA+"TITLES_RES_ID",R.array.audioplayer_1606722160_4051696c84_titles)
               .putExtra(EXTRA+"DESCRIPTIONS_RES_ID",R.array.audioplayer_1606722160_4051696c84_descriptions)
               .putExtra(EXTRA+"TRACK_TYPES_RES_ID",R.array.audioplayer_1606722160_4051696c84_track_types)
               .putExtra(EXTRA+"FILENAME",FILE)
               .putExtra(EXTRA+"SAVE_AFTER_EXPANDING",true));

    assertEquals("p2",broadcast("PLAYLIST_EXPANDED").getStringExtra(EXTRA+"PLAYLIST_ID"));
    assertEquals(FILE,broadcast("PLAYLIST_SAVED").getStringExtra(EXTRA+"FILENAME"));
    assertEquals(PlaylistStatus.SAVED,status());
    Playlist expanded=manager.getter.get();
    String[] titles=host.application.getResources().getStringArray(R.array.audioplayer_1606722160_4051696c84_titles);
    assertEquals(titles.length,expanded.items.size());
    assertEquals(titles[1],expanded.items.get(1).title);
    assertEquals("http://localhost/klasik/lagu_1_2.mp3",expanded.items.get(1).path);
    // The expanded playlist is also handed to AudioService as the same object.
    assertSame(expanded,ReflectionHelpers.getStaticField(AudioService.class,"playlist"));

    // Clears the playlist and loads the file that SAVE_AFTER_EXPANDING wrote, to prove the songs
    // were saved.
    manager.setter.accept(null);
    host.start(manager.loadIntent.apply(host.application,FILE));
    assertSameSongs(expanded,manager.getter.get());
  }

  @Test
  public void expandWithoutPlaylistIsAnError()
  {
    // setUp cleared the playlist, so there is nothing to expand.
    host.start(action("EXPAND").putExtra(EXTRA+"FILES_RES_ID",R.array.audioplayer_1606722160_4051696c84_files));
    assertEquals(PlaylistStatus.ERROR_EXPANDING,status());
    assertNull(broadcast("PLAYLIST_EXPANDED"));
  }

  @Test
  public void saveWritesThePlaylistAndNeedsPlaylistAndFileName() throws Exception
  {
    // SAVE needs both a current playlist and FILENAME. Either one missing gives ERROR_SAVING with
    // no PLAYLIST_SAVED broadcast.
    host.start(action("SAVE").putExtra(EXTRA+"FILENAME",FILE));
    assertEquals(PlaylistStatus.ERROR_SAVING,status());

    manager.setter.accept(samplePlaylist());
    host.start(action("SAVE"));
    assertEquals(PlaylistStatus.ERROR_SAVING,status());
    assertNull(broadcast("PLAYLIST_SAVED"));

    host.start(action("SAVE").putExtra(EXTRA+"FILENAME",FILE));
    assertEquals(PlaylistStatus.SAVED,status());
    assertEquals(FILE,broadcast("PLAYLIST_SAVED").getStringExtra(EXTRA+"FILENAME"));
    // A fresh loader reads the file back, independent of the manager's static playlist.
    Playlist.PlaylistLoader loader=new Playlist.PlaylistLoader();
    loader.read(host.application,FILE);
    assertSameSongs(samplePlaylist(),loader.createPlaylist(host.application));
  }

  /** Another instance of the manager may be at work: the queries read what it stored. */
  @Test
  public void statusQueriesAnswerFromTheStoredStatus()
  {
    // No status has been stored yet.
    assertEquals(PlaylistStatus.UNKNOWN,status());
    // The preferences name is the prefix without its trailing dot; for example,
    // "x.PlaylistManager." gives "x.PlaylistManager".
    String prefs=manager.prefix.get().substring(0,manager.prefix.get().length()-1);
    for(PlaylistStatus stored : new PlaylistStatus[]{PlaylistStatus.LOADING,PlaylistStatus.EXPANDING,PlaylistStatus.SAVING,PlaylistStatus.FRESH})
    {
      // commit() writes at once, so the next query reads the status just stored, as it would read
      // one stored by another instance.
      host.application.getSharedPreferences(prefs,Context.MODE_PRIVATE).edit().putString("STATUS",stored.name()).commit();
      assertEquals(stored,status());
      assertEquals(stored==PlaylistStatus.LOADING||stored==PlaylistStatus.EXPANDING,manager.loading.test(host.application));
      assertEquals(stored==PlaylistStatus.SAVING||stored==PlaylistStatus.EXPANDING,manager.saving.test(host.application));
      assertEquals(stored==PlaylistStatus.EXPANDING,manager.expanding.test(host.application));
    }
    assertFalse(manager.expanding.test(host.application));
    assertTrue(manager.prefix.get().endsWith(".PlaylistManager."));
  }
}
