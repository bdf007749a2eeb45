package com.jaldelio.abuchaarikhwan;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE one at a time on the worker thread, recording each state in shared
 * preferences so other components can poll it and announcing outcomes by broadcast.
 */
public class Audio93518_PlaylistManager
  extends IntentService
{
  /**
   * Shared across the process; LOAD and EXPAND replace it only on success, and SAVE writes
   * whatever it holds.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Set from onStartCommand on the main thread and read on the worker thread, hence volatile.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistFileStore storage;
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
   * Returns null when the file is missing, unreadable, cancelled, failed or stale; the status
   * written says which.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    Playlist localPlaylist = null;
    storage = new Playlist.PlaylistFileStore();
    if (storage != null)
    {
      try
      {
        long l1 = System.currentTimeMillis();
        storage.load(this, paramString);
        if ((!storage.isCancelled()) && (!storage.isFailed()))
        {
          // Age of the file: with the default 86400000 ms max age, a file saved 25 hours ago is
          // stale, as is one dated in the future.
          long l2 = l1 - storage.timestamp;
          // a positive max age marks playlists older than it (or dated in the future) as stale
          if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
          {
            writeStatus(PlaylistStatus.STALE);
          }
          else
          {
            localPlaylist = storage.toPlaylist(this);
            writeStatus(PlaylistStatus.FRESH);
          }
        }
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        writeStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException localIOException)
      {
        // FileNotFoundException is caught first, so only other I/O errors reach here.
        localIOException.printStackTrace();
        writeStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return localPlaylist;
  }
  
  /**
   * Callable from any component; returns UNKNOWN before the first write.
   */
  static PlaylistStatus readStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localObject1 = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.jaldelio.abuchaarikhwan.Audio93518.PlaylistManager", 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS"))) {
      // valueOf throws if the stored name is not a PlaylistStatus constant.
      return PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return localObject1;
  }
  
  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }
  
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    // A null playlist or an empty or null file name skips the save and reports ERROR_SAVING.
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      writeStatus(PlaylistStatus.SAVING);
      storage = new Playlist.PlaylistFileStore(paramPlaylist);
      if (storage == null) {
        return;
      }
      try
      {
        storage.save(this, paramString);
        writeStatus(PlaylistStatus.SAVED);
        Intent localIntent = new Intent();
        localIntent.setAction("com.jaldelio.abuchaarikhwan.Audio93518.PlaylistManager.broadcast.PLAYLIST_SAVED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.jaldelio.abuchaarikhwan.PlaylistManager.extra.FILENAME", paramString);
        sendBroadcast(localIntent);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    // Reached both on invalid arguments and after an IOException from save.
    writeStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }
  
  /**
   * Keeps the in-memory copy for broadcast extras and persists it for readStatus; commit blocks
   * until written, so a reader right after sees the new value.
   */
  private void writeStatus(PlaylistStatus paramPlaylistStatus)
  {
    status = paramPlaylistStatus;
    SharedPreferences localSharedPreferences = getSharedPreferences("com.jaldelio.abuchaarikhwan.Audio93518.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("STATUS", paramPlaylistStatus.name());
        localEditor.commit();
      }
    }
  }
  
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.jaldelio.abuchaarikhwan.Audio93518.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.jaldelio.abuchaarikhwan.PlaylistManager.extra.STATUS", status.name());
    if (paramString1 != null) {
      localIntent.putExtra("com.jaldelio.abuchaarikhwan.PlaylistManager.extra.FILENAME", paramString1);
    }
    if (paramString2 != null) {
      localIntent.putExtra("com.jaldelio.abuchaarikhwan.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    }
    sendBroadcast(localIntent);
  }
  
  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
  }
  
  @Override
  public void onDestroy()
  {
    // A save in progress is left to finish so the file is not cut off when the service stops.
    if ((status != PlaylistStatus.SAVING) && (storage != null) && ((storage.isRunning()) || storage.isPending())) {
      storage.state = Playlist.PlaylistFileStore.StoreState.CANCELLED;
    }
    if ((expander != null) && ((expander.isRunning()) || (expander.isPending()))) {
      expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    int j = 0;
    if (paramIntent != null)
    {
      String str2 = paramIntent.getAction();
      if ("com.jaldelio.abuchaarikhwan.Audio93518.PlaylistManager.action.LOAD".equals(str2))
      {
        writeStatus(PlaylistStatus.LOADING);
        String str3 = paramIntent.getStringExtra("com.jaldelio.abuchaarikhwan.PlaylistManager.extra.FILENAME");
        // Missing extra defaults to one day; zero or a negative value turns the staleness check
        // off.
        long l = paramIntent.getLongExtra("com.jaldelio.abuchaarikhwan.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((str3 != null) && (!"".equals(str3)))
        {
          Playlist localPlaylist = loadPlaylist(str3, l);
          // Cancellation can arrive from onStartCommand while loading, so it is checked after the
          // load returns before publishing anything.
          if ((!cancelled) && ((storage == null) || (!storage.isCancelled())) && ((expander == null) || (!expander.isCancelled())))
          {
            if (localPlaylist != null)
            {
              if (localPlaylist != null)
              {
                Intent localIntent1 = new Intent();
                localIntent1.setAction("com.jaldelio.abuchaarikhwan.Audio93518.PlaylistManager.broadcast.PLAYLIST_LOADED");
                localIntent1.addCategory("android.intent.category.DEFAULT");
                // Published only after a fresh, complete, uncancelled load.
                currentPlaylist = localPlaylist;
                localIntent1.putExtra("com.jaldelio.abuchaarikhwan.PlaylistManager.extra.FILENAME", str3);
                sendBroadcast(localIntent1);
              }
            }
            else
            {
              Intent localIntent2 = new Intent();
              localIntent2.setAction("com.jaldelio.abuchaarikhwan.Audio93518.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              localIntent2.addCategory("android.intent.category.DEFAULT");
              // Carries the status loadPlaylist wrote, so receivers can tell STALE from NOT_FOUND
              // or ERROR_LOADING.
              localIntent2.putExtra("com.jaldelio.abuchaarikhwan.PlaylistManager.extra.STATUS", status.name());
              localIntent2.putExtra("com.jaldelio.abuchaarikhwan.PlaylistManager.extra.FILENAME", str3);
              sendBroadcast(localIntent2);
            }
          }
          else
          {
            writeStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(str3, null);
          }
        }
        else
        {
          writeStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(str3, null);
        }
      }
      else if ("com.jaldelio.abuchaarikhwan.Audio93518.PlaylistManager.action.EXPAND".equals(str2))
      {
        writeStatus(PlaylistStatus.EXPANDING);
        Playlist localPlaylist1 = currentPlaylist;
        if (localPlaylist1 != null)
        {
          String str1 = localPlaylist1.id;
          // Resource IDs default to 0; getStringArray throws for an ID that is not found.
          int i = paramIntent.getIntExtra("com.jaldelio.abuchaarikhwan.PlaylistManager.extra.FILES_RES_ID", 0);
          int k = paramIntent.getIntExtra("com.jaldelio.abuchaarikhwan.PlaylistManager.extra.TITLES_RES_ID", 0);
          int m = paramIntent.getIntExtra("com.jaldelio.abuchaarikhwan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int n = paramIntent.getIntExtra("com.jaldelio.abuchaarikhwan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String str3 = paramIntent.getStringExtra("com.jaldelio.abuchaarikhwan.PlaylistManager.extra.FILENAME");
          // A null file name still enables saving here; savePlaylist then rejects it and reports
          // ERROR_SAVING.
          if ((!"".equals(str3)) && (paramIntent.getBooleanExtra("com.jaldelio.abuchaarikhwan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
            j = 1;
          }
          Playlist localPlaylist2;
          if (cancelled)
          {
            writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, localPlaylist1.id);
            localPlaylist2 = null;
          }
          else if (localPlaylist1 != null)
          {
            Resources localResources = getResources();
            if (localResources != null)
            {
              expander = new Playlist.PlaylistExpander(localPlaylist1.id, localPlaylist1.name);
              if (expander != null)
              {
                String[] arrayOfString1 = localResources.getStringArray(i);
                String[] arrayOfString2 = localResources.getStringArray(k);
                String[] arrayOfString3 = localResources.getStringArray(m);
                String[] arrayOfString4 = localResources.getStringArray(n);
                Playlist.PlaylistExpander localPlaylistExpander = expander;
                localPlaylistExpander.source = localPlaylist1.source;
                localPlaylistExpander.playlistMode = localPlaylist1.playlistMode;
                localPlaylistExpander.repeatMode = localPlaylist1.repeatMode;
                localPlaylistExpander.activityClassName = localPlaylist1.activityClassName;
                localPlaylist2 = localPlaylistExpander.expand(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
              }
              else
              {
                localPlaylist2 = null;
              }
            }
            else
            {
              localPlaylist2 = null;
            }
          }
          else
          {
            localPlaylist2 = null;
          }
          // Checked before the result, so a cancel during expand wins even when a playlist was
          // built.
          if ((expander != null) && (expander.isCancelled()))
          {
            writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, str1);
          }
          else if (localPlaylist2 != null)
          {
            writeStatus(PlaylistStatus.EXPANDED);
            if (localPlaylist2 != null)
            {
              Intent localIntent3 = new Intent();
              localIntent3.setAction("com.jaldelio.abuchaarikhwan.Audio93518.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              localIntent3.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = localPlaylist2;
              localIntent3.putExtra("com.jaldelio.abuchaarikhwan.PlaylistManager.extra.PLAYLIST_ID", localPlaylist2.id);
              sendBroadcast(localIntent3);
            }
            if (j != 0) {
              // Runs after EXPANDED is broadcast, so status goes on to SAVING and SAVED or
              // ERROR_SAVING.
              savePlaylist(localPlaylist2, str3);
            }
          }
          else if (!cancelled)
          {
            // A cancel already reported above is not followed by an error.
            writeStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, str1);
          }
        }
        else
        {
          writeStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.jaldelio.abuchaarikhwan.Audio93518.PlaylistManager.action.SAVE".equals(str2))
      {
        writeStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.jaldelio.abuchaarikhwan.PlaylistManager.extra.FILENAME"));
      }
      else
      {
        // CANCEL is handled in onStartCommand
        "com.jaldelio.abuchaarikhwan.Audio93518.PlaylistManager.action.CANCEL".equals(str2);
      }
    }
  }
  
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    // Handled here on the main thread because onHandleIntent would only see it after the queued
    // work finished.
    if ((paramIntent != null) && ("com.jaldelio.abuchaarikhwan.Audio93518.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      cancelled = true;
      if (storage != null) {
        storage.state = Playlist.PlaylistFileStore.StoreState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      // Ends the service after the running intent returns; onDestroy then cancels any store or
      // expander still busy.
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
