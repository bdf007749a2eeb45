/*
 * Shows one audio playlist with a control bar (play, pause, previous, next, shuffle, repeat, seek
 * bar) and a per-track context menu, and drives playback through a bound AudioService by sending
 * it start-service intents. The playlist is built at once from parallel resource arrays, or, when
 * those tracks need expanding, a playlist manager service loads or expands it and reports back by
 * broadcast. onStart binds the player and cache services and registers three receivers, and onStop
 * undoes each of them. The shuffle and repeat modes live in shared preferences, which the buttons,
 * menus and playlist loads all read. Setting a track as a system sound first checks write-settings
 * access and then storage permission, and the pending request is carried between those steps in
 * two fields.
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

import java.io.File;
import java.io.IOException;

/**
 * Implements the control-bar click listener and the adapter's row-tap and row long-press
 * callbacks, so the PlaylistAdapter created in refreshPlaylistView reports taps and context-menu
 * requests straight back to this activity.
 */
public class Audio93518 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; each value is stored
     * and read under the same key, so changing one side alone loses that value when the activity
     * is recreated.
     */
    private static final String LAST_BAD7_HTML_STATE_KEY = "LastBad7Html";
    private static final String GETTING_TRACKINFO_STATE_KEY = "GettingTrackInfo";
    private static final String SHOWING_TRACKINFO_STATE_KEY = "ShowingTrackInfo";
    private static final String TRACKINFO_SCROLLY_STATE_KEY = "TrackInfoScrollY";
    private static final String TRACKINFO_TITLE_STATE_KEY = "TrackInfoTitle";
    private static final String TRACKINFO_ALBUM_STATE_KEY = "TrackInfoAlbum";
    private static final String TRACKINFO_ARTIST_STATE_KEY = "TrackInfoArtist";
    private static final String TRACKINFO_YEAR_STATE_KEY = "TrackInfoYear";
    private static final String TRACKINFO_SHOUTCAST_STATE_KEY = "TrackInfoShoutcast";
    private static final String TRACKINFO_DESCRIPTION_STATE_KEY = "TrackInfoDescription";
    private static final String START_PROGRESS_STATE_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";

    /**
     * Request code passed to startActivityForResult for the system write-settings screen;
     * onActivityResult matches on it to resume a pending sound assignment.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * Shared by every instance; only isParentReachable uses it, to ask whether the "material"
     * theme is enabled.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
    private static boolean defaultFlag = true;

    /**
     * -1 means not yet resolved; onCreate replaces it with ColorUtils.getAccentColor, and both
     * share paths pass it to ColorUtils.getDisplayName when they have no track text.
     */
    int accentColor = -1;
    /**
     * Last text written through setTrackTitle; it is saved and restored across recreation, and the
     * stop and now-playing handlers compare it with the no_track string to decide whether to blank
     * the title.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and row position waiting on a permission
     * step; -1 means nothing is pending. startSetSound and requestWriteSettings set both together,
     * and every decline, cancel or finished request resets both to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private Toast toast = null;
    /**
     * Tints for the control bar. applyTheme recomputes both, making inactive a dimmed form of
     * active when a toolbar theme exists, and the shuffle and repeat icons switch between them to
     * show whether their mode is on.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    private View trackInfoView;
    /**
     * Contents of the track-info dialog (id 2), filled by fillTrackInfo or the TrackInfoCallback
     * and read in onPrepareDialog, where a null or empty field hides its row; they are all saved
     * in the instance state so a dialog open during rotation is rebuilt with the same text and
     * scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while the progress dialog (id 3) is up; onPrepareDialog
     * reads it to choose the fetch, and it is saved as a parcelable so onCreate can tell a fetch
     * was under way.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask metadataTask;
    /**
     * Uri of the last live stream whose stats fetch failed with an HTTP or not-stats error;
     * written from the fetch error callback and compared by isNewHtml, so asking for that same
     * stream again shows the dialog without a new fetch.
     */
    volatile String lastBadHtml;
    /**
     * The list shown in the RecyclerView. It may or may not be the same object the service holds;
     * isSamePlaylist checks decide whether a control acts on the service or only moves this list's
     * cursor, and a manager broadcast replaces the whole object.
     */
    private Playlist playlist;
    /**
     * True when the track resources must be expanded by the playlist manager instead of being
     * built in place; onCreate, onRestart and onStop use it to decide whether to talk to the
     * manager.
     */
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioCache cacheConnection;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives; onStart checks both so it never binds twice, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean serviceBinding = false;
    /**
     * When true, the next refreshPlaylistView or player connection starts track 0; onCreate sets
     * it to false.
     */
    private boolean pendingRefresh;
    /**
     * The toolbar refresh item, or null before the menu is built or when the refresh action was
     * removed; showRefreshProgress falls back to refreshProgressPending while it is null.
     */
    private MenuItem refreshItem;
    /**
     * Set when progress was asked for before the menu existed; onCreateOptionsMenu shows the
     * spinner once refreshItem is found. It is saved in the instance state.
     */
    private boolean refreshProgressPending;
    private boolean retaining; // true after onRetainCustomNonConfigurationInstance() until the next onPause()
    /**
     * Keeps the refresh entry in the options menu; onCreate sets it only for an expandable
     * playlist, and it is saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Switches for the per-track context-menu entries and the toolbar share action; each is
     * checked again when its chosen item is handled, not only when the menu is built.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;
    /**
     * True while the track-info dialog is meant to be open; its OK button and cancel listener
     * clear it. It gates the dialog fill in onPrepareDialog, the scroll capture in
     * onSaveInstanceState, and makes onCreate pass a max age of 0 to the playlist load.
     */
    boolean showingTrackInfo;

    /**
     * Service references taken from the local binders; each is null until its connection callback
     * runs, which is why almost every use is guarded.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Background pass that syncs cache entries with playback; a new one starts each time the cache
     * service connects, and onStop cancels it.
     */
    private CacheStatusTask cacheStatusTask;
    /**
     * Visibility the next blink tick applies to the current-time view; blinkRunnable flips it on
     * every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so its posts run dialog
     * changes on the UI thread even when a task callback calls them.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;


    /**
     * Row taps from the adapter; a negative position is ignored, any other starts that row through
     * playTrack.
     */
    @Override
    public void onTrackClick(int position) {

        if (position >= 0) // ignore invalid positions
            playTrack(position);
    }

    /**
     * Builds the long-press menu for one row. The group id names the action (1 ringtone, 2
     * notification, 3 alarm, 4 share, 6 track info) and the item id carries the row position,
     * which onContextItemSelected decodes; nothing is added for an invalid index or a missing
     * playlist.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {

        if (playlist == null)
            return;

        if (!playlist.isValidIndex(position))
            return;



        AudioItem item = playlist.getItem(position);

        // A valid index can still yield a null item; the menu then gets the generic title and no
        // track-info entry, but the sound and share entries are still added.
        if (item != null) {

            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {

            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs a phone-capable device; isPhoneCapable counts a missing
        // telephony service as capable.
        if (ringtoneMenuEnabled && isPhoneCapable())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

        if (notificationMenuEnabled)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

        if (alarmMenuEnabled)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

        if (shareMenuEnabled)
            menu.add(4, position, 0, R.string.audio_context_menu_share);


    }

    /**
     * Dispatches control-bar buttons by view id. Play, pause and stop are sent to the service as
     * start intents built from the service's own action strings; previous and next reach the
     * service only when it holds this playlist, otherwise they just move this list's cursor and
     * redraw the rows.
     */
    @Override
    public void onClick(View view) {

        if (view != null) {

            int viewId = view.getId();

            if (viewId == R.id.play) {

                // The service is given this playlist before the play intent, so the track-index
                // extra counts rows of this list; startPosition is reset to 0 as well.
                if (audioService != null) {

                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    // Plays the list's current index, or index 0 when there is no playlist; this
                    // button always sends player type 0.
                    int position = playlist != null ? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("com.jaldelio.abuchaarikhwan.extra.TRACK_INDEX", position);
                    serviceIntent.putExtra("com.jaldelio.abuchaarikhwan.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                }

            } else if (viewId == R.id.pause) {

                if (audioService != null) {

                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }

            } else if (viewId == R.id.stop) {

                if (audioService != null) {

                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }

            } else if (viewId == R.id.prev) {

                // When the service holds this playlist the rewind goes to it; otherwise only the
                // local cursor moves and notifyDataSetChanged redraws the new current row. With no
                // playlist a toast reports it.
                if (isCurrentPlaylistPlaying()) {

                    Intent serviceIntent = new Intent(audioService.getRewindAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);

                } else {

                    if (playlist != null) {

                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();

                    } else {

                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                }

            } else if (viewId == R.id.next) {

                if (isCurrentPlaylistPlaying()) {

                    Intent serviceIntent = new Intent(audioService.getSkipAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);

                } else {

                    if (playlist != null) {

                        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {

                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                }

            } else if (viewId == R.id.indicator_shuffle) {

                // Toggles shuffle by reading the saved mode from preferences, so the button flips
                // whatever was last stored, even if it was changed from the options menu.
                Playlist.PlaylistMode mode = loadPlaylistMode();

                if (mode == Playlist.PlaylistMode.SEQUENTIAL) {

                    setPlaylistMode(Playlist.PlaylistMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));

                } else {

                    setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }

            } else if (viewId == R.id.indicator_repeat) {

                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; each step saves
                // the new mode and shows a toast naming it.
                Playlist.RepeatMode mode = loadRepeatMode();

                switch (mode) {

                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Decodes the entries built by onCreateTrackContextMenu: the group id picks the action and the
     * item id carries the row position. An item id of -1 or an unknown group goes to the base
     * class. Groups 11 to 19 handle downloads, cancelling, playback and cached files for the row.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int position = item.getItemId();

        if (position == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {

            case 1: // ringtone

                if (ringtoneMenuEnabled) {

                    // On API 23 and later a system sound can only be set with write-settings
                    // access. When it is missing, requestWriteSettings stores the type and row,
                    // and onActivityResult resumes through startSetSound once access is granted.
                    if (canWriteSettings()) {

                        startSetSound(1, position);

                    } else {

                        requestWriteSettings(1, position);
                    }
                }

                break;

            case 2: // notification

                if (notificationMenuEnabled) {

                    if (canWriteSettings()) {

                        startSetSound(2, position);

                    } else {

                        requestWriteSettings(2, position);
                    }
                }

                break;

            case 3: // alarm

                if (alarmMenuEnabled) {

                    if (canWriteSettings()) {

                        startSetSound(3, position);

                    } else {

                        requestWriteSettings(3, position);
                    }
                }

                break;

            // Shares plain text describing the row through an ACTION_SEND chooser. If that text is
            // empty, a listening_to message built from ColorUtils.getDisplayName for the accent
            // colour is used instead. A missing item or playlist shows a toast, and nothing is
            // shared.
            case 4: // share sound

                if (shareMenuEnabled) {

                    Intent intent = null;
                    String status = null;

                    if (playlist != null) {

                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {

                            status = nowPlayingText(audioItem);

                            if (status.length() == 0) {

                                String name = ColorUtils.getDisplayName(this, accentColor);
                                status = getString(R.string.listening_to, name);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, status);

                        } else {

                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }

                    } else {

                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                        startActivity(intent);
                }

                break;

            // Stores the item and shows the progress dialog (id 3); onPrepareDialog for that id
            // then starts the right metadata fetch.
            case 6: // track info

                if (playlist != null) {

                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {

                        audioItem.type.isLiveStream();

                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }

                break;

            // Queues a download of the row with autoplay on; live streams and items that are not
            // cacheable are skipped. With the cache service bound it is called directly; otherwise
            // the same request goes out as a DOWNLOAD start intent carrying the uri and autoplay
            // extras, which also starts the service.
            case 11:

                if (playlist != null) {

                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {

                        boolean cacheable = audioItem.isCacheable()
                                && !audioItem.type.isLiveStream();

                        if (cacheable) {

                            if (audioCacheService != null) {

                                audioCacheService.download(audioItem.uri,
                                        false, true);
                            } else {

                                Intent intent = new Intent(
                                        "com.jaldelio.abuchaarikhwan.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra(
                                        "com.jaldelio.abuchaarikhwan.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra(
                                        "com.jaldelio.abuchaarikhwan.extra.AUTOPLAY",
                                        true);

                                startService(intent);
                            }
                        }
                    }
                }

                break;

            // Same as the previous group but with autoplay off, so the file is only fetched.
            case 12:

                if (playlist != null) {

                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {

                        boolean cacheable = audioItem.isCacheable()
                                && !audioItem.type.isLiveStream();

                        if (cacheable) {

                            if (audioCacheService != null) {

                                audioCacheService.download(audioItem.uri,
                                        false, false);

                            } else {

                                Intent intent = new Intent(
                                        "com.jaldelio.abuchaarikhwan.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra(
                                        "com.jaldelio.abuchaarikhwan.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra(
                                        "com.jaldelio.abuchaarikhwan.extra.AUTOPLAY",
                                        false);

                                startService(intent);

                            }
                        }
                    }
                }

                break;

            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:

                if (playlist != null && audioCacheService != null) {

                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {

                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }

                break;

            // Both groups start the row through playTrack.
            case 14:

                playTrack(position);
                break;

            case 15:

                playTrack(position);
                break;

            // Acts only when the row is the current track of the playlist the service holds;
            // autoplay is turned off before the pause intent is sent.
            case 16: // pause

                if (audioService != null && playlist != null) {

                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);

                    if (isCurrent) {

                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(serviceIntent);
                    }

                }

                break;

            // Same guard as pause: only the current track of the service's playlist can be stopped
            // from its row.
            case 17: // stop

                if (audioService != null && playlist != null) {

                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);

                    if (isCurrent) {

                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }

                break;

            // Resets the row to its start. For the current track the player seeks to 0 and the
            // list is always redrawn; for any row the cached size for its uri is set to 0 when the
            // cache service is bound. Example: a non-current row with the cache unbound changes
            // nothing and skips the redraw.
            case 18:

                if (audioService != null && playlist != null) {

                    boolean notify;
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);

                    if (isCurrent) {

                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                            audioCacheService.setSize(playlist.getUri(position), 0);

                        notify = true;

                    } else {

                        if (audioCacheService != null) {

                            audioCacheService.setSize(playlist.getUri(position), 0);
                            notify = true;

                        } else {

                            notify = false;
                        }
                    }

                    if (notify) {

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }

                break;

            // Deletes the row's cached file, calling the service directly when bound, or else
            // sending a DELETE start intent with the uri.
            case 19: {

                if (playlist != null) {

                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {

                        if (audioCacheService != null) {

                            audioCacheService.deleteCached(
                                    audioItem.uri);

                        } else {

                            Intent intent = new Intent(
                                    "com.jaldelio.abuchaarikhwan.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);

                            intent.putExtra(
                                    "com.jaldelio.abuchaarikhwan.extra.FROM_URI",
                                    audioItem.uri);

                            startService(intent);
                        }
                    }
                }

                break;
            }

            default:

                return super.onContextItemSelected(item);
        }

        // Every recognised group counts as handled, even when its guard led to no action.
        return true;
    }

    /**
     * Builds the control bar and list and restores dialog state, then picks how to get the
     * playlist. If the manager is idle, an expandable list is loaded from the saved JSON file, and
     * a fixed list is built at once from resource arrays. If the manager is already busy, this
     * activity waits for its broadcast and only shows refresh progress when it is expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio93518_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {

            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the layout's own id on the inflated control bar, so later lookups of
            // R.id.music_controls find it.
            stub.setInflatedId(View.NO_ID);
            View controlBar = stub.inflate();

            // If inflation returns nothing the stub is hidden, so the missing bar takes no space.
            if (controlBar == null) {

                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields that updatePlayPauseButtons also fills
        // lazily, so whichever runs first does the lookup.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);

        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);

        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // recyclerView is used without null checks here and in many other methods, so the layout
        // must provide R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when a fetch was in progress or the info dialog was open before recreation; it
        // makes the load below use a max age of 0.
        boolean haveTrackInfo = false;

        if (accentColor == -1)
            accentColor = ColorUtils.getAccentColor(this);

        // Restores the fields written in onSaveInstanceState; managed dialogs are re-shown by the
        // platform, which calls onPrepareDialog again with these values.
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACKINFO_STATE_KEY);

            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML_STATE_KEY);

            trackInfoItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACKINFO_STATE_KEY);
            haveTrackInfo = trackInfoItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString(TRACKINFO_TITLE_STATE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACKINFO_ALBUM_STATE_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACKINFO_ARTIST_STATE_KEY);
            trackInfoYear = savedInstanceState.getString(TRACKINFO_YEAR_STATE_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACKINFO_SHOUTCAST_STATE_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACKINFO_DESCRIPTION_STATE_KEY);

            trackInfoScrollY = savedInstanceState.getInt(TRACKINFO_SCROLLY_STATE_KEY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);

            // Only a saved non-null title is pushed to the view; otherwise the layout's default
            // text stays.
            if (statusText != null)
                setTrackTitle(statusText);

            refreshProgressPending = savedInstanceState.getBoolean(START_PROGRESS_STATE_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
        }

        // A recreated activity never inherits a pending start of track 0.
        pendingRefresh = false;

        // isLoadingOrExpanding stops a second load from being started while a request from an
        // earlier instance is still running.
        if (!Audio93518_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio93518_track_types,
                    R.array.Audio93518_track_files);

            if (playlistExpandable) {

                needRefreshAction = true;

                // Example: a plain start passes 86,400,000 ms (24 × 60 × 60 × 1000) as the
                // manager's max-age extra; if track info was open or being fetched before
                // recreation, 0 is passed instead.
                long maxAge = showingTrackInfo || haveTrackInfo ? 0 : 86400000; // 1 day
                startPlaylistLoad(maxAge);

            } else {

                // Builds the playlist in place from four parallel resource arrays (files, titles,
                // descriptions, types), tags it with a fixed id and this activity's class name,
                // and takes both modes from preferences; startPlaylistExpand uses the same id.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio93518/playlist_525337_550641_93518";

                Playlist.PlaylistExpander expander = builder.loadTracks(this,
                        R.array.Audio93518_track_files,
                        R.array.Audio93518_track_titles,
                        R.array.Audio93518_track_descriptions,
                        R.array.Audio93518_track_types);

                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.playlistMode = loadPlaylistMode();
                expander.repeatMode = loadRepeatMode();
                expander.activityClassName = getClass().getName();
                playlist = expander.build();

                refreshPlaylistView();
            }

        } else {

            // the playlist manager is running

            if (savedInstanceState == null) {

                // Only a fresh start recomputes these flags; after recreation the saved values are
                // kept.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio93518_track_types,
                        R.array.Audio93518_track_files);
            }

            // see if it's expanding so we can show refresh progress
            if (Audio93518_PlaylistManager.isExpanding(this)) {

                // showRefreshProgress defers the spinner if the menu has not been built yet.
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout bannerContainer = (LinearLayout)findViewById(R.id.contentAdLayout);

        AdManager.loadContentAd(this, bannerContainer);

        WindowManager wm = ((WindowManager)getSystemService(WINDOW_SERVICE));
        Display display = wm.getDefaultDisplay();

        if (display != null)
            lastRotation = display.getRotation();

        // -1 makes applyTheme use the toolbar theme's foreground colour rather than a given
        // colour.
        applyTheme(-1);
    }

    /**
     * Inflates the list menu, then shows or removes the share and refresh entries according to the
     * flags. A spinner asked for before the menu existed is applied here, once refreshItem is
     * found. The result comes from the base class's three-argument overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {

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

            refreshItem = menu.findItem(R.id.refresh);

            if (refreshProgressPending)
                showRefreshProgress();

        } else {

            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any metadata task still running and drops the item and service references; unbinding
     * and receiver removal already happened in onStop.
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();

        if (metadataTask != null) {

            metadataTask.cancel(true);
            metadataTask = null;
        }

        trackInfoItem = null;
        audioService = null;
    }

    /**
     * Items handled here stop; others fall through to the base class. The repeat items count as
     * handled only with a playlist, and the shuffle items are never marked handled, so the base
     * class also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {

            case R.id.repeat_mode_off:

                if (playlist != null) {

                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_single:

                if (playlist != null) {

                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_all:

                if (playlist != null) {

                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;

            case R.id.goto_current_track:

                handled = true;

                // Scrolls to this list's current index, which matches the playing track only when
                // the service holds this playlist and has a track loaded; otherwise a toast
                // reports there is no current track.
                if (isCurrentPlaylistPlaying() && audioService.hasTrack()) {

                    layoutManager.scrollToPosition(playlist.getCurrentIndex());

                } else {

                    String text = getString(R.string.no_current_track);
                    Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                }

                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;

            // Builds share text in priority order: the service's track title, skipped when empty
            // or the no_track placeholder, plus the uri for URL items; else this list's current
            // item; else the accent-colour name. Example: a playing URL item titled "Song" gives
            // the listening_to text for "Song", a space, then its uri.
            case R.id.share: {

                String status = "";

                if (audioService != null && audioService.hasTrack()) {

                    String trackTitle = audioService.getTrackTitle();

                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {

                        status = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.isUrl()) {

                        if (status.length() > 0)
                            status += " ";

                        status += audioItem.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {

                    status = nowPlayingText(playlist.getCurrentItem());
                }

                if (status.length() == 0) {

                    String name = ColorUtils.getDisplayName(this, accentColor);
                    status = getString(R.string.listening_to, name);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, status);
                startActivity(intent);

                handled = true;

                break;
            }

            case R.id.stop:

                if (audioService != null) {

                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }

                handled = true;

                break;

            // Saves the scroll position, then asks the manager to rebuild the playlist from
            // resources; the result arrives as a PLAYLIST_EXPANDED or ERROR broadcast.
            case R.id.refresh:

                savePlaylistState();
                startPlaylistExpand();

                handled = true;

                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Writes the scroll index, playback state and current track to activity preferences on every
     * pause, so refreshPlaylistView can restore the scroll later.
     */
    @Override
    protected void onPause() {

        super.onPause();

        savePlaylistState();
        retaining = false;
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the modes stored in
     * preferences, so they reflect changes made from the control-bar buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        android.view.MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {

            SubMenu submenu = item.getSubMenu();

            if (submenu != null) {

                int id;

                if (loadPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {

                    id = R.id.shuffle_mode_off;

                } else {

                    id = R.id.shuffle_mode_on;
                }

                android.view.MenuItem submenuItem = submenu.findItem(id);

                if (submenuItem != null)
                    submenuItem.setChecked(true);
            }
        }

        android.view.MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {

            SubMenu submenu = repeatItem.getSubMenu();

            if (submenu != null) {

                Playlist.RepeatMode mode = loadRepeatMode();
                int id;

                switch (mode) {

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

                android.view.MenuItem submenuItem = submenu.findItem(id);

                if (submenuItem != null)
                    submenuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound types passed by startSetSound. A grant sets that sound
     * for the stored row, and a denial drops it without a message. The pending state is cleared
     * whatever the outcome, and other codes go to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        boolean handled = false;

        switch (requestCode) {

            case 1: // ringtone

                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {

                    setSoundForTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                handled = true;
                break;

            case 2: // notification

                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {

                    setSoundForTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                handled = true;
                break;

            case 3: // alarm

                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {

                    setSoundForTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                handled = true;
                break;
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;

        if (!handled)
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * On return from a stopped state this calls AdManager.refresh, then for an expandable list
     * reads the manager's last status: EXPANDED re-runs the expansion, SAVED reloads with a
     * one-day max age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {

        super.onRestart();

        if (playlistExpandable) {

            AdManager.refresh();

            PlaylistStatus status = Audio93518_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {

                startPlaylistExpand();

            } else if (status == PlaylistStatus.SAVED) {

                startPlaylistLoad(86400000); // 1 day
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

    /**
     * Only sets the flag described on the field; what is kept across the change is left to the
     * base class.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the track-info and refresh state under the keys above. The scroll offset is read from
     * the open dialog's scroll view here, because only the view knows it.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

        // Left out when null, so getParcelable in onCreate yields null and no fetch is assumed.
        if (trackInfoItem != null)
            savedInstanceState.putParcelable(GETTING_TRACKINFO_STATE_KEY, trackInfoItem);

        savedInstanceState.putString(LAST_BAD7_HTML_STATE_KEY, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACKINFO_STATE_KEY, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {

            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACKINFO_SCROLLY_STATE_KEY, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(TRACKINFO_TITLE_STATE_KEY, trackInfoTitle);
        savedInstanceState.putString(TRACKINFO_ALBUM_STATE_KEY, trackInfoAlbum);
        savedInstanceState.putString(TRACKINFO_ARTIST_STATE_KEY, trackInfoArtist);
        savedInstanceState.putString(TRACKINFO_YEAR_STATE_KEY, trackInfoYear);
        savedInstanceState.putString(TRACKINFO_SHOUTCAST_STATE_KEY, trackInfoShoutcast);
        savedInstanceState.putString(TRACKINFO_DESCRIPTION_STATE_KEY, trackInfoDescription);
        savedInstanceState.putBoolean(START_PROGRESS_STATE_KEY, refreshProgressPending);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Binds the player (START action, player type 0) and cache services and registers the player,
     * ringtone and playlist receivers, each guarded so a repeated onStart never binds or registers
     * twice. The player receiver only accepts senders holding the app's player-state permission.
     * The early updateSeekBar only disables the bar until the connection callback updates it
     * again.
     */
    @Override
    protected void onStart() {

        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {

            serviceBinding = true;

            Intent intent = new Intent("com.jaldelio.abuchaarikhwan.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.jaldelio.abuchaarikhwan.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; the reference arrives later in
            // playerConnection.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        if (audioReceiver == null) {

            IntentFilter intentFilter = new IntentFilter(
                    "com.jaldelio.abuchaarikhwan.broadcast.STATE_CHANGED");

            intentFilter
                    .addAction("com.jaldelio.abuchaarikhwan.broadcast.NOW_PLAYING_TEXT_CHANGED");

            intentFilter.addAction("com.jaldelio.abuchaarikhwan.broadcast.POSITION_CHANGED");

            intentFilter.addAction("com.jaldelio.abuchaarikhwan.broadcast.TRACK_CHANGED");

            intentFilter.addAction("com.jaldelio.abuchaarikhwan.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
                registerReceiver(audioReceiver, intentFilter, "com.jaldelio.abuchaarikhwan.permission.PLAYER_STATE", null);
        }

        if (ringtoneReceiver == null) {

            IntentFilter intentFilter = new IntentFilter(
                    "com.jaldelio.abuchaarikhwan.SetRingtoneService.RINGTONE_SET");

            intentFilter
                    .addAction("com.jaldelio.abuchaarikhwan.SetRingtoneService.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistReceiver == null) {

            IntentFilter intentFilter = new IntentFilter(
                    "com.jaldelio.abuchaarikhwan.Audio93518.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.jaldelio.abuchaarikhwan.Audio93518.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.jaldelio.abuchaarikhwan.Audio93518.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.jaldelio.abuchaarikhwan.Audio93518.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.jaldelio.abuchaarikhwan.Audio93518.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, intentFilter);
        }

        updateSeekBar();
    }

    /**
     * Mirrors onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache pass, unbinds both services and unregisters the receivers. It
     * also drops the title and seek-bar references so they are looked up again, and hides the
     * spinner.
     */
    @Override
    protected void onStop() {

        super.onStop();

        if (playlistExpandable) {

            if (!Audio93518_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        if (cacheStatusTask != null) {

            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // Unbinds even when only the binding was requested, since bindService was already called
        // for it.
        if (serviceBound || serviceBinding) {

            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {

            unbindService(cacheServiceConnection);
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

        // With trackTitleView null, the next updateSeekBar re-reads the title from the service.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * Base-class callback with a swatch and a body colour. A swatch of -1 leaves the control bar
     * background unchanged, and bodyColor becomes the control tint, where -1 again means the
     * theme's foreground colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bodyColor) {

        if (swatchColor != -1) {

            toolbarColor = swatchColor;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);

            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }

        applyTheme(bodyColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Supplies the parent activity class names to the base class from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {

        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Managed dialogs. Id 3 is an indeterminate progress dialog shown while track info is fetched,
     * and id 2 is the track-info view. Each is created once until removeDialog, so what changes
     * per showing is set in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;

        switch (id) {

            case 3: { // getting track info

                ProgressDialog prgDialog = new ProgressDialog(this);

                prgDialog.setMessage(getString(R.string.getting_track_info));
                prgDialog.setIndeterminate(true);

                prgDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        // Cancelling the progress dialog aborts the running fetch and removes the
                        // dialog, so the next request creates it afresh.
                        if (metadataTask != null) {

                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = prgDialog;

                break;
            }

            case 2: { // track info

                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach its rows
                // and scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                Dialog alertDialog = builder.setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                showingTrackInfo = false;
                            }

                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {

                                showingTrackInfo = false;
                            }

                        }).create();

                dialog = alertDialog;

                break;
            }

            default:

                dialog = super.onCreateDialog(id);

                break;
        }

        return dialog;
    }

    /**
     * Runs before each showing of a managed dialog. For id 2 it fills the info view from the
     * trackInfo fields; for id 3 it starts the fetch that fits trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {

            case 2: // track info

                // Only fills the view while the dialog is flagged as showing.
                if (showingTrackInfo && trackInfoView != null) {

                    TextView textView;

                    // The title row is always shown, with the track_has_no_title text when the
                    // title is null or empty.
                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);

                    if (textView != null) {

                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {

                            textView.setText(trackInfoTitle);

                        } else {

                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Each optional field has a heading, a divider and a text view that are
                    // switched together; GONE takes them out of the layout so no blank gap is
                    // left. Album, year, stream stats and description repeat this pattern.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);

                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);

                        if (artistTextView != null) {

                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }

                    } else {

                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);

                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);

                        if (artistTextView != null)
                            artistTextView.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);

                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);

                        if (albumTextView != null) {

                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }

                    } else {

                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);

                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);

                        if (albumTextView != null)
                            albumTextView.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {

                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);

                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);

                        if (yearTextView != null) {

                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }

                    } else {

                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);

                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);

                        if (yearTextView != null)
                            yearTextView.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);

                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);

                        if (shoutcastTextView != null) {

                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }

                    } else {

                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);

                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);

                        if (shoutcastTextView != null)
                            shoutcastTextView.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);

                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);

                        if (descriptionTextView != null) {

                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // The scroll is restored in a post because the scroll view has not
                            // laid out the new description yet, and a scrollTo before layout would
                            // be clamped to the old content height.
                            final ScrollView scrollView = (ScrollView)trackInfoView
                                    .findViewById(R.id.scrollview);

                            if (scrollView != null) {

                                scrollView.post(new Runnable() {

                                    @Override
                                    public void run() {

                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }

                    } else {

                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);

                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);

                        if (descriptionTextView != null)
                            descriptionTextView.setVisibility(View.GONE);
                    }
                }

                break;

            // Chooses the fetch by item type. A live stream fetches stream stats unless its uri
            // equals lastBadHtml, which shows the dialog at once with empty metadata. Other items
            // read their tags from an asset descriptor or from the file uri. A missing item just
            // removes the progress dialog.
            case 3: { // getting track info

                final AudioItem audioItem = trackInfoItem;

                if (audioItem != null) {

                    if (audioItem.type.isLiveStream()) {

                        if (isNewHtml(audioItem.uri)) {

                            trackInfoItem = audioItem;

                            // shows the fetched stream metadata
                            MetadataFetchTask.AudioLoadCallback callback = new MetadataFetchTask.AudioLoadCallback() {

                                @Override
                                public void onMetadataLoaded(MediaItem metadata) {

                                    showTrackInfoDialog(audioItem, metadata);
                                }

                                // A stats page that is missing or refused is remembered,
                                // so the next request for this stream skips the fetch.
                                @Override
                                public void onMetadataError(String uri, int code) {

                                    if (code == MetadataFetchTask.ERROR_HTTP || code == MetadataFetchTask.ERROR_NOT_STATS)
                                        lastBadHtml = uri;
                                }
                            };

                            MetadataFetchTask task = new MetadataFetchTask(callback);
                            metadataTask = task;
                            task.execute(audioItem.uri);

                        } else {

                            showTrackInfoDialog(audioItem, MediaItem.empty());
                        }

                    } else {

                        trackInfoItem = audioItem;

                        // fills the track info dialog from the file's tags
                        TrackInfoCallback callback = new TrackInfoCallback() {

                            @Override
                            public void onTrackInfo(TrackInfo info) {

                                metadataTask = null;
                                trackInfoItem = null;
                                removeDialog(3);

                                // The tag title wins when present, otherwise the playlist title is
                                // used; the stream-stats row is emptied because files have none.
                                trackInfoTitle = info.title != null && info.title.length() > 0 ? info.title : audioItem.title;
                                trackInfoArtist = info.artist;
                                trackInfoAlbum = info.album;
                                trackInfoYear = info.year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = audioItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };

                        // Assets sit under the playlist's folder when it has one. Example: uri
                        // "a.mp3" in folder "music" opens "music/a.mp3"; with a null or empty
                        // folder it opens "a.mp3".
                        if (audioItem.isAsset()) {

                            AssetInfoTask task = new AssetInfoTask(callback);
                            metadataTask = task;

                            try {

                                String fileName = audioItem.uri;
                                String folderName = playlist != null ? playlist.folder : null;

                                if (folderName != null && !"".equals(folderName)) {

                                    fileName = folderName + "/" + fileName;
                                }

                                AssetFileDescriptor fd = getAssets().openFd(fileName);

                                task.execute(fd);

                            } catch (IOException e) {

                                // If the asset cannot be opened, the dialog still appears with the
                                // playlist's title and description; the switch is posted rather
                                // than made inside onPrepareDialog.
                                e.printStackTrace();
                                metadataTask = null;
                                trackInfoItem = null;

                                if (handler != null) {

                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {

                                            showTrackInfoDialog(audioItem, MediaItem.empty());
                                        }

                                    });
                                }
                            }

                        } else {

                            FileInfoTask task = new FileInfoTask(callback);
                            metadataTask = task;
                            task.execute(audioItem.uri);
                        }
                    }

                } else {

                    // With no item to fetch, the progress dialog is removed on a later main-thread
                    // turn instead of while it is being prepared.
                    if (handler != null) {

                        handler.post(new Runnable() {

                            @Override
                            public void run() {

                                removeDialog(3);
                            }

                        });
                    }
                }

                break;
            }
        }
    }

    /**
     * The parameter hides the accentColor field, which stays unchanged. Active becomes the given
     * colour, or for -1 the toolbar theme's foreground colour, left as it was when the theme
     * attribute is missing. Inactive starts equal to active and is dimmed when a toolbar theme
     * exists. The transport buttons and texts take active; shuffle and repeat start inactive until
     * their update methods pick by mode.
     */
    private void applyTheme(int accentColor) {

        if (accentColor == -1) {

            int toolbarTheme = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {

                Context themeContext = ThemeUtils.createThemedContext(this, toolbarTheme);
                activeColor = ThemeUtils.getForegroundColor(themeContext);
            }

        } else {

            activeColor = accentColor;
        }

        inactiveColor = activeColor;

        int themeResId = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);

        if (themeResId != 0) {

            Context themeContext = ThemeUtils.createThemedContext(this, themeResId);
            inactiveColor = ThemeUtils.getDimmedColor(themeContext, activeColor);
        }

        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null)
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView stopIcon = (ImageView)findViewById(R.id.pause);
        if (stopIcon != null)
            stopIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeColor);

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeColor);

        ImageView icon = (ImageView)findViewById(R.id.prev);
        if (icon != null)
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        icon = (ImageView)findViewById(R.id.next);
        if (icon != null)
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        icon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (icon != null)
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        icon = (ImageView)findViewById(R.id.indicator_repeat);
        if (icon != null)
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeColor);
    }

    /**
     * statusText is updated even when the view is missing, so the title is still saved and
     * restored.
     */
    private void setTrackTitle(String title) {

        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * The view is looked up once and cached; until it exists, the text is dropped.
     */
    private void setCurrentTimeText(String text) {

        if (currentTimeView == null) {

            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {

            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {

        if (totalTimeView == null) {

            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {

            totalTimeView.setText(text);
        }
    }

    /**
     * Sends the item, its folder and the sound type to SetRingtoneService. It checks in order that
     * external storage is mounted, a playlist exists, the row is valid, the item is not a live
     * stream, and, for ringtones, that the device is phone capable; any failed check shows a toast
     * instead.
     */
    private void setSoundForTrack(int position, int ringtoneType) {

        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {

            if (playlist != null) {

                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (item != null) {

                    if (item.type.isLiveStream()) {

                        String text = getString(R.string.unable_to_set_live_stream,
                                soundTypeName(ringtoneType));
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();

                    } else if (!isPhoneCapable() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {

                        String text = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();

                    } else {

                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.jaldelio.abuchaarikhwan.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.jaldelio.abuchaarikhwan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.jaldelio.abuchaarikhwan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }

                } else {

                    String text = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                }

            } else {

                String text = getString(R.string.error_no_playlist);
                Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            }

        } else {

            String text = getString(R.string.unable_to_set_no_external_storage,
                    soundTypeName(ringtoneType));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Storage-permission step that runs after write-settings access. It records the pending type
     * and row, then shows a rationale dialog, asks for the permission with the type as request
     * code, or, if already granted, sets the sound at once and clears the pending state. Types
     * other than 1 to 3 set nothing.
     */
    private void startSetSound(final int permissionType, int position) {

        pendingPermissionType = permissionType;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {

                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored type as the request code, not the final
                                // permissionType, so a rationale dialog confirmed later still
                                // reports the right type.
                                ActivityCompat.requestPermissions(Audio93518.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;

                            // Cancel or any other button drops the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;

                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }

                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showChoiceDialog(message, listener, cancelListener);

            } else {

                ActivityCompat.requestPermissions(this, new String[]{Manifest
                        .permission.WRITE_EXTERNAL_STORAGE}, permissionType);
            }

        } else {

            switch (permissionType) {

                case 1: // ringtone

                    setSoundForTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2: // notification

                    setSoundForTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3: // alarm

                    setSoundForTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }

    }

    /**
     * Moves the list cursor, then sends play with the row index. The item is read through the
     * adapter, so the adapter must already hold this playlist, and nothing is sent without a bound
     * service. If the connection was lost, the play intent is reused to bind again, and the seek
     * bar updates when it connects.
     */
    private void playTrack(int position) {

        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;

        if (audioItem != null) {

            if (audioService != null) {

                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.jaldelio.abuchaarikhwan.extra.TRACK_INDEX", position);
                startService(intent);
                // Dropping the cached title view makes the next updateSeekBar fetch the new
                // track's title from the service.
                trackTitleView = null;

                if (!serviceBound) {

                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);

                } else {

                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display string for toasts; any other type throws
     * IllegalArgumentException, so callers pass only the three types used here.
     */
    private String soundTypeName(int ringtoneType) {

        String name;

        switch (ringtoneType) {

            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return name;
    }

    /**
     * The playlist reaches the manager through its static setCurrentPlaylist holder; the SAVE
     * intent carries only the target file name.
     */
    private void savePlaylist() {

        Intent intent = new Intent("com.jaldelio.abuchaarikhwan.Audio93518.PlaylistManager.action.SAVE", null, this,
                Audio93518_PlaylistManager.class);
        intent.putExtra("com.jaldelio.abuchaarikhwan.PlaylistManager.extra.FILENAME", "Audio93518_playlist.json");
        Audio93518_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * First step of setting a sound on API 23 and later. It explains the request, then opens the
     * system's write-settings screen for this package, whose return onActivityResult handles
     * through WRITE_SETTINGS_REQUEST. Declining or cancelling clears the pending request.
     */
    private void requestWriteSettings(final int permissionType, int position) {

        pendingPermissionType = permissionType;
        pendingTrackIndex = position;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {

                    case DialogInterface.BUTTON_POSITIVE:

                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.jaldelio.abuchaarikhwan"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:

                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;

                    default:

                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }

        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };

        showChoiceDialog(message, listener, cancelListener);
    }

    /**
     * Shows exactly one of play and pause. Example: set is true but the service is playing a
     * different playlist, so visible is false and play is shown.
     */
    private void updatePlayPauseButtons(boolean set) {

        boolean visible = set && isCurrentPlaylistPlaying();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null) {

            if (visible) {

                playButton.setVisibility(View.GONE);

            } else {

                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null) {

            if (visible) {

                pauseButton.setVisibility(View.VISIBLE);

            } else {

                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks the manager to read the saved playlist file within maxAge milliseconds;
     * PlaylistManagerReceiver handles the LOADED answer, and on NOT_LOADED it falls back to
     * startPlaylistExpand.
     */
    private void startPlaylistLoad(long maxAge) {

        Intent intent = new Intent("com.jaldelio.abuchaarikhwan.Audio93518.PlaylistManager.action.LOAD", null, this,
                Audio93518_PlaylistManager.class);
        intent.putExtra("com.jaldelio.abuchaarikhwan.PlaylistManager.extra.FILENAME", "Audio93518_playlist.json");
        intent.putExtra("com.jaldelio.abuchaarikhwan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Seeds the manager's static current playlist with one built without loading tracks but
     * carrying this screen's id, modes and class name. The intent passes the four resource array
     * ids and asks for a save after expanding. The spinner stays until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status hides it.
     */
    private void startPlaylistExpand() {

        Intent intent = new Intent("com.jaldelio.abuchaarikhwan.Audio93518.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio93518_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio93518/playlist_525337_550641_93518";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.playlistMode = loadPlaylistMode();
        expander.repeatMode = loadRepeatMode();
        expander.activityClassName = getClass().getName();

        Audio93518_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.jaldelio.abuchaarikhwan.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio93518_track_files);
        intent.putExtra("com.jaldelio.abuchaarikhwan.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio93518_track_titles);
        intent.putExtra("com.jaldelio.abuchaarikhwan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio93518_track_descriptions);
        intent.putExtra("com.jaldelio.abuchaarikhwan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio93518_track_types);
        intent.putExtra("com.jaldelio.abuchaarikhwan.PlaylistManager.extra.FILENAME", "Audio93518_playlist.json");
        intent.putExtra("com.jaldelio.abuchaarikhwan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Replaces the refresh icon with an indeterminate spinner; before the menu exists it only
     * records the request for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {

        if (refreshItem != null) {

            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            refreshProgressPending = false;

        } else {

            refreshProgressPending = true;
        }
    }

    /**
     * Clears the spinner and any deferred request, so a menu built later shows the plain refresh
     * icon.
     */
    private void hideRefreshProgress() {

        if (refreshItem != null)
            MenuItemCompat.setActionView(refreshItem, null);

        refreshProgressPending = false;
    }

    /**
     * Creates the adapter on first use or swaps in the new playlist, then scrolls to the index
     * saved by savePlaylistState, or row 0 if none was saved.
     */
    private void refreshPlaylistView() {

        if (recyclerView != null) {

            if (recyclerView.getAdapter() == null) {

                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio93518));

            } else {

                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {

                int listIndex = prefs.getInt("listIndex", 0);

                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }

            if (pendingRefresh && playlist != null && audioService != null) {

                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean autoplay = audioService.isStopped();
                // Restart rule: a stopped player always starts track 0, and a paused one only when
                // it holds a different playlist. Example: paused on this same playlist gives
                // isCurrent true and autoplay false, so there is no restart.
                boolean restartPlayer = autoplay || (audioService.isPaused() && !isCurrent);

                if (restartPlayer)
                    playTrack(0);

                pendingRefresh = false;
            }

        }
    }

    /**
     * Saves the first fully visible row, or 0 when findFirstCompletelyVisibleItemPosition reports
     * -1 (no row fully visible), together with the playback state and current index, and writes
     * them at once with commit.
     */
    private void savePlaylistState() {

        if (layoutManager != null) {

            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {

                SharedPreferences.Editor prefsEditor = prefs.edit();

                if (prefsEditor != null) {

                    prefsEditor.putInt("listIndex", listIndex);

                    if (playlist != null) {

                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }
    }

    /* LOAD PREFERENCES */
    private Playlist.RepeatMode loadRepeatMode() {

        // Reads the repeat mode from the shared audio preferences, defaulting to OFF when it is
        // unset; valueOf throws if the stored text is not a constant name. The fallbacks to the
        // playlist, the service or OFF apply only when no preferences object is returned.
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs =
                getSharedPreferences("com.jaldelio.abuchaarikhwan.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));

        if (mode == null) {

            if (playlist != null) {

                mode = playlist.repeatMode;

            } else if (audioService != null) {

                mode = audioService.getRepeatMode();

            } else {

                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private Playlist.PlaylistMode loadPlaylistMode() {

        // Same lookup as loadRepeatMode for the shuffle setting, defaulting to SEQUENTIAL.
        Playlist.PlaylistMode mode = null;
        SharedPreferences prefs =
                getSharedPreferences("com.jaldelio.abuchaarikhwan.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null)
            mode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.PlaylistMode.SEQUENTIAL.name()));

        if (mode == null) {

            if (playlist != null) {

                mode = playlist.playlistMode;

            } else if (audioService != null) {

                mode = audioService.getPlaylistMode();

            } else {

                mode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Looks the seek bar up again, then acts only when the service holds this playlist. It enables
     * the bar, sets max to the track duration, shows position and duration (a -1 shows as 0:00),
     * starts the once-a-second progress loop while playing, installs the drag listener and syncs
     * the play and pause buttons. Otherwise the bar is disabled.
     */
    private void updateSeekBar() {

        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {

            if (audioService != null && isCurrentPlaylistPlaying()) {

                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {

                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {

                        String trackTitle = audioService.getTrackTitle();
                        setTrackTitle(trackTitle);
                    }

                    int currentPosition = audioService.getCurrentPosition();

                    if (currentPosition != -1) {

                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));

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

                        // The loop is posted on the seek bar and reschedules itself only while
                        // playing, so a pause ends it.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {

                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        // fromUser screens out this class's own setProgress calls, so only user
                        // drags seek; the time label follows the drag even if the service holds
                        // another playlist.
                        if (fromUser && audioService != null) {

                            if (isCurrentPlaylistPlaying())
                                audioService.seekTo(progress);

                            setCurrentTimeText(TimeFormatter.format(progress));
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
     * One tick of the progress loop: copies the player position to the bar and label, then posts
     * itself again a second later while playing.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {

            if (audioService != null) {

                if (seekBar != null) {

                    int currentPosition = audioService.getCurrentPosition();

                    if (currentPosition != -1) {

                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));

                    } else {

                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {

                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }

        }
    };

    /**
     * On connect it stores the service, updates the seek bar and starts blinking if this playlist
     * is paused. It then reconciles lists: a non-empty service list describing the same playlist
     * replaces this one, so both share one object and cursor, while an empty or missing service
     * list is replaced by this one. A pending refresh starts track 0, and the icons follow the
     * saved modes.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {

            audioService = (AudioService)((LocalBinder)binder).serviceReference.get();
            serviceBound = true;

            updateSeekBar();

            // A blinking current time marks a paused track of this playlist.
            if (isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {

                if (blinkScheduler != null)
                    blinkScheduler.start();
            }

            if (playlist != null && audioService != null) {

                Playlist audioServicePlaylist = audioService.getPlaylist();

                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {

                    if (playlist.isSamePlaylist(audioServicePlaylist)) {

                        playlist = audioServicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.setPlaylist(audioServicePlaylist);
                    }

                } else {

                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                if (pendingRefresh) {

                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            updateShuffleIcon(loadPlaylistMode());
            updateRepeatIcon(loadRepeatMode());
        }

        // Only the flag changes; audioService keeps its last reference.
        @Override
        public void onServiceDisconnected(ComponentName className) {

            serviceBound = false;
        }
    };

    /**
     * On connect it stores the service, asks it to queue a save to this screen's cache file, and
     * starts a fresh CacheStatusTask to sync cache states.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {

            audioCacheService = (AudioCacheService)((LocalBinder)binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.queueSave("Audio93518_cache.dat");

            cacheStatusTask = new CacheStatusTask();
            cacheStatusTask.activity = Audio93518.this;
            cacheStatusTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {

            cacheBound = false;
            cacheConnection = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Handles player broadcasts only while the service holds this screen's playlist; broadcasts
     * about any other playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (isCurrentPlaylistPlaying()) {

                if ("com.jaldelio.abuchaarikhwan.broadcast.STATE_CHANGED".equals(action)) {

                    String stateName = intent.getStringExtra("com.jaldelio.abuchaarikhwan.extra.STATE");
                    intent.getIntExtra("com.jaldelio.abuchaarikhwan.extra.PLAYER_TYPE", 0);
                    // valueOf needs the state extra to be an exact PlaybackState name; a missing
                    // extra makes it throw.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                    switch (state) {

                        // Stopped resets the bar and label to zero, shows play, ends the blink,
                        // and blanks the title unless it already is the no_track text.
                        case Stopped:

                            if (seekBar == null)
                                seekBar = (SeekBar)findViewById(R.id.seekbar);

                            if (seekBar != null)
                                seekBar.setProgress(0);

                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);

                            if (blinkScheduler != null && currentTimeView != null) {

                                blinkScheduler.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");

                            break;

                        // Paused leaves position and title as they are, shows play and starts the
                        // blink.
                        case Paused:

                            updatePlayPauseButtons(false);

                            if (blinkScheduler != null)
                                blinkScheduler.start();

                            break;

                        case Playing:

                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if (blinkScheduler != null && currentTimeView != null) {

                                blinkScheduler.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            break;

                        // Preparing shows the new title and the pause button at once, ends any
                        // blink and zeroes the position.
                        case Preparing:

                            if (audioService != null)
                                setTrackTitle(audioService.getTrackTitle());

                            updatePlayPauseButtons(true);

                            if (blinkScheduler != null && currentTimeView != null) {

                                blinkScheduler.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null)
                                seekBar.setProgress(0);

                            setCurrentTimeText("0:00");

                            break;
                    }

                    // Every state change redraws the rows so each row's playing indicator follows
                    // the player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();

                } else if ("com.jaldelio.abuchaarikhwan.broadcast.POSITION_CHANGED".equals(action)) {

                    if (seekBar != null) {

                        int position = intent.getIntExtra("com.jaldelio.abuchaarikhwan.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }

                } else if ("com.jaldelio.abuchaarikhwan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                    // Empty text becomes the no_track placeholder. Example: a non-empty text
                    // arriving while the player is stopped and the title is not the placeholder is
                    // replaced by an empty title.
                    String text = intent.getStringExtra("com.jaldelio.abuchaarikhwan.extra.NOW_PLAYING_TEXT");

                    if (text == null || text.length() == 0) {

                        text = getString(R.string.no_track);

                    } else {

                        if (audioService != null && audioService.getPlaybackState()
                                == AudioService.PlaybackState.Stopped && statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {

                            text = "";
                        }
                    }

                    setTrackTitle(text);

                } else if ("com.jaldelio.abuchaarikhwan.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.jaldelio.abuchaarikhwan.broadcast.ERROR".equals(action)) {

                    // Error messages take the title slot; a null message leaves the title
                    // unchanged.
                    String text = intent.getStringExtra(
                            "com.jaldelio.abuchaarikhwan.extra.ERROR_MESSAGE");

                    if (text != null) {

                        setTrackTitle(text);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.jaldelio.abuchaarikhwan.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.jaldelio.abuchaarikhwan.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED both adopt the manager's playlist, apply
     * the saved modes, restore the playing position and redraw; LOADED also saves the list back
     * and refreshes the seek bar, while EXPANDED hides the spinner. NOT_LOADED falls back to
     * expanding from resources, and among errors only ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.jaldelio.abuchaarikhwan.Audio93518.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {

                // Computed before the field is replaced, so it compares against the old list: true
                // when the bound service has no list or holds the one this screen showed.
                boolean isCurrent = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.PlaylistMode playlistMode = loadPlaylistMode();

                Playlist tempPlaylist = Audio93518_PlaylistManager.getCurrentPlaylist();

                if (tempPlaylist != null) {

                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;

                    // The position is restored before the view refresh, so the redraw already
                    // shows the right current row.
                    applyPlaylistPosition(playlist);
                    refreshPlaylistView();

                    updateShuffleIcon(loadPlaylistMode());
                    updateRepeatIcon(loadRepeatMode());
                    savePlaylist();

                    if (isCurrent) {

                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isCurrentPlaylistPlaying() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {

                        if (blinkScheduler != null)
                            blinkScheduler.start();
                    }
                }

            } else if ("com.jaldelio.abuchaarikhwan.Audio93518.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {

                startPlaylistExpand();

            } else if ("com.jaldelio.abuchaarikhwan.Audio93518.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {

                boolean isCurrent = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.PlaylistMode playlistMode = loadPlaylistMode();

                Playlist tempPlaylist = Audio93518_PlaylistManager.getCurrentPlaylist();

                if (tempPlaylist != null) {

                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;

                    applyPlaylistPosition(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(loadPlaylistMode());
                    updateRepeatIcon(loadRepeatMode());

                    if (isCurrent) {

                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshProgress();

            } else if ("com.jaldelio.abuchaarikhwan.Audio93518.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.jaldelio.abuchaarikhwan.Audio93518.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusName = intent.getStringExtra(
                        "com.jaldelio.abuchaarikhwan.PlaylistManager.extra.STATUS");

                if (statusName != null) {

                    // valueOf needs the status extra to be an exact PlaylistStatus name; a null
                    // extra is skipped by the guard above.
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

    /**
     * Runs off the UI thread over each playlist item found in the cache. Complete entries are
     * marked incomplete unless keep-cached is on and the file exists; queued entries download when
     * auto-download is on; stale playing or streaming marks become STOPPED; the current item gets
     * PLAYING, STREAMING or PAUSED from the player. It returns whether anything changed.
     */
    final class CacheStatusTask extends AsyncTask {

        /**
         * Set by the caller before execute; the background pass reads the activity's fields
         * directly through it.
         */
        Audio93518 activity;

        @Override
        protected final Object doInBackground(Object[] params) {

            boolean changed;

            Playlist cachePlaylist = activity.playlist;
            AudioCacheService cacheService = activity.audioCacheService;

            if (cachePlaylist != null && cacheService != null) {

                boolean cacheIfStreaming = CacheSettings.isKeepCached();
                boolean queueAllTracks = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {

                    boolean isCurrent = cachePlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem activeItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = cachePlaylist.size();
                    changed = false;

                    for (int i = 0; i < count; i++) {

                        if (isCancelled())
                            break;

                        AudioItem cacheItem = cachePlaylist.getItem(i);

                        if (cacheItem != null) {

                            String key = cacheItem.uri;
                            boolean isCurrentItem = cacheItem.isSameTrack(activeItem);

                            if (cacheService.contains(key)) {

                                CacheItem item = cacheService.getItem(key);

                                if (item.complete) {

                                    // Example: keep-cached on and the cached file on disk leaves
                                    // the entry complete; if either is false, complete is cleared
                                    // and changed is set.
                                    if (!(cacheIfStreaming && activity.isCachedFile(key))) {

                                        cacheService.setComplete(key, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState state = item.state;

                                // With auto-download on, queued entries are requested without
                                // autoplay; live streams and items that are not cacheable stay
                                // queued.
                                if (queueAllTracks && state == CacheItem.CacheState.QUEUED) {

                                    if (cacheItem.isCacheable()) {

                                        if (!cacheItem.type.isLiveStream()) {

                                            cacheService.download(cacheItem.uri, false, false);
                                        }
                                    }

                                } else {

                                    // A playing or streaming mark survives only on the player's
                                    // current item of this playlist.
                                    if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {

                                        if (!isCurrent || !isCurrentItem) {

                                            cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }

                            // The current item is marked again on every pass, so changed is true
                            // whenever it is playing or paused, even if it already had that state.
                            if (isCurrent && isCurrentItem) {

                                if (activity.audioService.isPlaying()) {

                                    if (activity.audioService.isStreaming()) {

                                        cacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                        changed = true;

                                    } else {

                                        cacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }

                                } else if (activity.audioService.isPaused()) {

                                    cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }

                } else {

                    // With no player bound only the completeness check runs, and playback marks
                    // are left as they are.
                    int count = cachePlaylist.size();
                    changed = false;

                    for (int i = 0; i < count; i++) {

                        if (isCancelled())
                            break;

                        AudioItem cacheItem = cachePlaylist.getItem(i);

                        if (cacheItem != null) {

                            String key = cacheItem.uri;

                            if (cacheService.contains(key)) {

                                CacheItem item = cacheService.getItem(key);

                                if (item.complete) {

                                    if (!(cacheIfStreaming && activity.isCachedFile(key))) {

                                        cacheService.setComplete(key, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }

            } else {

                changed = false;
            }

            return changed;
        }

        /**
         * Redraws the list on the UI thread only when the pass was not cancelled and something
         * changed.
         */
        @Override
        protected final void onPostExecute(Object result) {

            Boolean changed = (Boolean)result;

            if (!isCancelled() && changed) {

                if (activity.recyclerView != null) {

                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }


    /**
     * Builds "title (artist, album, year)" from the parts present, with commas between them,
     * appends the uri for URL items, and wraps it all in listening_to. Example: title "A", artist
     * "B", year "Y", no album gives "A (B, Y)". Without a title it falls back to the uri, then to
     * an empty name.
     */
    private String nowPlayingText(AudioItem audioItem) {

        String trackName;

        if (audioItem != null) {

            if (audioItem.title != null && audioItem.title.length() > 0) {

                trackName = audioItem.title;

                boolean haveArtist = audioItem.artist != null && audioItem.artist.length() > 0;
                boolean haveAlbum = audioItem.album != null && audioItem.album.length() > 0;
                boolean haveYear = audioItem.year != null && audioItem.year.length() > 0;

                if (haveArtist || haveAlbum || haveYear) {

                    trackName += " (";

                    if (haveArtist) {

                        trackName += audioItem.artist;

                        if (haveAlbum)
                            trackName += ", " + audioItem.album;

                        if (haveYear)
                            trackName += ", " + audioItem.year;

                    } else if (haveAlbum) {

                        trackName += audioItem.album;

                        if (haveYear)
                            trackName += ", " + audioItem.year;

                    } else if (haveYear) {

                        trackName += audioItem.year;
                    }

                    trackName += ')';
                }

                if (audioItem.isUrl())
                    trackName += " " + audioItem.uri;

            } else {

                if (audioItem.uri != null && audioItem.uri.length() > 0) {

                    trackName = audioItem.uri;

                } else {

                    trackName = "";
                }
            }

        } else {

            trackName = "";
        }

        return getString(R.string.listening_to, trackName);
    }

    /**
     * Each tick toggles the current-time view between visible and invisible; INVISIBLE keeps its
     * space, so the bar does not shift. BlinkScheduler decides when ticks run.
     */
    private Runnable blinkRunnable = new Runnable() {

        @Override
        public void run() {

            if (currentTimeView != null) {

                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    };

    /**
     * Declared after blinkRunnable because field initializers run in textual order, so the
     * runnable already exists when the scheduler is built.
     */
    private BlinkScheduler blinkScheduler = new BlinkScheduler(blinkRunnable);

    /**
     * Makes a freshly loaded list agree with the player. If the service's list is another object
     * describing the same playlist, the current index is taken from it when its current item is
     * the playing track, or else is looked up by item and then by uri in the new list; an index
     * that is invalid there is ignored. The playback state is copied and the service then switches
     * to the new list.
     */
    private void applyPlaylistPosition(Playlist tempPlaylist) {

        if (audioService != null && tempPlaylist != null) {

            Playlist activePlaylist = audioService.getPlaylist();

            if (activePlaylist != null) {

                Playlist.prepareComparison();

                // In the receivers, playlist already points at the new list here, so this is true
                // only when the service holds that same object.
                boolean isCurrent = activePlaylist == playlist;

                if (!isCurrent) {

                    // A service playing a different playlist is left alone: the method returns
                    // before the service is given the new list.
                    if (!activePlaylist.isSamePlaylist(tempPlaylist))
                        return;

                    int savedTrackIndex = activePlaylist.getCurrentIndex();

                    if (savedTrackIndex != -1) {

                        AudioItem item = activePlaylist.getItem(savedTrackIndex);
                        if (!AudioItem.areSameTrack(item, audioService.getCurrentItem()))
                            savedTrackIndex = -1;
                    }

                    if (savedTrackIndex == -1) {

                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {

                            savedTrackIndex = tempPlaylist.indexOfItem(item);
                            if (savedTrackIndex == -1)
                                savedTrackIndex = tempPlaylist.indexOfUri(item.uri);

                        } else {

                            savedTrackIndex = -1;
                        }
                    }

                    if (tempPlaylist.isValidIndex(savedTrackIndex))
                        tempPlaylist.setCurrentIndex(savedTrackIndex);
                }

                tempPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(tempPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Tints the shuffle icon active for SHUFFLE and inactive otherwise; only the sequential branch
     * also resets its drawable.
     */
    private void updateShuffleIcon(Playlist.PlaylistMode mode) {

        ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleIcon != null) {

            switch (mode) {

                case SHUFFLE:
                    shuffleIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable; ALL_TRACKS and OFF share the plain repeat drawable
     * and differ only in active or inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {

        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatIcon != null) {

            switch (mode) {

                case ALL_TRACKS:

                    repeatIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

                    break;

                case ONE_TRACK:

                    repeatIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                default:

                    repeatIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to this list and to the service's list, shuffling each when the mode
     * becomes SHUFFLE; the service's list is shuffled only when its order differs from this
     * list's, so one object shared by both is not shuffled twice. It then saves the mode in
     * preferences and shows the message, if any.
     */
    private void setPlaylistMode(Playlist.PlaylistMode mode, String message) {

        if (playlist != null) {

            playlist.playlistMode = mode;

            if (mode == Playlist.PlaylistMode.SHUFFLE) {

                playlist.shuffle();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (audioServicePlaylist != null) {

            audioServicePlaylist.playlistMode = mode;

            if (mode == Playlist.PlaylistMode.SHUFFLE) {

                boolean differentList = playlist != null ?
                        !audioServicePlaylist.isSameOrder(playlist) : true;

                if (differentList)
                    audioServicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs =
                getSharedPreferences("com.jaldelio.abuchaarikhwan.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null) {

            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {

                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Sets the mode on the service and on this list, updates the icon and saves the mode; the menu
     * passes a null message, so no toast appears.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {

        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIcon(mode);

        SharedPreferences prefs =
                getSharedPreferences("com.jaldelio.abuchaarikhwan.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null) {

            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {

                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * True when the service holds the same playlist as this screen, whatever its playback state;
     * the transport controls, receivers and seek bar use it to decide whether to act on the
     * service.
     */
    private boolean isCurrentPlaylistPlaying() {

        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so it reports true.
     */
    private boolean canWriteSettings() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            return Settings.System.canWrite(this);

        } else {

            return true;
        }
    }

    /**
     * Reuses one Toast, so quick repeated mode taps replace the message instead of queuing several
     * toasts.
     */
    private void showToast(String message) {

        if (message != null && message.length() > 0) {

            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {

                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * One listener serves both OK and Cancel; callers tell them apart by the which argument.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener listener,
                                  DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * True only with the cache service bound and a non-empty uri whose file at the service's cache
     * path exists.
     */
    private boolean isCachedFile(String uriString) {

        return audioCacheService != null && uriString != null &&
                uriString.length() > 0
                && (new File(audioCacheService.getCachePath(uriString)).exists());
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; while lastBadHtml is null, every
     * non-null uri counts as new.
     */
    private boolean isNewHtml(String html) {

        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Clears the fetch state at once, then on the main thread swaps the progress dialog for the
     * info dialog, filled from the item and metadata and scrolled to the top; it can be called
     * from a task callback because the dialog work is posted.
     */
    private void showTrackInfoDialog(final AudioItem audioItem,
                                     final MediaItem mediaItem) {

        metadataTask = null;
        trackInfoItem = null;

        if (handler != null) {

            handler.post(new Runnable() {

                @Override
                public void run() {

                    removeDialog(3);
                    fillTrackInfo(audioItem, mediaItem);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioItem.uri);
                }

            });
        }
    }

    /**
     * Without metadata the title is the item's title and the stats row is empty. With metadata, a
     * non-empty stream title follows the item title after a blank line, and the stats row lists
     * online status, current and unique listeners, peak, max and bitrate, one per line. Artist,
     * album and year are always emptied, which hides their rows.
     */
    private void fillTrackInfo(AudioItem audioItem, MediaItem mediaItem) {

        String lineSeparator = System.getProperty("line.separator");

        if (mediaItem == null || mediaItem == MediaItem.empty()) {

            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";

        } else {

            if (mediaItem.getStreamTitle().length() > 0) {

                trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + mediaItem.getStreamTitle();

            } else {

                trackInfoTitle = audioItem.title;
            }

            StringBuilder tempBuilder = new StringBuilder();

            // A status of 0 reads as offline; any other value reads as online.
            String onlineText = mediaItem.status != 0 ?
                    getString(R.string.metadata_status_online) :
                    getString(R.string.metadata_status_offline);
            tempBuilder.append(onlineText);
            tempBuilder.append(lineSeparator);

            String listenersText = getString(R.string.metadata_current_listeners,
                    mediaItem.currentListeners, mediaItem.uniqueListeners);
            tempBuilder.append(listenersText);
            tempBuilder.append(lineSeparator);

            String peakText = getString(R.string.metadata_peak_listeners,
                    mediaItem.peakListeners);
            tempBuilder.append(peakText);
            tempBuilder.append(lineSeparator);

            String maxText = getString(R.string.metadata_max_listeners,
                    mediaItem.maxListeners);
            tempBuilder.append(maxText);
            tempBuilder.append(lineSeparator);

            String bitRateText = getString(R.string.metadata_bitrate,
                    mediaItem.bitrate);
            tempBuilder.append(bitRateText);

            trackInfoShoutcast = tempBuilder.toString();
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Counts as a phone when the telephony service is missing or reports any phone type other than
     * NONE.
     */
    private boolean isPhoneCapable() {

        boolean isPhone;

        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        if (tm == null) {

            isPhone = true;

        } else {

            isPhone = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return isPhone;
    }

    /**
     * Fixed answers to base-class queries: the analytics type, no custom window colour, not a
     * detail screen, toolbar enabled.
     */
    @Override
    protected String getActivityTypeForAnalytics() {

        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {

        return false;
    }

    @Override
    protected boolean isDetailActivity() {

        return false;
    }

    /**
     * Parent navigation is offered only while the "material" theme is enabled.
     */
    @Override
    protected boolean isParentReachable() {

        return themeHelper.isThemeEnabled(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {

        return true;
    }

    /**
     * Return from the write-settings screen. If access is now granted and a request is pending, it
     * continues with the storage-permission step; otherwise the request is dropped. Access is
     * judged with canWriteSettings, not the result code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == WRITE_SETTINGS_REQUEST) {

            if (canWriteSettings()) {

                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {

                    startSetSound(pendingPermissionType, pendingTrackIndex);
                }

            } else {

                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Supplies the layout that the views looked up in onCreate come from.
     */
    @Override
    protected void setContentView() {

        setContentView(R.layout.audio_main);
    }

}
