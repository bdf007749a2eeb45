/*
 * Lists the tracks of one audio playlist in a RecyclerView and controls their playback through
 * AudioService, which the activity both binds to for direct calls and drives with action intents;
 * it also binds AudioCacheService and runs a background task that brings each track's cache state
 * in line with what the player is doing. The playlist is either built at once from resource arrays
 * or, when expandable, loaded or expanded by Audio93519_PlaylistManager, whose result comes back
 * as broadcasts to PlaylistManagerReceiver. Service bindings and the three receivers are set up in
 * onStart and released in onStop. State broadcasts from the player update the buttons, seek bar,
 * title and blinking time only while the service plays this page's playlist. Shuffle and repeat
 * modes live in a shared preferences file that every getter reads again, and the track context
 * menu leads to info dialogs, cache actions and a permission flow that sets a track as ringtone,
 * notification or alarm sound.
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
 * Activity that lists the tracks of an audio playlist and controls their playback.
 */
public class Audio93519 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {

	//
	// Static fields
	//

	/** The helper that handles theme selection */
	private static AndromoActivity.ThemeHelper activityHelper = new AndromoActivity.ThemeHelper();
	private static boolean playlistRefreshEnabled = true;

	//
	// Fields
	//

	// Colors
	private int accentColor = -1;
	/**
	 * Set only when onToolbarSwatchReady gets a color other than -1; it then becomes the
	 * background of the music controls layout.
	 */
	private int toolbarColor;
	/**
	 * Starting tint of the play, pause, previous and next buttons and the time and title texts;
	 * applyThemeColors replaces it with the toolbar theme foreground or with the primary text
	 * color it is given.
	 */
	private int controlColor = 0xdfffffff;
	/**
	 * Tint for the shuffle and repeat indicators in their off state; applyThemeColors derives it
	 * as a dimmed form of controlColor whenever the toolbar theme attribute resolves.
	 */
	private int indicatorColor = 0xdfffffff;

	/**
	 * True when the playlist must come through the playlist manager instead of being built from
	 * resource arrays. It is saved as "PlaylistIsExpandable", and it decides whether onStop saves
	 * the playlist and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 starts as soon as service and playlist are both ready, either in
	 * onServiceConnected or in refreshTrackList; both clear it after acting, and onCreate clears
	 * it on every creation.
	 */
	private boolean pendingRefresh;
	private boolean configurationChanging;
	/**
	 * Each receiver field is non-null only between registration in onStart and unregistration in
	 * onStop; the null checks in onStart keep a receiver from being registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Request code of the action waiting on a permission (1 ringtone, 2 notification sound, 3
	 * alarm sound); -1 means nothing is pending, and every end of the permission flow resets it.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Playlist position of the track waiting on that permission, or -1; it is read back when the
	 * permission result or the settings screen result arrives.
	 */
	private int pendingTrackPosition = -1;

	/**
	 * Read again from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The playlist this page shows. When the service already plays the same playlist,
	 * onServiceConnected replaces this with the service's own object, so this page, the adapter
	 * and the service then share one instance.
	 */
	private Playlist playlist;
	/**
	 * Created once by showToast and reused, so each new message sets the text of the same Toast.
	 */
	private Toast toast = null;

	// Services references
	private boolean playerBound = false;
	/**
	 * True from the bindService call until onStop unbinds; together with playerBound it stops
	 * onStart from binding a second time while a connection is still pending.
	 */
	private boolean bindRequested = false;
	/**
	 * Taken from the binder in onServiceConnected; null until the first connection and again after
	 * onDestroy, so every use checks it first.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioCache audioCache;
	/**
	 * Set on connection and cleared on disconnect or in onStop; onStart binds the cache service
	 * only while this is false.
	 */
	private boolean cacheServiceBound;
	/**
	 * A new task starts on every cache service connection; onStop cancels it.
	 */
	private CacheStateTask cacheStateTask;

	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
	 * "StatusText" and restored in onCreate, and the receivers compare it with the no_track string
	 * to decide whether to blank the title.
	 */
	private String statusText;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item, or when that item was removed;
	 * showProgressIndicator then records the request in refreshInProgress instead.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True when a progress spinner was asked for before the refresh menu item existed;
	 * onCreateOptionsMenu shows the spinner once it has the item.
	 */
	private boolean refreshInProgress;
	/**
	 * Decides whether the refresh menu item is kept; it is set true for expandable playlists.
	 */
	private boolean needsRefreshAction;
	/**
	 * These five flags gate the ringtone, notification, alarm and share context menu entries and
	 * the share action; all start true here.
	 */
	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;
	private boolean showShareMenuItem = true;

	// Current track info
	private SeekBar seekBar;
	/**
	 * The blink runnable applies this value to the elapsed-time field and then flips it, so
	 * successive runs alternate visible and invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * The three text views are looked up on first use. onStop and playTrackAt clear
	 * trackTitleView, and updateSeekBar treats a null trackTitleView as the signal to reload the
	 * title from the service.
	 */
	private TextView currentTimeView;
	/**
	 * Created with the activity, so it posts to that thread's looper; dialog work from the track
	 * info tasks goes through it.
	 */
	private final Handler handler = new Handler();
	private TextView totalTimeView;
	private TextView trackTitleView;
	/**
	 * Both buttons are looked up lazily in onCreate or updatePlayPauseButtons;
	 * updatePlayPauseButtons keeps exactly one of them visible.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;

	// Orientation change
	private int lastRotation = -1;

	// Error info
	volatile String lastErrorHtml;

	// Track info dialog
	private View trackInfoView;
	/**
	 * Dialog ids passed to showDialog and removeDialog; onCreateDialog builds the dialog for each
	 * and onPrepareDialog fills it.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * True while the track info dialog should be shown; its OK button and cancel clear it. It is
	 * saved across recreation so the dialog can be rebuilt with the stored fields below.
	 */
	boolean showingTrackInfo;
	/**
	 * The info strings are filled by setStreamTrackInfo or the track info callbacks and shown by
	 * updateTrackInfoViews; a null or empty value hides that section of the dialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is saved as a parcelable under "GettingTrackInfo", and
	 * onPrepareDialog reads it to start the fetch when the progress dialog is shown.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running info task; it is cancelled when the progress dialog is cancelled or the activity
	 * is destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Vertical scroll offset of the info dialog, saved while the dialog is showing and reapplied
	 * after its description is set.
	 */
	int trackInfoScrollY;

	//
	// Inner classes
	//

	/** Connection to the audio playback service */
	private ServiceConnection playerConnection = new ServiceConnection() {
		// Stores the service, then brings the two playlists together: when the service holds the
		// same non-empty playlist, this page and its adapter adopt the service's object; when the
		// service has none or an empty one, it receives this page's playlist. Auto-play is turned
		// off in both cases. If the service holds a different non-empty playlist, neither side
		// changes.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
			playerBound = true;
			// updateSeekBar can only enable the bar now that audioService is set; it also checks
			// that the service plays this page's playlist.
			updateSeekBar();
			// A session of this playlist that is already paused blinks the elapsed time, matching
			// what a Paused broadcast does.
			if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// After this step the adapter shows the same object the service plays from, so
					// rows reflect the service's current position.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// An empty or missing service playlist is replaced by this page's playlist
					// without starting playback, since auto-play is off.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				// A refresh that asked for playback before the service was connected starts track
				// 0 here and is then cleared.
				if (pendingRefresh) {
					playTrackAt(0);
					pendingRefresh = false;
				}
			}
			// Indicators are read from the stored preferences, not from either playlist.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; bindRequested keeps its value, so onStop still calls
			// unbindService.
			playerBound = false;
		}
	};

	/** Connection to the audio cache service */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// Stores the cache service, asks it to queue a save under "Audio93519_cache.dat", and
			// starts a fresh CacheStateTask that reaches this activity through its audio field.
			audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.queueSave("Audio93519_cache.dat");
			cacheStateTask = new CacheStateTask();
			cacheStateTask.audio = Audio93519.this;
			// doInBackground runs off the main thread; its Boolean result reaches onPostExecute on
			// the main thread unless the task was cancelled.
			cacheStateTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// The cache reference is dropped together with the bound flag when the connection is
			// lost.
			audioCache = null;
		}
	};

	/** Implements the blinking text display for the current track playback position */
	private BlinkScheduler blinker = new BlinkScheduler(new Runnable() {
		@SuppressWarnings("synthetic-access")
		@Override
		public final void run() {
			// Nothing happens before the elapsed-time view has been looked up by
			// setCurrentTimeText.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/** An inner class to service progress bar updates */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Each run copies the service position into the bar and the elapsed text, then posts
			// itself again 1000 ms later only while the service is playing; once playback stops or
			// the bar is gone the chain ends, and updateSeekBar starts it again.
			if (audioService != null) {
				if (seekBar != null) {
					final int position = audioService.getCurrentPosition();
					// A position of -1 means the service has none; the text then reads "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/** Brings the cache states of the playlist tracks up to date */
	@SuppressWarnings("rawtypes")
	final class CacheStateTask extends AsyncTask {
		/**
		 * Set by the cache connection before execute; doInBackground reads the activity's playlist
		 * and both services through it.
		 */
		Audio93519 audio;

		@Override
		protected final Object doInBackground(Object[] params) {
			// Walks the whole playlist once and corrects each track's cache entry: completed
			// entries whose file is not to be kept lose their complete flag, queued entries start
			// downloading when auto-download is on, stale playing or streaming marks become
			// stopped, and the service's current track gets its live state. The return value says
			// whether any entry changed.
			AudioItem cacheCurrentItem;
			boolean playlistIsSame;
			boolean playlistChanged = false;
			boolean keepCached;
			boolean autoDownload;
			String uri;

			if (audio.playlist != null && audio.audioCacheService != null) {
				// Both settings are read once per run, so a change during the scan takes effect on
				// the next run.
				keepCached = CacheSettings.isKeepCached();
				autoDownload = CacheSettings.isAutoDownloadEnabled();
				// Only mark the song that is playing as playing
				if (audio.audioService != null) {
					// Play states are only marked when the service plays this page's playlist.
					playlistIsSame = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
					if (playlistIsSame) {
						cacheCurrentItem = audio.audioService.getCurrentItem();
					} else {
						// When the service plays another playlist, the empty item is used as the
						// current item; the marking step further down also needs playlistIsSame,
						// so no track is marked current then.
						cacheCurrentItem = AudioItem.empty();
					}

					final int playlistSize = audio.playlist.size();
					for (int pos = 0; pos < playlistSize; pos++) {
						// A cancel from onStop ends the scan at the next track; entries already
						// changed keep their new state.
						if (isCancelled()) {
							break;
						}
						AudioItem item = audio.playlist.getItem(pos);
						if (item != null) {
							uri = item.uri;
							final boolean isCurrentItem = item.isSameTrack(cacheCurrentItem);
							if (audio.audioCacheService.contains(uri)) {
								CacheItem cacheItem = audio.audioCacheService.getItem(uri);
								// The complete flag survives only if keepCached is on and the
								// cached file still exists. With keepCached off, every complete
								// entry is set incomplete; with it on, an entry whose file was
								// removed is set incomplete.
								if (cacheItem.complete && !(keepCached && audio.audioCacheService != null && uri != null
										&& uri.length() > 0 && new File(audio.audioCacheService.getCachePath(uri))
												.exists())) {
									audio.audioCacheService.setComplete(uri, false);
									playlistChanged = true;
								}
								final CacheItem.CacheState cacheState = cacheItem.state;
								// Queued entries start downloading when auto-download is on, but
								// never for live streams or items that cannot be cached.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										audio.audioCacheService.download(item.uri, false, false);
									}
								} else {
									// A track still marked playing or streaming that is not the
									// service's current track of this playlist is set to STOPPED.
									if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
										if (!playlistIsSame || !isCurrentItem) {
											audio.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
											playlistChanged = true;
										}
									}
								}
							}
							// The current track gets STREAMING or PLAYING while the service plays
							// and PAUSED while it is paused; a stopped service leaves the entry as
							// it is. playlistChanged is set even if the entry already had that
							// state.
							if (playlistIsSame && isCurrentItem) {
								if (audio.audioService.isPlaying()) {
									if (audio.audioService.isStreaming()) {
										audio.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										playlistChanged = true;
									} else {
										audio.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										playlistChanged = true;
									}
								} else if (audio.audioService.isPaused()) {
									audio.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									playlistChanged = true;
								}
							}
						}
					}
				} else {
					// Without a player service only the completeness check runs; no play state is
					// touched.
					final int playlistSize = audio.playlist.size();
					for (int pos = 0; pos < playlistSize; pos++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = audio.playlist.getItem(pos);
						if (item != null) {
							uri = item.uri;
							if (audio.audioCacheService.contains(uri)) {
								CacheItem cacheItem = audio.audioCacheService.getItem(uri);
								if (cacheItem.complete && !(keepCached && audio.audioCacheService != null && uri != null
										&& uri.length() > 0 && new File(audio.audioCacheService.getCachePath(uri))
												.exists())) {
									audio.audioCacheService.setComplete(uri, false);
									playlistChanged = true;
								}
							}
						}
					}
				}
			}
			// Returned even after a cancel, but AsyncTask then calls onCancelled instead of
			// onPostExecute.
			return playlistChanged;
		}

		/**
		 * Entries changed before the cancel stay changed in the cache service; the list is simply
		 * not refreshed.
		 */
		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The cast always works because doInBackground returns a boolean on every path; the
			// whole list is redrawn only when some entry changed.
			Boolean resultBoolean = (Boolean) result;
			if (!isCancelled() && resultBoolean && audio.recyclerView != null) {
				RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/** Handles broadcasts from the audio cache service */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/** Handles broadcasts from the audio playback service */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@SuppressWarnings("synthetic-access")
		@Override
		public void onReceive(Context context, Intent intent) {
			// Applies player broadcasts to the controls; all of them are dropped unless the
			// service plays this page's playlist.
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.jaldelio.abuchaarikhwan.broadcast.STATE_CHANGED".equals(action)) {
				final String stateText = intent.getStringExtra("com.jaldelio.abuchaarikhwan.extra.STATE");
				intent.getIntExtra("com.jaldelio.abuchaarikhwan.extra.PLAYER_TYPE", 0);
				// The state name is parsed with Enum.valueOf, so a missing or unknown name throws.
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);

				switch (state) {
				// A new track is loading: the title comes from the service, the pause button
				// shows, blinking stops and the bar and time go back to zero.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getTrackTitle());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				// On stop a real title is blanked, while the no_track message is left in place.
				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					// updateSeekBar reloads duration and position and restarts the once-per-second
					// progress updates.
					updateSeekBar();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				case Paused:
					// Paused shows the play button and makes the elapsed time blink until another
					// state stops it.
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				default:
					// Do nothing
					break;
				}

				// Every state change redraws the rows so their state icons follow the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.jaldelio.abuchaarikhwan.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The seek position extra defaults to 0 when absent.
					int position = intent.getIntExtra("com.jaldelio.abuchaarikhwan.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.jaldelio.abuchaarikhwan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.jaldelio.abuchaarikhwan.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. While the service is stopped, a real text is
				// blanked unless the title is already empty or no_track: statusText "Song A" and
				// incoming "Song B" give "", while statusText null and incoming "Song B" show
				// "Song B".
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText == null || statusText.equals(getString(R.string.no_track))) {
							// Do nothing
						} else {
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.jaldelio.abuchaarikhwan.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.jaldelio.abuchaarikhwan.broadcast.ERROR".equals(action)) {
				// Error messages replace the track title; a broadcast without a message changes
				// nothing.
				final String errorMessage = intent.getStringExtra("com.jaldelio.abuchaarikhwan.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/** Handles broadcasts from the ringtone service; no action is taken for either event */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@SuppressWarnings("synthetic-access")
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.jaldelio.abuchaarikhwan.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.jaldelio.abuchaarikhwan.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/** Handles broadcasts from the playlist manager */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@SuppressWarnings("synthetic-access")
		@Override
		public void onReceive(Context context, Intent intent) {
			// Takes the playlist the manager loaded or expanded, keeps the user's current shuffle
			// and repeat modes on it, hands it to the service and the list, and manages the
			// refresh spinner.
			final String action = intent.getAction();
			boolean resume;
			Playlist.RepeatMode repeatMode;
			Playlist.PlaylistMode shuffleMode;

			if ("com.jaldelio.abuchaarikhwan.Audio93519.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// resume is computed before playlist is replaced, so it compares the service with
				// the old playlist: true when the service has no playlist or plays this page's.
				resume = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist()
						.isSamePlaylist(playlist)));
				// Modes come from preferences before the switch, so the new playlist takes the
				// current settings rather than the ones stored with it.
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				// The manager publishes its result through this static slot; a null result leaves
				// the page unchanged.
				Playlist targetPlaylist = Audio93519_PlaylistManager.getCurrentPlaylist();
				if (targetPlaylist != null) {
					playlist = targetPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshTrackList();
					updateModeIndicators();

					// A loaded playlist is written back at once so the stored copy carries the
					// applied modes.
					savePlaylist();
					// syncServicePlaylist returns early when the ids differ, so this second
					// setPlaylist is what makes the service take the new playlist whenever resume
					// is true.
					if (resume) {
						// Resume the real playlist if the update succeeds
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBar();
					// A paused session of this playlist keeps blinking after the swap.
					if (audioService != null && isPlayingCurrentPlaylist() && audioService
							.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.jaldelio.abuchaarikhwan.Audio93519.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no stored playlist to load, the playlist is expanded from the resource
				// arrays instead, which also shows the spinner.
				expandPlaylist();
			} else if ("com.jaldelio.abuchaarikhwan.Audio93519.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as a load, without the explicit save, since expandPlaylist already
				// asked for SAVE_AFTER_EXPANDING.
				resume = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist()
						.isSamePlaylist(playlist)));
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				Playlist targetPlaylist = Audio93519_PlaylistManager.getCurrentPlaylist();
				if (targetPlaylist != null) {
					playlist = targetPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshTrackList();
					updateModeIndicators();

					if (resume) {
						// Resume the real playlist if the update succeeds
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The spinner is hidden even when no playlist was published.
				hideProgressIndicator();
			} else if ("com.jaldelio.abuchaarikhwan.Audio93519.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.jaldelio.abuchaarikhwan.Audio93519.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING is acted on, by hiding the spinner; valueOf throws if the
				// status name is not a PlaylistStatus constant.
				final String statusName = intent.getStringExtra("com.jaldelio.abuchaarikhwan.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING:
						hideProgressIndicator();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	//
	// Protected methods
	//

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/** {@inheritDoc} */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	//
	// Subclass methods
	//

	/** {@inheritDoc} */
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * @return true if the material theme is enabled for this activity
	 */
	@Override
	protected boolean isParentReachable() {
		return activityHelper.isThemeEnabled(this, "material");
	}

	/** {@inheritDoc} */
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	//
	// Activity methods
	//

	/** {@inheritDoc} */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 is the one requestWriteSettingsPermission passes when opening the system
		// write-settings screen.
		if (requestCode == 50) {
			// Don't assume that the system will give us the right permission
			if (!canWriteSettings()) {
				// Without the permission the pending action is dropped.
				pendingRequestCode = -1;
				pendingTrackPosition = -1;
			} else {
				// With the permission granted the flow goes on to the storage permission step for
				// the same action and track.
				if (pendingRequestCode != -1 && pendingTrackPosition != -1) {
					requestStoragePermissionAndSave(pendingRequestCode, pendingTrackPosition);
				}
			}
		}
		// super runs for every request code, including 50.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/** {@inheritDoc} */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/** {@inheritDoc} */
	@Override
	public void onClick(View v) {
		// Play, pause and stop are sent to the service as action intents; previous and next go to
		// the service only while it plays this page's playlist and otherwise just move the
		// selection in the list; the two indicators cycle the shuffle and repeat modes.
		if (v != null) {
			int id = v.getId();
			Intent intent;

			if (id == R.id.play) {
				if (audioService != null) {
					// We must reset the audio service playlist before playing the track
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// The service starts at the playlist's current index, or at 0 without a
					// playlist; player type 0 is sent as in onStart.
					intent.putExtra("com.jaldelio.abuchaarikhwan.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.jaldelio.abuchaarikhwan.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// While the service plays this playlist, previous is a rewind action; otherwise
				// only the list selection moves back and nothing plays.
				if (isPlayingCurrentPlaylist()) {
					intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.moveToPrevious();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				// Same split as previous; outside playback the list advances with reason MANUAL.
				if (isPlayingCurrentPlaylist()) {
					intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Any mode other than SEQUENTIAL counts as on, so one press always lands on the
				// opposite mode and shows a toast.
				Playlist.PlaylistMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.PlaylistMode.SEQUENTIAL) {
					setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Each press moves OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
				// naming the new mode.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// super.onCreate runs first so the views the rest of this method looks up exist.
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio93519_activity_title);

		// Add the media controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The stub is swapped for the music controls layout; NO_ID lets the inflated view keep its
		// own id.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View musicControlsView = stub.inflate();
			if (musicControlsView == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Buttons are wired to this activity as the click listener; a missing button is skipped.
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
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// The recycler is used without a null check, so audio_main must contain R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The accent color is resolved only once; it is used later as the share fallback text.
		if (accentColor == -1) {
			accentColor = ColorUtils.getAccentColor(this);
		}

		boolean trackInfoRequested;
		// After recreation the track info state, title and refresh flags come back from the
		// bundle.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastErrorHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch that was in flight counts as a requested dialog even if showingTrackInfo was
			// false.
			trackInfoRequested = pendingTrackInfoItem != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The restored title is shown before any broadcast arrives.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoRequested = false;
		}

		pendingRefresh = false;
		// When the manager is idle, an expandable playlist is loaded from storage, while a plain
		// playlist is built here from the resource arrays. When it is busy, its result will arrive
		// by broadcast.
		if (!Audio93519_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio93519_track_types, R.array.Audio93519_track_files);
			if (playlistExpandable) {
				needsRefreshAction = true;
				// The max age is 86400000 ms, which is 24 hours; when a track info dialog is shown
				// or requested, 0 is passed instead.
				loadPlaylistWithMaxAge(!showingTrackInfo && !trackInfoRequested ? 86400000L : 0L);
			} else {
				// Built with the same id that expandPlaylist uses and with the stored modes; the
				// list is filled right away.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio93519/playlist_525337_550641_93519";
				Playlist.PlaylistExpander resourceExpander = expander.loadTracks(this, R.array.Audio93519_track_files,
						R.array.Audio93519_track_titles, R.array.Audio93519_track_descriptions,
						R.array.Audio93519_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.playlistMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.activityClassName = getClass().getName();
				playlist = resourceExpander.build();
				refreshTrackList();
			}
		} else {
			// On first creation the flags are computed here; after recreation the bundle already
			// supplied them.
			if (savedInstanceState == null) {
				needsRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio93519_track_types,
						R.array.Audio93519_track_files);
			}
			// An expansion already running shows its spinner again.
			if (Audio93519_PlaylistManager.isExpanding(this)) {
				showProgressIndicator();
			}
		}

		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// For orientation changes
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// The rotation is recorded when the screen is created.
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 makes the control colors come from the toolbar theme.
		applyThemeColors(-1);
	}

	/** {@inheritDoc} */
	@Override
	protected Dialog onCreateDialog(int id) {
		// The info dialog is inflated here and trackInfoView is kept so updateTrackInfoViews and
		// onSaveInstanceState can reach its views; showDialog reuses a created dialog until
		// removeDialog, and onPrepareDialog fills it each time it is shown.
		Dialog dialog = null;
		switch (id) {
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@SuppressWarnings("synthetic-access")
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Closing by OK or by cancel both mark the dialog as no longer shown,
							// so it is not rebuilt after recreation.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@SuppressWarnings("synthetic-access")
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					});
			dialog = builder.create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			// Indeterminate progress shown while info is fetched; onPrepareDialog starts the
			// actual fetch.
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling aborts the fetch and removes the dialog, so the next request
					// builds a fresh one; with no task it only closes.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			break;
		default:
			// Other ids go to the base activity.
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/** {@inheritDoc} */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Keeps the share item as an action with an icon or removes it, and keeps or removes the
		// refresh item; a spinner asked for before the menu existed is shown now.
		MenuInflater myMenuInflater = getMenuInflater();
		myMenuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareMenuItem) {
			MenuItem itemShare = menu.findItem(R.id.share);
			if (itemShare != null) {
				itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (itemShare != null) {
					itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					itemShare.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Only an expandable playlist keeps the refresh item, and its reference is what the
		// spinner helpers use.
		if (needsRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				showProgressIndicator();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(myMenuInflater, menu, false);
	}

	/** {@inheritDoc} */
	@Override
	protected void onDestroy() {
		// The info task is cancelled and the service reference dropped after the base class has
		// finished its cleanup.
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
	}

	/** {@inheritDoc} */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items that leave handled false fall through to the base activity at the end.
		boolean handled = false;

		switch (item.getItemId()) {
		// The share text prefers the service's current track, with title and, for URL items, its
		// uri. It falls back to this page's current item, and last to the listening_to text built
		// from ColorUtils.getDisplayName. With title "Intro" and a URL item, the text is the
		// listening_to string for Intro, a space, then the uri.
		case R.id.share:
			String shareMessage = "";
			String title;
			// This branch uses the service's track even when the service plays another playlist.
			if (audioService != null && audioService.hasTrack()) {
				title = audioService.getTrackTitle();
				if (title != null && title.length() > 0
						&& !title.equals(getString(R.string.no_track))) {
					shareMessage = getString(R.string.listening_to, title);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isUrl()) {
					if (shareMessage.length() > 0) {
						shareMessage += " ";
					}
					shareMessage += audioItem.uri;
				}
			} else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareMessage = buildListeningToText(playlist.getCurrentItem());
				}
			}
			if (shareMessage.length() == 0) {
				shareMessage = getString(R.string.listening_to, ColorUtils.getDisplayName(this, accentColor));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
			startActivity(intent);
			handled = true;
			break;

		// Stop is sent only while bound, but the item counts as handled either way.
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;

		// The list scroll position is saved before the playlist is expanded again from resources.
		case R.id.refresh:
			savePlaylistPosition();
			expandPlaylist();
			handled = true;
			break;

		// The shuffle items change the mode without a toast and leave handled false, so the base
		// activity also sees them.
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
			break;

		// The repeat items need a playlist to count as handled.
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
			// Scrolls only when the service plays this page's playlist and has a track; otherwise
			// a toast says there is none.
			if (isPlayingCurrentPlaylist() && audioService.hasTrack()) {
				layoutManager.scrollToPosition(playlist.getCurrentIndex());
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			handled = true;
			break;
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/** {@inheritDoc} */
	@Override
	protected void onPause() {
		// Every pause stores the scroll position and the playlist's state and index.
		super.onPause();
		savePlaylistPosition();
		configurationChanging = false;
	}

	/** {@inheritDoc} */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// For the info dialog, the views are filled whenever it should be showing. For the
		// progress dialog, the fetch for pendingTrackInfoItem starts here: stream metadata for
		// live streams, asset info for asset items, and file info for other items.
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (!showingTrackInfo) {
			} else {
				updateTrackInfoViews();
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			if (pendingTrackInfoItem != null) {
				final AudioItem item = pendingTrackInfoItem;
				if (item.type.isLiveStream()) {
					// A live stream whose uri equals lastErrorHtml skips the metadata fetch and
					// shows the info dialog with empty metadata.
					if (isNewErrorHtml(item.uri)) {
						pendingTrackInfoItem = item;
						MetadataFetchTask metadataFetchTask = new MetadataFetchTask(new Audio93519TrackMetadataCallback(this, item));
						trackInfoTask = metadataFetchTask;
						metadataFetchTask.execute(item.uri);
					} else {
						showStreamInfo(item, MediaItem.empty());
					}
				} else {
					pendingTrackInfoItem = item;
					// Must be an asset file or cached file
					TrackInfoCallback callback = new Audio93519TrackInfoLoadCallback(this, item);
					if (item.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
						trackInfoTask = assetInfoTask;
						AssetFileDescriptor afd;
						try {
							String uri = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// The asset path joins the playlist folder and the uri: folder
							// "tracks" with uri "a.mp3" gives "tracks/a.mp3", while a null or
							// empty folder gives "a.mp3".
							String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							afd = getAssets().openFd(path);
							assetInfoTask.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							// When the asset cannot be opened, the pending request is dropped and
							// the dialog shows the item's own title and description.
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Audio93519TrackInfoFallback(this, item));
							}
						}
					} else {
						FileInfoTask fileInfoTask = new FileInfoTask(callback);
						trackInfoTask = fileInfoTask;
						fileInfoTask.execute(item.uri);
					}
				}
			} else {
				// Without a pending item an error toast is posted.
				if (handler != null) {
					handler.post(new Audio93519TrackInfoErrorToast(this));
				}
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Called before the menu shows, so the checked shuffle and repeat entries always follow
		// the stored preferences.
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
			if (shuffleSubMenu != null) {
				MenuItem shuffleSubItem = shuffleSubMenu.findItem(getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleSubItem != null) {
					shuffleSubItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu repeatSubMenu = repeatMenu.getSubMenu();
			if (repeatSubMenu != null) {
				// Any mode outside the three known ones checks the off entry.
				int newRepeatItem = 0;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					newRepeatItem = R.id.repeat_mode_off;
					break;
				case ALL_TRACKS:
					newRepeatItem = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					newRepeatItem = R.id.repeat_mode_single;
					break;
				default:
					newRepeatItem = R.id.repeat_mode_off;
					break;
				}
				MenuItem repeatSubItem = repeatSubMenu.findItem(newRepeatItem);
				if (repeatSubItem != null) {
					repeatSubItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/** {@inheritDoc} */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// Codes 1, 2 and 3 match the context menu groups for ringtone, notification and alarm, so
		// a grant finishes the saved action on pendingTrackPosition; a denial does nothing else.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsRingtoneOrSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsRingtoneOrSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsRingtoneOrSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The pending action is cleared after every result, granted or not, including codes this
		// activity does not own.
		pendingRequestCode = -1;
		pendingTrackPosition = -1;
	}

	/** {@inheritDoc} */
	@Override
	protected void onRestart() {
		// Only for expandable playlists: an EXPANDED status expands again and a SAVED status
		// reloads the stored copy with a max age of 86400000 ms; other statuses change nothing.
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus result = Audio93519_PlaylistManager.getStatus(this);
			if (result == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (result == PlaylistStatus.SAVED) {
				loadPlaylistWithMaxAge(86400000L);
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/** {@inheritDoc} */
	@Override
	protected void onResume() {
		super.onResume();
	}

	/** {@inheritDoc} */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a recreation in progress; onPause sets the flag back to false.
		configurationChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/** {@inheritDoc} */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// The pending item is stored only when present, so the restored value is null otherwise.
		// The scroll offset is stored only while the dialog shows and its scroll view exists; a
		// missing key restores as 0.
		super.onSaveInstanceState(savedInstanceState);
		if (pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastErrorHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		savedInstanceState.putBoolean("NeedRefreshAction", needsRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/** {@inheritDoc} */
	@Override
	protected void onStart() {
		// Binds both services, registers the three receivers and refreshes the seek bar; onStop
		// undoes each step.
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service unless bound or already binding
		if (!playerBound && !bindRequested) {
			bindRequested = true;
			final Intent bindIntent = new Intent("com.jaldelio.abuchaarikhwan.audio.action.START", null, this,
					AudioService.class);
			bindIntent.putExtra("com.jaldelio.abuchaarikhwan.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, playerConnection, BIND_AUTO_CREATE);
		}

		// Bind to the audio cache service unless bound
		if (!cacheServiceBound) {
			// The cache service is bound whenever it is not yet bound.
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			// The player receiver is registered with a broadcast permission, so only senders
			// holding it reach it; a null scheduler delivers on the main thread.
			IntentFilter audioServiceFilter = new IntentFilter("com.jaldelio.abuchaarikhwan.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.jaldelio.abuchaarikhwan.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.jaldelio.abuchaarikhwan.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.jaldelio.abuchaarikhwan.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.jaldelio.abuchaarikhwan.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, audioServiceFilter, "com.jaldelio.abuchaarikhwan.permission.PLAYER_STATE", null);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.jaldelio.abuchaarikhwan.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.jaldelio.abuchaarikhwan.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerFilter = new IntentFilter("com.jaldelio.abuchaarikhwan.Audio93519.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.jaldelio.abuchaarikhwan.Audio93519.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.jaldelio.abuchaarikhwan.Audio93519.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.jaldelio.abuchaarikhwan.Audio93519.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.jaldelio.abuchaarikhwan.Audio93519.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, playlistManagerFilter);
			}
		}

		// On a first start the service is usually not connected yet, so this leaves the bar
		// disabled until onServiceConnected calls it again.
		updateSeekBar();
	}

	/** {@inheritDoc} */
	@Override
	protected void onStop() {
		// An expandable playlist is saved unless the manager is already saving or expanding it.
		super.onStop();

		if (playlistExpandable) {
			if (!Audio93519_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		// Cancel cache state task
		if (cacheStateTask != null) {
			// The cache task is cancelled before the cache service is unbound.
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}

		// Unbind from audio service
		if (playerBound || bindRequested) {
			// Unbinding also covers a bind that was requested but not yet connected.
			unbindService(playerConnection);
			playerBound = false;
			bindRequested = false;
		}

		// Unbind from audio cache service
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		// Unregister audio service receiver
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Unregister ringtone service receiver
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		// Unregister playlist manager service receiver
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clear out view references
		trackTitleView = null;
		seekBar = null;

		// A running spinner is removed; the expansion itself continues in the manager.
		hideProgressIndicator();
	}

	/** {@inheritDoc} */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int primaryTextColor) {
		// -1 means no swatch color, and the background is then left unchanged; the control colors
		// are reapplied either way, and a primaryTextColor of -1 takes them from the toolbar
		// theme.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(primaryTextColor);
	}

	/** {@inheritDoc} */
	@Override
	protected void onUserLeaveHint() {
	}

	/** {@inheritDoc} */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	//
	// Callbacks
	//

	/** {@inheritDoc} */
	@Override
	public final void onTrackClick(int pos) {
		// Negative positions are ignored.
		if (pos >= 0) {
			playTrackAt(pos);
		}
	}

	/** {@inheritDoc} */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int pos) {
		// Each entry uses its group id for the action and its item id for the track position,
		// which onContextItemSelected reads back with getItemId. The info entry appears only when
		// the item exists, and the ringtone entry only on devices with a phone radio.
		if (playlist != null) {
			if (playlist.isValidIndex(pos)) {
				AudioItem item = playlist.getItem(pos);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, pos, Menu.NONE, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (showRingtoneMenu && hasPhoneRadio()) {
					menu.add(1, pos, Menu.NONE, R.string.audio_context_menu_ringtone);
				}
				if (showNotificationMenu) {
					menu.add(2, pos, Menu.NONE, R.string.audio_context_menu_notification_sound);
				}
				if (showAlarmMenu) {
					menu.add(3, pos, Menu.NONE, R.string.audio_context_menu_alarm_sound);
				}
				if (showShareMenu) {
					menu.add(4, pos, Menu.NONE, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position;
		boolean handled;

		// The item id is the track position set in onCreateTrackContextMenu; -1 goes to the base
		// activity.
		position = item.getItemId();
		if (position != -1) {
			// Menu group ids: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6 track info,
			// 11 download and play, 12 cache, 13 cancel download, 14/15 play, 16 pause, 17 stop,
			// 18 rewind, 19 remove from cache
			switch (item.getGroupId()) {
			// Each sound entry first needs the write-settings permission and then the storage
			// permission; the request code carries the sound type through both steps.
			case 1:
				if (showRingtoneMenu) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSave(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
			case 2:
				if (showNotificationMenu) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSave(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
			case 3:
				if (showAlarmMenu) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSave(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;
			// Shares the selected track, not the playing one, with the same listening_to text as
			// the share action.
			case 4:
				if (showShareMenu) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem activeItem = playlist.getItem(position);
						if (activeItem != null) {
							String shareMessage = buildListeningToText(activeItem);
							if (shareMessage.length() == 0) {
								shareMessage = getString(R.string.listening_to, ColorUtils.getDisplayName(this, accentColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
									.show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// The item becomes pending and the progress dialog is shown; onPrepareDialog then
			// starts the fetch.
			case 6:
				if (playlist != null) {
					AudioItem activeItem = playlist.getItem(position);
					if (activeItem != null) {
						activeItem.type.isLiveStream();
						pendingTrackInfoItem = activeItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			// Downloads with autoplay. Unbound, the same request goes to the cache service by
			// intent with AUTOPLAY true.
			case 11:
				if (playlist != null) {
					AudioItem activeItem = playlist.getItem(position);
					if (activeItem != null && activeItem.isCacheable() && !activeItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(activeItem.uri, false, true);
						} else {
							Intent cacheIntent = new Intent("com.jaldelio.abuchaarikhwan.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.jaldelio.abuchaarikhwan.extra.FROM_URI", activeItem.uri);
							cacheIntent.putExtra("com.jaldelio.abuchaarikhwan.extra.AUTOPLAY", true);
							startService(cacheIntent);
						}
					}
				}
				break;
			// Same as the previous group but with autoplay off in both paths.
			case 12:
				if (playlist != null) {
					AudioItem activeItem = playlist.getItem(position);
					if (activeItem != null && activeItem.isCacheable() && !activeItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(activeItem.uri, false, false);
						} else {
							Intent cacheIntent = new Intent("com.jaldelio.abuchaarikhwan.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.jaldelio.abuchaarikhwan.extra.FROM_URI", activeItem.uri);
							cacheIntent.putExtra("com.jaldelio.abuchaarikhwan.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				break;
			// Cancelling a download needs the bound cache service.
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem activeItem = playlist.getItem(position);
					if (activeItem != null) {
						audioCacheService.cancelDownload(activeItem.uri);
					}
				}
				break;
			case 14:
				playTrackAt(position);
				break;
			case 15:
				playTrackAt(position);
				break;
			// Pause and stop apply only when the position is the current track of the playlist the
			// service plays.
			case 16:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			// For the playing track, playback seeks to 0 and the cache size is reset to 0; for any
			// other track only the cache size is reset. The list is redrawn when something
			// changed.
			case 18:
				if (audioService != null && playlist != null) {
					boolean needsUpdate;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setSize(playlist.getUri(position), 0);
						}
						needsUpdate = true;
					} else if (audioCacheService != null) {
						audioCacheService.setSize(playlist.getUri(position), 0);
						needsUpdate = true;
					} else {
						needsUpdate = false;
					}
					if (needsUpdate) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the cached copy directly or, when unbound, through a DELETE intent to the
			// cache service.
			case 19:
				if (playlist != null) {
					AudioItem activeItem = playlist.getItem(position);
					if (activeItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCached(activeItem.uri);
						} else {
							Intent cacheIntent = new Intent("com.jaldelio.abuchaarikhwan.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.jaldelio.abuchaarikhwan.extra.FROM_URI", activeItem.uri);
							startService(cacheIntent);
						}
					}
				}
				break;
			default:
				// Unknown groups return the base result at once; known groups fall through to
				// handled = true.
				return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	//
	// Private methods
	//

	/**
	 * Builds a string identifying a track
	 * @return The "listening to" text for the track
	 */
	private String buildListeningToText(AudioItem item) {
		// Builds the title followed by whichever of artist, album and year exist in parentheses,
		// and for URL items the uri. With title "Intro", artist "Band" and album "Live" it gives
		// "Intro (Band, Live)". Without a title it uses the uri, or "" if none. The result is
		// always passed through the listening_to string.
		String nowPlaying = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				nowPlaying = item.title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (hasArtist || hasAlbum || hasYear) {
					nowPlaying += " (";
					if (hasArtist) {
						nowPlaying += artist;
						if (hasAlbum) {
							nowPlaying += ", " + album;
						}
						if (hasYear) {
							nowPlaying += ", " + year;
						}
					} else if (hasAlbum) {
						nowPlaying += album;
						if (hasYear) {
							nowPlaying += ", " + year;
						}
					} else if (hasYear) {
						nowPlaying += year;
					}
					nowPlaying += ")";
				}
				if (item.isUrl()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += item.uri;
				}
			} else {
				nowPlaying = (item.uri != null && item.uri.length() > 0) ? item.uri : "";
			}
		}
		return getString(R.string.listening_to, nowPlaying);
	}

	/** Determines if this app may write the system settings */
	private boolean canWriteSettings() {
		boolean can;
		// Below VERSION_CODES.M there is no runtime check for writing settings, so the answer is
		// always true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			can = Settings.System.canWrite(this);
		} else {
			can = true;
		}
		return can;
	}

	/** Applies the theme colors to the UI controls */
	private void applyThemeColors(int primaryTextColor) {
		// -1 takes the foreground color of the toolbar theme; when that theme attribute does not
		// resolve, controlColor keeps its previous value. indicatorColor starts equal to
		// controlColor and is dimmed when the theme resolves; both are then applied as SRC_IN
		// tints or text colors.
		if (primaryTextColor == -1) {
			int toolbarThemeResId = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				controlColor = ThemeUtils.getForegroundColor(ThemeUtils.createThemedContext(this, toolbarThemeResId));
			}
		} else {
			controlColor = primaryTextColor;
		}
		indicatorColor = controlColor;
		int toolbarThemeResId = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			indicatorColor = ThemeUtils.getDimmedColor(ThemeUtils.createThemedContext(this, toolbarThemeResId), controlColor);
		}
		ImageView imageButton = (ImageView) findViewById(R.id.play);
		if (imageButton != null) {
			imageButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		imageButton = (ImageView) findViewById(R.id.pause);
		if (imageButton != null) {
			imageButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textButton = (TextView) findViewById(R.id.track_title);
		if (textButton != null) {
			textButton.setTextColor(controlColor);
		}
		textButton = (TextView) findViewById(R.id.time_current);
		if (textButton != null) {
			textButton.setTextColor(controlColor);
		}
		imageButton = (ImageView) findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		imageButton = (ImageView) findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		imageButton = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		imageButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		textButton = (TextView) findViewById(R.id.time_total);
		if (textButton != null) {
			textButton.setTextColor(controlColor);
		}
	}

	/**
	 * Plays the selected track
	 * @param pos The position of the track in the list
	 */
	private void playTrackAt(int pos) {
		// The playlist index moves first, even when nothing will play. Only when the adapter has
		// an item at pos and the service is set, the service gets this playlist and a play intent
		// with TRACK_INDEX pos.
		Intent intent;

		if (playlist != null) {
			playlist.setCurrentIndex(pos);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(pos) : null;
		if (item != null && audioService != null) {
			// We must reset the audio service playlist before playing the track
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.jaldelio.abuchaarikhwan.extra.TRACK_INDEX", pos);
			startService(intent);

			// Clearing the view makes updateSeekBar load the new track's title from the service.
			trackTitleView = null;
			// Unbound, the play intent itself is used to bind, and onServiceConnected refreshes
			// the bar; bound, the bar is refreshed now.
			if (!playerBound) {
				bindRequested = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/** Gets the display name of the ringtone type */
	private String ringtoneTypeName(int type) {
		// Maps the three RingtoneManager types to their display names; any other type throws
		// IllegalArgumentException.
		String name;
		switch (type) {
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
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/** Requests storage permission if needed, then sets the track as a ringtone or sound */
	private void requestStoragePermissionAndSave(int requestCode, final int pos) {
		// The action and track are stored first, because the permission answer arrives later in
		// onRequestPermissionsResult.
		pendingRequestCode = requestCode;
		pendingTrackPosition = pos;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// When the system asks for a rationale, the request is made only after the user
			// confirms; the request code then comes from pendingRequestCode.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@SuppressWarnings("synthetic-access")
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio93519.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackPosition = -1;
								break;
							}
						}
					}, new DialogInterface.OnCancelListener() {
						@SuppressWarnings("synthetic-access")
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingTrackPosition = -1;
						}
					});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// We already have storage permission
			switch (requestCode) {
			case 1:
				setTrackAsRingtoneOrSound(pos, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setTrackAsRingtoneOrSound(pos, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setTrackAsRingtoneOrSound(pos, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestCode = -1;
			pendingTrackPosition = -1;
		}
	}

	/** Requests permission to write settings */
	private void requestWriteSettingsPermission(int requestCode, final int pos) {
		// The stored action and track outlive the trip to the system settings screen;
		// onActivityResult picks them up under request code 50.
		pendingRequestCode = requestCode;
		pendingTrackPosition = pos;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent;
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package uri opens the write-settings page for this app.
						intent.setData(Uri.parse("package:com.jaldelio.abuchaarikhwan"));
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackPosition = -1;
						break;
					}
				}
			}, new DialogInterface.OnCancelListener() {
				@SuppressWarnings("synthetic-access")
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingTrackPosition = -1;
				}
			});
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// The same listener handles both buttons, telling them apart by the which value.
		AlertDialog.Builder dialog = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener);

		dialog.create().show();
	}

	/** Sets the track as a ringtone or alert/notification sound */
	private void setTrackAsRingtoneOrSound(int pos, int ringtoneType) {
		// Refuses with a toast when external storage is not mounted, the position is invalid, the
		// item is a live stream, or a ringtone is wanted on a device without a phone radio;
		// otherwise SetRingtoneService gets the item, the playlist folder and the type.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		} else {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(pos) ? playlist.getItem(pos) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent;
						intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.jaldelio.abuchaarikhwan.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.jaldelio.abuchaarikhwan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.jaldelio.abuchaarikhwan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
	}

	/** Expands a saved playlist and loads it to be used by this page */
	private void expandPlaylist() {
		// Publishes an empty playlist with this page's id and modes as the manager's target, then
		// asks the manager to fill it from the four resource arrays and save it as
		// "Audio93519_playlist.json". The outcome comes back through PlaylistManagerReceiver, and
		// the spinner shows until then.
		final Intent intent = new Intent("com.jaldelio.abuchaarikhwan.Audio93519.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio93519_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio93519/playlist_525337_550641_93519";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.playlistMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClassName = this.getClass().getName();
		Audio93519_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.jaldelio.abuchaarikhwan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio93519_track_files);
		intent.putExtra("com.jaldelio.abuchaarikhwan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio93519_track_titles);
		intent.putExtra("com.jaldelio.abuchaarikhwan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio93519_track_descriptions);
		intent.putExtra("com.jaldelio.abuchaarikhwan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio93519_track_types);
		intent.putExtra("com.jaldelio.abuchaarikhwan.PlaylistManager.extra.FILENAME", "Audio93519_playlist.json");
		intent.putExtra("com.jaldelio.abuchaarikhwan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showProgressIndicator();
	}

	/**
	 * Loads a saved playlist
	 * @param age The maximum age in milliseconds for reusing a saved playlist
	 */
	private void loadPlaylistWithMaxAge(long age) {
		// The manager reuses the stored "Audio93519_playlist.json" only if it is no older than
		// age; the reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		final Intent intent = new Intent("com.jaldelio.abuchaarikhwan.Audio93519.PlaylistManager.action.LOAD", null,
				Audio93519.this, Audio93519_PlaylistManager.class);
		intent.putExtra("com.jaldelio.abuchaarikhwan.PlaylistManager.extra.FILENAME", "Audio93519_playlist.json");
		intent.putExtra("com.jaldelio.abuchaarikhwan.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
		startService(intent);
	}

	/** Fills the track info fields from the metadata of a live stream */
	private void setStreamTrackInfo(AudioItem item, MediaItem info) {
		// Known metadata adds the stream title below the item title after a blank line: "Radio"
		// with stream title "Song" becomes "Radio", two line separators, then "Song". A nonzero
		// status reads online, and listener counts and bitrate follow on their own lines. Artist,
		// album and year are blanked so those sections hide.
		if (info != null && info != MediaItem.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (info.getStreamTitle().length() > 0) {
				trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getStreamTitle();
			} else {
				trackInfoTitle = item.title;
			}
			trackInfoShoutcast = (info.status != 0 ?
					getString(R.string.metadata_status_online)
					: getString(R.string.metadata_status_offline)) + lineSeparator
					+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator
					+ getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator
					+ getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator
					+ getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/** Shows the track info dialog for a live stream */
	void showStreamInfo(final AudioItem item, final MediaItem info) {
		// The pending request is dropped first; the dialog work is posted to the handler so the
		// progress dialog is removed before the info dialog opens at the top.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setStreamTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewErrorHtml(item.uri);
				}
			});
		}
	}

	/** Determines if the URI differs from the last one that failed */
	private boolean isNewErrorHtml(String uri) {
		// A null uri is never new; with lastErrorHtml null, any non-null uri is new.
		return uri != null && !uri.equals(lastErrorHtml);
	}

	/** Drops the pending track info request once its result is in */
	void resetTrackInfoState() {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	/** Copies the track info fields into the views of the track info dialog */
	void updateTrackInfoViews() {
		// Each of the five sections shows its heading, divider and text when the value is
		// non-empty and hides all three otherwise; an empty title shows track_has_no_title
		// instead.
		if (trackInfoView != null) {
			// Set title
			TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (titleText != null) {
				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					titleText.setText(trackInfoTitle);
				} else {
					titleText.setText(getString(R.string.track_has_no_title));
				}
			}

			// Set artist
			View artistHeadingText = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeadingText != null) {
					artistHeadingText.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistText != null) {
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeadingText != null) {
					artistHeadingText.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (artistText != null) {
					artistText.setVisibility(View.GONE);
				}
			}

			// Set album
			View albumHeadingText = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeadingText != null) {
					albumHeadingText.setVisibility(View.VISIBLE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if (albumText != null) {
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeadingText != null) {
					albumHeadingText.setVisibility(View.GONE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}
				if (albumText != null) {
					albumText.setVisibility(View.GONE);
				}
			}

			// Set year
			View yearHeadingText = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeadingText != null) {
					yearHeadingText.setVisibility(View.VISIBLE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if (yearText != null) {
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeadingText != null) {
					yearHeadingText.setVisibility(View.GONE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}
				if (yearText != null) {
					yearText.setVisibility(View.GONE);
				}
			}

			// Set shoutcast info
			View shoutcastHeadingText = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeadingText != null) {
					shoutcastHeadingText.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcastText != null) {
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeadingText != null) {
					shoutcastHeadingText.setVisibility(View.GONE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcastText != null) {
					shoutcastText.setVisibility(View.GONE);
				}
			}

			// Set description
			View descriptionHeadingText = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeadingText != null) {
					descriptionHeadingText.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionText != null) {
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// Posted to run after the new text has been processed, so the saved offset
						// applies to the filled description.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (descriptionHeadingText != null) {
					descriptionHeadingText.setVisibility(View.GONE);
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

	/** Makes the track info dialog open at its top */
	void prepareTrackInfoDialog() {
		// Resets the offset so the next info dialog opens at its top.
		trackInfoScrollY = 0;
	}

	/** Loads a refreshed playlist into the audio service, keeping its current track where possible */
	private void syncServicePlaylist(Playlist updatePlaylist) {
		// With no playlist in the service, the update is handed over directly. When the service
		// holds another object with a different id, nothing is sent. Otherwise the current index
		// is carried over: it is kept if the service's item at that index is the one playing, or
		// else the playing item is looked up in the new list by item and then by uri. The playback
		// state is copied over in both cases.
		if (audioService != null && updatePlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepareComparison();
				// When the service holds another playlist object, it is updated only if that
				// playlist has the new one's id; otherwise nothing is sent.
				if (servicePlaylist != playlist) {
					// Don't try to update if the playlist isn't the same
					if (!servicePlaylist.isSamePlaylist(updatePlaylist)) {
						return;
					}
					// If index 3 of the service's list holds the playing item, index 3 is set on
					// the new list; if not, a find at index 5 sets 5, and a miss leaves the new
					// list's index unchanged.
					int currentTrackIndex = servicePlaylist.getCurrentIndex();
					if (currentTrackIndex == -1
							|| !AudioItem.areSameTrack(servicePlaylist.getItem(currentTrackIndex),
								audioService.getCurrentItem())) {
						AudioItem playedItem = audioService.getCurrentItem();
						if (playedItem != null) {
							currentTrackIndex = updatePlaylist.indexOfItem(playedItem);
							if (currentTrackIndex == -1) {
								currentTrackIndex = updatePlaylist.indexOfUri(playedItem.uri);
							}
						} else {
							currentTrackIndex = -1;
						}
					}
					if (updatePlaylist.isValidIndex(currentTrackIndex)) {
						updatePlaylist.setCurrentIndex(currentTrackIndex);
					}
				}
				// When the service holds this page's own object, the index steps are skipped and
				// only the state is copied.
				updatePlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(updatePlaylist);
			audioService.startPosition = 0;
		}
	}

	/** Updates the text in the current track title field */
	private void setTrackTitle(String title) {
		// statusText is updated even when the view is missing, so the text can still be saved and
		// restored.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/** Updates the current track time field */
	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/** Updates the current total length time field */
	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/** Determines if we are playing the current playlist */
	private boolean isPlayingCurrentPlaylist() {
		// True only when the service exists, this page has a playlist, and the two are the same
		// playlist.
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/** Updates the state of the play and pause buttons */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only when playing this page's playlist; in every other case the
		// play button shows.
		if (isPlaying && isPlayingCurrentPlaylist()) {
			isPlaying = true;
		} else {
			isPlaying = false;
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/** Updates the state of the shuffle indicator button */
	private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
		// Shuffle on is tinted with the full control color; off and unknown modes use the shuffle
		// icon with the dimmed indicator color.
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (mode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				shuffleIndicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/** Updates the state of the repeat indicator button */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		// Off uses the plain repeat icon dimmed, one-track the repeat-one icon in full color, and
		// all-tracks the plain icon in full color.
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (mode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
				repeatIndicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/** Updates both mode indicators from the stored preferences */
	private void updateModeIndicators() {
		// Both indicators follow the stored preferences, not a playlist's own fields.
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/** Starts blinking the current time field */
	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/** Stops blinking the current time field and leaves it visible */
	private void stopBlinking() {
		// Needs the time view to exist; the field is left visible after stopping.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/** Resets the seekbar and the current time field */
	private void resetSeekBar() {
		// The bar and elapsed time return to zero; the total time is left as it is.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/** Sets the playlist on the track list and scrolls to the saved position */
	private void refreshTrackList() {
		// The adapter is created once with this activity as its click and context listener, and
		// later calls only swap its playlist. The list then scrolls to the "listIndex" saved by
		// savePlaylistPosition, 0 if none.
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio93519));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences pref = getPreferences(MODE_PRIVATE);
			if (pref != null) {
				int pos = pref.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(pos);
				}
			}
			// A pending refresh starts track 0 only when the service is stopped or is paused on
			// another playlist; the flag is cleared either way.
			if (pendingRefresh && playlist != null && audioService != null) {
				boolean isPlaylistSame = playlist.isSamePlaylist(audioService.getPlaylist());
				// Only start playback when nothing of this playlist is playing
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistSame)) {
					playTrackAt(0);
				}
				pendingRefresh = false;
			}
		}
	}

	/** Updates the repeat mode after the icon is touched */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// Sets the mode on the service, the playlist, the indicator and the "REPEAT_MODE"
		// preference with a synchronous commit; a null or empty message shows no toast.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences pref = getSharedPreferences("com.jaldelio.abuchaarikhwan.AudioActivity", MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/** Gets the current playlist repeat mode preference */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences pref = getSharedPreferences("com.jaldelio.abuchaarikhwan.AudioActivity", MODE_PRIVATE);
		if (pref != null) {
			// The stored name defaults to OFF, and Enum.valueOf throws on an unknown name.
			mode = Playlist.RepeatMode.valueOf(pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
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

	/** Updates the shuffle mode after the icon is touched */
	private void setShuffleMode(Playlist.PlaylistMode mode, String message) {
		// Shuffle reorders this page's playlist and redraws the list. The service's playlist is
		// shuffled too unless it already has the same order as this page's; switching to
		// sequential only sets the mode without reordering.
		if (playlist != null) {
			playlist.playlistMode = mode;
			if (mode == Playlist.PlaylistMode.SHUFFLE) {
				playlist.shuffle();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.playlistMode = mode;
			if (mode == Playlist.PlaylistMode.SHUFFLE && (playlist != null ? !servicePlaylist
					.isSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences pref = getSharedPreferences("com.jaldelio.abuchaarikhwan.AudioActivity", MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/** Gets the current playlist shuffle mode preference */
	private Playlist.PlaylistMode getShuffleMode() {
		Playlist.PlaylistMode mode = null;
		SharedPreferences pref = getSharedPreferences("com.jaldelio.abuchaarikhwan.AudioActivity", MODE_PRIVATE);
		if (pref != null) {
			// The stored name defaults to SEQUENTIAL and is parsed like the repeat mode.
			mode = Playlist.PlaylistMode.valueOf(pref.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
		}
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

	/** Saves the list scroll position and the playlist state */
	private void savePlaylistPosition() {
		// Stores the first fully visible row (0 when none is fully visible) and, with a playlist,
		// its playback state name and current index, all in this activity's own preferences.
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}
			SharedPreferences pref = getPreferences(MODE_PRIVATE);
			if (pref != null) {
				SharedPreferences.Editor editor = pref.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/** Determines if the device has a cell phone radio */
	private boolean hasPhoneRadio() {
		// A missing telephony service counts as having a radio; only PHONE_TYPE_NONE counts as
		// none.
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Shows a refresh indicator on the menu
	 */
	private void showProgressIndicator() {
		// With the refresh item present, its action view becomes a spinner; without it, the
		// request is remembered for onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}

	/**
	 * Hides the refresh indicator on the menu
	 */
	private void hideProgressIndicator() {
		// Clears both the spinner and a request that was waiting for the menu.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		refreshInProgress = false;
	}

	/** Updates the seekbar to represent the current playback position */
	private void updateSeekBar() {
		// The bar is looked up every time because onStop clears the field. It is enabled only
		// while the service plays this page's playlist; then max, position and both times come
		// from the service, and a duration of -1 shows "0:00" as the total.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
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
						// Progress updates start only while playing; paused or stopped tracks keep
						// a static bar.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@SuppressWarnings("synthetic-access")
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only drags by the user seek; progress set by the updater has fromUser
						// false, so it does not seek back into the service.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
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
	 * Publishes this page's playlist through the manager's static slot and asks the manager to
	 * write it to "Audio93519_playlist.json"; the PLAYLIST_SAVED reply is ignored.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.jaldelio.abuchaarikhwan.Audio93519.PlaylistManager.action.SAVE", null,
				Audio93519.this, Audio93519_PlaylistManager.class);
		intent.putExtra("com.jaldelio.abuchaarikhwan.PlaylistManager.extra.FILENAME", "Audio93519_playlist.json");
		Audio93519_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Displays text in a Toast for a brief length of time
	 * @param text The text to display
	 */
	private void showToast(String text) {
		// Empty or null text shows nothing.
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

}
