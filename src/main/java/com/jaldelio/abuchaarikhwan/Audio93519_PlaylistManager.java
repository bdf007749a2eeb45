/*
 * Runs playlist work (loading from a file, expanding from string-array resources, saving to a
 * file) on the IntentService's single worker thread, one intent at a time, and reports each
 * outcome by broadcast. The result of a load or expand goes into the static currentPlaylist, which
 * a later EXPAND or SAVE reads, so EXPAND needs a playlist already set by LOAD or
 * setCurrentPlaylist. Each status change is written to SharedPreferences so that the static
 * getStatus helpers can read it from outside the service. CANCEL is caught in onStartCommand on
 * the main thread, where it sets flags that the worker thread checks after each long step.
 */
package com.jaldelio.abuchaarikhwan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio93519_PlaylistManager extends IntentService {

  /**
   * Static, so it outlives a single service instance; LOAD, EXPAND and setCurrentPlaylist write
   * it, and EXPAND, SAVE and getCurrentPlaylist read it.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because the worker thread replaces these objects while onStartCommand and onDestroy
   * read them on the main thread to cancel them.
   */
  private volatile Playlist.PlaylistFileStore playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;

  /**
   * Set only by a CANCEL intent and never reset in this class, so once set it affects every later
   * LOAD and EXPAND handled by this instance.
   */
  private volatile boolean cancelled;

  /**
   * In-memory copy of the status; setStatus also persists it so other components can read it.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio93519_PlaylistManager() {
    super("Audio93519_PlaylistManager");
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Returns null when the file is missing, stale, failed, cancelled or unreadable, and sets the
   * matching status; if the store reports failure or cancellation without throwing, the status is
   * left unchanged here.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {

    Playlist playlistToLoad=null;

    playlistLoader = new Playlist.PlaylistFileStore();
    if (playlistLoader!=null) {
      try {
        // The time is taken before loading, so the time spent reading the file does not add to the
        // measured age.
        long now = System.currentTimeMillis();
        playlistLoader.load(this,filename);
        if (!(playlistLoader.isCancelled() ||
            playlistLoader.isFailed())) { //we have file with 'filename'
          // With the default maxAge of 86400000 and a file saved two hours ago, age is 7200000 and
          // the playlist is FRESH; a timestamp in the future gives a negative age and counts as
          // STALE whenever maxAge is above 0.
          long age = now-playlistLoader.timestamp;
          // Playlist not expired if  maxAge <= 0   OR (age >= 0 AND age <= maxAge)
          // Playlist expired     if (maxAge > 0    AND (age >  maxAge OR age < 0))
          if (maxAge>0 && (age<0 || age>maxAge)) {
            setStatus(PlaylistStatus.STALE);
          }
          else {
            playlistToLoad = playlistLoader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlistToLoad;
  }

  ///////////////////////////////////////////////////////////////////////////
  //            status management
  ///////////////////////////////////////////////////////////////////////////


  static PlaylistStatus getStatus(ContextWrapper context) {

    // Reads the status that setStatus stores in the same preferences file under "STATUS", or
    // UNKNOWN if none has been written; the stored string must be a PlaylistStatus name for
    // valueOf.
    PlaylistStatus result = PlaylistStatus.UNKNOWN;

    SharedPreferences prefs = context.getSharedPreferences("com.jaldelio.abuchaarikhwan.Audio93519.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS")) {
      result = PlaylistStatus.valueOf(prefs.getString("STATUS",
          PlaylistStatus.UNKNOWN.name()));
    }
    return result;
  }

  /**
   * Lets a caller supply the playlist that a later EXPAND or SAVE intent will use.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist, or a null or empty filename, falls through to ERROR_SAVING and an error
   * broadcast, as does an IOException from save; only success returns early.
   */
  private void savePlaylist(Playlist playlistToSave, String saveFilename) {

    if (playlistToSave != null && saveFilename != null && !"".equals(saveFilename)) {

      // SAVING is set before the save starts so that onDestroy, which skips cancelling the store
      // while SAVING, does not cancel it.
      setStatus(PlaylistStatus.SAVING);
      // Replacing playlistLoader makes a CANCEL that arrives during the save target this store.
      playlistLoader = new Playlist.PlaylistFileStore(playlistToSave);

      if (playlistLoader != null) {
        try {
          playlistLoader.save(this,saveFilename);
          setStatus(PlaylistStatus.SAVED);

          Intent savedIntent = new Intent();
          savedIntent.setAction("com.jaldelio.abuchaarikhwan.Audio93519.PlaylistManager.broadcast.PLAYLIST_SAVED");
          savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          savedIntent.putExtra("com.jaldelio.abuchaarikhwan.PlaylistManager.extra.FILENAME",saveFilename);
          sendBroadcast(savedIntent);

          return; //SUCCESS
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
      else {
        return;
      }
    }
    // Reached on invalid arguments or after a caught IOException.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(saveFilename,null);
  }

  /**
   * Uses commit rather than apply, so the status is on disk before the method returns and
   * getStatus elsewhere sees it at once.
   */
  private void setStatus(PlaylistStatus newStatus) {

    this.status = newStatus;
    // record status in SharedPrefs
    SharedPreferences prefs = this.getSharedPreferences("com.jaldelio.abuchaarikhwan.Audio93519.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs!=null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * The error broadcast carries the current status name so receivers can tell which step failed;
   * the filename and playlist id are added only when not null.
   */
  private void broadcastError(String saveFilename, String id) {

    Intent errorIntent = new Intent();
    errorIntent.setAction("com.jaldelio.abuchaarikhwan.Audio93519.PlaylistManager.broadcast.ERROR");
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra("com.jaldelio.abuchaarikhwan.PlaylistManager.extra.STATUS",status.name());
    if (saveFilename!=null) {
      errorIntent.putExtra("com.jaldelio.abuchaarikhwan.PlaylistManager.extra.FILENAME",saveFilename);
    }
    if (id!=null) {
      errorIntent.putExtra("com.jaldelio.abuchaarikhwan.PlaylistManager.extra.PLAYLIST_ID",id);
    }
    sendBroadcast(errorIntent);
  }

  static boolean isExpanding(ContextWrapper context) {
    return (getStatus(context) == PlaylistStatus.EXPANDING);
  }

  /**
   * Like the other two helpers, this reads the persisted status, so it works from any component
   * holding a ContextWrapper.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return ((status == PlaylistStatus.LOADING) ||
            (status == PlaylistStatus.EXPANDING));
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return ((status == PlaylistStatus.SAVING) ||
        (status == PlaylistStatus.EXPANDING));
  }

  @Override
  public void onCreate() {

    super.onCreate();
  }

  @Override
  public void onDestroy() {
    //--- cancel the expanding and loading threads
    if (status != PlaylistStatus.SAVING) {
      if (playlistLoader != null) {
        if (playlistLoader.isPending() ||
            playlistLoader.isRunning()) {
          playlistLoader.state = Playlist.PlaylistFileStore.StoreState.CANCELLED;
        }
      }
    }
    if (playlistExpander != null) {
      if (playlistExpander.isPending() ||
          playlistExpander.isRunning()) {
        playlistExpander.cancel();
      }
    }
    super.onDestroy();
  }

  //---handles loading and expanding playlists, handles saving when done expanding
  @Override
  protected void onHandleIntent(Intent intent) {

    // Each action sets its own status first and ends with a broadcast, either a result or an
    // error.
    if (intent != null) {
      final String action = intent.getAction();

      if ("com.jaldelio.abuchaarikhwan.Audio93519.PlaylistManager.action.LOAD".equals(action)) {

        setStatus(PlaylistStatus.LOADING);

        String saveFilename = intent.getStringExtra("com.jaldelio.abuchaarikhwan.PlaylistManager.extra.FILENAME");
        // Without the extra, a saved playlist expires after 86400000 ms, which is 24 hours.
        long maxAge = intent.getLongExtra("com.jaldelio.abuchaarikhwan.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                          86400000L);

        // A missing or empty filename skips loading and reports ERROR_LOADING.
        if (saveFilename != null && !"".equals(saveFilename)) {

          Playlist playlist = loadPlaylist(saveFilename,maxAge);

          // Cancellation is checked after loading returns, because a CANCEL can arrive on the main
          // thread while the load is running.
          if (!cancelled  &&
                   (playlistLoader == null || !playlistLoader.isCancelled()) &&
                   (playlistExpander == null || !playlistExpander.isCancelled())) {
            // was not cancelled,
            if (playlist != null) {
              if (playlist != null) {
                // currentPlaylist is set before the broadcast is sent, so a receiver that calls
                // getCurrentPlaylist gets the new playlist.
                Intent loadedIntent = new Intent();
                loadedIntent.setAction("com.jaldelio.abuchaarikhwan.Audio93519.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // preserve new playlist
                currentPlaylist = playlist;

                loadedIntent.putExtra("com.jaldelio.abuchaarikhwan.PlaylistManager.extra.FILENAME",saveFilename);
                sendBroadcast(loadedIntent);
              }
            }
            else{
              // With no cancel, a null playlist means stale, not found, unreadable or quietly
              // failed; the STATUS extra carries which status was set.
              Intent notLoadedIntent = new Intent();
              notLoadedIntent.setAction("com.jaldelio.abuchaarikhwan.Audio93519.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              notLoadedIntent.putExtra("com.jaldelio.abuchaarikhwan.PlaylistManager.extra.STATUS",status.name());
              notLoadedIntent.putExtra("com.jaldelio.abuchaarikhwan.PlaylistManager.extra.FILENAME",saveFilename);
              sendBroadcast(notLoadedIntent);
            }
          }

          else {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(saveFilename,null);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(saveFilename,null);
        }
      }
      else if ("com.jaldelio.abuchaarikhwan.Audio93519.PlaylistManager.action.EXPAND".equals(action)) {

        setStatus(PlaylistStatus.EXPANDING);

        // Expansion always starts from whatever playlist is current at the time this intent is
        // handled.
        Playlist playlistToExpand = currentPlaylist;
        Playlist expandedPlaylist = null;
        String playlistId = null;
        String saveFilename;
        boolean shouldSave = false;

        if (playlistToExpand!=null) {
          playlistId = playlistToExpand.id;
          // Each extra must name a string-array resource; the four arrays are passed together to
          // expand.
          int filenamesId = intent.getIntExtra("com.jaldelio.abuchaarikhwan.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesId = intent.getIntExtra("com.jaldelio.abuchaarikhwan.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsId = intent.getIntExtra("com.jaldelio.abuchaarikhwan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesId = intent.getIntExtra("com.jaldelio.abuchaarikhwan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          saveFilename = intent.getStringExtra("com.jaldelio.abuchaarikhwan.PlaylistManager.extra.FILENAME");
          // A null filename passes this test, so shouldSave can be true, and savePlaylist then
          // reports ERROR_SAVING.
          if (!"".equals(saveFilename)) {
            shouldSave =
                intent.getBooleanExtra("com.jaldelio.abuchaarikhwan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          }

          // A cancel received before this intent ran skips expansion entirely.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null,playlistToExpand.id);
          }
          else {
            if (playlistToExpand!=null) {

              Resources resources = this.getResources();

              if (resources != null) {

                playlistExpander = new Playlist.PlaylistExpander(
                    playlistToExpand.id, playlistToExpand.name);

                if (playlistExpander != null) {

                  String[] filenames = resources.getStringArray(filenamesId);
                  String[] titles = resources.getStringArray(titlesId);
                  String[] descriptions = resources.getStringArray(descriptionsId);
                  String[] trackTypeStrings = resources.getStringArray(trackTypesId);

                  // input for PlayListExpander.expand
                  playlistExpander.source = playlistToExpand.source;
                  playlistExpander.repeatMode = playlistToExpand.repeatMode;
                  playlistExpander.playlistMode = playlistToExpand.playlistMode;
                  playlistExpander.activityClassName = playlistToExpand.activityClassName;

                  // generate expanded playlist
                  expandedPlaylist =
                      playlistExpander.expand(filenames, titles, descriptions, trackTypeStrings)
                          .build();
                }
              }
            }
          }

          // Checked again after expand, because a CANCEL can arrive while the expansion is
          // running.
          if (playlistExpander!=null && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null,playlistId);
          }
          else {
            // The expanded playlist replaces currentPlaylist and is broadcast before any save, so
            // receivers learn of it even if the save fails.
            if (expandedPlaylist != null) {
              setStatus(PlaylistStatus.EXPANDED);

              if (expandedPlaylist != null) {
                Intent expandedIntent = new Intent();
                expandedIntent.setAction("com.jaldelio.abuchaarikhwan.Audio93519.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // preserve new playlist
                currentPlaylist = expandedPlaylist;

                expandedIntent.putExtra("com.jaldelio.abuchaarikhwan.PlaylistManager.extra.PLAYLIST_ID",
                    expandedPlaylist.id);
                sendBroadcast(expandedIntent);
              }

              if (shouldSave) {
                savePlaylist(expandedPlaylist, saveFilename);
              }
            }
            else if (!cancelled) {
              // A cancel already reported above is not followed by an error.
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null,playlistId);
            }
          }
        }
        else {
          // With no current playlist there is nothing to expand, so the error carries no playlist
          // id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null,null);
        }
      }
      else if ("com.jaldelio.abuchaarikhwan.Audio93519.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        String saveFilename = intent.getStringExtra("com.jaldelio.abuchaarikhwan.PlaylistManager.extra.FILENAME");
        // Saves whatever is current; if nothing is, savePlaylist reports ERROR_SAVING.
        savePlaylist(currentPlaylist,saveFilename);
      }
      else if ("com.jaldelio.abuchaarikhwan.Audio93519.PlaylistManager.action.CANCEL".equals(action)) {
        // cancelling is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // This runs on the main thread before the intent is queued, so a CANCEL takes effect at once
    // instead of waiting behind the intent being handled.
    if (intent!=null &&
        "com.jaldelio.abuchaarikhwan.Audio93519.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
      cancelled = true;
      if (playlistLoader != null) {
        playlistLoader.state = Playlist.PlaylistFileStore.StoreState.CANCELLED;
      }
      if (playlistExpander != null) {
          playlistExpander.cancel();
      }
      // stopSelf leads to onDestroy, which cancels the loader and expander again if they are still
      // pending or running.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

}
