/*
 * Runs an audio playlist screen: it gets a Playlist either built at once from resource arrays or
 * loaded and expanded by Audio93521_PlaylistManager, which replies by broadcast, shows it in a
 * RecyclerView, and controls playback by sending action intents to AudioService. Both AudioService
 * and AudioCacheService are bound in onStart and unbound in onStop, together with three broadcast
 * receivers. When the playback connection arrives, the service either receives this screen's
 * playlist or hands back its own matching copy, so both hold one object. Shuffle and repeat modes
 * are kept in shared preferences and applied to every playlist that arrives. Long-press menu
 * groups lead to setting a track as a system sound (after write-settings and storage permission
 * steps), sharing, a track-info dialog filled by background lookups, and cache download or delete
 * requests, while CacheStateTask checks cache entries against the playlist in the background.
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
import android.content.res.AssetFileDescriptor;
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
import android.support.v7.app.AlertDialog;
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
import com.jaldelio.abuchaarikhwan.Playlist.PlaylistMode;
import com.jaldelio.abuchaarikhwan.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and its own track-click and
 * context-menu listener for PlaylistAdapter, so every user action on the control bar and the list
 * arrives in onClick, onTrackClick or onCreateTrackContextMenu.
 */
public class Audio93521 extends AndromoActivity
        implements
            View.OnClickListener,
            PlaylistAdapter.OnTrackClickListener,
            PlaylistAdapter.OnTrackContextMenuListener {

    //
    // Constants
    //

    private static final String SAVED_PLAYLIST_FILENAME =
            "Audio93521_playlist.json";
    /**
     * Passed to AudioCacheService.queueSave each time the cache connection is made; the playlist
     * file name above is instead sent with every load, expand and save intent to the playlist
     * manager.
     */
    private static final String SAVED_CACHE_FILENAME =
            "Audio93521_cache.dat";
    /**
     * Identifier given to the expander both in expandPlaylist and in onCreate's direct build, so
     * playlists produced either way carry the same id.
     */
    private static final String PLAYLIST_ID =
            "Audio93521/playlist_525337_550641_93521";
    /**
     * Source stamped on the expander in expandPlaylist; the direct build in onCreate sets the same
     * AUTOMATIC value itself.
     */
    private static final Playlist.PlaylistSource PLAYLIST_SOURCE =
            Playlist.PlaylistSource.AUTOMATIC;

    /**
     * Ids for the managed showDialog, onCreateDialog and onPrepareDialog path: 2 is the finished
     * track-info dialog and 3 the indeterminate spinner shown while a lookup runs.
     */
    static final int TRACK_INFO_DIALOG_ID = 2;
    static final int LOADING_DIALOG_ID = 3;


    //
    // Static members
    //

    private static boolean isEnabled = true;
    /**
     * One ThemeHelper shared by all instances; isParentReachable asks it whether the "material"
     * theme is enabled.
     */
    private static ThemeHelper sharedHelper = new ThemeHelper();


    //
    // Private fields
    //

    private Playlist playlist;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy; because binding
     * completes later than onStart, nearly every control path checks it for null before sending an
     * intent.
     */
    private AudioService audioService;
    /**
     * -1 means no accent has been chosen; onCreate replaces it with ColorUtils.getAccentColor, and
     * both share paths pass it to ColorUtils.getDisplayName when no track text is available.
     */
    int accentColor = -1;
    private int toolbarColor;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and list position of a sound-setting
     * request waiting for a permission; both are -1 when nothing waits, and they must stay set
     * through the explanation dialog, the settings screen and onRequestPermissionsResult, which
     * read them.
     */
    private int pendingRequestCode = -1, pendingPermissionCode = -1;

    /**
     * True when the track lists need expanding through the playlist manager; it decides whether
     * onRestart reloads and onStop saves, and it is kept in the saved instance state.
     */
    private boolean playlistExpandable;
    /**
     * Asks for playback from track 0 once both the playlist and the service are ready; onCreate
     * clears it, and onServiceConnected and refreshPlaylistView each consume it once.
     */
    private boolean pendingRefresh;
    private boolean retainedInstance;
    /**
     * Records that a refresh spinner was requested while refreshMenuItem did not exist yet;
     * onCreateOptionsMenu shows the spinner when it is true, and it is saved across recreation.
     */
    private boolean progressRunning;
    /**
     * Decides whether the options menu keeps the refresh item; when false the item is removed and
     * refreshMenuItem stays null, so showRefreshProgress can only set progressRunning.
     */
    private boolean needRefreshAction;
    
    /**
     * Last text given to setTrackTitle; it is restored on recreation and compared with the
     * no-track string by the stopped-state handlers.
     */
    private String statusText;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused for every mode message, so a quick run of shuffle or repeat taps replaces
     * the shown text instead of queueing several toasts.
     */
    private Toast toast = null;

    /**
     * ARGB color for icons and texts in the control bar until applyThemeColors replaces it from
     * the toolbar theme or an accent color.
     */
    private int iconColor = 0xDFFFFFFF;
    /**
     * Color for the shuffle and repeat indicators in their off states; applyThemeColors derives it
     * by dimming iconColor against the toolbar theme.
     */
    private int iconActiveColor = iconColor;

    /**
     * serviceBound turns true on connection; serviceStarting marks a bindService call whose
     * connection has not arrived, so onStart does not bind twice and onStop unbinds in either
     * case.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    /**
     * Flags that decide which long-press menu entries are added and whether picking them acts;
     * showShareAction decides if the toolbar share item stays.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    /**
     * Blink phase for the paused time label: each blinker tick shows the label when this is true,
     * hides it when false, then flips it.
     */
    private boolean isPlaybackEnabled = false;

    /**
     * Created on the thread that constructs the activity, the main thread; lookup results and
     * error paths post dialog work through it so it runs there.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Set in onCreate; playTrack, the state receiver and the shuffle setter call getAdapter on it
     * directly, so it must be found before any of them run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Captured in onCreateOptionsMenu when the refresh action is kept; showRefreshProgress and
     * hideRefreshProgress swap its action view.
     */
    private MenuItem refreshMenuItem;

    //
    // Player service
    //

    private ServiceConnection playbackConnection = new ServiceConnection() {
        
        // Runs when a bind from onStart or playTrack connects. It takes the service from the
        // LocalBinder, refreshes the seek bar, and starts the blinking time if the service is
        // paused on this playlist. It then reconciles playlists: an empty service receives this
        // screen's list with auto play off, while a service already holding the same playlist
        // gives its copy to this screen and the adapter, so both share one object with the
        // service's current index and state.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Both connections cast the binder to LocalBinder and read the service from its
            // reference, so both services must return that binder type.
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            serviceBound = true;

            updateSeekBar();

            // A service already paused on this playlist starts the blinking time at once.
            if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() ==
                    PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    final Playlist activePlaylist =
                            audioService.getPlaylist();
                    // An empty or missing service playlist means the service has nothing yet, so
                    // this list is handed over with startPosition 0 and auto play off, which
                    // leaves the service idle until a track is picked.
                    if (activePlaylist == null ||
                            activePlaylist.size() == 0) {
                        // Playback service was just started.  Give it
                        // the current one.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                    } else {
                        // Take over the service's copy of the current
                        // playlist.
                        if (playlist.isSamePlaylist(activePlaylist)) {
                            playlist = activePlaylist;
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            final PlaylistAdapter adapter =
                                    (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(activePlaylist);
                            }
                        }
                    }

                    // pendingRefresh asked for playback before the service was connected; playing
                    // track 0 here and clearing the flag runs the request once.
                    if (pendingRefresh) {
                        playTrack(0);
                        pendingRefresh = false;
                    }
                }
            }

            // Both indicators are redrawn from the stored modes now that the service is connected.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };


    //
    // Cache service
    //

    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Once bound, the cache service is asked to queue a save of its state to the cache file,
        // and a new CacheStateTask is started to check cache entries against the current playlist;
        // onStop cancels that task.
        @Override
        public final void onServiceConnected(ComponentName name,
                IBinder service) {
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.queueSave(SAVED_CACHE_FILENAME);

            cacheStateTask = new CacheStateTask();
            // The activity is set before execute because doInBackground reads the playlist and
            // both services through this field.
            cacheStateTask.activity = Audio93521.this;
            cacheStateTask.execute();
        }

        // Clears the bound flag and the cache reference called bridge; cacheService itself stays
        // set.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            bridge = null;
        }
    };

    //
    // Blinking of the current time while paused
    //

    private BlinkScheduler blinker = new BlinkScheduler(new Runnable() {
        // Each tick flips the current-time label between visible and invisible, so the time blinks
        // while paused; BlinkScheduler sets the timing. The view check makes ticks before the
        // label is found do nothing.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (isPlaybackEnabled) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                isPlaybackEnabled = !isPlaybackEnabled;
            }
        }
    });

    /**
     * Refreshes the seek bar and time label once a second while playing: it reposts itself only
     * when isPlaying is true, so a pause ends the loop and updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position; the label then reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioCache bridge;
    private CacheStateTask cacheStateTask;

    //
    // Helpers
    //

    private String describeTrack(AudioItem item) {
        // Builds the share text: the title, then album, artist and year that are present, joined
        // with commas inside parentheses, then a space and the URI for URL items; without a title
        // only the URI is used. For title "Song", no album, artist "Band" and year "1999" the body
        // is "Song (Band, 1999)"; with an album "LP" as well it is "Song (LP, Band, 1999)".
        String trackInfo = "";
        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                final String album = item.album;
                final String artistName = item.artist;
                final String year = item.year;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtistName = artistName != null &&
                        artistName.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtistName || hasYear) {
                    trackInfo += title + " (";
                    if (hasAlbum) {
                        trackInfo +=  album;
                        if (hasArtistName) {
                            trackInfo += ", " + artistName;
                        }
                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    } else if (hasArtistName) {
                        trackInfo += artistName;
                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    } else if (hasYear) {
                        trackInfo += year;
                    }
                    trackInfo += ")";
                } else {
                    trackInfo += title;
                }
                if (item.isUrl()) {
                    if (trackInfo.length() > 0) {
                        trackInfo += " ";
                    }
                    trackInfo += item.uri;
                }
            } else {
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackInfo = item.uri;
                }
            }
        }
        // The body is always wrapped in the listening_to string resource, so the result is that
        // template even for a null item.
        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * Second step of setting a track as a system sound. It stores the request code and position;
     * if storage writing is already granted it calls setAudioAs at once and clears the pair.
     * Otherwise it shows an explanation dialog whose OK asks for the permission, or asks directly,
     * and the answer arrives in onRequestPermissionsResult, which reads pendingPermissionCode, so
     * the pair stays set until then.
     */
    private void handleStoragePermission(int requestCode, int id) {
        pendingRequestCode = requestCode;
        pendingPermissionCode = id;
        if (ContextCompat.checkSelfPermission(Audio93521.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio93521.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // In the explanation dialog, OK asks for the permission with the stored code; the
                // negative button, any other button and cancelling all clear the pending pair so a
                // stale position is not reused later.
                showPermissionDialog(getString(
                                R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog,
                                    int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        java.lang.String[] permissions = {
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                        ActivityCompat.requestPermissions(
                                                Audio93521.this, permissions,
                                                pendingRequestCode);
                                        // pendingRequestCode and pendingPermissionCode will
                                        // be reset in onRequestPermissionsResult()
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Fall through
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPermissionCode = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Cancellation is treated the same as a
                                // negative response.
                                pendingRequestCode = -1;
                                pendingPermissionCode = -1;
                            }
                        });
            } else {
                // Permission has not been granted yet. Request it directly.
                java.lang.String[] permissions = {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(Audio93521.this,
                        permissions, requestCode);
            }
        } else {
            // Codes 1 to 3 mean ringtone, notification and alarm, the same numbers as the
            // long-press menu groups in onContextItemSelected.
            switch (requestCode) {
                case 1:
                    setAudioAs(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAudioAs(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAudioAs(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    // Do nothing
                    break;
            }
            pendingRequestCode = -1;
            pendingPermissionCode = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved playlist file, accepting a copy no older
     * than maxAgeMilliSecs; the answer arrives at PlaylistManagerReceiver as a loaded broadcast,
     * or as not-loaded, which leads to expansion. onCreate passes one day (86,400,000 ms), or 0
     * when track info is open or being fetched, and onRestart passes one day.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        // Load the playlist as a background service
        final Intent intent = new Intent(
                Audio93521_PlaylistManager.ACTION_LOAD,
                null, this, Audio93521_PlaylistManager.class);
        intent.putExtra(Audio93521_PlaylistManager.EXTRA_FILENAME,
                SAVED_PLAYLIST_FILENAME);
        intent.putExtra(Audio93521_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Vertical scroll of the info dialog's scroll view; onSaveInstanceState reads it from the view
     * and updateTrackInfoViews restores it after layout, so the description keeps its place across
     * recreation.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the info dialog; for each one that is null or empty, updateTrackInfoViews
     * hides the heading, rule and text together.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched: group 6 sets it before opening the loading dialog,
     * onPrepareDialog reads it to choose the lookup, and it is saved as a parcelable so a
     * recreated activity knows a lookup was under way.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running lookup, kept so cancelling the loading dialog or destroying the activity can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live-stream URI by isNewBadHtml; when they are equal the metadata fetch is
     * skipped and the dialog opens with empty metadata. It is volatile and saved in the instance
     * state.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is open; OK or cancel clears it, and onCreate treats it as a
     * reason to load the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Inflated again each time onCreateDialog builds the info dialog; updateTrackInfoViews and
     * onSaveInstanceState look up its children.
     */
    private View trackInfoView;

    /**
     * Clears the running lookup and its item; every track info result starts so.
     */
    void resetTrackInfoState() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * The info dialog opens at the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Fills the dialog fields for a track. With stream metadata (non-null and not the value
     * MediaItem.empty() returns), a non-empty stream title is added to the item title after a
     * blank line, and the stream text becomes five lines: online or offline from a nonzero status,
     * current and unique listeners, peak listeners, maximum listeners and bitrate. Otherwise only
     * the item title is used and the stream text is empty. Artist, album and year are always
     * cleared, so only title, stream text and description can show.
     */
    private void setTrackInfo(AudioItem item, MediaItem metadata) {
        // Compared by reference with MediaItem.empty(), the same value passed by callers to mean
        // that no metadata was fetched.
        if (metadata != null && metadata != MediaItem.empty()) {
            // Lines are joined with the platform line separator; two in a row leave a blank line
            // between the item title and the stream title.
            String newLine =
                    System.getProperty("line.separator");
            if (metadata.getStreamTitle().length() > 0) {
                trackInfoTitle = 
                        item.title + newLine + newLine + metadata.getStreamTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // Any nonzero status counts as online, zero as offline.
            String connection = metadata.status != 0 ? getString(
                    R.string.metadata_status_online) :
                    getString(R.string.metadata_status_offline);

            trackInfoShoutcast = 
                    connection + newLine + getString(
                    R.string.metadata_current_listeners,
                    metadata.currentListeners,
                    metadata.uniqueListeners) + newLine + getString(
                    R.string.metadata_peak_listeners,
                    metadata.peakListeners) + newLine + getString(
                    R.string.metadata_max_listeners,
                    metadata.maxListeners) + newLine + getString(
                    R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        
        trackInfoDescription = item.description;
    }

    /**
     * Receives a finished lookup's result. The task and pending item are cleared first, so a later
     * cancel of the loading dialog finds no task; the dialog swap is posted to the handler, where
     * the spinner is removed, the fields filled, the scroll reset to the top and the info dialog
     * shown.
     */
    void showTrackInfo(final AudioItem item, final MediaItem metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(LOADING_DIALOG_ID);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * First step when the app may not change system settings: it stores the pending pair and asks
     * the user to open the system write-settings screen, started for result with code 50.
     * onActivityResult checks the grant on return and continues with handleStoragePermission; the
     * negative button or cancelling clears the pair.
     */
    private void handleWriteSettingsPermission(int requestCode, int id) {
        pendingRequestCode = requestCode;
        pendingPermissionCode = id;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // A package URI makes the settings screen open on this app's own
                                // entry.
                                intent.setData(Uri.parse(
                                        "package:com.jaldelio.abuchaarikhwan"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Fall through
                            default:
                                pendingRequestCode = -1;
                                pendingPermissionCode = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancellation is treated the same as a
                        // negative response.
                        pendingRequestCode = -1;
                        pendingPermissionCode = -1;
                    }
                });
    }

    /**
     * Gives the service a newly arrived playlist while keeping its current track. With no service
     * list it just hands the new list over. If the service holds a different object that is not
     * the same playlist, it returns without changes. For the same playlist it points the new copy
     * at the service's track, then copies the playback state and hands the list over with
     * startPosition 0.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.prepareComparison() is called before the comparison below.
                Playlist.prepareComparison();
                // When the service already holds this screen's playlist object, matching is
                // skipped and only the state copy and handoff run.
                if (servicePlaylist != playlist) {
                    if (servicePlaylist.isSamePlaylist(newPlaylist)) {
                        int trackIndex = servicePlaylist.getCurrentIndex();
                        // The service list's index is trusted only when the item there is the
                        // track the service reports; otherwise the service's current item is
                        // searched in the new list, first as an item and then by URI. For example,
                        // index 3 whose item is not the current one leads to a lookup, and if the
                        // new list has the item at 5, 5 becomes current.
                        if (trackIndex == -1 ||
                                !AudioItem.areSameTrack(servicePlaylist.getItem(trackIndex),
                                audioService.getCurrentItem())) {
                            AudioItem serviceItem = audioService.getCurrentItem();
                            if (serviceItem != null) {
                                trackIndex = newPlaylist.indexOfItem(serviceItem);
                                if (trackIndex == -1) {
                                    // Match items at different index positions
                                    trackIndex = newPlaylist.indexOfUri(serviceItem.uri);
                                }
                            } else {
                                trackIndex = -1;
                            }
                        }
                        // -1 or any index outside the new list leaves the new list's own current
                        // index.
                        if (newPlaylist.isValidIndex(trackIndex)) {
                            newPlaylist.setCurrentIndex(trackIndex);
                        }
                    } else {
                        return;
                    }
                }
                // The new copy takes over whether the service is playing, paused or stopped, so
                // the row display matches the service.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * True only when the cache service is bound and a file exists at the path it gives for the
     * URI; CacheStateTask uses it to find entries marked complete whose file is gone.
     */
    private boolean isCached(String uri) {
        return cacheService != null && uri != null && uri.length() > 0 &&
                new File(cacheService.getCachePath(uri)).exists();
    }

    /**
     * Null or empty messages are ignored; otherwise the one reused toast gets the new text and is
     * shown again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio93521.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Finds the total-time view on first use and keeps it; without that view the call does
     * nothing.
     */
    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Colors the control bar. -1 means no color was given: the icon color becomes the foreground
     * color of the toolbar theme, or stays as it was when that theme attribute is unset; any other
     * value is used directly. The indicator color is then a dimmed form of it computed against the
     * toolbar theme, or the same color without one. Play, pause, prev, next and the time and title
     * texts take iconColor; shuffle and repeat take iconActiveColor until the mode icons are
     * redrawn.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            int attrId = R.attr.toolbar_theme;
            int toolbarThemeId = ThemeUtils.getThemeAttrResId(this, attrId);
            if (toolbarThemeId != 0) {
                Context background = ThemeUtils.createThemedContext(this, toolbarThemeId);
                iconColor = ThemeUtils.getForegroundColor(background);
            }
        } else {
            iconColor = accentColor;
        }

        iconActiveColor = iconColor;
        int attrId = R.attr.toolbar_theme;
        int toolbarThemeId = ThemeUtils.getThemeAttrResId(this, attrId);
        if (toolbarThemeId != 0) {
            Context background = ThemeUtils.createThemedContext(this, toolbarThemeId);
            iconActiveColor = ThemeUtils.getDimmedColor(background, iconColor);
        }

        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            // SRC_IN keeps the icon's shape from its alpha and fills it with the given color.
            playIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(iconColor);
        }

        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(iconColor);
        }

        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(iconActiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(iconActiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(iconColor);
        }
    }

    /**
     * Last step of setting a track as a system sound, run once permissions are in place. It needs
     * mounted external storage, a playlist and a valid position with an item; it refuses live
     * streams, and for the ringtone type it also needs a device with telephony, while notification
     * and alarm sounds are allowed on any device. On success it starts SetRingtoneService with the
     * item, the playlist folder and the RingtoneManager type; each refusal shows a long toast.
     */
    private void setAudioAs(int position, int ringtoneType) {
        final String status = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(status)) {
            Toast.makeText(Audio93521.this, getString(
                    R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ?
                        playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Audio93521.this, getString(
                                R.string.unable_to_set_live_stream,
                                ringtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (isPhoneDevice() ||
                            ringtoneType !=
                            RingtoneManager.TYPE_RINGTONE) {
                        // Let the service save the item and set it
                        // as the requested sound.
                        Intent intent = new Intent(
                                Audio93521.this, SetRingtoneService.class);
                        // The service receives the item, the folder it is read from, and the sound
                        // type as extras.
                        intent.putExtra("com.jaldelio.abuchaarikhwan.SetRingtoneService.AUDIO_ITEM", 
                                item);
                        intent.putExtra("com.jaldelio.abuchaarikhwan.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.jaldelio.abuchaarikhwan.SetRingtoneService.RINGTONE_TYPE", 
                                ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(Audio93521.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Audio93521.this, 
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio93521.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Finds the current-time view on first use and keeps it; the blinker and progress updater use
     * the same field.
     */
    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Starts playback at a list position: it sets the playlist's current index, reads the item
     * from the adapter, hands the playlist to the service with auto play off and sends the play
     * action with the track index. Nothing is sent when the adapter has no item there or the
     * service is not connected. If the connection has dropped, the same intent is used to bind
     * again; otherwise the seek bar is refreshed now.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            // The index moves even when nothing is sent later, so the highlighted track follows
            // the click.
            playlist.setCurrentIndex(position);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        final AudioItem item = adapter != null ?
                adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(
                        audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.jaldelio.abuchaarikhwan.extra.TRACK_INDEX", position);
                startService(intent);
                // Dropping the cached title view makes the next updateSeekBar reload the title
                // from the service.
                trackTitleView = null;
                if (!serviceBound) {
                    // Start and bind to the service
                    serviceStarting = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Gives the user-facing name of a RingtoneManager type for toast messages; any other type
     * throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " +
                        ringtoneType);
        }
        return name;
    }

    /**
     * Prepares an expander with this screen's id, source, stored shuffle and repeat modes and
     * class name, builds a playlist from it without loading tracks, stores it as the manager's
     * current playlist, and starts the expand service with the four track resource arrays, the
     * save file and a request to save afterwards. The refresh spinner starts now; the expanded
     * broadcast or an expansion error stops it.
     */
    private void expandPlaylist() {
        // Start a background service that expands the playlist
        final Intent intent = new Intent(
                Audio93521_PlaylistManager.ACTION_EXPAND,
                null, getApplicationContext(), Audio93521_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = PLAYLIST_ID;
        expander.source = PLAYLIST_SOURCE;
        expander.playlistMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        // The manager's current playlist must be set before startService, since the service is
        // started after it and the receiver later reads the result from the same place.
        Audio93521_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra(Audio93521_PlaylistManager.EXTRA_FILES_RES_ID,
                R.array.Audio93521_track_files);
        intent.putExtra(Audio93521_PlaylistManager.EXTRA_TITLES_RES_ID,
                R.array.Audio93521_track_titles);
        intent.putExtra(Audio93521_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
                R.array.Audio93521_track_descriptions);
        intent.putExtra(Audio93521_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
                R.array.Audio93521_track_types);
        intent.putExtra(Audio93521_PlaylistManager.EXTRA_FILENAME,
                SAVED_PLAYLIST_FILENAME);
        intent.putExtra(Audio93521_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
                true);
        startService(intent);

        // Indicate activity in the toolbar
        showRefreshProgress();
    }

    /**
     * Makes this screen's playlist the manager's current one and asks the manager to write it to
     * the saved playlist file; it runs after a load and from onStop when no save or expansion is
     * under way.
     */
    private void requestPlaylistSave() {
        final Intent intent = new Intent(
                Audio93521_PlaylistManager.ACTION_SAVE,
                null, this, Audio93521_PlaylistManager.class);
        intent.putExtra(Audio93521_PlaylistManager.EXTRA_FILENAME,
                SAVED_PLAYLIST_FILENAME);
        Audio93521_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    //
    // Public methods
    //

    @Override
    public final void onTrackClick(int position) {
        // Make sure position is valid
        if (position >= 0) {
            // Negative positions, such as a click on a row that is no longer in the adapter, are
            // dropped before playTrack.
            playTrack(position);
        }
    }

    /**
     * Builds the long-press menu for a valid position. The group id names the action and the item
     * id carries the position, which onContextItemSelected reads back: 6 track info (only when the
     * item exists), 1 ringtone on telephony devices, 2 notification sound, 3 alarm sound and 4
     * share, each behind its allow flag.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    contextMenu.setHeaderTitle(item.title);
                    // Group 6 opens track info; the item id holds the list position rather than a
                    // menu id.
                    contextMenu.add(6, position, 0,
                            R.string.audio_context_menu_track_info);
                } else {
                    contextMenu.setHeaderTitle(
                            R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed) {
                    if (isPhoneDevice()) {
                        contextMenu.add(1, position, 0,
                                R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationAllowed) {
                    contextMenu.add(2, position, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    contextMenu.add(3, position, 0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    contextMenu.add(4, position, 0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names from activity_000_classes are given to the base activity as the parent screens.
     */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Up navigation is offered only when the shared theme helper reports the "material" theme
     * enabled.
     */
    protected boolean isParentReachable() {
        boolean reachable = false;
        if (sharedHelper.isThemeEnabled(this, "material")) {
            reachable = true;
        }
        return reachable;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the write-settings screen (code 50). If settings can now be written
     * and a request is still pending, it moves on to the storage permission step with the stored
     * code and position; if not, the pending pair is dropped. All results also go to the base
     * class.
     */
    protected void onActivityResult(int requestCode, int resultCode,
            Intent intent) {
        switch (requestCode) {
            case 50:
                // Check that the write-settings permission was granted
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 &&
                            pendingPermissionCode != -1) {
                        handleStoragePermission(pendingRequestCode,
                                pendingPermissionCode);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingPermissionCode = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Maps the transport buttons to service actions. Play hands this playlist to the service and
     * plays its current index, or 0 without a playlist; pause and stop send their actions. Prev
     * and next go to the service only while it holds this playlist; otherwise they move the list's
     * own current item and redraw the rows so the highlight follows. Shuffle toggles between the
     * two modes and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Play always hands over this screen's playlist first, so pressing play on
                        // a screen whose list the service does not hold switches the service to
                        // it.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null,
                                Audio93521.this, audioService.getClass());
                        intent.putExtra("com.jaldelio.abuchaarikhwan.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.jaldelio.abuchaarikhwan.extra.PLAYER_TYPE", 0);
                        startService(intent);
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null,
                                Audio93521.this, audioService.getClass()));
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null,
                                Audio93521.this, audioService.getClass()));
                    }
                    break;

                case R.id.prev:
                    // The service's rewind and skip act on its playlist, so they are used only
                    // when that playlist is this one.
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getRewindAction(), null,
                                Audio93521.this, audioService.getClass()));
                    } else if (playlist != null) {
                        // Move to the previous item in the list
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio93521.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getSkipAction(), null,
                                Audio93521.this, audioService.getClass()));
                    } else if (playlist != null) {
                        // Move to the next item in the list
                        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio93521.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.indicator_shuffle:
                    // Any mode other than SEQUENTIAL counts as on, so one tap from it switches to
                    // sequential.
                    if (getShuffleMode() == PlaylistMode.SEQUENTIAL) {
                        setShuffleMode(PlaylistMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(PlaylistMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    final RepeatMode repeatMode = getRepeatMode();
                    // Cycle order: OFF to ONE_TRACK to ALL_TRACKS to OFF, each step stored and
                    // announced by setRepeatMode.
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;

                        default:
                            // Do nothing
                            break;
                    }
                    break;

                default:
                    // Do nothing
                    break;
            }
        }
    }

    /**
     * Dispatches long-press picks by group id, with the item id as the list position; -1 goes to
     * the base class. Groups 1 to 3 start the sound chain, asking for write-settings access first
     * when missing; 4 shares a description; 6 opens the loading dialog that starts the lookup; 11
     * and 12 download a cacheable non-live track with and without auto play; 13 cancels a
     * download; 14 and 15 play; 16 and 17 pause or stop the service's current track; 18 rewinds;
     * 19 deletes the cached file. Known groups report handled even when their checks fail.
     */
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        // The item id is the track position set in onCreateTrackContextMenu, not a resource id.
        final int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            handleStoragePermission(1, position);
                        } else {
                            handleWriteSettingsPermission(1, position);
                        }
                    }
                    handled = true;
                    break;

                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            handleStoragePermission(2, position);
                        } else {
                            handleWriteSettingsPermission(2, position);
                        }
                    }
                    handled = true;
                    break;

                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            handleStoragePermission(3, position);
                        } else {
                            handleWriteSettingsPermission(3, position);
                        }
                    }
                    handled = true;
                    break;

                case 4:
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem itemToShare = playlist.getItem(position);
                            if (itemToShare != null) {
                                String trackInfo = describeTrack(itemToShare);
                                if (trackInfo.length() == 0) {
                                    trackInfo = getString(R.string.listening_to,
                                            ColorUtils.getDisplayName(Audio93521.this, accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                            } else {
                                Toast.makeText(Audio93521.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio93521.this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                    break;

                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // The pending item must be set before showDialog, since
                            // onPrepareDialog reads it to pick and start the lookup.
                            pendingTrackInfoItem = audioItem;
                            showDialog(LOADING_DIALOG_ID);
                        }
                    }
                    handled = true;
                    break;

                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable()) {
                            if (!audioItem.type.isLiveStream()) {
                                // With the cache service bound the download is asked for directly;
                                // otherwise an intent carries the URI and auto-play flag to the
                                // service, which starts it if needed.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri,
                                            false, true);
                                } else {
                                    final Intent intent = new Intent(
                                            "com.jaldelio.abuchaarikhwan.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.jaldelio.abuchaarikhwan.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.jaldelio.abuchaarikhwan.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable()) {
                            if (!audioItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri,
                                            false, false);
                                } else {
                                    final Intent intent = new Intent(
                                            "com.jaldelio.abuchaarikhwan.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.jaldelio.abuchaarikhwan.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.jaldelio.abuchaarikhwan.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;

                case 13:
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    handled = true;
                    break;

                case 14:
                    playTrack(position);
                    handled = true;
                    break;

                case 15:
                    playTrack(position);
                    handled = true;
                    break;

                case 16:
                    if (audioService != null) {
                        if (playlist != null) {
                            final boolean isCurrentPlaylist =
                                    playlist.isSamePlaylist(audioService.getPlaylist());
                            final boolean isAlreadySet =
                                    isCurrentPlaylist && playlist.isCurrentIndex(position);
                            // Pause is sent only when the chosen row is the current track of the
                            // playlist the service holds, so picking another row does not pause
                            // the playing track.
                            if (isCurrentPlaylist && isAlreadySet) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                startService(new Intent(audioService.getPauseAction(), null,
                                        Audio93521.this, audioService.getClass()));
                            }
                        }
                    }
                    handled = true;
                    break;

                case 17:
                    if (audioService != null) {
                        if (playlist != null) {
                            final boolean isCurrentPlaylist =
                                    playlist.isSamePlaylist(audioService.getPlaylist());
                            final boolean isAlreadySet =
                                    isCurrentPlaylist && playlist.isCurrentIndex(position);
                            if (isCurrentPlaylist && isAlreadySet) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                startService(new Intent(audioService.getStopAction(), null,
                                        Audio93521.this, audioService.getClass()));
                            }
                        }
                    }
                    handled = true;
                    break;

                // When the row is the service's current track, playback seeks to 0 and, with the
                // cache bound, the cache entry's size is set to 0; for another row only the size
                // is reset, and only with the cache bound. The rows are redrawn when either
                // happened.
                case 18:
                    if (playlist != null && audioService != null) {
                        boolean changed = false;
                        final boolean isCurrentPlaylist =
                                playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrentTrack =
                                isCurrentPlaylist && playlist.isCurrentIndex(position);
                        if (isCurrentPlaylist && isCurrentTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setSize(
                                        playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            // Reset the stored playback position of this track
                            cacheService.setSize(
                                    playlist.getUri(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            final RecyclerView.Adapter adapter =
                                    recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCached(audioItem.uri);
                            } else {
                                final Intent intent = new Intent(
                                        "com.jaldelio.abuchaarikhwan.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.jaldelio.abuchaarikhwan.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Inflates the control bar, wires the buttons and list, restores the track-info and progress
     * state, then gets the playlist. When no load or expansion is running, an expandable list is
     * loaded through the manager and arrives by broadcast, while any other list is built at once
     * from the resource arrays and shown. When the manager is already busy, only the refresh flags
     * and spinner are set, and the running operation's broadcast brings the list.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio93521_activity_title);
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of replacing
            // it.
            stub.setInflatedId(View.NO_ID);
            View root = stub.inflate();
            if (root == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shufflebutton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shufflebutton != null) {
            shufflebutton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
        // so it skips a layout pass for them.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only an unset accent (-1) is replaced, so a value already held is kept.
        if (accentColor == -1) {
            accentColor = ColorUtils.getAccentColor(Audio93521.this);
        }

        boolean trackInfoRequested = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending lookup or an open info dialog both count as info requested, which
            // later forces a fresh playlist load.
            trackInfoRequested = pendingTrackInfoItem != null ? true : showingTrackInfo;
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
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Cleared on every create, so a playback request from an earlier instance does not carry
        // over.
        pendingRefresh = false;
        // When the manager is idle this instance starts the work itself; otherwise it waits for
        // the broadcast of the work already running.
        if (!Audio93521_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio93521_track_types,
                    R.array.Audio93521_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Load the playlist, allowing a saved copy up to a day old
                long playlistMaxAge = 24 * 60 * 60 * 1000;

                // The default limit is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; with track
                // info involved it becomes 0.
                if (showingTrackInfo || trackInfoRequested) {
                    playlistMaxAge = 0;
                }

                // This will load the playlist as a background service and
                // broadcast a message back to this activity.
                loadPlaylist(playlistMaxAge);
            } else {
                // Build the playlist directly from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = PLAYLIST_ID;
                // loadTracks reads the four parallel resource arrays into the expander and returns
                // the builder used for the rest of the settings.
                Playlist.PlaylistExpander builder = expander.loadTracks(this,
                        R.array.Audio93521_track_files,
                        R.array.Audio93521_track_titles,
                        R.array.Audio93521_track_descriptions,
                        R.array.Audio93521_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.playlistMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // After recreation the restored flags already describe the playlist, so expandability
            // is computed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio93521_track_types,
                        R.array.Audio93521_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The playlist is already being expanded; show the
            // progress indicator.
            if (Audio93521_PlaylistManager.isExpanding(this)) {
                // Only an expansion shows the spinner; a running load shows none.
                showRefreshProgress();
            }
        }

        // While this screen is in front the hardware volume keys change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        Display display = ((WindowManager)this.
            getSystemService(WINDOW_SERVICE)).
            getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 picks the toolbar theme's foreground color; onToolbarSwatchReady later recolors with
        // a contrasting color.
        applyThemeColors(-1);
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's copy, redraws the
     * icon, stores the mode name under PLAYLIST_MODE and shows the message if there is one.
     * Turning shuffle on reshuffles this screen's list and redraws the rows.
     */
    private void setShuffleMode(PlaylistMode mode, String message) {
        if (playlist != null) {
            playlist.playlistMode = mode;
            if (playlist.playlistMode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        Playlist servicePlaylist = audioService != null ? 
            audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = mode;
            if (mode == PlaylistMode.SHUFFLE) {
                // The service list is shuffled again only when there is no local list or
                // isSameOrder reports a different order, so when both fields hold one object it is
                // not shuffled twice.
                if (playlist == null || !servicePlaylist.isSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);

        // Save the current shuffle mode
        final SharedPreferences prefs = getSharedPreferences(
                "com.jaldelio.abuchaarikhwan.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes at once, so the getShuffleMode call in updateShuffleIcon's callers
                // reads the new value from the same preferences file.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sequential, and any other mode, shows the shuffle drawable in the dimmed indicator color;
     * shuffle keeps the present drawable and tints it with the full icon color.
     */
    private void updateShuffleIcon(PlaylistMode mode) {
        final ImageButton shuffleView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(iconActiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(iconActiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and any unknown mode show the plain repeat drawable dimmed; ONE_TRACK shows the
     * repeat-one drawable in full color; ALL_TRACKS shows the plain drawable tinted in full color
     * by the last filter set.
     */
    private void updateRepeatIcon(RepeatMode mode) {
        final ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(iconActiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getColorAttr(
                            this, R.attr.colorPrimary));
                    repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(iconActiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service and on this playlist, redraws the icon and stores the name
     * under REPEAT_MODE, which getRepeatMode reads back first.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        // Save the current repeat mode
        final SharedPreferences prefs = getSharedPreferences(
                "com.jaldelio.abuchaarikhwan.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Builds the two managed dialogs. The info dialog inflates a new view each time and clears
     * showingTrackInfo on OK or cancel. The loading dialog is an indeterminate spinner; cancelling
     * it cancels a running lookup, clears the pending item and removes the dialog so a later show
     * builds it fresh, but only when a task exists.
     */
    protected Dialog onCreateDialog(int whichDialog) {
        Dialog dialog = null;
        switch (whichDialog) {
            case TRACK_INFO_DIALOG_ID:
                trackInfoView = LayoutInflater.from(
                        this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(true).setView(
                        trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog,
                            int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case LOADING_DIALOG_ID:
                // The spinner dialog is built here; onPrepareDialog, not this method, starts the
                // lookup each time it is shown.
                ProgressDialog progDialog = new ProgressDialog(this);
                dialog = progDialog;

                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Without a task the cancel only dismisses the dialog, and the managed
                        // dialog object is kept.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(LOADING_DIALOG_ID);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(whichDialog);
        }
        return dialog;
    }

    /**
     * Inflates the options menu, pins share as an always-shown icon or removes it, and keeps or
     * removes the refresh item. A spinner asked for before the menu existed is shown now that
     * refreshMenuItem is set. The base class receives the inflater and menu last.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh action shows a progress spinner while the playlist
        // is being expanded
        if (needRefreshAction) {
            // The captured item lets later refresh calls swap in the progress view.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels a running lookup and drops the pending item and service reference; the bindings and
     * receivers were already released in onStop.
     */
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * Refresh saves the list position and restarts expansion. Share builds text and opens a send
     * chooser; stop sends the stop action; the submenus set modes without a toast; go-to-current
     * scrolls to the current index when the service holds this playlist and has a track. The two
     * shuffle items are not marked handled, so they also reach the base class.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // Save the current list position
                savePlaylistState();

                expandPlaylist();

                handled = true;
                break;

            case R.id.share:
                String trackInfo = "";
                // Share prefers the service's track title, unless it equals the no-track string,
                // followed by the URI for URL items; without a service track it describes this
                // playlist's current item.
                if (audioService != null && audioService.hasTrack()) {
                    final String track = audioService.getTrackTitle();
                    if (track != null && 
                            track.length() > 0) {
                        String noTrack = getString(R.string.no_track);
                        if (!track.equals(noTrack)) {
                                trackInfo = getString(
                                        R.string.listening_to, track);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isUrl()) {
                        if (trackInfo.length() > 0) {
                            trackInfo += " ";
                        }
                        trackInfo += audioItem.uri;
                    }
                } else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    trackInfo = describeTrack(playlist.getCurrentItem());
                }

                // With no text from either source, the listening-to string is built around the
                // accent color's display name.
                if (trackInfo.length() == 0) {
                    trackInfo = getString(R.string.listening_to,
                            ColorUtils.getDisplayName(Audio93521.this, accentColor));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, 
                    trackInfo);
                startActivity(intent);

                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            Audio93521.this, audioService.getClass()));
                }
                handled = true;
                break;

            // These cases leave handled false, so the base class sees the item too.
            case R.id.shuffle_mode_on:
                setShuffleMode(PlaylistMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(PlaylistMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // The scroll uses this playlist's current index, which matches the service because the
            // check requires the service to hold the same playlist.
            case R.id.goto_current_track:
                if (isPlayingCurrentPlaylist() && audioService.hasTrack()) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(Audio93521.this, R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            default:
                // Do nothing
                break;
        }

        if (handled) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and playback state every time the screen leaves the foreground.
     */
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainedInstance = false;
    }

    /**
     * Fills the info dialog from the trackInfo fields, only while it is showing and its view
     * exists. The title falls back to the no-title string; artist, album, year, stream text and
     * description each show their heading, rule and text when non-empty and hide all three
     * otherwise.
     */
    void updateTrackInfoViews() {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView = 
                        (TextView)trackInfoView.
                            findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && 
                                trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(
                                    getString(R.string.track_has_no_title));
                        }
                    }
                    final View artistHeading =
                        trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine =
                        trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistText =
                        (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null &&
                            trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    final View albumHeading =
                        trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine =
                        trackInfoView.findViewById(R.id.album_line);
                    final TextView albumText =
                        (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null &&
                            trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    final View yearHeading =
                        trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine =
                        trackInfoView.findViewById(R.id.year_line);
                    final TextView yearText =
                        (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null &&
                            trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    final View shoutcastHeading =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine =
                        trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastText =
                        (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null &&
                            trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    final View descriptionHeading =
                        trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine =
                        trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText =
                        (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null &&
                            trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position
                            final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text is laid out;
                                // it is restored only when a description is shown.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
    }

    /**
     * Runs each time showDialog is called. For the info dialog it refreshes the views; for the
     * loading dialog it starts the lookup chosen by the pending item's type, so the lookup starts
     * again whenever the loading dialog is shown.
     */
    protected void onPrepareDialog(int whichDialog, Dialog dialog) {
        super.onPrepareDialog(whichDialog, dialog);

        if (whichDialog == TRACK_INFO_DIALOG_ID) {
            updateTrackInfoViews();
        } else if (whichDialog == LOADING_DIALOG_ID) {
            // Starting the loading dialog decides the lookup: stream metadata for live streams,
            // asset tags for assets, file tags otherwise. With no pending item the dialog
            // closes with a failure toast.
            if (pendingTrackInfoItem != null) {
                // Live streams get a stream metadata fetch; every other item gets a tag read.
                if (pendingTrackInfoItem.type.isLiveStream()) {
                    final String uri = pendingTrackInfoItem.uri;
                    // A URI equal to lastBadHtml skips the fetch and goes to the empty-metadata
                    // branch below.
                    if (isNewBadHtml(uri)) {
                        AudioItem track = pendingTrackInfoItem;
                        pendingTrackInfoItem = track;
                        MetadataFetchTask.AudioLoadCallback callback = new ShowTrackInfoCallback(this, track);
                        trackInfoTask = new MetadataFetchTask(callback);
                        ((MetadataFetchTask)trackInfoTask).execute(uri);
                    } else {
                        // A report for this item already exists, show it now.
                        showTrackInfo(pendingTrackInfoItem, MediaItem.empty());
                    }
                } else {
                    // Non-stream items share one callback, used by both the asset and the file
                    // task.
                    final AudioItem item = pendingTrackInfoItem;
                    pendingTrackInfoItem = item;
                    TrackInfoCallback callback = new Audio93521TrackInfoLoadCallback(this, item);
                    // Assets are opened through AssetManager with the playlist folder in front
                    // when it is set: folder "audio" and URI "a.mp3" open "audio/a.mp3".
                    if (item.isAsset()) {
                        trackInfoTask = new AssetInfoTask(callback);
                        try {
                            String assetPath = item.uri;
                            final String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(
                                    assetPath);
                            ((AssetInfoTask)trackInfoTask).execute(afd);
                        } catch (IOException e) {
                            // When the asset cannot be opened the task state is cleared and an
                            // empty info dialog for the item is posted instead of leaving the
                            // spinner up.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new ShowEmptyTrackInfoTask(this, item));
                            }
                        }
                    } else {
                        trackInfoTask = new FileInfoTask(callback);
                        ((FileInfoTask)trackInfoTask).execute(item.uri);
                    }
                }
            } else {
                // With no pending item the posted TrackInfoFailureTask ends the loading state.
                if (handler != null) {
                    handler.post(new TrackInfoFailureTask(this));
                }
            }
        }
    }

    /**
     * True for a non-null value different from lastBadHtml; null is never new.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown; an unknown repeat mode checks the off entry.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            final SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem shuffleModeItem = shuffleMenu.findItem(getShuffleMode() ==
                        PlaylistMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        final MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            final SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                final RepeatMode repeatMode = getRepeatMode();
                int id;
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

                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                MenuItem repeatModeitem = repeatMenu.findItem(id);
                if (repeatModeitem != null) {
                    repeatModeitem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

   /**
    * Answers the storage request made by handleStoragePermission. For codes 1 to 3 a granted first
    * result runs setAudioAs with the stored position; a cancelled request comes back with empty
    * arrays and does nothing. Other codes go to the base class. The pending pair is cleared in
    * every case, so a denial ends the chain.
    */
   public void onRequestPermissionsResult(int id, String[] permissions,
            int[] grantResults) {
        switch (id) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(id, permissions, grantResults);
                break;
        }
        // Clearing here ends the pending request whatever the answer, so a later long-press starts
        // a fresh one.
        pendingRequestCode = -1;
        pendingPermissionCode = -1;
    }

    /**
     * For an expandable list, refreshes ads and reloads by the manager's saved status: EXPANDED
     * starts a new expansion and SAVED a load accepting a copy up to one day (86,400,000 ms) old;
     * other statuses leave the list.
     */
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            final PlaylistStatus status = Audio93521_PlaylistManager.readStatus(this);
            // The status comes from the manager's stored record, so it reflects work done while
            // this screen was stopped.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that a configuration change keeps an instance; onPause clears the mark.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every value onCreate restores, under the same keys. The scroll offset is read from
     * the dialog's scroll view only while the dialog is showing; otherwise no offset is stored and
     * onCreate uses 0.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll position is copied into trackInfoScrollY as well as the bundle.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                final View scrollView = 
                    trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback and cache services and registers three receivers, each guarded so a
     * repeated onStart does not bind or register twice; onStop undoes each and clears the fields.
     * The playback receiver accepts only senders holding the app's player-state permission, and
     * the other two are registered without one. The seek bar is refreshed last and stays disabled
     * while no service is connected.
     */
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Start and bind to the service
        if (!serviceBound) {
            // serviceStarting covers the time before onServiceConnected, in which serviceBound is
            // still false.
            if (!serviceStarting) {
                serviceStarting = true;
                Intent intent = new Intent("com.jaldelio.abuchaarikhwan.audio.action.START",
                        null, this, AudioService.class);
                intent.putExtra("com.jaldelio.abuchaarikhwan.extra.PLAYER_TYPE", 0);
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // The cache service is bound without being started, so it lives while this binding exists.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // The filter covers state, now-playing text, position, track changes and errors from the
        // playback service.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.jaldelio.abuchaarikhwan.broadcast.STATE_CHANGED");
            filter.addAction("com.jaldelio.abuchaarikhwan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.jaldelio.abuchaarikhwan.broadcast.POSITION_CHANGED");
            filter.addAction("com.jaldelio.abuchaarikhwan.broadcast.TRACK_CHANGED");
            filter.addAction("com.jaldelio.abuchaarikhwan.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter, "com.jaldelio.abuchaarikhwan.permission.PLAYER_STATE", null);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.jaldelio.abuchaarikhwan.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.jaldelio.abuchaarikhwan.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    Audio93521_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
            filter.addAction(Audio93521_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(Audio93521_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
            filter.addAction(Audio93521_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(Audio93521_PlaylistManager.BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Without a connected service this just disables the bar; the connection callback
        // refreshes it again.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the cache task, unbinds both services, unregisters the receivers and clears their fields so
     * onStart creates them again, drops cached views and stops the spinner.
     */
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio93521_PlaylistManager.isSavingOrExpanding(this)) {
                requestPlaylistSave();
            }
        }

        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        // A bind still waiting (serviceStarting) is also released here, so the next onStart binds
        // afresh.
        if (serviceBound || serviceStarting) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarting = false;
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

        // Dropping these views makes the next refresh look them up again in the current layout.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    protected void onUserLeaveHint() {
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; back and
     * outside touches go to the cancel listener.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(Audio93521.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Stores the first fully visible row under listIndex, plus the playback state name and current
     * index when a playlist exists, in this activity's private preferences; refreshPlaylistView
     * scrolls back to listIndex.
     */
    private void savePlaylistState() {
        // Save the current list position so that it can be
        // restored later
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.
                    findFirstCompletelyVisibleItemPosition();
            // No fully visible row (-1) is stored as 0, the top of the list.
            if (firstVisibleItem == android.widget.ListView.INVALID_POSITION) {
                firstVisibleItem = 0;
            }
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    // Save the playlist state too
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when both exist and the service holds the same playlist as this screen, whether
     * playing, paused or stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The pause button shows only when playback runs and the service holds this playlist; in every
     * other case play shows instead.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        final boolean showPause = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reacts to playback broadcasts only while the service holds this screen's playlist, so
     * another playlist's events leave these controls alone. State changes update the title,
     * buttons, seek bar and blinking, then redraw every row; position changes move the bar;
     * now-playing text sets the title; errors show their message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String event = intent.getAction();
            
            // Every event is checked against the service's current playlist at arrival time.
            if (isPlayingCurrentPlaylist()) {
                if ("com.jaldelio.abuchaarikhwan.broadcast.STATE_CHANGED".equals(
                        event)) {
                    String state = intent.getStringExtra(
                            "com.jaldelio.abuchaarikhwan.extra.STATE");
                    intent.getIntExtra(
                            "com.jaldelio.abuchaarikhwan.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold a PlaybackState constant name; valueOf throws for
                    // null or any other text.
                    PlaybackState playbackState = PlaybackState.valueOf(state);
                    switch (playbackState) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null &&
                                    currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null &&
                                    currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;

                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null &&
                                    currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // When stopped, a title other than the no-track string is blanked.
                            if (statusText != null) {
                                String noTrackString = getString(R.string.no_track);
                                if (!statusText.equals(noTrackString)) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        default:
                            // Do nothing
                            break;
                    }
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.jaldelio.abuchaarikhwan.broadcast.POSITION_CHANGED".equals(
                        event)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra(
                                "com.jaldelio.abuchaarikhwan.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.jaldelio.abuchaarikhwan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(event)) {
                    String value = intent.getStringExtra(
                            "com.jaldelio.abuchaarikhwan.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no-track string; while stopped, new text is blanked
                    // unless the current title already is the no-track string.
                    if (value == null || value.length() == 0) {
                        value = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            PlaybackState playbackState = audioService.getPlaybackState();
                            if (playbackState == PlaybackState.Stopped) {
                                if (statusText != null) {
                                    String noTrackString = getString(R.string.no_track);
                                    if (!statusText.equals(noTrackString)) {
                                        value = "";
                                    }
                                }
                            }
                        }
                    }
                    setTrackTitle(value);
                    
                } else if ("com.jaldelio.abuchaarikhwan.broadcast.TRACK_CHANGED".equals(event)) {
                } else if ("com.jaldelio.abuchaarikhwan.broadcast.ERROR".equals(event)) {
                    String errorMessage = intent.getStringExtra(
                            "com.jaldelio.abuchaarikhwan.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Applies the manager's results. A loaded or expanded playlist comes from the manager's
     * current playlist, takes the stored modes, is synced into the service and shown, and is given
     * to the service again when it had no list or the same one; a load also saves it and refreshes
     * the seek bar and blinking. A failed load starts an expansion, and an expansion ends or errs
     * by stopping the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (Audio93521_PlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // Playback service needs copy of new playlist reference
                boolean alreadyPlaying = audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist(playlist));

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.PlaylistMode playlistMode = getShuffleMode();

                // alreadyPlaying was computed against the previous playlist, before the field is
                // replaced just below.
                Playlist targetPlaylist = Audio93521_PlaylistManager.getCurrentPlaylist();

                if (targetPlaylist != null) {
                    playlist = targetPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;

                    // syncServicePlaylist matches the service's track in the new list before the
                    // handoff.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save the loaded playlist
                    requestPlaylistSave();

                    // The second handoff makes the service hold exactly this object even when the
                    // sync returned early.
                    if (alreadyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();

                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        // Blink the current time while paused
                        if (audioService.getPlaybackState() == PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if (Audio93521_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // No usable saved copy, so the list is built from the resources again.
                expandPlaylist();
            } else if (Audio93521_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                // Playback service needs copy of new playlist reference
                boolean alreadyPlaying = audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist(playlist));

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.PlaylistMode playlistMode = getShuffleMode();

                Playlist targetPlaylist = Audio93521_PlaylistManager.getCurrentPlaylist();

                if (targetPlaylist != null) {
                    playlist = targetPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (alreadyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Turn off the progress animation in the action bar
                hideRefreshProgress();
            } else if (Audio93521_PlaylistManager.BROADCAST_PLAYLIST_SAVED.equals(action)) {
            } else if (Audio93521_PlaylistManager.BROADCAST_ERROR.equals(action)) {
                String statusName = intent.getStringExtra(Audio93521_PlaylistManager.EXTRA_STATUS);
                if (statusName != null) {
                    // The status extra must be a PlaylistStatus name; only ERROR_EXPANDING stops
                    // the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Walks the playlist in the background and checks cache entries. An entry marked complete is
     * marked incomplete unless keep-cached is on and its file exists. With the playback service
     * connected, queued entries are downloaded when auto-download is enabled, a playing or
     * streaming mark on any track but the service's current one becomes stopped, and the current
     * track gets streaming, playing or paused from the service. Without it only the completion
     * check runs.
     */
    final class CacheStateTask extends AsyncTask {

        Audio93521 activity;

        @Override
        protected final Object doInBackground(Object[] arg) {
            boolean refreshRequired = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Both settings are read once per run, so a change during the walk applies from
                // the next run.
                boolean shouldClearCacheSetting = CacheSettings.isKeepCached();
                boolean shouldQueueCacheSetting = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem activeItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem listItem = activity.playlist.getItem(i);
                        if (listItem != null) {
                            final String uri = listItem.uri;
                            boolean sameTrack = listItem.isSameTrack(activeItem);
                            if (activity.cacheService.contains(uri)) {
                                // Mark the track as not downloaded when its
                                // cached file is missing
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // For example, with keep-cached off every complete entry is marked
                                // incomplete; with it on, only entries whose file is missing are.
                                if (cacheItem.complete) {
                                    if (!shouldClearCacheSetting || 
                                            !activity.isCached(uri)) {
                                        activity.cacheService.setComplete(uri, false);
                                        refreshRequired = true;
                                    }
                                }
                                CacheState cacheState = cacheItem.state;
                                if (shouldQueueCacheSetting && 
                                        cacheState == CacheState.QUEUED) {
                                    // Download it
                                    if (listItem.isCacheable() && !listItem.type.isLiveStream()) {
                                        activity.cacheService.download(listItem.uri,
                                                false, false);
                                    }
                                } else if (cacheState == CacheState.PLAYING ||
                                        cacheState == CacheState.STREAMING) {
                                    // Only the service's current track in this playlist may keep a
                                    // playing or streaming mark.
                                    if (!isCurrentPlaylist || !sameTrack) {
                                        activity.cacheService.setStatus(uri, CacheState.STOPPED);
                                        refreshRequired = true;
                                    }
                                }
                            }
                            // The mark set here follows the service's state: streaming or playing
                            // while it plays, paused while paused, and no change when stopped.
                            if (isCurrentPlaylist) {
                                if (sameTrack) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService.setStatus(uri, CacheState.STREAMING);
                                            refreshRequired = true;
                                        } else {
                                            activity.cacheService.setStatus(uri, CacheState.PLAYING);
                                            refreshRequired = true;
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setStatus(uri, CacheState.PAUSED);
                                        refreshRequired = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Check the cache store for files that are marked
                    // as downloaded, and mark them as not downloaded if
                    // they do not exist.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem listItem = activity.playlist.getItem(i);
                        if (listItem != null) {
                            final String uri = listItem.uri;
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                final boolean downloaded = cacheItem.complete;
                                if (downloaded) {
                                    if (!shouldClearCacheSetting ||
                                            !activity.isCached(uri)) {
                                        activity.cacheService.setComplete(uri, false);
                                        refreshRequired = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return refreshRequired;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object refreshRequired) {
            // A cancelled run does not touch the list; otherwise the boxed result from
            // doInBackground decides whether all rows are redrawn.
            if (!isCancelled()) {
                if ((Boolean)refreshRequired) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates the adapter on the first call and otherwise points it at the current playlist, then
     * scrolls to the stored listIndex. A pending refresh plays track 0 when the service is
     * stopped, or paused on another playlist, and is cleared either way, provided both playlist
     * and service exist.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(Audio93521.this, Audio93521.this,
                        Audio93521.this, playlist, R.layout.audio_list_row_audio93521));
            } else {
                final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            final SharedPreferences prefs = Audio93521.this.getPreferences(
                    Context.MODE_PRIVATE);
            int listIndex = 0;
            if (prefs != null) {
                listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Needs both the playlist and the service; if either is missing the flag stays set for
            // onServiceConnected.
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean isCurrentPlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() &&
                        !isCurrentPlaylist)) {
                    // Start playback from the first track
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * Reads the stored REPEAT_MODE name, with OFF when the key is absent; valueOf throws on a
     * stored name that is not a RepeatMode. If no value is read, the playlist's mode, then the
     * service's, then OFF are used.
     */
    private Playlist.RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;

        final SharedPreferences prefs = getSharedPreferences(
                "com.jaldelio.abuchaarikhwan.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = RepeatMode.valueOf(prefs.getString(
                "REPEAT_MODE", RepeatMode.OFF.name()));
        }

        // Order of fallbacks: this playlist, then the service, then OFF.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same scheme for PLAYLIST_MODE, with SEQUENTIAL when the key is absent.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        PlaylistMode shuffleMode = null;

        final SharedPreferences prefs = getSharedPreferences(
                "com.jaldelio.abuchaarikhwan.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = PlaylistMode.valueOf(prefs.getString(
                "PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.playlistMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getPlaylistMode();
            } else {
                shuffleMode = PlaylistMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.jaldelio.abuchaarikhwan.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.jaldelio.abuchaarikhwan.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Puts the indeterminate spinner in the refresh item when it exists; otherwise sets
     * progressRunning so onCreateOptionsMenu shows it once the menu is built.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressRunning = false;
        } else {
            progressRunning = true;
        }
    }

    /**
     * Restores the plain refresh item and drops any spinner request still waiting for the menu.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressRunning = false;
    }

    /**
     * Finds the seek bar again and syncs it with the service when the service holds this playlist:
     * the maximum is the duration, position and both time labels are set (-1 reads 0:00), the
     * title is reloaded if its view was dropped, the one-second updater starts while playing, and
     * the play and pause buttons follow. Otherwise the bar is disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // A null title view means playTrack or onStop dropped it, which is the signal
                    // to take the title from the service.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each refresh; it seeks only on user drags, so
                // programmatic progress updates do not seek.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // A drag still moves the time label when the service holds another
                        // playlist, but the seek is sent only for this one.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    // Seek to the appropriate position
                                    // within the current audio track
                                    audioService.seekTo(progress);
                                }
                                // Update the displayed progress time
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Stores the text in statusText as well as the view, so the title is saved and restored with
     * the instance state.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * When a toolbar swatch color arrives (-1 means none) the control bar takes it as background;
     * the icons are then recolored with the contrasting color, and -1 there selects the toolbar
     * theme's foreground color.
     */
    protected void onToolbarSwatchReady(int swatchColor, int contrastingColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            final LinearLayout musicControls = (LinearLayout)findViewById(
                    R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(contrastingColor);
    }

    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Before API level M no permission is needed, so this is true; from M on
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean haveSetting = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            haveSetting = Settings.System.canWrite(Audio93521.this);
        }

        return haveSetting;
    }

    /**
     * A missing telephony manager counts as a phone, as does any phone type but none; only a
     * device reporting PHONE_TYPE_NONE is refused a ringtone.
     */
    private boolean isPhoneDevice() {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return manager == null ||
                manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

}
