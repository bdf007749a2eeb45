/*
 * Drives AudioService and SoundboardService under Robolectric. Each test binds a real service
 * through the shadow application, gives it a three-item playlist and sends it action intents
 * directly through onStartCommand. It then advances the main looper's clock so the shadow media
 * player prepares, plays and completes. Results come from the service's getters and from the
 * broadcasts the shadow application recorded, matched by action name. The service must be bound
 * before setPlaylist and send, because the instance is taken from the binder.
 */
package com.jaldelio.abuchaarikhwan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * A, B and LIVE make up the playlist in that order, so they are indexes 0, 1 and 2; C is
     * played only through the soundboard URL action.
     */
    private static final String A = "https://tracks.invalid/one.mp3", B = "https://tracks.invalid/two.mp3",
            LIVE = "https://tracks.invalid/live", C = "https://tracks.invalid/other.mp3";
    private final Application app = RuntimeEnvironment.getApplication();
    private Playlist playlist;

    @Before
    public void setUp() {
        // MediaInfo(10000, 10) gives every source a 10000 ms duration and a 10 ms preparation
        // delay. That is why tests idle 50 ms after a PLAY before expecting Playing, and 10100 ms
        // to reach a track's end.
        for (String uri : new String[] {A, B, LIVE, C})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(10000, 10));
        // The four parallel arrays give each item its URI, title, a blank third field and a type.
        // The seek test relies on LIVE having the type live.
        playlist = new Playlist.PlaylistExpander("Audio93518/list", "List").expand(new String[] {A, B, LIVE},
                new String[] {"One", "Two", "Radio"}, new String[] {"", "", ""}, new String[] {"url", "url", "live"}).build();
        // The notification test checks the notification's content intent against this class name.
        playlist.activityClassName = "com.jaldelio.abuchaarikhwan.Audio93518";
    }

    /** Binds the service as the screens do and takes it out of its LocalBinder. */
    private <T extends AudioService> T bind(final Class<T> cls) {
        Intent intent = new Intent("com.jaldelio.abuchaarikhwan.audio.action.START", null, app, cls);
        // Robolectric does not route bindService to a service by itself. So the service is built
        // and created here, and its onBind binder is registered for the component before
        // bindService is called.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, cls),
                Robolectric.buildService(cls, intent).create().get().onBind(intent));
        // The anonymous ServiceConnection can only write into an effectively final local, so the
        // connected service is collected in this list.
        final List<T> bound = new ArrayList<T>();
        app.bindService(intent, new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The service is reached through the LocalBinder's serviceReference and cast to
                // cls, so a SoundboardService comes back where one is asked for.
                bound.add(cls.cast(((LocalBinder) binder).serviceReference.get()));
            }
            public void onServiceDisconnected(ComponentName name) { }
        }, Context.BIND_AUTO_CREATE);
        // The connection callback runs on the main looper, so bound stays empty until this idle;
        // without it get(0) would throw.
        idle(0);
        return bound.get(0);
    }

    /**
     * Calls onStartCommand directly rather than startService, so the action takes effect before
     * send returns. A null index puts no TRACK_INDEX extra.
     */
    private static void send(AudioService service, String action, Integer index) {
        Intent intent = new Intent(action, null, RuntimeEnvironment.getApplication(), service.getClass());
        if (index != null) intent.putExtra("com.jaldelio.abuchaarikhwan.extra.TRACK_INDEX", index);
        service.onStartCommand(intent, 0, 1);
    }

    /**
     * Moves the main looper's clock forward by ms and runs all work due by then, including the
     * shadow player's preparation and completion.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Keeps, in the order they were sent, the recorded broadcasts whose action is the broadcast
     * prefix plus name. The get(0) and get(1) checks depend on that order.
     */
    private List<Intent> broadcasts(String name) {
        List<Intent> found = new ArrayList<Intent>();
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if (i.getAction().equals("com.jaldelio.abuchaarikhwan.broadcast." + name)) found.add(i);
        return found;
    }

    /**
     * Lists the STATE extra of each STATE_CHANGED broadcast in order, for example [Preparing,
     * Playing] after one PLAY.
     */
    private List<String> states() {
        List<String> states = new ArrayList<String>();
        for (Intent i : broadcasts("STATE_CHANGED")) states.add(i.getStringExtra("com.jaldelio.abuchaarikhwan.extra.STATE"));
        return states;
    }

    /**
     * Binds a fresh AudioService, sets the shared playlist and plays index. The 50 ms idle covers
     * the 10 ms preparation, so the track is already Playing on return.
     */
    private AudioService playing(int index) {
        AudioService service = bind(AudioService.class);
        service.setPlaylist(playlist);
        send(service, service.getPlayAction(), index);
        idle(50);
        return service;
    }

    @Test
    public void playWithTrackIndexPreparesAndPlaysThatTrackAndBroadcastsIt() {
        AudioService service = bind(AudioService.class);
        service.setPlaylist(playlist);
        send(service, service.getPlayAction(), 1);
        // No looper time has passed yet, so the player is still preparing.
        assertEquals(AudioService.PlaybackState.Preparing, service.getPlaybackState());
        idle(50);
        // No cached copy of B exists in this test, so it streams; the cache test is where
        // isStreaming turns false.
        assertTrue(service.isPlaying() && service.hasTrack() && service.isStreaming());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Two", service.getTrackTitle());
        assertEquals(10000, service.getDuration());

        // Exactly two state broadcasts are expected: one when preparation starts and one when it
        // completes.
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        List<Intent> states = broadcasts("STATE_CHANGED");
        AudioItem item = states.get(1).getParcelableExtra("com.jaldelio.abuchaarikhwan.extra.CURRENT_ITEM");
        assertEquals(B, item.uri);
        assertTrue(states.get(1).hasCategory(Intent.CATEGORY_DEFAULT));
        assertEquals(app.getPackageName(), states.get(1).getPackage());
        assertEquals("Two", broadcasts("NOW_PLAYING_TEXT_CHANGED").get(0)
                .getStringExtra("com.jaldelio.abuchaarikhwan.extra.NOW_PLAYING_TEXT"));
        assertEquals(1, broadcasts("TRACK_CHANGED").size());

        // After 1000 ms of playing, a POSITION_CHANGED has been sent, and its position cannot be
        // ahead of the player's current position.
        idle(1000);
        int position = broadcasts("POSITION_CHANGED").get(0).getIntExtra("com.jaldelio.abuchaarikhwan.extra.SEEK_POSITION", -1);
        assertTrue(position >= 1000 && position <= service.getCurrentPosition());
    }

    @Test
    public void pauseResumeSkipRewindAndStopDoWhatTheySay() {
        AudioService service = playing(0);
        send(service, service.getPauseAction(), null);
        assertTrue(service.isPaused());
        // Covers the conditional actions: PLAY_IF_PAUSED while paused and PAUSE_IF_PLAYING while
        // playing.
        send(service, "com.jaldelio.abuchaarikhwan.audio.action.PLAY_IF_PAUSED", null);
        assertTrue(service.isPlaying());
        send(service, "com.jaldelio.abuchaarikhwan.audio.action.PAUSE_IF_PLAYING", null);
        assertTrue(service.isPaused());
        // No idle follows this PLAY, so isPlaying is true at once; the paused track is resumed
        // rather than prepared again.
        send(service, service.getPlayAction(), 0);
        assertTrue("PLAY of the paused track resumes it", service.isPlaying());

        // Skip and rewind each load a new track that has to be prepared, hence the 50 ms idles.
        // From index 0, skip goes to 1 and rewind goes back to 0.
        send(service, service.getSkipAction(), null);
        idle(50);
        assertEquals(B, service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
        send(service, service.getRewindAction(), null);
        idle(50);
        assertEquals(A, service.getCurrentItem().uri);
        assertEquals(0, playlist.getCurrentIndex());

        // Stop drops the track: the position reads -1 and the service leaves the foreground.
        send(service, service.getStopAction(), null);
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        assertEquals(-1, service.getCurrentPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void seekToMovesThePositionExceptInALiveStream() {
        AudioService service = playing(0);
        // Within item 0's 10000 ms track, the seek lands at 5000 once the looper has run it.
        service.seekTo(5000);
        idle(0);
        assertEquals(5000, service.getCurrentPosition());

        // Index 2 is LIVE, typed live, so the same seek leaves the position near the start.
        send(service, service.getPlayAction(), 2);
        idle(50);
        service.seekTo(5000);
        idle(0);
        assertTrue(service.getCurrentPosition() < 1000);
    }

    @Test
    public void atATracksEndTheRepeatModeGivesTheNextState() {
        // Each row holds the repeat mode, start index, expected state and expected URI after the
        // track ends. OFF at the last index stops and keeps LIVE current; OFF at 0 moves on to B;
        // ONE_TRACK at 1 replays B; ALL_TRACKS at 2 wraps to A.
        Object[][] cases = {{Playlist.RepeatMode.OFF, 2, "Stopped", LIVE}, {Playlist.RepeatMode.OFF, 0, "Playing", B},
                {Playlist.RepeatMode.ONE_TRACK, 1, "Playing", B}, {Playlist.RepeatMode.ALL_TRACKS, 2, "Playing", A}};
        for (Object[] c : cases) {
            playlist.repeatMode = (Playlist.RepeatMode) c[0];
            // playing binds a new service in each round, and stop at the end of the round keeps it
            // from playing on during the next case.
            AudioService service = playing((Integer) c[1]);
            // This is 100 ms past the 10000 ms duration, enough for the completion plus the next
            // track's 10 ms preparation.
            idle(10100);
            assertEquals(c[0] + " from " + c[1], c[2], service.getPlaybackState().name());
            assertEquals(c[3], service.getCurrentItem().uri);
            service.stop();
        }
    }

    @Test
    public void theNotificationOpensThePlaylistsScreenAndCanStopTheService() {
        AudioService service = playing(1);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // AudioService posts its foreground notification under id 3, whereas the soundboard test
        // expects id 1.
        assertEquals(3, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Two (Playing)", notification.extras.getString(Notification.EXTRA_TITLE));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(playlist.activityClassName, open.getComponent().getClassName());
        // The first notification action's PendingIntent starts the service with request code 4 and
        // the stop action.
        ShadowPendingIntent stop = shadowOf(notification.actions[0].actionIntent);
        assertTrue(stop.isServiceIntent());
        assertEquals(4, stop.getRequestCode());
        assertEquals(service.getStopAction(), stop.getSavedIntent().getAction());
    }

    @Test
    public void aCachedCopyPlaysInsteadOfTheNetworkAndAMissingAssetIsAnError() throws Exception {
        AudioService service = bind(AudioService.class);
        // An empty file is created at the path the service derives for item 0 and registered with
        // the shadow player, so the service plays that file and isStreaming is false.
        File cached = service.getCachedFile(playlist.getItem(0));
        assertTrue(cached.getParentFile().mkdirs() && cached.createNewFile());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached.getPath()), new ShadowMediaPlayer.MediaInfo(10000, 10));
        service.setPlaylist(playlist);
        send(service, service.getPlayAction(), 0);
        idle(50);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());

        // A one-item asset playlist in folder sounds whose file does not exist. The service stops
        // without any idling, and its ERROR message contains folder and name joined as
        // sounds/missing.mp3.
        Playlist assets = new Playlist.PlaylistExpander("Audio93519/list", "Assets").expand(new String[] {"missing.mp3"},
                new String[] {"Missing"}, new String[] {""}, new String[] {"asset"}).build();
        assets.folder = "sounds";
        service.setPlaylist(assets);
        send(service, service.getPlayAction(), 0);
        assertTrue(service.isStopped());
        String error = broadcasts("ERROR").get(0).getStringExtra("com.jaldelio.abuchaarikhwan.extra.ERROR_MESSAGE");
        assertTrue(error, error.contains("sounds/missing.mp3"));
    }

    @Test
    public void soundboardPlayOfAPlayingSoundRestartsItAndItsEndDucksInsteadOfAdvancing() {
        SoundboardService service = bind(SoundboardService.class);
        service.setPlaylist(playlist);
        send(service, service.getPlayAction(), 0);
        idle(50);
        assertEquals("One (Playing)", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        // After 2000 ms the sound has played at least that far, so a restart shows as a position
        // under 100.
        idle(2000);
        assertTrue(service.getCurrentPosition() >= 2000);
        // PLAY of the index that is already playing goes back to the start without preparing
        // again. So states gains a second Playing but no second Preparing.
        send(service, service.getPlayAction(), 0);
        idle(0);
        assertTrue(service.isPlaying());
        assertTrue(service.getCurrentPosition() < 100);
        assertEquals("restarted, not prepared again", Arrays.asList("Preparing", "Playing", "Playing"), states());

        // Past the 10000 ms end, the soundboard's audio focus reads Ducked and it stays on item 0.
        // It never sent POSITION_CHANGED or TRACK_CHANGED.
        idle(10100);
        assertEquals(FocusState.Ducked, service.audioFocus);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(A, service.getCurrentItem().uri);
        assertTrue(broadcasts("POSITION_CHANGED").isEmpty());
        assertTrue(broadcasts("TRACK_CHANGED").isEmpty());
    }

    @Test
    public void soundboardUrlPlaysTheIntentsDataAndPausesAndStops() {
        SoundboardService service = bind(SoundboardService.class);
        // The URL action plays the intent's data URI C, with no playlist set on this service.
        service.onStartCommand(new Intent("com.jaldelio.abuchaarikhwan.soundboard.action.URL", Uri.parse(C), app,
                SoundboardService.class), 0, 1);
        idle(50);
        assertTrue(service.isPlaying());
        assertEquals(C, service.getCurrentItem().uri);
        send(service, service.getPauseAction(), null);
        assertTrue(service.isPaused());
        send(service, service.getStopAction(), null);
        assertTrue(service.isStopped());
    }
}
