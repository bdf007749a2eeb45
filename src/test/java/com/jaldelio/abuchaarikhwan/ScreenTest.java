package com.jaldelio.abuchaarikhwan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.os.Environment;

import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs of the four player screens, each driven through the real screen as a user would, with
 * the stand-in stream server (stubs/stream_server.py) behind the tracks' localhost:8000 URLs: the
 * test reaches it as the HTTP proxy, so no fixed port is used.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {
    /**
     * Package prefix used for activity and manager class names, preference names and broadcast
     * actions.
     */
    private static final String P = "com.jaldelio.abuchaarikhwan.";
    /**
     * Written out in full because android.os.Process is also used in this class.
     */
    private static java.lang.Process standIn;
    /**
     * Static, so every parameterized instance shares the one server started in startStandIn.
     */
    private static int standInPort;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][]{{"Audio93518"}, {"Audio93519"}, {"Audio93520"}, {"Audio93521"}});
    }

    private final String screen;
    private Host host;
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private String[] files, titles, descriptions, types;
    private final LoopbackProxy loopback = new LoopbackProxy();

    public ScreenTest(String screen) {
        this.screen = screen;
    }

    @BeforeClass
    public static void startStandIn() throws Exception {
        // Binding port 0 and closing the socket gets a free port number for the Python server to
        // take.
        try (ServerSocket socket = new ServerSocket(0)) {
            standInPort = socket.getLocalPort();
        }
        // The arguments are the port and the bind address. Output and errors go to
        // target/stream_server.log, so nothing has to drain the process's pipes.
        standIn = new ProcessBuilder("python3", "stubs/stream_server.py", "" + standInPort, "127.0.0.1")
                .redirectErrorStream(true).redirectOutput(new File("target/stream_server.log")).start();
        // Tries to connect every 50 ms for up to 10 s, and returns on the first success; after the
        // deadline the last connect failure is thrown.
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(50)) {
            try (java.net.Socket ignored = new java.net.Socket("127.0.0.1", standInPort)) {
                return;
            } catch (java.io.IOException e) {
                if (System.currentTimeMillis() > end) throw e;
            }
        }
    }

    @AfterClass
    public static void stopStandIn() {
        standIn.destroy();
    }

    @Before
    public void setUp() throws Exception {
        loopback.to(standInPort);
        // The manager's static current playlist would otherwise carry over from the previous test,
        // including a test for another screen.
        Class.forName(P + screen + "_PlaylistManager").getDeclaredMethod("setCurrentPlaylist", Playlist.class)
                .invoke(null, (Playlist) null);
        // External storage is reported as mounted, so storage-dependent code can run.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new Host();
        Resources res = host.app.getResources();
        // The screen's own arrays, found by name, for example "Audio93518" + "_track_files".
        files = res.getStringArray(id("array", "_track_files"));
        titles = res.getStringArray(id("array", "_track_titles"));
        descriptions = res.getStringArray(id("array", "_track_descriptions"));
        types = res.getStringArray(id("array", "_track_types"));
    }

    @After
    public void tearDown() {
        loopback.restore();
    }

    private int id(String type, String suffix) {
        // getIdentifier returns 0 when no resource of that name and type exists.
        return host.app.getResources().getIdentifier(screen + suffix, type, host.app.getPackageName());
    }

    /**
     * True when any track has type "playlist", the kind a manager expands.
     */
    private boolean expandable() {
        return Arrays.asList(types).contains("playlist");
    }

    private int first(String type) {
        // Index of the first track of that type, or -1 if there is none.
        return Arrays.asList(types).indexOf(type);
    }

    /** Opens the screen and waits until its list shows. */
    @SuppressWarnings("unchecked")
    private Activity open() throws Exception {
        // setup() takes the activity through create, start and resume until it is visible.
        controller = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(P + screen)).setup();
        activity = controller.get();
        // Rows appear only once the playlist is ready, so open waits for them.
        host.waitFor(() -> rows() > 0);
        return activity;
    }

    private RecyclerView list() {
        return list(4000);
    }

    /**
     * Measuring and laying out by hand gives the list a 720-pixel width and the given height, so
     * it creates row views without a real window. The default 4000 is tall enough that rows()
     * counts every track.
     */
    private RecyclerView list(int height) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, height);
        return list;
    }

    private int rows() {
        return list().getChildCount();
    }

    private View row(int position) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so this
        // works only for rows in view.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(View parent, int viewId) {
        return ((TextView) parent.findViewById(viewId)).getText().toString();
    }

    private void click(int viewId) {
        activity.findViewById(viewId).performClick();
        host.run();
    }

    private List<String> broadcasts(String prefix) {
        List<String> actions = new ArrayList<>();
        // Keeps only actions with the prefix, in the order sent, with the prefix cut off.
        for (Intent intent : shadowOf(host.app).getBroadcastIntents())
            if (intent.getAction().startsWith(prefix)) actions.add(intent.getAction().substring(prefix.length()));
        return actions;
    }

    /** The long-press menu of a row, as the system builds it, and the choice of one entry. */
    private boolean longPress(int position, int group) {
        // ContextMenuBuilder is the menu class the system passes in, and the screen fills it
        // through its track context menu listener.
        ContextMenu menu = new ContextMenuBuilder(activity);
        ((PlaylistAdapter.OnTrackContextMenuListener) activity).onCreateTrackContextMenu(menu, position);
        // Chooses the first entry whose group id matches, and throws if no entry matches.
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group) {
                boolean handled = activity.onContextItemSelected(menu.getItem(i));
                host.run();
                return handled;
            }
        throw new AssertionError("no entry of group " + group);
    }

    /** The action bar's menu, prepared as when the user opens it. */
    private Menu optionsMenu() {
        // Runs pending work first, so the action bar's menu view exists before it is searched.
        host.run();
        Menu menu = find(activity.getWindow().getDecorView(), ActionMenuView.class).getMenu();
        // Called again on every use, so checked states and visible entries match the current
        // modes.
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /**
     * Depth-first search in child order, returning the first match or null.
     */
    private static <T extends View> T find(View view, Class<T> cls) {
        if (cls.isInstance(view)) return cls.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), cls);
                if (found != null) return found;
            }
        return null;
    }

    private void choose(Menu menu, int itemId) {
        activity.onOptionsItemSelected(menu.findItem(itemId));
        host.run();
    }

    private SharedPreferences modes() {
        // All four screens store their modes in this one preferences file.
        return host.app.getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist playlist() {
        return host.audio.getPlaylist();
    }

    private void play(int position) throws Exception {
        // Playback starts asynchronously after the tap, so the helper waits until the service
        // reports playing.
        row(position).performClick();
        host.run();
        host.waitFor(() -> host.audio.isPlaying());
    }

    /**
     * On an expandable screen the first open finds no saved file, expands and saves. A second open
     * after a full teardown loads that file and saves again, with no expansion.
     */
    @Test
    public void opensWithOneRowPerTrackAndAnExpandableListGoesThroughItsManager() throws Exception {
        open();
        // One row per title, with the title and the description in that row.
        assertEquals(titles.length, rows());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(row(i), R.id.track_row_title));
            assertEquals(descriptions[i], text(row(i), R.id.track_row_description));
        }
        String manager = P + screen + ".PlaylistManager.broadcast.";
        File saved = new File(host.app.getFilesDir(), screen + "_playlist.json");
        if (!expandable()) {
            // A screen with no "playlist" track sends no manager broadcasts at all.
            assertEquals(new ArrayList<String>(), broadcasts(manager));
            return;
        }
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts(manager));
        // The "playlist" entry is replaced by a live track at the stream URL that the Python
        // server's playlist lists.
        assertEquals(TrackType.LIVE, playlist().getItem(first("playlist")).type);
        assertEquals("http://localhost:8000/stream", playlist().getItem(first("playlist")).uri);
        assertTrue(saved.exists());

        // The activity is torn down fully and the recorded broadcasts are cleared, so the next
        // list holds only the second open's broadcasts.
        controller.pause().stop().destroy();
        host.run();
        shadowOf(host.app).clearBroadcastIntents();
        open();
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), broadcasts(manager));
        assertEquals(titles.length, rows());
    }

    @Test
    public void aRowTapPlaysItAndTheControlsAndSeekBarFollowTheService() throws Exception {
        open();
        // Uses the first asset, so the file URI and the next row below are known.
        int asset = first("asset");
        play(asset);
        assertEquals(files[asset], host.audio.getCurrentItem().uri);
        // Only the playing row shows its state view; the next row's is INVISIBLE, so it keeps its
        // space.
        assertEquals(View.VISIBLE, row(asset).findViewById(R.id.track_row_state).getVisibility());
        assertEquals(View.INVISIBLE, row(asset + 1).findViewById(R.id.track_row_state).getVisibility());
        // Play is hidden while the service plays.
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        // Another app's state broadcasts, a wrong one and a plausible one, change nothing here.
        Context other = Host.otherApp();
        other.sendBroadcast(new Intent(P + "broadcast.STATE_CHANGED").putExtra(P + "extra.STATE", "Bogus"));
        other.sendBroadcast(new Intent(P + "broadcast.STATE_CHANGED").putExtra(P + "extra.STATE", "Stopped"));
        host.run();
        // Play is still hidden, so neither broadcast from the other app changed the screen's
        // state.
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());

        // After 2 s of playback the bar's maximum is the track's 30000 ms, shown as "0:30", and
        // the progress has reached at least 2000.
        host.pass(2000);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertEquals(30000, seekBar.getMax());
        assertEquals("0:30", text(activity.getWindow().getDecorView(), R.id.time_total));
        assertTrue(seekBar.getProgress() >= 2000);
        assertEquals(TimeFormatter.format(seekBar.getProgress()), text(activity.getWindow().getDecorView(), R.id.time_current));

        // fromUser true makes the screen seek the service to 15000 ms, and the current time label
        // reads "0:15".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 15000, true);
        host.run();
        assertEquals(15000, host.audio.getCurrentPosition());
        assertEquals("0:15", text(activity.getWindow().getDecorView(), R.id.time_current));

        // Each control button changes the service's state, and pausing shows play again.
        click(R.id.pause);
        assertTrue(host.audio.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(host.audio.isPlaying());
        click(R.id.stop);
        assertTrue(host.audio.isStopped());
    }

    @Test
    public void nextAndPreviousMoveThroughTheList() throws Exception {
        open();
        // After next from 0, the service plays files[1]. Two presses of prev then bring the index
        // back to 0 and the service to files[0].
        play(0);
        click(R.id.next);
        assertEquals(1, playlist().getCurrentIndex());
        assertEquals(files[1], host.audio.getCurrentItem().uri);
        click(R.id.prev);
        click(R.id.prev);
        assertEquals(0, playlist().getCurrentIndex());
        assertEquals(files[0], host.audio.getCurrentItem().uri);
    }

    @Test
    public void shuffleAndRepeatFollowTheButtonsAndTheMenu() throws Exception {
        open();
        // Plays track 2, so this screen needs at least three tracks.
        play(2);
        AudioItem current = host.audio.getCurrentItem();
        ImageView shuffle = (ImageView) activity.findViewById(R.id.indicator_shuffle);
        // The icon's filter with shuffle off, compared with its filter after each tap.
        android.graphics.ColorFilter off = shuffle.getColorFilter();

        // Shuffle on redraws the rows in the new order, saves "SHUFFLE", passes it to the service,
        // keeps the same current item object, shows a toast and tints the icon.
        click(R.id.indicator_shuffle);
        for (int i = 0; i < playlist().size(); i++)
            assertEquals(playlist().getItem(i).title, text(row(i), R.id.track_row_title));
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.PlaylistMode.SHUFFLE, host.audio.getPlaylistMode());
        assertSame(current, playlist().getCurrentItem());
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertNotEquals(off, shuffle.getColorFilter());
        click(R.id.indicator_shuffle);
        assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(off, shuffle.getColorFilter());

        ImageView repeat = (ImageView) activity.findViewById(R.id.indicator_repeat);
        // Three taps cycle through ONE_TRACK, ALL_TRACKS and OFF, each with its own toast, ending
        // on the plain repeat icon again.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, host.audio.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

        // The menu sets the same modes as the buttons, and a freshly prepared menu shows both
        // entries checked.
        choose(optionsMenu(), R.id.repeat_mode_single);
        choose(optionsMenu(), R.id.shuffle_mode_on);
        assertEquals("ONE_TRACK", modes().getString("REPEAT_MODE", null));
        assertEquals(Playlist.PlaylistMode.SHUFFLE, playlist().playlistMode);
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    private View trackInfo() {
        // The latest dialog must be a showing AlertDialog, and its scroll view holds the info
        // sections.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        return dialog.findViewById(R.id.scrollview);
    }

    /** Chooses track info on a row and waits until the progress dialog gives way to the info. */
    private View showTrackInfo(int position) throws Exception {
        // Robolectric prepares a managed dialog only when it creates it; a device prepares it
        // each time it shows, which a new dialog stands for here.
        activity.removeDialog(2);
        longPress(position, 6);
        // Robolectric's removeDialog forgets the progress dialog without dismissing it.
        host.waitFor(() -> shadowOf(activity).getDialogById(3) == null && ShadowDialog.getLatestDialog().isShowing());
        // Runs remaining posted work, so the info dialog's views are filled before they are read.
        host.run();
        return trackInfo();
    }

    @Test
    public void trackInfoShowsAnAssetsTagsAndDescriptionAndHidesEmptySections() throws Exception {
        // Descriptors become "apk@" plus their offset, so the metadata added below is found when
        // the screen reads tags from the asset's descriptor.
        DataSource.setFileDescriptorTransform((fd, offset) -> "apk@" + offset);
        int asset = first("asset");
        // openFd gives the asset's start offset within the APK, which makes up the key.
        AssetFileDescriptor afd = host.app.getAssets().openFd(files[asset]);
        DataSource source = DataSource.toDataSource("apk@" + afd.getStartOffset());
        // Only title and artist are tagged, so the album and year sections are empty and must be
        // hidden.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged Title");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tagged Artist");
        afd.close();
        open();

        View info = showTrackInfo(asset);
        assertEquals("Tagged Artist", text(info, R.id.artist_text));
        assertEquals(descriptions[asset], text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_heading).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.year_text).getVisibility());
        // An asset is not a live stream, so the stats line is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_line).getVisibility());

        // Recreated as on rotation, the screen shows the info dialog again with the same artist.
        controller.recreate();
        activity = controller.get();
        host.run();
        assertEquals("Tagged Artist", text(trackInfo(), R.id.artist_text));

        // A rotation while the tags are still being read. A device then restores the progress
        // dialog and prepares it again (Robolectric keeps no managed dialogs, so the test does
        // that), before an expandable screen's playlist is back from its manager.
        ShadowDialog.getLatestDialog().dismiss();
        activity.removeDialog(2);
        // While this executor is in place AsyncTasks are dropped, so the tag read started by the
        // long press never runs and its progress dialog is still open at the recreate.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        longPress(asset, 6);
        // Later AsyncTasks run normally again.
        ShadowPausedAsyncTask.overrideExecutor(null);
        controller.recreate();
        activity = controller.get();
        // Reflection calls Activity's protected onCreateDialog and onPrepareDialog for dialog 3 on
        // the new activity. After that, the test expects the info AlertDialog with the tags.
        Method create = Activity.class.getDeclaredMethod("onCreateDialog", int.class);
        Method prepare = Activity.class.getDeclaredMethod("onPrepareDialog", int.class, Dialog.class);
        create.setAccessible(true);
        prepare.setAccessible(true);
        prepare.invoke(activity, 3, create.invoke(activity, 3));
        host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Tagged Artist", text(trackInfo(), R.id.artist_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatsAndABadStatsPageIsSkippedNextTime() throws Exception {
        open();
        int live = first("live");
        // Stats for the live track come through the proxy from the Python server, and the test
        // expects them to show online status and a maximum of 32 listeners.
        String stats = text(showTrackInfo(live), R.id.shoutcast_text);
        assertTrue(stats, stats.contains(activity.getString(R.string.metadata_status_online)));
        assertTrue(stats, stats.contains(activity.getString(R.string.metadata_max_listeners, 32)));
        // Answers every path with 404 and no body, and counts the requests.
        HttpServer missing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        AtomicInteger asked = new AtomicInteger();
        missing.createContext("/", exchange -> {
            asked.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        missing.start();
        try {
            // The screen's next stats request goes to this server.
            loopback.to(missing.getAddress().getPort());
            // Both times the stats section is hidden, but the count stays at 1, so the stats page
            // that failed is not requested again.
            for (int time = 1; time <= 2; time++) {
                assertEquals(View.GONE, showTrackInfo(live).findViewById(R.id.shoutcast_text).getVisibility());
                assertEquals(1, asked.get());
            }
        } finally {
            missing.stop(0);
        }
    }

    /** The user's answer on the system's write-settings screen. */
    private void writeSettings(int mode) {
        // Sets the WRITE_SETTINGS app-op for this app's uid, which decides whether the screen
        // first asks to go to the system settings screen.
        host.app.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), host.app.getPackageName(), mode);
    }

    @Test
    public void settingASoundAsksForWriteSettingsThenStorageThenStartsTheService() throws Exception {
        open();
        int asset = first("asset");
        // With the app-op refused, choosing group 3 on the asset opens a dialog before anything is
        // set.
        writeSettings(AppOpsManager.MODE_ERRORED);
        longPress(asset, 3);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button starts the system write-settings screen for a result.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        // Once allowed, the returned result leads the screen to request external storage write
        // permission.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Granting the permission and delivering the result with request code 3 leads to
        // SetRingtoneService starting with type 4 and the asset's item.
        activity.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent set = shadowOf(host.app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(4, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals(files[asset], ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).uri);

        // Group 2 on a live track only shows a toast, formatted with the notification sound
        // string.
        longPress(first("live"), 2);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream,
                activity.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsListeningToWithTheUriOfUrlTracks() throws Exception {
        open();
        int url = first("url");
        // Sharing a url track from its row sends listening_to, formatted with the title and URI as
        // one argument.
        longPress(url, 4);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(activity.getString(R.string.listening_to, titles[url] + " " + files[url]),
                share.getStringExtra(Intent.EXTRA_TEXT));

        // Sharing from the menu while a live track plays formats listening_to with the title only,
        // and the URI follows after a space.
        play(first("live"));
        choose(optionsMenu(), R.id.share);
        share = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getString(R.string.listening_to, titles[first("live")]) + " " + files[first("live")],
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshGotoCurrentTrackAndRotationKeepTheScreen() throws Exception {
        open();
        Menu menu = optionsMenu();
        // The refresh entry exists only on expandable screens.
        assertEquals(expandable(), menu.findItem(R.id.refresh) != null);
        choose(menu, R.id.goto_current_track);
        // With nothing playing, going to the current track only shows a toast.
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        // The toast count is kept to prove the later goto shows no toast.
        int last = titles.length - 1, toasts = ShadowToast.shownToastCount();
        play(last);
        // A list one row high lays out row 0 only, so the last row has no view until the goto
        // scrolls to it.
        int oneRow = row(0).getHeight();
        menu = optionsMenu();
        list(oneRow).scrollToPosition(0);
        assertNull(list(oneRow).findViewHolderForAdapterPosition(last));
        activity.onOptionsItemSelected(menu.findItem(R.id.goto_current_track));
        assertNotNull(list(oneRow).findViewHolderForAdapterPosition(last));
        assertEquals(toasts, ShadowToast.shownToastCount());
        play(0);
        String title = text(activity.getWindow().getDecorView(), R.id.track_title);
        assertEquals(titles[0], title);

        // After recreating, the track title still shows the playing track once the list is full
        // again.
        controller.recreate();
        activity = controller.get();
        host.waitFor(() -> rows() == titles.length);
        assertEquals(title, text(activity.getWindow().getDecorView(), R.id.track_title));
        // The rest needs a playlist entry to expand.
        if (!expandable()) return;

        // The playlist file is slow to come, so the rotation happens while the manager expands.
        CountDownLatch slow = new CountDownLatch(1);
        // Holds every response until slow opens, then answers with a one-stream M3U.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                slow.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            byte[] m3u = "#EXTM3U\nhttp://localhost:8000/stream\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, m3u.length);
            exchange.getResponseBody().write(m3u);
            exchange.close();
        });
        server.start();
        loopback.to(server.getAddress().getPort());
        // Moving to track 1 first lets the test check that the refreshed list keeps it current.
        click(R.id.next);
        menu = optionsMenu();
        // Cleared so the later check sees only broadcasts from this refresh.
        shadowOf(host.app).clearBroadcastIntents();
        activity.onOptionsItemSelected(menu.findItem(R.id.refresh));
        // While refreshing, the entry carries an action view.
        assertNotNull(menu.findItem(R.id.refresh).getActionView());
        // The EXPAND the refresh started is taken from Robolectric's queue and delivered on its
        // own thread, since it blocks on the held server response.
        Intent expand = shadowOf(host.app).getNextStartedService();
        host.serviceFor(expand);
        Thread manager = new Thread(() -> host.deliver(expand));
        manager.start();
        SharedPreferences status = host.app.getSharedPreferences(P + screen + ".PlaylistManager", 0);
        // Waiting for EXPANDING in the manager's preferences makes the recreate fall inside the
        // expansion.
        host.waitFor(() -> "EXPANDING".equals(status.getString("STATUS", null)));
        controller.recreate();
        activity = controller.get();
        menu = optionsMenu();
        // The new activity shows the refresh as still running.
        assertNotNull(menu.findItem(R.id.refresh).getActionView());
        // After the response is released and the manager thread has finished, the expansion
        // broadcast arrives and the action view is gone from the new activity's menu.
        slow.countDown();
        manager.join();
        server.stop(0);
        host.run();
        assertTrue(broadcasts(P + screen + ".PlaylistManager.broadcast.").contains("PLAYLIST_EXPANDED"));
        assertNull(menu.findItem(R.id.refresh).getActionView());
        // The refreshed list keeps the track that plays as its current one.
        assertEquals(1, playlist().getCurrentIndex());
        // The service still plays files[1], the track that was current before the refresh.
        assertEquals(files[1], host.audio.getCurrentItem().uri);
    }

    @Test
    public void theCacheIndexLoadsOnBindAndTheSyncMarksThePlayingTrack() throws Exception {
        open();
        // Binding to the cache loads its index and sends LOADED.
        assertTrue(broadcasts(P + "AudioCache.broadcast.").contains("LOADED"));
        String url = files[first("url")];
        // The url track is marked PLAYING in the cache although it never plays.
        host.cache.setStatus(url, CacheItem.CacheState.PLAYING);
        play(0);
        controller.pause().stop();
        // Stopping and restarting the screen runs the sync: the track that plays becomes PLAYING,
        // and the url track's stale mark becomes STOPPED.
        controller.start().resume();
        host.waitFor(() -> host.cache.getStatus(files[0]) == CacheItem.CacheState.PLAYING);
        assertEquals(CacheItem.CacheState.STOPPED, host.cache.getStatus(url));
    }
}
