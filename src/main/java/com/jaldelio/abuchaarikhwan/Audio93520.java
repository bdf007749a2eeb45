/*
 * Runs a screen that lists the tracks of one audio playlist and plays them through a bound
 * AudioService, while a bound AudioCacheService supplies each track's download and cache state,
 * which a background task reconciles with the player. The playlist is either built at once from
 * resource arrays or loaded, expanded and saved through Audio93520_PlaylistManager, whose results
 * come back as broadcasts. Playback state, position and now-playing text also arrive as broadcasts
 * and refresh the seek bar, buttons and list. Shuffle and repeat modes live in shared preferences
 * and are pushed to both the activity's and the service's playlist. Each row's context menu offers
 * track info, sharing, cache actions and setting the track as a system sound after a
 * write-settings step and then a storage-permission step.
 */
package com.jaldelio.abuchaarikhwan;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldelio.abuchaarikhwan.AudioService.PlaybackState;
import com.jaldelio.abuchaarikhwan.CacheItem.CacheState;
import com.jaldelio.abuchaarikhwan.Playlist.AdvanceReason;
import com.jaldelio.abuchaarikhwan.Playlist.PlaylistExpander;
import com.jaldelio.abuchaarikhwan.Playlist.PlaylistMode;
import com.jaldelio.abuchaarikhwan.Playlist.PlaylistSource;
import com.jaldelio.abuchaarikhwan.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

public class Audio93520 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {

    private static boolean initialized;
    /**
     * Shared by all instances; isParentReachable asks it whether the "material" theme is on for
     * this activity.
     */
    private static ThemeHelper helper;

    /**
     * Set in onCreate and used without null checks by playTrack, setShuffleMode, onClick and the
     * receivers, so those paths assume onCreate has already run.
     */
    protected RecyclerView recyclerView;
    /**
     * Used to scroll to a saved or current row, and savePlaybackState reads the first fully
     * visible row from it.
     */
    protected LinearLayoutManager layoutManager;

    static {
        initialized = true;
        helper = new ThemeHelper();
    }

    /**
     * Filled from the binder in serviceConnection and cleared in onDestroy. It is null before the
     * first bind completes, so most callers test it first. A disconnect clears only serviceBound
     * and leaves this reference as it was.
     */
    private AudioService audioService;

    /**
     * Registered in onStart and unregistered in onStop; a non-null value means the receiver is
     * registered, which keeps onStart from registering a second one.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * Set when cacheConnection connects. While it is null, the download and delete actions start
     * AudioCacheService with an intent instead of calling it.
     */
    private AudioCacheService cacheService;

    /**
     * A new task starts on every cache-service connection, and onStop cancels it, which ends its
     * row loop early.
     */
    private CacheRefreshTask cacheTask;
    /**
     * Like audioReceiver, a non-null value marks a registered receiver; onStart registers it and
     * onStop unregisters and nulls it.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set only in cacheConnection.onServiceConnected and cleared on disconnect or in onStop;
     * onStart binds the cache service while it is false.
     */
    private boolean cacheBound;

    /**
     * Kept from onToolbarSwatchReady when a real color (not -1) arrives, and painted as the
     * background of the music controls.
     */
    private int toolbarColor;
    /**
     * -1 means not chosen yet; onCreate replaces it with the accent color, and sharing uses its
     * display name when no track text can be built.
     */
    int themeColor;

    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is saved
     * across recreation and follows whether the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Set when a refresh spinner was asked for before the refresh menu item existed, so
     * onCreateOptionsMenu can start it later; saved and restored as StartProgressWhenActionReady.
     */
    private boolean progressActive;
    /**
     * Null whenever the menu is not built or its refresh entry was removed; the spinner methods
     * then only change progressActive.
     */
    private MenuItem refreshMenuItem;

    /**
     * The list the screen shows. After a service connection on the same list it becomes the
     * service's own Playlist object, so index changes made by either side are seen by both.
     */
    private Playlist playlist;
    /**
     * True when the resource arrays hold tracks that need expanding; only then are load, expand,
     * save and the refresh action used.
     */
    private boolean playlistExpandable;

    /**
     * When true, the next refreshList or service connection starts playing track 0 and then clears
     * it; onCreate resets it to false.
     */
    private boolean pendingRefresh;
    private boolean retainedInstance;

    /**
     * Mirrors the last text given to setTrackTitle even when no title view exists, so it survives
     * recreation and can be compared with the no_track string.
     */
    private String statusText;
    /**
     * A cached lookup; playTrack and onStop null it so that updateSeekBar treats the title as
     * unset and fetches it from the service again.
     */
    private TextView trackTitleView;

    /**
     * serviceBound is true while a live connection exists, and bindingRequested is true from the
     * bindService call on. Together they keep onStart from binding twice and tell onStop whether
     * unbindService is needed.
     */
    private boolean serviceBound;
    private boolean bindingRequested;

    /**
     * Which visibility the next blink tick applies; it flips on every tick.
     */
    private boolean blinkOn;
    /**
     * Created in the constructor, so its posts run on the thread that built the activity, which
     * lets task results touch dialogs and views there.
     */
    private final Handler handler;
    /**
     * A one-second repeating update of the seek bar and elapsed time, started from updateSeekBar;
     * it stops rescheduling once the service no longer plays.
     */
    private Runnable progressRunnable;
    /**
     * Makes the elapsed time blink while paused. It is started on a Paused state and stopped on
     * Preparing, Playing and Stopped, and each of those then forces the time view visible, since
     * the last tick may have hidden it.
     */
    private BlinkScheduler blinker;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * The latest view inflated for dialog 2; updateTrackInfoViews fills it and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info text, restored by a posted scrollTo and reset to 0 whenever
     * new info is shown.
     */
    int trackInfoScrollY;

    /**
     * True while dialog 2 is meant to be visible. The dialog's OK and cancel clear it, and a
     * restored true makes onCreate, when it loads the playlist, pass a zero max age.
     */
    boolean showingTrackInfo;
    /**
     * The trackInfo strings feed the sections of dialog 2; any empty or null one hides its
     * heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while progress dialog 3 is up; it is saved as
     * GettingTrackInfo so a recreated activity reopens the lookup.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info lookup; the progress dialog's cancel and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A uri that isNewBadHtml compares against; a live stream whose uri equals it skips the
     * metadata fetch. Saved and restored under LastBad7Html.
     */
    volatile String lastBadHtml;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType;

    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private Toast toast;

    /**
     * Tints for active controls and for inactive indicators; applyThemeColors replaces these
     * starting values.
     */
    private int primaryTint;
    private int secondaryTint;

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCache pendingPlayback;

    /**
     * Display rotation taken in onCreate; -1 until then.
     */
    private int rotation;

    /**
     * The sound request (1 ringtone, 2 notification, 3 alarm) and the playlist row waiting on a
     * permission step; -1 in both means nothing is pending. They must outlive the write-settings
     * screen and the permission prompt, which return through separate callbacks.
     */
    private int pendingRequestCode;
    private int pendingItemIndex;

    /**
     * All five start true; they gate the context menu entries and their actions, and
     * shareMenuEnabled gates the share item of the options menu.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareTrackEnabled;
    private boolean shareMenuEnabled;

    /**
     * serviceConnection links to AudioService and cacheConnection to AudioCacheService; each is
     * created once and reused for every bind and unbind.
     */
    private ServiceConnection serviceConnection;
    private ServiceConnection cacheConnection;

    /**
     * Sets every -1 sentinel and builds the connections and runnables once, before onCreate, so
     * onStart can bind with them.
     */
    public Audio93520() {
        themeColor = -1;
        pendingRequestCode = -1;
        pendingItemIndex = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        primaryTint = -536870913;
        secondaryTint = -536870913;
        serviceBound = false;
        bindingRequested = false;
        ringtoneEnabled = true;
        notificationEnabled = true;
        alarmEnabled = true;
        shareTrackEnabled = true;
        shareMenuEnabled = true;
        blinkOn = false;
        handler = new Handler();
        rotation = -1;

        // On connect the seek bar and indicators are refreshed and the two playlists are
        // reconciled: a service with no list or an empty one is given the activity's list, a
        // service already on the same list hands its own object to the activity and adapter, and a
        // service on another list is left alone.
        serviceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                // The binder is expected to be the LocalBinder the service returns; its
                // serviceReference yields the service instance.
                audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
                serviceBound = true;
                updateSeekBar();
                // A service already paused on this playlist when the binding arrives starts the
                // blinking time display at once, since no STATE_CHANGED will come for that pause.
                if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == PlaybackState.Paused && blinker != null) {
                    blinker.start();
                }

                // Nothing is reconciled until the activity has a playlist; a later PLAYLIST_LOADED
                // or PLAYLIST_EXPANDED broadcast syncs through syncServicePlaylist instead.
                if (playlist != null && audioService != null) {
                    Playlist playlist = audioService.getPlaylist();
                    // startPosition 0 and autoplay off keep the handover itself from starting
                    // playback.
                    if (playlist == null || playlist.size() == 0) {
                        audioService.setPlaylist(Audio93520.this.playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                    } else if (Audio93520.this.playlist.isSamePlaylist(playlist)) {
                        Audio93520.this.playlist = playlist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }

                    // A pending autoplay runs here once the service is bound, since playTrack
                    // needs audioService.
                    if (pendingRefresh) {
                        playTrack(0);
                        pendingRefresh = false;
                    }
                }

                // Done after the playlist handover so the icons show the stored modes.
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // audioService keeps its old reference after a disconnect; only the flag drops,
                // and onStart binds again once both flags are false.
                serviceBound = false;
            }
        };

        // On connect the cache service is asked to save under Audio93520_cache.dat, then a fresh
        // CacheRefreshTask compares every row with the cache and the player.
        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                cacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
                cacheBound = true;
                cacheService.queueSave("Audio93520_cache.dat");

                // The activity field must be set before execute, because doInBackground
                // dereferences it at once.
                cacheTask = new CacheRefreshTask();
                cacheTask.activity = Audio93520.this;
                cacheTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // pendingPlayback is dropped together with the connection.
                cacheBound = false;
                pendingPlayback = null;
            }
        };

        // Each tick flips the elapsed-time view between visible and invisible. Starting from
        // blinkOn false, the first tick hides it, the second shows it, and so on.
        blinker = new BlinkScheduler(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    if (blinkOn) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }

                    blinkOn = !blinkOn;
                }
            }
        });

        // Reads the position from the service on every tick and writes it to the seek bar and the
        // elapsed text; a position of -1 shows 0:00.
        progressRunnable = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null && seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // It reschedules itself only while playing, so a pause or stop ends the loop
                    // after one more tick; updateSeekBar starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Reconciles cache entries with the playlist on a background thread: complete entries are
     * rechecked, queued downloads may be started, stale PLAYING or STREAMING marks are reset, and
     * the service's current track gets the state the player reports. It returns whether any entry
     * changed, and onPostExecute redraws the list only then.
     */
    final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Set by the creator before execute; the task reads the activity's playlist, cacheService
         * and audioService through it.
         */
        Audio93520 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Returns false when there is no playlist or no bound cache service, since there is
         * nothing to compare.
         */
        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean changed;
            if (activity.playlist != null && activity.cacheService != null) {
                // Both settings are read once per run, so a change during a run only applies to
                // the next run.
                boolean autoDelete = CacheSettings.isKeepCached();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // Without a bound player only completeness is checked; with one, play-state marks
                // are reconciled as well.
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared instead
                    // of the service's current item.
                    AudioItem current = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on every row, so onStop's cancel ends the walk
                    // early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem itemAt = activity.playlist.getItem(i);
                        if (itemAt != null) {
                            String uri = itemAt.uri;
                            boolean isSameAs = itemAt.isSameTrack(current);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem item = activity.cacheService.getItem(uri);
                                // a complete entry whose file is gone is marked incomplete again
                                if (item.complete && !(autoDelete && activity.isCached(uri))) {
                                    activity.cacheService.setComplete(uri, false);
                                    changed = true;
                                }
                                CacheState cacheState = item.state;
                                // A QUEUED entry starts downloading only when auto-download is on
                                // and the item is cacheable and not a live stream.
                                if (autoDownload && cacheState == CacheState.QUEUED) {
                                    if (itemAt.isCacheable() && !itemAt.type.isLiveStream()) {
                                        activity.cacheService.download(itemAt.uri, false, false);
                                    }
                                } else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) && (!samePlaylist || !isSameAs)) {
                                    activity.cacheService.setStatus(uri, CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's mark follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and no change when stopped. It
                            // is applied whether or not contains() found the uri.
                            if (samePlaylist && isSameAs) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem itemAt = activity.playlist.getItem(i);
                        if (itemAt != null) {
                            String uri = itemAt.uri;
                            // The same completeness recheck as above, without any play-state
                            // changes.
                            if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).complete
                                    && !(autoDelete && activity.isCached(uri))) {
                                activity.cacheService.setComplete(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // Runs on the main thread; a cancelled run or an unchanged cache leaves the list
            // alone.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds the share text for a track. With no title the uri alone is used; with a title,
     * whichever of artist, album and year are present go in parentheses after it, and URL items
     * also get their uri appended after a space. The result is always wrapped in the listening_to
     * string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String trackName;
        String nowPlaying = "";
        if (audioItem != null) {
            trackName = audioItem.title;
            // Example: no title with uri U gives listening_to(U); no title and no uri gives
            // listening_to("").
            if (trackName == null || trackName.length() <= 0) {
                trackName = audioItem.uri;
                nowPlaying = (trackName == null || trackName.length() <= 0) ? "" : audioItem.uri;
            } else {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                // Each flag is true only for a non-empty field. Example: title "A", artist
                // "B", year "2" (no album) gives "A (B, 2)".
                boolean hasArtist = !(artist == null || artist.length() <= 0);
                boolean hasAlbum = !(album == null || album.length() <= 0);
                boolean hasYear = !(year == null || year.length() <= 0);
                if (hasArtist || hasAlbum || hasYear) {
                    String withDetails = trackName + " (";
                    if (hasArtist) {
                        withDetails = withDetails + artist;
                        if (hasAlbum) {
                            withDetails = withDetails + ", " + album;
                        }
                        if (hasYear) {
                            withDetails = withDetails + ", " + year;
                        }
                    } else if (hasAlbum) {
                        withDetails = withDetails + album;
                        if (hasYear) {
                            withDetails = withDetails + ", " + year;
                        }
                    } else if (hasYear) {
                        withDetails = withDetails + year;
                    }
                    trackName = withDetails + ")";
                }
                // Example: title "A" with no details on a URL item gives "A " followed by the uri.
                if (audioItem.isUrl()) {
                    if (trackName.length() > 0) {
                        trackName = trackName + " ";
                    }
                    nowPlaying = trackName + audioItem.uri;
                } else {
                    nowPlaying = trackName;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Keeps the request in pendingRequestCode and pendingItemIndex, then either sets the sound at
     * once when storage writing is already allowed, or asks for WRITE_EXTERNAL_STORAGE; the answer
     * then arrives in onRequestPermissionsResult under the same request code.
     */
    private void requestStoragePermission(int requestCode, int order) {
        pendingRequestCode = requestCode;
        pendingItemIndex = order;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the explanation dialog comes first
            // and the permission request is only made from its positive button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Anything other than the positive button drops the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Audio93520.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                // The pending fields stay set on this path so onRequestPermissionsResult can read
                // the row.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
            return;
        }

        // Request codes 1, 2 and 3 map to the ringtone, notification and alarm sound types, as
        // getSoundTypeName reads them.
        switch (requestCode) {
            case 1:
                setSystemSound(order, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setSystemSound(order, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setSystemSound(order, RingtoneManager.TYPE_ALARM);
                break;
        }
        // With permission already held, any request code other than 1, 2 or 3 does nothing, and
        // the pending request is cleared in every case.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing a maximum age;
     * the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver, and the second one triggers an expand.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.jaldelio.abuchaarikhwan.Audio93520.PlaylistManager.action.LOAD", null, this,
                Audio93520_PlaylistManager.class);
        intent.putExtra("com.jaldelio.abuchaarikhwan.PlaylistManager.extra.FILENAME", "Audio93520_playlist.json");
        intent.putExtra("com.jaldelio.abuchaarikhwan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Shows the info dialog for an item once its lookup is done. The task references are dropped,
     * and on the handler thread the progress dialog is removed, the info fields are filled from
     * the item and any stream metadata, and dialog 2 is shown so onPrepareDialog fills its views.
     */
    void showTrackInfo(final AudioItem item, final MediaItem metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    String lineSeparator = System.getProperty("line.separator");
                    // removeDialog also drops the managed progress dialog, so the next
                    // showDialog(3) builds a fresh one.
                    removeDialog(3);
                    // An item that is the very object MediaItem.empty() returns counts as no
                    // metadata, the same as null.
                    if (metadata == null || metadata == MediaItem.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // A non-empty stream title goes after a blank line below the item title.
                        if (metadata.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Status lines: online when status is nonzero, then current and unique
                        // listeners, peak, maximum and bitrate, one per line.
                        trackInfoShoutcast = new StringBuilder().append(metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)).append(lineSeparator).append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator).append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(lineSeparator).append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(lineSeparator).append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
                    }
                    // Artist, album and year are cleared so those sections of dialog 2 are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Returns the mode saved under PLAYLIST_MODE, or SEQUENTIAL when none is saved. The playlist
     * and service fallbacks are used only when no preferences object is returned. A saved name
     * that is not a PlaylistMode constant makes valueOf throw.
     */
    private PlaylistMode getShuffleMode() {
        PlaylistMode mode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.jaldelio.abuchaarikhwan.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            mode = PlaylistMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
        }
        if (mode != null) {
            return mode;
        }
        if (playlist != null) {
            return playlist.playlistMode;
        }
        if (audioService != null) {
            return audioService.getPlaylistMode();
        }
        return PlaylistMode.SEQUENTIAL;
    }

    /**
     * The same lookup as getShuffleMode for REPEAT_MODE, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.jaldelio.abuchaarikhwan.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            mode = RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (mode != null) {
            return mode;
        }
        if (playlist != null) {
            return playlist.repeatMode;
        }
        if (audioService != null) {
            return audioService.getRepeatMode();
        }
        return RepeatMode.OFF;
    }

    /**
     * Applies a shuffle mode to the activity's list and the service's list, updates the icon,
     * stores the mode and shows the message if one is given. Turning shuffle off only records the
     * mode; neither list is reordered here.
     */
    private void setShuffleMode(PlaylistMode playlistMode, String message) {
        Playlist playlist = null;
        if (this.playlist != null) {
            this.playlist.playlistMode = playlistMode;
            // Shuffling reorders the shown list, so the adapter redraws every row.
            if (playlistMode == PlaylistMode.SHUFFLE) {
                this.playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.playlistMode = playlistMode;
            // The service's list is shuffled only when isSameOrder reports that its order differs
            // from the activity's list, or when the activity has no list.
            if (playlistMode == PlaylistMode.SHUFFLE && (this.playlist != null ? !playlist.isSameOrder(this.playlist) : true)) {
                playlist.shuffle();
            }
        }

        updateShuffleIndicator(playlistMode);

        SharedPreferences sharedPreferences = getSharedPreferences("com.jaldelio.abuchaarikhwan.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                // commit writes synchronously, so the stored mode is in place before anything
                // reads it back.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE only retints the current icon with the active tint; SEQUENTIAL and any other value
     * reset the shuffle icon and use the dimmed tint.
     */
    private void updateShuffleIndicator(PlaylistMode playlistMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (playlistMode) {
                case SHUFFLE:
                    imageButton.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    return;
                case SEQUENTIAL:
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * ONE_TRACK gets the repeat-one icon, while ALL_TRACKS and OFF get the plain repeat icon; only
     * OFF uses the dimmed tint.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    return;
                case OFF:
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Pushes the mode to the service and the activity's list, updates the icon, stores it under
     * REPEAT_MODE and shows any non-empty message.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences sharedPreferences = getSharedPreferences("com.jaldelio.abuchaarikhwan.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Writes the first fully visible row and, when a list exists, its playback state and current
     * index to this activity's preferences; refreshList scrolls back to listIndex. Nothing is
     * written before layoutManager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // With no row fully visible, the top of the list is saved instead.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; the
     * cancel listener covers back presses and touches outside.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as having telephony; only an explicit phone type of
        // none returns false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Keeps the pending request, then explains the need for write-settings access. The positive
     * button opens the system screen for this package with request code 50, and onActivityResult
     * continues from there; any other outcome clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int order) {
        pendingRequestCode = requestCode;
        pendingItemIndex = order;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.jaldelio.abuchaarikhwan"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Below API 23 no check is made and true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * True only with a bound cache service, a non-empty uri and a file present at the service's
     * cache path for that uri.
     */
    private boolean isCached(String uri) {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getCachePath(uri)).exists();
    }

    // Hands the given playlist to the service, keeping the service's current track when it plays the same list
    private void syncServicePlaylist(Playlist playlist) {
        // Returns without touching the service when it is not bound or no list is given.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                // When the service already holds the activity's own object, the index is already
                // shared, so only the playback state is copied.
                if (servicePlaylist != this.playlist) {
                    // A service on an unrelated list keeps that list; nothing is handed over.
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // The service list's index is trusted only if its item is the track the
                    // service is actually on; otherwise the current item is searched in the new
                    // list by item and then by uri. Example: the service plays the item at index 4
                    // of its list, the new list holds it at 6, so 6 is used.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = playlist.indexOfItem(current);
                            if (index == -1) {
                                index = playlist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An invalid index, including -1 from a failed search, leaves the new list's
                    // index as it was.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service had no list; it is then given this one.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            // The toast is created once with empty text; afterwards only its text changes.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void updatePlayPauseButtons(boolean showAsPlaying) {
        // The pause button shows only when asked to show playing and the service is on this list;
        // otherwise the play button shows, so exactly one of the two is visible when both exist.
        boolean isCorrectPlaylist = showAsPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCorrectPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCorrectPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle(String title) {
        // Stored first so the text survives even when the view has not been found.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Makes index current in the activity's list, hands the list to the service and starts that
     * track through the service's play action; startService keeps the service running beyond the
     * binding. If the service is already bound the seek bar is refreshed; otherwise the same
     * intent is used to bind.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        // Relies on onCreate having set recyclerView; the item comes from the adapter, which holds
        // the same list.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        // Nothing is started when the row has no item or the service is not bound yet.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.jaldelio.abuchaarikhwan.extra.TRACK_INDEX", index);
            startService(intent);
            // Forces updateSeekBar to take the new title from the service.
            trackTitleView = null;
            if (serviceBound) {
                updateSeekBar();
                return;
            }
            // bindingRequested is set before bindService so onStart and onStop see a bind in
            // progress.
            bindingRequested = true;
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Needs mounted external storage. A valid row's item is passed to SetRingtoneService with the
     * playlist folder and the sound type; live streams are refused, and a ringtone is refused on a
     * device without telephony. Each failure shows a long toast instead.
     */
    private void setSystemSound(int order, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem audioItem = null;
            if (playlist != null) {
                // An out-of-range row leaves the item null, which reports
                // could-not-get-selected-item.
                if (playlist.isValidIndex(order)) {
                    audioItem = playlist.getItem(order);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.jaldelio.abuchaarikhwan.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.jaldelio.abuchaarikhwan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.jaldelio.abuchaarikhwan.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gives the user-facing name of a sound type for the error toasts.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                // Only these three sound types are valid; any other value throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * False for a null uri and for a uri equal to lastBadHtml; true otherwise.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Starts a fresh expansion. A playlist built from an expander carrying only the id, modes and
     * this class name is stored as the manager's current playlist, then the manager is sent the
     * resource arrays for files, titles, descriptions and types and told to save after expanding,
     * and the refresh spinner starts. PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.jaldelio.abuchaarikhwan.Audio93520.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio93520_PlaylistManager.class);
        PlaylistExpander playlistExpander = new PlaylistExpander(this);
        playlistExpander.id = "Audio93520/playlist_525337_550641_93520";
        playlistExpander.source = PlaylistSource.AUTOMATIC;
        playlistExpander.playlistMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.activityClassName = getClass().getName();
        // Stored before startService so the manager finds this playlist when it handles the
        // intent.
        Audio93520_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.jaldelio.abuchaarikhwan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio93520_track_files);
        intent.putExtra("com.jaldelio.abuchaarikhwan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio93520_track_titles);
        intent.putExtra("com.jaldelio.abuchaarikhwan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio93520_track_descriptions);
        intent.putExtra("com.jaldelio.abuchaarikhwan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio93520_track_types);
        intent.putExtra("com.jaldelio.abuchaarikhwan.PlaylistManager.extra.FILENAME", "Audio93520_playlist.json");
        intent.putExtra("com.jaldelio.abuchaarikhwan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Hands the activity's list to the manager through its static current playlist, then asks it
     * to write Audio93520_playlist.json; the order matters for the same reason as in
     * expandPlaylist.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.jaldelio.abuchaarikhwan.Audio93520.PlaylistManager.action.SAVE", null, this,
                Audio93520_PlaylistManager.class);
        intent.putExtra("com.jaldelio.abuchaarikhwan.PlaylistManager.extra.FILENAME", "Audio93520_playlist.json");
        Audio93520_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * With a menu item present, its action view becomes an indeterminate spinner; without one, the
     * request is remembered in progressActive for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressActive = false;
            return;
        }
        progressActive = true;
    }

    /**
     * Clears both the spinner and any remembered spinner request.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressActive = false;
    }

    /**
     * Shows the current list: the adapter is created on first use with this activity as click and
     * context-menu listener, and later calls only swap its playlist. It then scrolls to the row
     * saved by savePlaybackState and, if a refresh is pending, may start track 0.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio93520));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (pendingRefresh && playlist != null && audioService != null) {
                boolean serviceIsSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Track 0 starts when the service is stopped, or paused on some other list; a
                // service paused on this list, or playing anything, is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !serviceIsSamePlaylist)) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * A color of -1 means the active tint comes from the foreground color of the toolbar theme,
     * and any other value is used as is; if the theme attribute is missing, the tint keeps its
     * previous value. The dimmed tint is derived from the active one through the toolbar theme, or
     * equals it when there is no theme.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                primaryTint = ThemeUtils.getForegroundColor(ThemeUtils.createThemedContext(this, themeRes));
            }
        } else {
            primaryTint = color;
        }
        secondaryTint = primaryTint;

        int themeRes = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            secondaryTint = ThemeUtils.getDimmedColor(ThemeUtils.createThemedContext(this, themeRes), primaryTint);
        }

        // Buttons, title and both times get the active tint; the shuffle and repeat indicators get
        // the dimmed one, which updateShuffleIndicator and updateRepeatIndicator later set per
        // mode.
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTextView = (TextView) findViewById(R.id.track_title);
        if (trackTextView != null) {
            trackTextView.setTextColor(primaryTint);
        }

        TextView currentTextView = (TextView) findViewById(R.id.time_current);
        if (currentTextView != null) {
            currentTextView.setTextColor(primaryTint);
        }
        ImageView prevItemImageView = (ImageView) findViewById(R.id.prev);
        if (prevItemImageView != null) {
            prevItemImageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextItemImageView = (ImageView) findViewById(R.id.next);
        if (nextItemImageView != null) {
            nextItemImageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            shuffleImageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTextView = (TextView) findViewById(R.id.time_total);
        if (totalTextView != null) {
            totalTextView.setTextColor(primaryTint);
        }
    }

    /**
     * Looks the seek bar up again on every call. With the service on this list the bar is enabled
     * and, when a track is loaded, its range, title, position and times are filled, the one-second
     * updater starts while playing, and a drag listener is installed; otherwise the bar is
     * disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The service duration becomes the bar's max, so progress values share a unit
                    // with the positions passed to seekTo.
                    seekBar.setMax(audioService.getDuration());

                    // Only when no title view is cached; playTrack and onStop clear it to force
                    // this.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Replaced on every call. fromUser keeps programmatic setProgress calls from
                // seeking; a drag seeks only while the service is still on this list, but the
                // elapsed text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The buttons follow the service's playing flag only in the enabled branch; a
                // disabled bar leaves them as they were.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    @Override
    public void onTrackClick(int index) {
        // A negative index, such as RecyclerView.NO_POSITION, is ignored.
        if (index >= 0) {
            playTrack(index);
        }
    }

    /**
     * Each entry's group id names the action and its item id holds the row, which
     * onContextItemSelected decodes. The track info entry needs a row item, and the ringtone entry
     * needs telephony as well as its flag.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareTrackEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * A fixed label the base activity uses for analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * True only when the helper reports the "material" theme is on for this activity.
     */
    @Override
    protected boolean isParentReachable() {
        return helper.isThemeEnabled(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code requestWriteSettingsPermission uses for the system settings screen. If
        // writing is now allowed and a request is pending, the storage step follows; if not, the
        // pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id; unknown ids and a null view do nothing.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.indicator_repeat:
                    // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step
                    // with its own toast.
                    switch (getRepeatMode()) {
                        case OFF:
                            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            return;
                        case ONE_TRACK:
                            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                case R.id.indicator_shuffle:
                    // Any mode other than SEQUENTIAL counts as on, so the next click turns it off.
                    if (getShuffleMode() == PlaylistMode.SEQUENTIAL) {
                        setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    } else {
                        setShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        return;
                    }
                case R.id.next:
                    // When the service plays this list it is told to skip or rewind; otherwise
                    // only the activity's cursor moves and the list is redrawn, and nothing is
                    // sent to the service.
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.moveToNext(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    return;
                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    return;
                case R.id.play:
                    // Hands over the list and plays its current index; with no list, index 0 is
                    // sent.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int index = 0;
                        if (playlist != null) {
                            index = playlist.getCurrentIndex();
                        }
                        intent.putExtra("com.jaldelio.abuchaarikhwan.extra.TRACK_INDEX", index);
                        intent.putExtra("com.jaldelio.abuchaarikhwan.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        return;
                    }
                    return;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        return;
                    }
                    return;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position set in onCreateTrackContextMenu; -1 is not a row
        // and goes to the base class. Any group handled below returns true even when it ends up
        // doing nothing.
        int position = item.getItemId();
        boolean handled;
        if (position != -1) {
            AudioItem audioItem;
            Intent intent;
            switch (item.getGroupId()) {
                // Sound entries take two steps: without write-settings access the settings screen
                // is requested first, and onActivityResult then calls requestStoragePermission
                // with the saved values.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, position);
                            break;
                        }
                        requestWriteSettingsPermission(1, position);
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, position);
                            break;
                        }
                        requestWriteSettingsPermission(2, position);
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, position);
                            break;
                        }
                        requestWriteSettingsPermission(3, position);
                    }
                    break;
                // Shares the row's text through a plain-text ACTION_SEND; no list or no item shows
                // an error toast instead.
                case 4:
                    if (shareTrackEnabled) {
                        if (playlist != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String message = buildNowPlayingText(audioItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, ColorUtils.getDisplayName(this, themeColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Only records the item and shows progress dialog 3; onPrepareDialog starts the
                // lookup.
                case 6:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Groups 11 and 12 download a cacheable row that is not a live stream, 11 with
                // autoplay and 12 without. With a bound cache service it is called directly;
                // otherwise a DOWNLOAD intent starts the service with the uri and the autoplay
                // flag.
                case 11:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                                break;
                            }
                            intent = new Intent("com.jaldelio.abuchaarikhwan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.jaldelio.abuchaarikhwan.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.jaldelio.abuchaarikhwan.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                                break;
                            }
                            intent = new Intent("com.jaldelio.abuchaarikhwan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.jaldelio.abuchaarikhwan.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.jaldelio.abuchaarikhwan.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; with none, nothing happens.
                case 13:
                    if (playlist != null && cacheService != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    playTrack(position);
                    break;
                case 15:
                    playTrack(position);
                    break;
                // Pause and stop apply only when the row is the current track of the service's
                // list; any other row does nothing.
                case 16:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // For the current track the service seeks to 0 and the cached size is zeroed; for
                // any other row only the cached size is zeroed, and only with a bound cache
                // service. Either change redraws the list.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setSize(playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setSize(playlist.getUri(position), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the row's cached file through the bound service, or through a DELETE
                // intent when none is bound.
                case 19:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCached(audioItem.uri);
                                break;
                            }
                            Intent deleteIntent = new Intent("com.jaldelio.abuchaarikhwan.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.jaldelio.abuchaarikhwan.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Builds the screen: inflates the controls, wires the buttons, sets up the list and restores
     * instance state, then gets a playlist either directly from resources or through the playlist
     * manager, and finally applies the tints.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean doShowTrackInfo = false;

        setToolbarTitle(R.string.Audio93520_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain this view, since it is used without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = ColorUtils.getAccentColor(this);
        }

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup that was in progress counts like an open info dialog, so the load below
            // gets a zero max age.
            if (pendingTrackItem != null) {
                doShowTrackInfo = true;
            } else {
                doShowTrackInfo = showingTrackInfo;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // The refresh flags restored here may be recomputed below when the manager is idle.
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        // Any pending autoplay from before is dropped; nothing in this method sets it again.
        pendingRefresh = false;
        // If the manager is still busy from before, its broadcast will deliver the list, so no new
        // request is made.
        if (!Audio93520_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio93520_track_types, R.array.Audio93520_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is one day. With the info dialog open or reopening, 0 is passed
                // instead.
                long age = 86400000L;
                if (showingTrackInfo || doShowTrackInfo) {
                    age = 0L;
                }
                loadPlaylist(age);
            } else {
                // A list that needs no expanding is built directly from the resource arrays and
                // shown without any manager round trip.
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.id = "Audio93520/playlist_525337_550641_93520";
                expander = expander.loadTracks(this, R.array.Audio93520_track_files, R.array.Audio93520_track_titles, R.array.Audio93520_track_descriptions, R.array.Audio93520_track_types);
                expander.source = PlaylistSource.AUTOMATIC;
                expander.playlistMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // With saved state the restored flags stand; a fresh start recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio93520_track_types, R.array.Audio93520_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio93520_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyThemeColors take its tint from the toolbar theme; onToolbarSwatchReady
        // applies a real color later.
        applyThemeColors(-1);
    }

    /**
     * Builds the managed dialogs: 2 is the track info box and 3 the indeterminate progress shown
     * while info loads. Their contents are filled each time in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The view is kept in trackInfoView so later calls can fill it and read its scroll
                // position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the lookup and removes the dialog so the next showDialog(3)
                // builds a new one; with no task, the cancel does nothing more.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share item is pinned as an action with its icon when sharing is on and removed
     * otherwise. The refresh item is kept only when needRefreshAction is set, and a spinner asked
     * for earlier is started now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class receives the inflater and the menu, with false as its third argument.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * handled starts true and is set false for items the base class should also see.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if (isPlayingCurrentPlaylist() && audioService.hasTrack()) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            // The shuffle and repeat entries apply their mode without a toast and still fall
            // through to the base class; the repeat entries do nothing when there is no list.
            case R.id.shuffle_mode_on:
                setShuffleMode(PlaylistMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            // The scroll position is saved before the list is rebuilt, so refreshList can scroll
            // back to it.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.share:
                String nowPlayingText = "";
                // Without a loaded track the text comes from the activity's current row. With one,
                // the service title is used unless it equals no_track, and a URL item adds its
                // uri. Example: title "Song" on URL item U gives listening_to("Song") followed by
                // " U".
                if (audioService == null || !audioService.hasTrack()) {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                } else {
                    String title = audioService.getTrackTitle();
                    if (!(title == null || title.length() <= 0 || title.equals(getString(R.string.no_track)))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isUrl()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + audioItem.uri;
                    }
                }
                // With nothing else to share, the display name of themeColor is shared instead.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, ColorUtils.getDisplayName(this, themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                break;
            default:
                handled = false;
                break;
        }
        if (handled || super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    /**
     * Saves the list position every time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainedInstance = false;
    }

    /**
     * Drops both lookup references without touching any dialog.
     */
    void resetTrackInfoState() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Fills dialog 2 from the trackInfo fields; it does nothing unless the dialog is meant to show
     * and its view exists.
     */
    void updateTrackInfoViews() {
            // Each section is hidden when its text is empty and shown otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView trackTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (trackTitle != null) {
                    // An empty title shows the no-title string instead of a blank line.
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        trackTitle.setText(getString(R.string.track_has_no_title));
                    } else {
                        trackTitle.setText(trackInfoTitle);
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                        return;
                    }
                    return;
                }
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (description != null) {
                    description.setText(trackInfoDescription);
                    description.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posting defers the scroll until after the new text has been laid out, so
                        // the offset applies to the full text; the scroll is restored only when a
                        // description is shown.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
    }

    /**
     * For dialog 2 the views are filled; for dialog 3 the lookup for pendingTrackItem starts,
     * choosing a live-stream metadata fetch, an asset read or a file read.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            updateTrackInfoViews();
        } else if (id == 3) {
            final AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // A live stream whose uri matches lastBadHtml skips the fetch and shows the
                    // item's own info at once.
                    if (isNewBadHtml(audioItem.uri)) {
                        pendingTrackItem = audioItem;
                        MetadataFetchTask task = new MetadataFetchTask(new TrackMetadataCallback(this, audioItem));
                        trackInfoTask = task;
                        task.execute(audioItem.uri);
                    } else {
                        showTrackInfo(audioItem, MediaItem.empty());
                    }
                } else {
                    pendingTrackItem = audioItem;
                    final TrackInfoCallback callback = new TrackInfoLoadCallback(this, audioItem);
                    // Asset tracks are opened relative to the playlist folder when one is set.
                    // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3".
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        trackInfoTask = assetInfoTask;
                        try {
                            String uri = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (!(folder == null || "".equals(folder))) {
                                uri = folder + "/" + uri;
                            }
                            // openFd throws an IOException when the asset can't be opened as a
                            // descriptor, which leads to the catch below.
                            assetInfoTask.execute(getAssets().openFd(uri));
                        } catch (IOException e) {
                            e.printStackTrace();
                            // The references are cleared before the fallback is posted, so the
                            // dialog's cancel finds no task to cancel.
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoFallback(this, audioItem));
                            }
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(audioItem.uri);
                    }
                }
            } else if (handler != null) {
                // With no item to look up, the progress dialog is closed on the main thread and a
                // toast tells that no track info could be had.
                handler.post(new TrackInfoErrorToast(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem submenuItem = subMenu.findItem(getShuffleMode() == PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                // OFF is the default if the switch matches no case.
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem submenuItem = subMenu.findItem(id);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from requestStoragePermission; a grant sets the sound for the
     * saved row, while a denial or an empty result does nothing. The pending request is cleared
     * afterwards whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Request codes 1, 2 and 3 map to sound types as in requestStoragePermission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Only expandable lists act here: the ad is refreshed and the manager's last status picks the
     * next step, EXPANDED starting a new expansion and SAVED reloading with a one-day max age; any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        PlaylistStatus status;
        if (playlistExpandable) {
            AdManager.refresh();
            status = Audio93520_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog and lookup state, the refresh flags and the status text under the keys
     * onCreate reads back. The scroll offset is taken from the live view only while the info
     * dialog shows.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The lookup item is saved only while one is pending; the other values are written every
        // time, null strings included.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds to both services unless already bound, registers the three
     * receivers if they are not registered, and refreshes the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // bindingRequested is set before bindService, so a second onStart before the connection
        // arrives does not bind again.
        if (!(serviceBound || bindingRequested)) {
            bindingRequested = true;
            // The service is bound with a START action and PLAYER_TYPE 0.
            Intent intent = new Intent("com.jaldelio.abuchaarikhwan.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.jaldelio.abuchaarikhwan.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound becomes true only when the connection arrives.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.jaldelio.abuchaarikhwan.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.jaldelio.abuchaarikhwan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.jaldelio.abuchaarikhwan.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.jaldelio.abuchaarikhwan.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.jaldelio.abuchaarikhwan.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                // Only senders holding the PLAYER_STATE permission can deliver player broadcasts
                // to this receiver; the ringtone and playlist receivers are registered without a
                // permission.
                registerReceiver(audioReceiver, intentFilter, "com.jaldelio.abuchaarikhwan.permission.PLAYER_STATE", null);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jaldelio.abuchaarikhwan.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.jaldelio.abuchaarikhwan.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jaldelio.abuchaarikhwan.Audio93520.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.jaldelio.abuchaarikhwan.Audio93520.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.jaldelio.abuchaarikhwan.Audio93520.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.jaldelio.abuchaarikhwan.Audio93520.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.jaldelio.abuchaarikhwan.Audio93520.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs last so an already bound service gets the bar filled; a service bound just now
        // fills it on connection.
        updateSeekBar();
    }

    /**
     * Undoes onStart: an expandable list is saved unless the manager is already saving or
     * expanding, the cache task is cancelled, both services are unbound, the receivers are
     * unregistered, cached views are cleared and the spinner stops.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio93520_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelling with interruption ends the task's row loop at its next isCancelled check, and
        // onPostExecute is then not run.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds even if the connection never arrived, since bindService was already called; both
        // flags are then cleared.
        if (serviceBound || bindingRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindingRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so updateSeekBar and setTrackTitle look them up again after the next onStart.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * Cancels any info lookup and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A color of -1 means no swatch, and the controls keep their background; the text tint is
     * applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int defaultTextColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(defaultTextColor);
    }

    /**
     * Called by the base activity to set the screen layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles player broadcasts only while the service plays this list; all of them are ignored
     * otherwise.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.jaldelio.abuchaarikhwan.broadcast.STATE_CHANGED".equals(action)) {
                    String playbackStateStr = intent.getStringExtra("com.jaldelio.abuchaarikhwan.extra.STATE");
                    intent.getIntExtra("com.jaldelio.abuchaarikhwan.extra.PLAYER_TYPE", 0);
                    // A missing or unknown state name makes valueOf throw.
                    PlaybackState playbackState = PlaybackState.valueOf(playbackStateStr);
                    switch (playbackState) {
                        // Preparing shows the new title, the pause button and a steady time reset
                        // to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // updateSeekBar restarts the one-second updater for the new track.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused shows the play button and blinks the elapsed time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        // Stopped resets the bar and time, shows the play button and blanks the
                        // title unless it already reads no_track.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the list so the rows are rebound with the new
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.jaldelio.abuchaarikhwan.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.jaldelio.abuchaarikhwan.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.jaldelio.abuchaarikhwan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text becomes no_track. A stopped service while some other title
                    // shows gives an empty title instead; example: statusText "X" and new text "Y"
                    // with the service stopped leaves the title blank.
                    String nowPlayingText = intent.getStringExtra("com.jaldelio.abuchaarikhwan.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                } else if (!"com.jaldelio.abuchaarikhwan.broadcast.TRACK_CHANGED".equals(action)
                        && "com.jaldelio.abuchaarikhwan.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; a missing message leaves it as it was.
                    String errorMessage = intent.getStringExtra("com.jaldelio.abuchaarikhwan.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Applies playlist manager results: a loaded or expanded list replaces the activity's list
     * with the stored modes, is synced to the service and shown; a failed load starts an expand;
     * an expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jaldelio.abuchaarikhwan.Audio93520.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced: false with no service, true when the
                // service has no list or holds one matching the old list, and false when it plays
                // something else.
                boolean isCurrent = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                // The manager hands the list over through its static current playlist rather than
                // through the intent.
                Playlist playlist = Audio93520_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio93520.this.playlist = playlist;
                    // Modes come from preferences, overriding any modes the manager's list
                    // carried.
                    Audio93520.this.playlist.repeatMode = repeatMode;
                    Audio93520.this.playlist.playlistMode = shuffleMode;
                    syncServicePlaylist(Audio93520.this.playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written back to the file at once.
                    savePlaylist();
                    // audioService is not null here, because isCurrent can only be true when a
                    // service was bound at the comparison above.
                    if (isCurrent) {
                        audioService.setPlaylist(Audio93520.this.playlist);
                        audioService.startPosition = 0;
                    }
                    // After the handover the seek bar and blinking follow the service's state on
                    // the new list.
                    updateSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == PlaybackState.Paused && blinker != null) {
                        blinker.start();
                    }
                }
            } else if ("com.jaldelio.abuchaarikhwan.Audio93520.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A list that could not be loaded is rebuilt from the resources.
                expandPlaylist();
            } else if ("com.jaldelio.abuchaarikhwan.Audio93520.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same handover as for a loaded list, without the save, since expandPlaylist
                // asked the manager to save after expanding.
                boolean isCurrent = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio93520_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio93520.this.playlist = playlist;
                    Audio93520.this.playlist.repeatMode = repeatMode;
                    Audio93520.this.playlist.playlistMode = shuffleMode;
                    syncServicePlaylist(Audio93520.this.playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isCurrent) {
                        audioService.setPlaylist(Audio93520.this.playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when no playlist came back.
                stopRefreshProgress();
            } else if (!"com.jaldelio.abuchaarikhwan.Audio93520.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.jaldelio.abuchaarikhwan.Audio93520.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR_EXPANDING status acts, by stopping the spinner; PLAYLIST_SAVED is
                // ignored.
                String statusStr = intent.getStringExtra("com.jaldelio.abuchaarikhwan.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // A status name that is not a PlaylistStatus constant makes valueOf throw.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.jaldelio.abuchaarikhwan.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.jaldelio.abuchaarikhwan.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
