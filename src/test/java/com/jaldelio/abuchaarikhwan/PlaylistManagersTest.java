/*
 * Runs each of four playlist manager services against LOAD, SAVE, EXPAND and CANCEL intents,
 * reaching their private and static members by reflection instead of going through a screen. Every
 * test first sets the manager's static current playlist. It then calls onHandleIntent directly, so
 * the work finishes before the call returns. Last, it checks the broadcasts Robolectric recorded
 * against the status the manager stored. EXPAND fetches an M3U file over HTTP; serve starts a
 * local HttpServer and points the JVM's http proxy properties at it, and tearDown stops it and
 * puts the properties back. Action and broadcast names come from a per-class prefix, while every
 * extra key shares one fixed prefix.
 */
package com.jaldelio.abuchaarikhwan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * LOAD, EXPAND, SAVE and CANCEL of each of the four playlist managers, as the screens send them.
 * The arrays of Audio93518 name a playlist file at http://localhost:8000/stream.m3u; the test's
 * loopback server (port 0) answers that request as the HTTP proxy, so no fixed port is used.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Extra keys are the same for all four managers, unlike actions and broadcasts, which start
     * with the per-class prefix built in the constructor.
     */
    private static final String EXTRA = "com.jaldelio.abuchaarikhwan.PlaylistManager.extra.";
    /**
     * Name in the app's private files directory that SAVE, LOAD and EXPAND use; readFile,
     * writeFile and PlaylistFileStore open the same name.
     */
    private static final String FILE = "test_playlist.json";

    /**
     * Each test runs once per manager class, and "{0}" puts the class in the test's name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        return Arrays.asList(new Object[][]{{Audio93518_PlaylistManager.class}, {Audio93519_PlaylistManager.class},
                {Audio93520_PlaylistManager.class}, {Audio93521_PlaylistManager.class}});
    }

    /**
     * The manager under test; method() looks up members declared on this class, so each manager
     * must declare them itself.
     */
    private final Class<? extends IntentService> cls;
    private final String prefix;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One created instance per test run; handle invokes onHandleIntent on it on the caller's
     * thread instead of the service's worker thread.
     */
    private final IntentService service;
    /**
     * Reads the proxy properties now, before serve changes them, so restore puts back what the JVM
     * had.
     */
    private final LoopbackProxy loopback = new LoopbackProxy();
    private HttpServer server;
    /**
     * Written on the HTTP server's handler thread and read on the test thread after handle
     * returns, hence volatile.
     */
    private volatile PlaylistStatus statusWhileFetching;

    public PlaylistManagersTest(Class<? extends IntentService> cls) {
        this.cls = cls;
        // For example Audio93518_PlaylistManager gives
        // "com.jaldelio.abuchaarikhwan.Audio93518.PlaylistManager", which intent and assertLast
        // extend with ".action." or ".broadcast.".
        prefix = "com.jaldelio.abuchaarikhwan." + cls.getSimpleName().replace('_', '.');
        // create() runs onCreate, so the instance is set up before any intent reaches it.
        service = Robolectric.buildService(cls).create().get();
    }

    /**
     * Only serve sets server and changes the proxy properties, so a test that never served has
     * nothing to stop or restore; stop(0) closes without waiting for open exchanges.
     */
    @After
    public void tearDown() {
        if (server == null) return;
        server.stop(0);
        loopback.restore();
    }

    /**
     * The current playlist is cleared between SAVE and LOAD, so a match afterwards can only come
     * from the file; a fresh file loads with status FRESH, the same items and the same order.
     */
    @Test
    public void saveThenLoadGivesSavedThenFresh() throws Exception {
        Playlist saved = tracks();
        setCurrent(saved);
        handle(intent("SAVE", FILE));
        assertLast("PLAYLIST_SAVED", PlaylistStatus.SAVED);

        setCurrent(null);
        handle(intent("LOAD", FILE));
        assertLast("PLAYLIST_LOADED", PlaylistStatus.FRESH);
        assertTrue(saved.isSamePlaylist(current()) && saved.isSameOrder(current()));
    }

    @Test
    public void staleMissingOrUnreadableFileIsNotLoaded() throws Exception {
        // A real SAVE writes a valid file first, so each case below changes only what it means to
        // test.
        setCurrent(tracks());
        handle(intent("SAVE", FILE));
        JSONObject json = new JSONObject(readFile());
        long now = System.currentTimeMillis();
        // Each case pairs the file text (null for no file) with the expected status. put changes
        // the one shared JSONObject, but toString is taken at once, so each string keeps its own
        // timestamp. The first is one day plus one minute old (86400000 + 60000 ms), the second
        // one hour ahead; both must count as STALE.
        Object[][] cases = {
                {json.put("timestamp", now - 86400000L - 60000L).toString(), PlaylistStatus.STALE},
                {json.put("timestamp", now + 3600000L).toString(), PlaylistStatus.STALE},
                {null, PlaylistStatus.NOT_FOUND},
                {"not a playlist", PlaylistStatus.ERROR_LOADING}};
        for (Object[] c : cases) {
            // Deleting first turns the null case into a missing file and keeps an earlier case's
            // file from being read.
            app.deleteFile(FILE);
            if (c[0] != null) writeFile((String) c[0]);
            handle(intent("LOAD", FILE));
            assertLast("PLAYLIST_NOT_LOADED", (PlaylistStatus) c[1]);
        }
    }

    /**
     * A successful EXPAND fetches the M3U through the proxy, builds the playlist from the seed's
     * settings plus the resource arrays, saves it because of SAVE_AFTER_EXPANDING, and broadcasts
     * PLAYLIST_EXPANDED and then PLAYLIST_SAVED.
     */
    @Test
    public void expandFetchesThePlaylistFileThenSaves() throws Exception {
        serve(200, null);
        Playlist seed = seed();
        setCurrent(seed);
        handle(expandIntent());

        // The server handler records the stored status when the request arrives, showing that
        // EXPANDING is written before the fetch starts.
        assertEquals(PlaylistStatus.EXPANDING, statusWhileFetching);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // PLAYLIST_EXPANDED is second to last because the SAVED broadcast checked by assertLast
        // follows it.
        Intent expanded = sent.get(sent.size() - 2);
        assertEquals(prefix + ".broadcast.PLAYLIST_EXPANDED", expanded.getAction());
        assertEquals(seed.id, expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertLast("PLAYLIST_SAVED", PlaylistStatus.SAVED);

        Playlist playlist = current();
        // Six tracks, the last of which, index 5, is the M3U's second stream URL, marked as a live
        // stream.
        assertEquals(6, playlist.size());
        assertEquals("http://localhost:8000/two", playlist.getUri(5));
        assertTrue(playlist.getItem(5).type.isLiveStream());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, playlist.playlistMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        assertEquals(seed.activityClassName, playlist.activityClassName);
        // The file written after expanding decodes to the same items in the same order.
        Playlist.PlaylistFileStore store = new Playlist.PlaylistFileStore();
        store.load(app, FILE);
        Playlist stored = store.toPlaylist(app);
        assertTrue(playlist.isSamePlaylist(stored) && playlist.isSameOrder(stored));
    }

    /**
     * Without a current playlist EXPAND fails before any request, so no server runs for the first
     * half. With a 404 it fails too; the error carries the seed's id, and the current playlist is
     * still the same seed object.
     */
    @Test
    public void expandWithoutPlaylistOrItsFileGivesErrorExpanding() throws Exception {
        setCurrent(null);
        handle(expandIntent());
        assertLast("ERROR", PlaylistStatus.ERROR_EXPANDING);

        serve(404, null);
        Playlist seed = seed();
        setCurrent(seed);
        handle(expandIntent());
        assertEquals(seed.id, assertLast("ERROR", PlaylistStatus.ERROR_EXPANDING).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertSame(seed, current());
    }

    @Test
    public void saveWithoutPlaylistOrFileNameGivesErrorSaving() throws Exception {
        setCurrent(null);
        handle(intent("SAVE", FILE));
        assertLast("ERROR", PlaylistStatus.ERROR_SAVING);

        setCurrent(tracks());
        handle(intent("SAVE", ""));
        assertLast("ERROR", PlaylistStatus.ERROR_SAVING);
    }

    /**
     * CANCEL goes through onStartCommand and is never handled itself. The LOAD handled afterwards
     * reports CANCELLED_LOADING, and the current playlist stays null even though the saved file
     * exists.
     */
    @Test
    public void cancelWhileLoadOrExpandIsQueuedGivesCancelledOnly() throws Exception {
        setCurrent(tracks());
        handle(intent("SAVE", FILE));
        setCurrent(null);
        service.onStartCommand(intent("CANCEL", null), 0, 1);
        handle(intent("LOAD", FILE));
        assertLast("ERROR", PlaylistStatus.CANCELLED_LOADING);
        assertNull(current());

        // No second CANCEL is sent, yet this EXPAND is cancelled too, and it adds exactly one
        // broadcast: the ERROR, with no EXPANDED or SAVED.
        setCurrent(seed());
        int sent = shadowOf(app).getBroadcastIntents().size();
        handle(expandIntent());
        assertLast("ERROR", PlaylistStatus.CANCELLED_EXPANDING);
        assertEquals(sent + 1, shadowOf(app).getBroadcastIntents().size());
    }

    @Test
    public void cancelDuringExpandGivesCancelledExpanding() throws Exception {
        // fetching opens once the request reaches the server; release holds the response back
        // until CANCEL has been sent. The 10-second waits stop a stuck manager from hanging the
        // run.
        CountDownLatch fetching = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        serve(200, () -> {
            fetching.countDown();
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        Playlist seed = seed();
        setCurrent(seed);
        // handle blocks inside the fetch, so it runs on its own thread while the test thread sends
        // CANCEL.
        Thread worker = new Thread(() -> {
            try {
                handle(expandIntent());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        worker.start();
        // Checked with assertTrue so a request that never arrives fails the test instead of going
        // on without a fetch in progress.
        assertTrue(fetching.await(10, TimeUnit.SECONDS));
        service.onStartCommand(intent("CANCEL", null), 0, 1);
        release.countDown();
        // Bounded so a manager that never returns ends the test after 10 s; assertLast then fails.
        worker.join(10000);

        // Cancelled mid-fetch, the manager keeps the seed as the current playlist and writes no
        // file, although SAVE_AFTER_EXPANDING is set.
        assertLast("ERROR", PlaylistStatus.CANCELLED_EXPANDING);
        assertSame(seed, current());
        assertFalse(Arrays.asList(app.fileList()).contains(FILE));
    }

    /** Serves /stream.m3u (two streams) through a loopback server that acts as the HTTP proxy. */
    private void serve(int code, Runnable onRequest) throws Exception {
        // Port 0 lets the system pick a free port, and backlog 0 takes the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/stream.m3u", exchange -> {
            statusWhileFetching = status();
            if (onRequest != null) onRequest.run();
            // One entry has an #EXTINF title and the other is a bare URL after a blank line, and
            // the expand test expects both as tracks.
            byte[] body = "#EXTM3U\n#EXTINF:-1,One\nhttp://localhost:8000/one\n\nhttp://localhost:8000/two\n"
                    .getBytes(StandardCharsets.UTF_8);
            // For 200 the exact length is sent; -1 tells HttpServer there is no body, as for the
            // 404 case.
            exchange.sendResponseHeaders(code, code == 200 ? body.length : -1);
            if (code == 200) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        loopback.to(server.getAddress().getPort());
    }

    /** The seed a screen sets before EXPAND: no tracks, only its id, modes and class. */
    private Playlist seed() {
        // build() is used without expand(), so the seed carries only the fields set here; the
        // EXPANDED broadcast and the expanded playlist are checked against them.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.id = "Audio93518/playlist_525337_550641_93518";
        expander.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        expander.activityClassName = "com.jaldelio.abuchaarikhwan.Audio93518";
        return expander.build();
    }

    private Intent expandIntent() {
        Intent intent = intent("EXPAND", FILE);
        // Audio93518's arrays are passed to all four managers, so every run expands the same list.
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio93518_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio93518_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio93518_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio93518_track_types);
        // This is why a successful EXPAND ends with PLAYLIST_SAVED rather than PLAYLIST_EXPANDED.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private static Playlist tracks() {
        // Two tracks, one of type asset and one of type url, for tests that need any non-empty
        // playlist.
        return new Playlist.PlaylistExpander("Test/playlist", "Test").expand(
                new String[]{"a.wav", "http://localhost:8000/b.wav"}, new String[]{"A", "B"},
                new String[]{"First", "Second"}, new String[]{"asset", "url"}).build();
    }

    private Intent intent(String action, String file) {
        // Explicit intent to the class under test, with the action built from the per-class
        // prefix.
        Intent intent = new Intent(prefix + ".action." + action, null, app, cls);
        // A null file leaves FILENAME out, as for CANCEL; an empty string is still put, which the
        // save test uses.
        if (file != null) intent.putExtra(EXTRA + "FILENAME", file);
        return intent;
    }

    /** The last broadcast is the given one, and the status it carries and the stored one agree. */
    private Intent assertLast(String broadcast, PlaylistStatus status) {
        // The broadcast's STATUS extra is compared only when it is present, but the stored status
        // is compared every time.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals(prefix + ".broadcast." + broadcast, last.getAction());
        if (last.hasExtra(EXTRA + "STATUS")) assertEquals(status.name(), last.getStringExtra(EXTRA + "STATUS"));
        assertEquals(status, status());
        return last;
    }

    private Method method(String name, Class<?>... types) throws Exception {
        // getDeclaredMethod sees only members declared on cls itself, and setAccessible allows
        // calling private ones.
        Method method = cls.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method;
    }

    private void handle(Intent intent) throws Exception {
        // Called directly, onHandleIntent runs to the end on this thread, so its broadcasts and
        // file writes are done on return.
        method("onHandleIntent", Intent.class).invoke(service, intent);
    }

    private void setCurrent(Playlist playlist) throws Exception {
        // A null target works because the method is static; the current playlist is class-level
        // state shared across tests.
        method("setCurrentPlaylist", Playlist.class).invoke(null, playlist);
    }

    private Playlist current() throws Exception {
        return (Playlist) method("getCurrentPlaylist").invoke(null);
    }

    /** PM19 names its reader getStatus (Audio93519 calls it so). */
    private PlaylistStatus status() {
        try {
            // Both readers are static and take a ContextWrapper; only the name differs.
            String name = cls == Audio93519_PlaylistManager.class ? "getStatus" : "readStatus";
            return (PlaylistStatus) method(name, ContextWrapper.class).invoke(null, app);
        } catch (Exception e) {
            // Unchecked, because the server handler lambda also calls this and cannot throw
            // arbitrary checked exceptions.
            throw new RuntimeException(e);
        }
    }

    private String readFile() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = app.openFileInput(FILE)) {
            // Collects every byte before decoding, so no multi-byte UTF-8 character is split.
            for (int b; (b = in.read()) != -1; ) out.write(b);
        }
        return out.toString("UTF-8");
    }

    private void writeFile(String text) throws Exception {
        // Mode 0 is Context.MODE_PRIVATE, which replaces any existing content.
        try (OutputStream out = app.openFileOutput(FILE, 0)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
