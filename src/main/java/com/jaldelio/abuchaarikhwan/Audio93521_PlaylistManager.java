/*
 * Runs playlist work queued as intents on the service's single worker thread: loading a saved
 * playlist file, expanding the current playlist from string-array resources, and saving it. Each
 * step records a PlaylistStatus both in an instance field and in private SharedPreferences, so the
 * static helpers can query progress without a service instance. Results go out as broadcasts in
 * the default category. A successful load or expansion replaces the static current playlist that
 * the other operations read. Cancel intents are caught in onStartCommand on the main thread, which
 * flags the running file store or expander.
 */
package com.jaldelio.abuchaarikhwan;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves the playlist on a
 * separate handler thread and reports the results by broadcast.
 */
public class Audio93521_PlaylistManager extends IntentService {

    /**
     * Actions accepted by onHandleIntent; CANCEL is acted on earlier, in onStartCommand.
     */
    public static final String ACTION_LOAD = "com.jaldelio.abuchaarikhwan.Audio93521.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.jaldelio.abuchaarikhwan.Audio93521.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.jaldelio.abuchaarikhwan.Audio93521.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.jaldelio.abuchaarikhwan.Audio93521.PlaylistManager.action.CANCEL";

    /**
     * Outcome broadcasts; ERROR always carries EXTRA_STATUS so receivers can tell which stage
     * failed.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.jaldelio.abuchaarikhwan.Audio93521.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.jaldelio.abuchaarikhwan.Audio93521.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.jaldelio.abuchaarikhwan.Audio93521.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.jaldelio.abuchaarikhwan.Audio93521.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = "com.jaldelio.abuchaarikhwan.Audio93521.PlaylistManager.broadcast.ERROR";

    /**
     * EXTRA_STATUS holds a PlaylistStatus name, and the *_RES_ID extras are string-array resource
     * ids read only by the expand action.
     */
    public static final String EXTRA_FILENAME = "com.jaldelio.abuchaarikhwan.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.jaldelio.abuchaarikhwan.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.jaldelio.abuchaarikhwan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = "com.jaldelio.abuchaarikhwan.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.jaldelio.abuchaarikhwan.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.jaldelio.abuchaarikhwan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.jaldelio.abuchaarikhwan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = "com.jaldelio.abuchaarikhwan.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.jaldelio.abuchaarikhwan.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Static so it is shared by every service instance and by callers of getCurrentPlaylist; it is
     * replaced only by a successful load or expand, or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent reads them on the worker thread; fileStore and expander keep the in-progress
     * operation reachable for cancelling.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistFileStore fileStore;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio93521_PlaylistManager() {
        super("Audio93521_PlaylistManager");
    }

    /* Gets the currently available playlist */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null unless the file loads and is fresh enough, leaving the reason in status; a
     * store that reports cancelled or failed without throwing leaves status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        fileStore = new Playlist.PlaylistFileStore();
        try {
            if (fileStore != null) {
                // The time is taken before loading, so slow I/O does not count toward the file's
                // age.
                long now = System.currentTimeMillis();
                fileStore.load(this, filename);
                if (!fileStore.isCancelled() && !fileStore.isFailed()) {
                    long age = now - fileStore.timestamp;
                    // A maxAge of zero or less disables the check; a negative age (timestamp in
                    // the future) counts as stale. With the default 86,400,000 ms, a file saved
                    // one hour earlier has age 3,600,000 and is FRESH.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = fileStore.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the status last persisted by setStatus, defaulting to UNKNOWN when none was ever
     * written.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences("com.jaldelio.abuchaarikhwan.Audio93521.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio93521_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Both the save action and expand-with-save end here; null playlist or a null or empty
     * filename skips straight to the error path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            fileStore = new Playlist.PlaylistFileStore(playlist);
            if (fileStore == null) {
                return;
            }
            try {
                fileStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent savedIntent = new Intent();
                savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(savedIntent);
                // Returning here keeps the shared ERROR_SAVING path below for invalid input and
                // I/O failures only.
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        // The filename may be null here, in which case the error broadcast omits EXTRA_FILENAME.
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so a readStatus call made right after sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences("com.jaldelio.abuchaarikhwan.Audio93521.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the status current at call time, so callers set the failure status first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * These helpers work from the persisted status, so they answer from any context even when no
     * service instance is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // do not interrupt a save operation here
        if (status != PlaylistStatus.SAVING && fileStore != null && (fileStore.isPending() || fileStore.isRunning())) {
            fileStore.state = Playlist.PlaylistFileStore.StoreState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the extras are checked, so isLoadingOrExpanding is
                // true for the whole request.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day, 24*60*60*1000 = 86,400,000 ms.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked before the result, so a cancel reported after a
                    // successful read still discards the playlist.
                    if (cancelled || (fileStore != null && fileStore.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is published before the broadcast so receivers can
                            // fetch it with getCurrentPlaylist.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(loadedIntent);
                        }
                    } else {
                        Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing loaded: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING when the store failed without throwing.
                        playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(playlistNotLoadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                int filesResId = Resources.ID_NULL;
                int titlesResId = Resources.ID_NULL;
                int descriptionsResId = Resources.ID_NULL;
                int trackTypesResId = Resources.ID_NULL;
                String filename = null;
                String playlistId = null;
                boolean saveAfterExpanding = false;
                Playlist playlist = null;
                Playlist nextPlaylist = null;
                Resources resources = null;

                // A single read of the static field, so one expansion works on a fixed playlist
                // even if setCurrentPlaylist runs meanwhile.
                nextPlaylist = currentPlaylist;

                if (nextPlaylist != null) {
                    playlistId = nextPlaylist.id;

                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, Resources.ID_NULL);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, Resources.ID_NULL);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, Resources.ID_NULL);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, Resources.ID_NULL);

                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still reads the flag; savePlaylist then rejects it and
                    // reports ERROR_SAVING after the expanded broadcast.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, nextPlaylist.id);
                    } else if (nextPlaylist != null) {
                        resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(nextPlaylist.id, nextPlaylist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The expander inherits the current playlist's source, modes and
                                // activity class, so the built playlist keeps them.
                                expander.source = nextPlaylist.source;
                                expander.playlistMode = nextPlaylist.playlistMode;
                                expander.repeatMode = nextPlaylist.repeatMode;
                                expander.activityClassName = nextPlaylist.activityClassName;

                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }

                // The expander's own flag catches a cancel that arrived during expand().
                if (nextPlaylist != null && expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (playlist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // As with loading, the new playlist is published before the broadcast, and
                        // saving comes only after it.
                        currentPlaylist = playlist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        sendBroadcast(expandedIntent);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else if (nextPlaylist == null || !cancelled) {
                    // A cancel already reported above is not followed by an error.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever playlist is current at the time the intent is handled, possibly
                // null, which savePlaylist reports as an error.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread before queuing, so it can flag work already running on the
            // worker thread; the cancelled field stays set for this service instance.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileStore != null) {
                    fileStore.state = Playlist.PlaylistFileStore.StoreState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The intent is still handed on, so a cancel also reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
