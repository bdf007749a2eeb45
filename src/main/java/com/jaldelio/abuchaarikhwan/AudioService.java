/*
 * Plays a playlist's tracks as a foreground service: onStartCommand maps each action intent to
 * play, pause, skip, stop, rewind and the like, and each track gets a fresh AudioPlayer. Playback
 * moves from Stopped to Preparing to Playing, and between Playing and Paused, and every change
 * goes through setState, which copies it into the playlist and broadcasts it with the current
 * item. While playing, a main-thread runnable reports the position once a second. Audio focus
 * changes duck, pause or resume the player, and the notification put up by startForeground is
 * taken away by stop.
 */
package com.jaldelio.abuchaarikhwan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist. The screens bind it through a LocalBinder and drive it with the
 * com.jaldelio.abuchaarikhwan.audio.action.* intents; it tells them what it does through the
 * com.jaldelio.abuchaarikhwan.broadcast.* broadcasts. A track plays from its asset, from its
 * cached copy, or from its URL.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        AudioManager.OnAudioFocusChangeListener {
    /**
     * Stopped has no player; Preparing waits for prepareAsync; Playing and Paused have a prepared
     * player.
     */
    public enum PlaybackState {Stopped, Preparing, Playing, Paused}

    /** Where, in ms, the next prepared track starts; back to 0 once it has. */
    public int startPosition;

    /**
     * Changed only through setState, so each change is also broadcast and copied into the
     * playlist.
     */
    PlaybackState state = PlaybackState.Stopped;
    AudioPlayer player;
    FocusState audioFocus = FocusState.NoFocus;
    AudioFocusHelper audioFocusHelper;

    private Playlist playlist;
    private AudioItem currentItem;
    private int playerType;
    /**
     * On by default: a pause caused by losing the audio focus is undone when the focus comes back.
     */
    private boolean autoPlay = true;
    /**
     * Set by a pause the user asked for and cleared by startPlayback; while true, regained focus
     * does not resume playback.
     */
    private boolean pausedByUser;
    /**
     * Set for each track in playItem: true when the audio has to come from the network.
     */
    private boolean streaming;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable positionTick = new Runnable() {
        @Override
        public void run() {
            // The tick stops rescheduling itself once the state leaves Playing or the player is
            // gone, so the loop ends even without a removeCallbacks.
            if (state == PlaybackState.Playing && player != null) {
                onPosition(currentItem.uri, player.getCurrentPosition());
                handler.postDelayed(this, 1000);
            }
        }
    };

    public String getPlayAction() { return "com.jaldelio.abuchaarikhwan.audio.action.PLAY"; }
    public String getPauseAction() { return "com.jaldelio.abuchaarikhwan.audio.action.PAUSE"; }
    public String getStopAction() { return "com.jaldelio.abuchaarikhwan.audio.action.STOP"; }
    public String getSkipAction() { return "com.jaldelio.abuchaarikhwan.audio.action.SKIP"; }
    public String getRewindAction() { return "com.jaldelio.abuchaarikhwan.audio.action.REWIND"; }

    /**
     * Two separate ids: 3 is the foreground notification and 4 is the request code of its stop
     * PendingIntent.
     */
    int getNotificationId() { return 3; }
    int getStopId() { return 4; }

    @Override
    public void onCreate() {
        super.onCreate();
        audioFocusHelper = new AudioFocusHelper(getApplicationContext(), this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored, and an action not listed below does nothing.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.jaldelio.abuchaarikhwan.audio.action.PLAY".equals(action))
                play(intent);
            else if ("com.jaldelio.abuchaarikhwan.audio.action.PAUSE".equals(action))
                pause(true);
            else if ("com.jaldelio.abuchaarikhwan.audio.action.SKIP".equals(action))
                skip();
            else if ("com.jaldelio.abuchaarikhwan.audio.action.STOP".equals(action))
                stop();
            else if ("com.jaldelio.abuchaarikhwan.audio.action.REWIND".equals(action))
                rewind();
            else if ("com.jaldelio.abuchaarikhwan.audio.action.URL".equals(action))
                playUrl(intent);
            else if ("com.jaldelio.abuchaarikhwan.audio.action.PAUSE_IF_PLAYING".equals(action))
                pauseIfPlaying();
            else if ("com.jaldelio.abuchaarikhwan.audio.action.PLAY_IF_PAUSED".equals(action))
                playIfPaused(intent);
        }
        // START_NOT_STICKY: if the system kills the process, the service is not restarted until a
        // new intent arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        audioFocusHelper.abandonFocus();
        super.onDestroy();
    }

    /**
     * Plays the playlist's track TRACK_INDEX (default: the current one). The track that is
     * already playing or paused goes on from where it is.
     */
    void play(Intent intent) {
        // Stored even when the call returns early below; it goes out with every later state
        // broadcast.
        playerType = intent.getIntExtra("com.jaldelio.abuchaarikhwan.extra.PLAYER_TYPE", 0);
        if (playlist == null) return;
        // Without TRACK_INDEX the playlist's current index is used; a null item makes the call do
        // nothing and leaves the current index as it was.
        int index = intent.getIntExtra("com.jaldelio.abuchaarikhwan.extra.TRACK_INDEX", playlist.getCurrentIndex());
        AudioItem item = playlist.getItem(index);
        if (item == null) return;
        playlist.setCurrentIndex(index);
        // Example: track 2 is paused and PLAY arrives for index 2, so resume goes on from the
        // paused position; for index 3, or while track 2 is still Preparing, playItem starts the
        // track over.
        if (hasTrack() && AudioItem.areSameTrack(item, currentItem))
            resume();
        else
            playItem(item);
    }

    /**
     * Plays the intent's data, a URL outside the playlist.
     */
    void playUrl(Intent intent) {
        playerType = intent.getIntExtra("com.jaldelio.abuchaarikhwan.extra.PLAYER_TYPE", 0);
        String url = intent.getDataString();
        // The URL doubles as the title; as a URL-type track it plays from the cached copy when
        // that file exists.
        if (url != null) playItem(new AudioItem(url, url, "", TrackType.URL));
    }

    private void playItem(AudioItem item) {
        // The old player is released before a new one is made, so the service holds one
        // MediaPlayer at a time.
        releasePlayer();
        currentItem = item;
        player = new AudioPlayer(this, item.type.isLiveStream());
        onSource(item.uri);
        // Preparing is broadcast before prepare runs, so receivers see it even when prepare fails
        // and stop follows.
        setState(PlaybackState.Preparing);
        sendNowPlayingText(getTrackTitle());
        requestFocus();
        // Only URL tracks look in the cache, and the copy is used when its file exists on disk.
        File cached = item.isCacheable() ? getCachedFile(item) : null;
        // Example: an asset gives false; a URL track with no cached file gives true, and so does a
        // live track, which never looks in the cache.
        streaming = !item.isAsset() && (cached == null || !cached.exists());
        try {
            // Asset names are joined to the playlist's folder when it is set: folder "audio" and
            // uri "a.mp3" open "audio/a.mp3".
            if (item.isAsset())
                player.prepare(getAssets().openFd(playlist.folder.length() > 0 ? playlist.folder + "/" + item.uri : item.uri));
            else
                player.prepare(streaming ? item.uri : cached.getPath());
        } catch (IOException e) {
            // stop releases the player and takes the notification down before the error is
            // broadcast.
            stop();
            sendError(e.getMessage());
        }
    }

    /**
     * Where the audio cache keeps its copy of a track.
     */
    File getCachedFile(AudioItem item) {
        // A fresh AudioCacheMap is enough here, since allocatePath derives the path from the uri
        // alone and does not read the index.
        return new File(new AudioCacheMap().allocatePath(item.uri));
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        setState(PlaybackState.Playing);
        // startPosition is applied only to a seekable track and is cleared either way, so it
        // affects just the first track prepared after it was set.
        if (startPosition > 0 && player.supports(AudioPlayer.Capability.SEEK_TO))
            player.seekTo(startPosition);
        startPosition = 0;
        // The notification goes up through startForeground before start, so the service is in the
        // foreground while it plays.
        onPlaybackPrepared();
        startPlayback();
    }

    /**
     * Starts the player and the once-a-second position report.
     */
    void startPlayback() {
        pausedByUser = false;
        player.start();
        // Removing before posting keeps a single tick chain even when startPlayback runs again
        // while already playing.
        handler.removeCallbacks(positionTick);
        handler.postDelayed(positionTick, 1000);
    }

    private void resume() {
        requestFocus();
        startPlayback();
        setState(PlaybackState.Playing);
        onPlaybackResumed();
    }

    /**
     * @param byUser a pause the user asked for is not undone when the audio focus comes back
     */
    void pause(boolean byUser) {
        // Only a playing track can be paused; in Preparing or Stopped the call does nothing and
        // pausedByUser keeps its value.
        if (state != PlaybackState.Playing) return;
        handler.removeCallbacks(positionTick);
        player.pause();
        pausedByUser = byUser;
        setState(PlaybackState.Paused);
        onPlaybackPaused();
    }

    void pauseIfPlaying() {
        pause(false);
    }

    void playIfPaused(Intent intent) {
        if (state == PlaybackState.Paused) resume();
    }

    void skip() {
        // moveToNext with MANUAL decides whether there is a next track; when it returns false, the
        // current track keeps playing.
        if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.MANUAL))
            playItem(playlist.getCurrentItem());
    }

    /**
     * Goes back to the previous track.
     */
    void rewind() {
        if (playlist == null) return;
        // The current item is played afresh after the move, whatever moveToPrevious did to the
        // index.
        playlist.moveToPrevious();
        AudioItem item = playlist.getCurrentItem();
        if (item != null) playItem(item);
    }

    void stop() {
        releasePlayer();
        streaming = false;
        setState(PlaybackState.Stopped);
        audioFocusHelper.abandonFocus();
        audioFocus = FocusState.NoFocus;
        stopForeground(true);
        onPlaybackStopped();
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionTick);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void requestFocus() {
        // A request is made only while focus is not held; Ducked counts as not held, so a new
        // track asks again.
        if (audioFocus != FocusState.Focused && audioFocusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN))
            audioFocus = FocusState.Focused;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        handler.removeCallbacks(positionTick);
        onPlaybackEnded();
    }

    /**
     * The playlist's next track by its RepeatMode (ONE_TRACK plays the same one again); past the
     * end, or after a URL, the service stops.
     */
    void onPlaybackEnded() {
        // The next track is taken only while the finished track is still the playlist's current
        // one; a URL played by playUrl differs from it unless the uris match, so playback stops.
        if (playlist != null && AudioItem.areSameTrack(currentItem, playlist.getCurrentItem())
                && playlist.moveToNext(Playlist.AdvanceReason.TRACK_ENDED))
            playItem(playlist.getCurrentItem());
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning true tells MediaPlayer the error is handled, so onCompletion is not called for
        // it as well.
        stop();
        sendError("MediaPlayer error " + what + " (" + extra + ")");
        return true;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            audioFocus = FocusState.Focused;
            if (player != null) player.setVolume(1f);
            // Regained focus resumes only a Paused track that the user did not pause, and only
            // with autoPlay on; for example a transient loss pauses with byUser false, so the
            // track comes back afterwards.
            if (autoPlay && !pausedByUser && state == PlaybackState.Paused) resume();
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            audioFocus = FocusState.Ducked;
            // Ducking keeps playing at a tenth of full volume on both channels; the next GAIN sets
            // the volume back to 1.
            if (player != null) player.setVolume(0.1f);
        } else {
            // Every other change, a transient or a lasting loss, pauses without marking the pause
            // as the user's.
            audioFocus = FocusState.NoFocus;
            pause(false);
        }
    }

    protected void onPlaybackPrepared() {
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
    }

    protected void onPlaybackResumed() {
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
    }

    protected void onPlaybackPaused() {
        updateNotification(getTrackTitle());
    }

    /**
     * Nothing more to do: stop() has already taken the notification away.
     */
    protected void onPlaybackStopped() {
    }

    /**
     * Shows the service's notification, which opens the playlist's screen and has a stop button.
     */
    void updateNotification(String text) {
        Notification.Builder builder;
        // Android 8.0 and later need a channel; creating the channel again on each update with the
        // same id does not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel("playback", getApplicationInfo().loadLabel(getPackageManager()),
                            NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, "playback");
        } else {
            builder = new Notification.Builder(this);
        }
        // The stop button sends the STOP action to this service class, where onStartCommand turns
        // it into stop().
        builder.setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(text)
                .setOngoing(true)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.audio_notification_stop),
                        PendingIntent.getService(this, getStopId(), new Intent(getStopAction(), null, this, getClass()),
                                PendingIntent.FLAG_UPDATE_CURRENT));
        if (playlist != null)
            builder.setContentIntent(PendingIntent.getActivity(this, 0,
                    new Intent().setClassName(this, playlist.activityClassName), PendingIntent.FLAG_UPDATE_CURRENT));
        // Each call shows or replaces the notification with id 3 and keeps the service in the
        // foreground.
        startForeground(getNotificationId(), builder.build());
    }

    void setState(PlaybackState state) {
        this.state = state;
        // The playlist gets the same state, so code holding the playlist can read it without
        // listening for broadcasts.
        if (playlist != null) playlist.playbackState = state;
        Intent intent = new Intent("com.jaldelio.abuchaarikhwan.broadcast.STATE_CHANGED");
        intent.putExtra("com.jaldelio.abuchaarikhwan.extra.STATE", state.name());
        intent.putExtra("com.jaldelio.abuchaarikhwan.extra.PLAYER_TYPE", playerType);
        // currentItem is null when no track has been started yet.
        intent.putExtra("com.jaldelio.abuchaarikhwan.extra.CURRENT_ITEM", currentItem);
        broadcast(intent);
    }

    protected void onSource(String url) {
        broadcast(new Intent("com.jaldelio.abuchaarikhwan.broadcast.TRACK_CHANGED"));
    }

    protected void onPosition(String url, long position) {
        Intent intent = new Intent("com.jaldelio.abuchaarikhwan.broadcast.POSITION_CHANGED");
        // Narrowed to int; positions in ms fit in an int for tracks under about 24.8 days, as 2^31
        // ms is roughly that long.
        intent.putExtra("com.jaldelio.abuchaarikhwan.extra.SEEK_POSITION", (int) position);
        broadcast(intent);
    }

    private void sendNowPlayingText(String text) {
        Intent intent = new Intent("com.jaldelio.abuchaarikhwan.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.jaldelio.abuchaarikhwan.extra.NOW_PLAYING_TEXT", text);
        broadcast(intent);
    }

    private void sendError(String message) {
        Intent intent = new Intent("com.jaldelio.abuchaarikhwan.broadcast.ERROR");
        intent.putExtra("com.jaldelio.abuchaarikhwan.extra.ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The package limit keeps every one of these broadcasts inside the app.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    public PlaybackState getPlaybackState() { return state; }
    public boolean isPlaying() { return state == PlaybackState.Playing; }
    public boolean isPaused() { return state == PlaybackState.Paused; }
    public boolean isStopped() { return state == PlaybackState.Stopped; }

    /** True while the track comes from the network rather than from an asset or the cache. */
    public boolean isStreaming() { return player != null && streaming; }

    /** True when a prepared track is playing or paused. */
    public boolean hasTrack() {
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    public AudioItem getCurrentItem() { return currentItem; }

    /** The track's title, or the no-track text. */
    public String getTrackTitle() {
        return currentItem != null && !TextUtils.isEmpty(currentItem.title) ? currentItem.title : getString(R.string.no_track);
    }

    /** In ms; -1 without a track. */
    public int getCurrentPosition() { return hasTrack() ? player.getCurrentPosition() : -1; }

    /** In ms; -1 without a track. */
    public int getDuration() { return hasTrack() ? player.getDuration() : -1; }

    public void seekTo(int ms) {
        // Ignored without a prepared track, and on a live stream.
        if (hasTrack() && player.supports(AudioPlayer.Capability.SEEK_TO)) player.seekTo(ms);
    }

    public Playlist getPlaylist() { return playlist; }
    public void setPlaylist(Playlist playlist) { this.playlist = playlist; }

    /** Off: the service never resumes on its own when the audio focus comes back. */
    public void setAutoPlay(boolean autoPlay) { this.autoPlay = autoPlay; }

    public Playlist.RepeatMode getRepeatMode() {
        // These defaults apply while no playlist is set.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) playlist.repeatMode = mode;
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }
}
