/*
 * Runs playlist jobs on the IntentService worker thread, one queued intent at a time. LOAD reads a
 * stored playlist file and checks its age. EXPAND builds a full playlist from the current playlist
 * and four string-array resources, and can then save it. SAVE writes the current playlist to a
 * file. Each stage writes a PlaylistStatus name to shared preferences, so the static helpers can
 * watch progress from other components, and results go out as broadcasts. CANCEL is caught in
 * onStartCommand on the main thread, so it can reach a job that is already running instead of
 * waiting behind it in the queue.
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

public class Audio93518_PlaylistManager
  extends IntentService
{
  /**
   * Shared by every service instance and kept for as long as the process lives. A successful LOAD
   * or EXPAND sets it, and EXPAND, SAVE and getCurrentPlaylist read it.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Set on the main thread by CANCEL and read on the worker thread, so it must be volatile.
   * Nothing in this class resets it to false.
   */
  private volatile boolean cancelled;
  /**
   * Replaced for each expansion and kept here so onStartCommand and onDestroy can cancel the one
   * in progress from another thread.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistFileStore storage;
  /**
   * In-memory copy of the last writeStatus value, used to fill the STATUS extra of the error and
   * not-loaded broadcasts.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio93518_PlaylistManager()
  {
    super("Audio93518_PlaylistManager");
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  /**
   * Returns the playlist only when the file loads without cancel or failure and is fresh;
   * otherwise it returns null and the status says why. If the store reports cancelled or failed
   * without throwing, the status stays LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAge)
  {
    Playlist playlist = null;
    storage = new Playlist.PlaylistFileStore();
    if (storage != null)
    {
      try
      {
        // The time is taken before loading, so time spent reading the file does not count toward
        // the playlist's age.
        long now = System.currentTimeMillis();
        storage.load(this, filename);
        if ((!storage.isCancelled()) && (!storage.isFailed()))
        {
          // With the default maxAge of 86,400,000 ms (one day), a file stamped 25 hours ago gives
          // an age of 90,000,000 ms and is reported STALE instead of being returned.
          long age = now - storage.timestamp;
          // a positive max age marks playlists older than it (or dated in the future) as stale
          if ((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
          {
            writeStatus(PlaylistStatus.STALE);
          }
          else
          {
            playlist = storage.toPlaylist(this);
            writeStatus(PlaylistStatus.FRESH);
          }
        }
      }
      catch (FileNotFoundException e)
      {
        writeStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        writeStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  /**
   * Reads what writeStatus stored in the same preferences file and returns UNKNOWN when nothing is
   * stored. valueOf throws IllegalArgumentException if the stored string is not an enum name.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    SharedPreferences prefs = context.getSharedPreferences("com.jaldelio.abuchaarikhwan.Audio93518.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS"))) {
      return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return PlaylistStatus.UNKNOWN;
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  private void savePlaylist(Playlist playlist, String filename)
  {
    // A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
    // broadcast. An IOException during save ends the same way.
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      writeStatus(PlaylistStatus.SAVING);
      storage = new Playlist.PlaylistFileStore(playlist);
      if (storage == null) {
        return;
      }
      try
      {
        storage.save(this, filename);
        writeStatus(PlaylistStatus.SAVED);
        Intent savedIntent = new Intent();
        savedIntent.setAction("com.jaldelio.abuchaarikhwan.Audio93518.PlaylistManager.broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra("com.jaldelio.abuchaarikhwan.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(savedIntent);
        // Returning here keeps a successful save from reaching the error tail below.
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    writeStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  /**
   * The field is set first, so a broadcast built right after sees the new status. commit() writes
   * synchronously on this worker thread, so readStatus in another component sees the value once
   * this returns.
   */
  private void writeStatus(PlaylistStatus newStatus)
  {
    status = newStatus;
    SharedPreferences prefs = getSharedPreferences("com.jaldelio.abuchaarikhwan.Audio93518.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }
  
  /**
   * The STATUS extra comes from the status field, so callers must call writeStatus before calling
   * this. Filename and playlist id extras are added only when they are non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent errorIntent = new Intent();
    errorIntent.setAction("com.jaldelio.abuchaarikhwan.Audio93518.PlaylistManager.broadcast.ERROR");
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra("com.jaldelio.abuchaarikhwan.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      errorIntent.putExtra("com.jaldelio.abuchaarikhwan.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      errorIntent.putExtra("com.jaldelio.abuchaarikhwan.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    sendBroadcast(errorIntent);
  }
  
  /**
   * This and the two helpers below see only the persisted status. That value stays at whatever was
   * last written, even after the service has stopped.
   */
  static boolean isExpanding(ContextWrapper context)
  {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
  }
  
  @Override
  public void onDestroy()
  {
    // A store that is still running or pending is cancelled unless a save is under way, so
    // shutdown does not cut off a save. A running or pending expander is always cancelled.
    if ((status != PlaylistStatus.SAVING) && (storage != null) && ((storage.isRunning()) || storage.isPending())) {
      storage.state = Playlist.PlaylistFileStore.StoreState.CANCELLED;
    }
    if ((expander != null) && ((expander.isRunning()) || (expander.isPending()))) {
      expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    boolean saveAfterExpanding = false;
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.jaldelio.abuchaarikhwan.Audio93518.PlaylistManager.action.LOAD".equals(action))
      {
        writeStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.jaldelio.abuchaarikhwan.PlaylistManager.extra.FILENAME");
        // When the caller gives no max age, it defaults to one day.
        long maxAge = intent.getLongExtra("com.jaldelio.abuchaarikhwan.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((filename != null) && (!"".equals(filename)))
        {
          Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
          // Loading counts as cancelled if any of three things reports it: the CANCEL flag, the
          // store's own state, or the expander's state.
          if ((!cancelled) && ((storage == null) || (!storage.isCancelled())) && ((expander == null) || (!expander.isCancelled())))
          {
            if (loadedPlaylist != null)
            {
              if (loadedPlaylist != null)
              {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction("com.jaldelio.abuchaarikhwan.Audio93518.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The static playlist is replaced before the broadcast, so receivers calling
                // getCurrentPlaylist get the new one.
                currentPlaylist = loadedPlaylist;
                loadedIntent.putExtra("com.jaldelio.abuchaarikhwan.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(loadedIntent);
              }
            }
            else
            {
              Intent notLoadedIntent = new Intent();
              notLoadedIntent.setAction("com.jaldelio.abuchaarikhwan.Audio93518.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The STATUS extra carries STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist,
              // which lets receivers tell the cases apart. If the store stopped without throwing,
              // it carries LOADING instead.
              notLoadedIntent.putExtra("com.jaldelio.abuchaarikhwan.PlaylistManager.extra.STATUS", status.name());
              notLoadedIntent.putExtra("com.jaldelio.abuchaarikhwan.PlaylistManager.extra.FILENAME", filename);
              sendBroadcast(notLoadedIntent);
            }
          }
          else
          {
            writeStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        }
        else
        {
          // Reached when the filename extra is missing or empty; no file access is tried.
          writeStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if ("com.jaldelio.abuchaarikhwan.Audio93518.PlaylistManager.action.EXPAND".equals(action))
      {
        writeStatus(PlaylistStatus.EXPANDING);
        Playlist playlistToExpand = currentPlaylist;
        if (playlistToExpand != null)
        {
          String playlistId = playlistToExpand.id;
          // The caller must supply all four ids. getStringArray throws Resources.NotFoundException
          // for an id that does not exist.
          int filesResId = intent.getIntExtra("com.jaldelio.abuchaarikhwan.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.jaldelio.abuchaarikhwan.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.jaldelio.abuchaarikhwan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.jaldelio.abuchaarikhwan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.jaldelio.abuchaarikhwan.PlaylistManager.extra.FILENAME");
          // A null filename passes this check, and savePlaylist then turns it into ERROR_SAVING.
          if ((!"".equals(filename)) && (intent.getBooleanExtra("com.jaldelio.abuchaarikhwan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
            saveAfterExpanding = true;
          }
          Playlist expandedPlaylist;
          // A CANCEL that arrived before expansion begins is reported here, and no expander is
          // created.
          if (cancelled)
          {
            writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistToExpand.id);
            expandedPlaylist = null;
          }
          else if (playlistToExpand != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
              if (expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                // Playback settings are copied over so the expanded playlist keeps the source
                // playlist's source, modes and activity.
                expander.source = playlistToExpand.source;
                expander.playlistMode = playlistToExpand.playlistMode;
                expander.repeatMode = playlistToExpand.repeatMode;
                expander.activityClassName = playlistToExpand.activityClassName;
                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                expandedPlaylist = null;
              }
            }
            else
            {
              expandedPlaylist = null;
            }
          }
          else
          {
            expandedPlaylist = null;
          }
          // A cancelled expander takes precedence over any result it built.
          if ((expander != null) && (expander.isCancelled()))
          {
            writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (expandedPlaylist != null)
          {
            writeStatus(PlaylistStatus.EXPANDED);
            if (expandedPlaylist != null)
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("com.jaldelio.abuchaarikhwan.Audio93518.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The static playlist is replaced before PLAYLIST_EXPANDED goes out, and the
              // optional save runs only after that broadcast.
              currentPlaylist = expandedPlaylist;
              expandedIntent.putExtra("com.jaldelio.abuchaarikhwan.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              sendBroadcast(expandedIntent);
            }
            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, filename);
            }
          }
          else if (!cancelled)
          {
            // A cancel already reported above is not followed by an error.
            writeStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          // No current playlist exists, so a LOAD or setCurrentPlaylist must come before EXPAND.
          writeStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.jaldelio.abuchaarikhwan.Audio93518.PlaylistManager.action.SAVE".equals(action))
      {
        writeStatus(PlaylistStatus.SAVING);
        // If there is no current playlist, savePlaylist reports ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra("com.jaldelio.abuchaarikhwan.PlaylistManager.extra.FILENAME"));
      }
      else if ("com.jaldelio.abuchaarikhwan.Audio93518.PlaylistManager.action.CANCEL".equals(action))
      {
        // CANCEL is handled in onStartCommand
      }
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // This runs on the main thread before the intent is queued, so CANCEL can flag and stop a job
    // the worker is running. The intent still goes to super, and onHandleIntent ignores it.
    if ((intent != null) && ("com.jaldelio.abuchaarikhwan.Audio93518.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      cancelled = true;
      if (storage != null) {
        storage.state = Playlist.PlaylistFileStore.StoreState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      // Asks the service to stop, which leads to onDestroy cancelling whatever is still running.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
