/*
 * Runs playlist work in the background: it loads a playlist from a file, expands the current
 * playlist with tracks taken from string-array resources, and saves a playlist to a file,
 * reporting each outcome by broadcast. Load, expand and save requests are queued and run one at a
 * time on the worker thread in onHandleIntent. A cancel request is caught in onStartCommand on the
 * main thread, so it reaches the file store or expander that is currently busy. The resulting
 * playlist is kept in a static field that other code reads through getCurrentPlaylist. Each step's
 * status is held in a volatile field and also committed to shared preferences, where readStatus
 * and the is... helpers read it from any context.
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

public class Audio93520_PlaylistManager extends IntentService {
    /**
     * Actions this service accepts; the first three are handled in onHandleIntent, and cancel is
     * also handled in onStartCommand.
     */
    private static final String ACTION_LOAD                   = "com.jaldelio.abuchaarikhwan.Audio93520.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND                 = "com.jaldelio.abuchaarikhwan.Audio93520.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE                   = "com.jaldelio.abuchaarikhwan.Audio93520.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL                 = "com.jaldelio.abuchaarikhwan.Audio93520.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions sent when work ends; every one is sent with CATEGORY_DEFAULT added.
     */
    private static final String BROADCAST_PLAYLIST_LOADED     = "com.jaldelio.abuchaarikhwan.Audio93520.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.jaldelio.abuchaarikhwan.Audio93520.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED   = "com.jaldelio.abuchaarikhwan.Audio93520.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED      = "com.jaldelio.abuchaarikhwan.Audio93520.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR               = "com.jaldelio.abuchaarikhwan.Audio93520.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys used both on incoming request intents and on outgoing broadcasts.
     */
    private static final String EXTRA_FILENAME                = "com.jaldelio.abuchaarikhwan.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS                  = "com.jaldelio.abuchaarikhwan.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID             = "com.jaldelio.abuchaarikhwan.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLIS          = "com.jaldelio.abuchaarikhwan.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID            = "com.jaldelio.abuchaarikhwan.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID           = "com.jaldelio.abuchaarikhwan.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID     = "com.jaldelio.abuchaarikhwan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID      = "com.jaldelio.abuchaarikhwan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING    = "com.jaldelio.abuchaarikhwan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PLAYLISTMANAGER_PREFS_NAME    = "com.jaldelio.abuchaarikhwan.Audio93520.PlaylistManager";
    private static final String PLAYLISTMANAGER_STATUS_KEY    = "STATUS";

    /**
     * Static, so the playlist stays available after this service instance stops and is destroyed,
     * for as long as the process lives.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread writes it and onDestroy and onStartCommand read it on the
     * main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced on each load, save or expand, so a cancel reaches whichever store or expander is
     * currently in use.
     */
    private volatile Playlist.PlaylistFileStore         fileStore;
    private volatile Playlist.PlaylistExpander          expander;
    /**
     * Set only by a cancel request, and nothing in this class resets it, so it stays true for the
     * rest of this instance's life.
     */
    private volatile boolean                            cancelled;

    public Audio93520_PlaylistManager() {
        super("Audio93520_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A store is not cancelled while the status is SAVING, so a save that is running can
        // finish; an expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING && fileStore != null && (fileStore.isRunning() || fileStore.isPending()))
            fileStore.state = Playlist.PlaylistFileStore.StoreState.CANCELLED;

        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // This is handled here rather than in onHandleIntent because queued intents run one at
            // a time, so a cancel would otherwise wait behind the load or expand it is meant to
            // stop.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (fileStore != null)
                    fileStore.state = Playlist.PlaylistFileStore.StoreState.CANCELLED;

                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }

        // The cancel intent is still passed on and queued, where it reaches the empty cancel
        // branch of onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is committed before any work starts, so isLoadingOrExpanding reports
                // true while the file is read.
                saveStatus(PlaylistStatus.LOADING);

                final String       fileName     = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long         maxAge       = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, 86400000L);

                // A missing or empty name skips loading and reports ERROR_LOADING with a null
                // filename extra.
                if (fileName != null && !"".equals(fileName)) {
                    final Playlist loadedPlaylist = loadPlaylist(fileName, maxAge);

                    // Cancellation is checked before the result, so a cancelled load reports
                    // CANCELLED_LOADING even if a playlist came back.
                    if (cancelled || (fileStore != null && fileStore.isCancelled()) || (expander != null && expander.isCancelled())) {
                        saveStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            final Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The playlist is made current before the broadcast, so receivers
                            // calling getCurrentPlaylist see it; the FRESH status was already set
                            // in loadPlaylist.
                            setCurrentPlaylist(loadedPlaylist);
                            playlistLoadedIntent.putExtra(EXTRA_FILENAME, fileName);

                            sendBroadcast(playlistLoadedIntent);
                        }
                    }
                    else {
                        // The status sent here says why nothing loaded: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the store failed without throwing.
                        final Intent intentPlaylistNotLoaded = new Intent();
                        intentPlaylistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intentPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);

                        intentPlaylistNotLoaded.putExtra(EXTRA_STATUS, status.name());
                        intentPlaylistNotLoaded.putExtra(EXTRA_FILENAME, fileName);

                        sendBroadcast(intentPlaylistNotLoaded);
                    }
                }
                else {
                    saveStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                saveStatus(PlaylistStatus.EXPANDING);

                Playlist resultPlaylist = null;

                // Read into a local once, because setCurrentPlaylist can replace the static field
                // while the expansion runs.
                final Playlist basePlaylist = currentPlaylist;
                if (basePlaylist != null) {
                    final String playlistId = basePlaylist.id;

                    // Each id defaults to 0 when absent, so callers must supply all four, each
                    // naming a string-array resource.
                    final int    filesResId             = intent.getIntExtra(EXTRA_FILES_RES_ID,        0);
                    final int    titlesResId            = intent.getIntExtra(EXTRA_TITLES_RES_ID,       0);
                    final int    descriptionsResId      = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int    trackTypesResId        = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,  0);
                    final String fileName               = intent.getStringExtra(EXTRA_FILENAME);

                    // A null name passes this check; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                    }
                    else if (basePlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander takes the base id and name, and the copies below carry
                            // over its source, modes and activity class.
                            expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
                            if (expander != null) {
                                final String[] files        = resources.getStringArray(filesResId);
                                final String[] titles       = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes   = resources.getStringArray(trackTypesResId);

                                expander.source = basePlaylist.source;
                                expander.playlistMode = basePlaylist.playlistMode;
                                expander.repeatMode = basePlaylist.repeatMode;
                                expander.activityClassName = basePlaylist.activityClassName;

                                // The four arrays are passed in this fixed order, and build()
                                // produces the new playlist.
                                resultPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked before the result, so an expansion that was cancelled while running
                    // reports CANCELLED_EXPANDING and not success.
                    if (expander != null && expander.isCancelled()) {
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (resultPlaylist != null) {
                        saveStatus(PlaylistStatus.EXPANDED);

                        if (resultPlaylist != null) {
                            final Intent intentPlaylistExpanded = new Intent();
                            intentPlaylistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intentPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist replaces the current one before the broadcast
                            // and before the optional save, which writes this same object.
                            setCurrentPlaylist(resultPlaylist);
                            intentPlaylistExpanded.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.id);

                            sendBroadcast(intentPlaylistExpanded);
                        }
                        // The save sends its own SAVED or error broadcast after the EXPANDED one,
                        // and moves the status on through SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(resultPlaylist, fileName);
                    }
                    else if (!cancelled) {
                        // A cancel already reported above is not followed by an error.
                        saveStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries only the status.
                    saveStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                saveStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever is current; a null playlist or name ends in ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(currentPlaylist, fileName);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the committed value rather than the field, so it works from any component even when
     * the service is not running, and it returns the last status written. valueOf throws
     * IllegalArgumentException if the stored text matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = context.getSharedPreferences(PLAYLISTMANAGER_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PLAYLISTMANAGER_STATUS_KEY))
            result = PlaylistStatus.valueOf(prefs.getString(PLAYLISTMANAGER_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));

        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a save or an expansion is in progress, judged from the last committed status.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * For example, with maxAge 86400000 and a file stamped two hours earlier, age is 7200000, so
     * the playlist is returned as FRESH. A timestamp later than now gives a negative age and is
     * treated as STALE. A maxAge of zero or less accepts any age.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist result = null;

        fileStore = new Playlist.PlaylistFileStore();
        if (fileStore != null) {
            try {
                // Taken before loading, so time spent reading the file does not count toward the
                // age.
                final long now = System.currentTimeMillis();

                fileStore.load(this, fileName);

                // A failed or cancelled store returns null without changing the status.
                if (fileStore.isCancelled() || fileStore.isFailed()) {
                    result = null;
                }
                else {
                    final long age = now - fileStore.timestamp;
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        result = fileStore.toPlaylist(this);
                        saveStatus(PlaylistStatus.FRESH);
                    }
                    else
                        saveStatus(PlaylistStatus.STALE);
                }
            }
            catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND separately.
                saveStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                saveStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Only a save that returns without throwing exits early; a null playlist, a null or empty
     * name, or an IOException all fall through to ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            saveStatus(PlaylistStatus.SAVING);

            // Stored in the field so onStartCommand can reach it; onDestroy leaves it alone while
            // the status is SAVING.
            fileStore = new Playlist.PlaylistFileStore(playlist);

            if (fileStore == null)
                return;

            try {
                fileStore.save(this, fileName);

                {
                    saveStatus(PlaylistStatus.SAVED);

                    final Intent playlistSavedIntent = new Intent();
                    playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistSavedIntent.putExtra(EXTRA_FILENAME, fileName);
                    sendBroadcast(playlistSavedIntent);
                }
                return;
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        saveStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * commit() writes synchronously, so the stored status is already up to date when the broadcast
     * that follows is sent.
     */
    private void saveStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(PLAYLISTMANAGER_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLISTMANAGER_STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so callers set the status before calling; the
     * filename and id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent errorIntent = new Intent();

        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            errorIntent.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        sendBroadcast(errorIntent);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
