/*
 * Runs AudioCacheService inside Robolectric against a local HttpServer. The download, cancel,
 * delete, and save/load work it hands to other services is actually run. runStarted plays the
 * system's role: it takes each startService intent Robolectric recorded and calls onStartCommand
 * on one service per class. idleUntil loops runStarted, a main looper idle, and a short sleep
 * until a condition holds. Results are read back from the broadcasts recorded on the application,
 * by action and extras.
 */
package com.jaldelio.abuchaarikhwan;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.jaldelio.abuchaarikhwan.CacheItem.CacheState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * AudioCacheService bound through its LocalBinder, with the services it starts run for real.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The prefix of every action and extra name, e.g. P + "extra.FILE".
     */
    private static final String P = "com.jaldelio.abuchaarikhwan.";
    /**
     * The 2000 zero bytes every download serves. The tests compare the cached file against them.
     */
    private static final byte[] BODY = new byte[2000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class name, kept so later intents reach the same instance, as the
     * system does with a running service.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Holds the slow reply halfway until a test or tearDown counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private AudioCacheService cache;
    /**
     * Grows with each intent runStarted delivers, so every delivered command gets a distinct start
     * id.
     */
    private int startId;

    @Before
    public void setUp() throws IOException {
        // The cache writes to external storage, so the test marks it mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", ex -> reply(ex, "audio/mpeg", false));
        server.createContext("/page.mp3", ex -> reply(ex, "text/html; charset=utf-8", false));
        server.createContext("/slow.mp3", ex -> reply(ex, "audio/mpeg", true));
        // A thread pool lets a blocked slow reply wait without stalling the other requests.
        // Without an executor, the server runs every handler on its one dispatcher thread.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        cache = bind();
    }

    @After
    public void tearDown() {
        // The latch is released before stopping, so no handler stays blocked after a test that
        // never counted it down.
        release.countDown();
        server.stop(0);
    }

    /** Sends BODY; a slow reply sends half, then waits for the test before the rest. */
    private void reply(HttpExchange ex, String type, boolean slow) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, BODY.length);
        OutputStream out = ex.getResponseBody();
        // The first 1000 bytes are flushed before the wait, so the client has data in hand and the
        // download reports DOWNLOADING while the rest is held back.
        out.write(BODY, 0, 1000);
        out.flush();
        try {
            if (slow) release.await();
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        out.write(BODY, 1000, 1000);
        out.close();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Binds as the screens do: the service object comes out of onBind's LocalBinder. */
    private AudioCacheService bind() {
        Service service = Robolectric.buildService(AudioCacheService.class).create().get();
        // The binder carries the service object, so the test calls the service's methods directly,
        // as a bound screen would.
        LocalBinder<?> binder = (LocalBinder<?>) service.onBind(new Intent(app, AudioCacheService.class));
        return (AudioCacheService) binder.serviceReference.get();
    }

    /** Hands each recorded startService intent to its service, as the system would. */
    private void runStarted() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (!running.containsKey(name))
                running.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
            // Each class is created once, with the first intent that names it, then reused for
            // every later intent.
            running.get(name).get().onStartCommand(intent, 0, ++startId);
        }
    }

    private void idleUntil(BooleanSupplier done) throws Exception {
        // Gives up after 1000 rounds of about 10 ms each, roughly ten seconds, and then fails on
        // the final assert.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            runStarted();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private List<Intent> sent(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if ((P + "AudioCache.broadcast." + action).equals(intent.getAction())) found.add(intent);
        return found;
    }

    private List<String> statuses(String uri) {
        List<String> found = new ArrayList<>();
        for (Intent intent : sent("STATUS_CHANGE"))
            if (uri.equals(intent.getStringExtra(P + "extra.FILE"))) found.add(intent.getStringExtra(P + "extra.STATUS"));
        return found;
    }

    private static Intent command(String action, String extra, String value) {
        // For example, ("DELETE", "FROM_URI", "a") gives action P + "AudioCache.action.DELETE"
        // carrying extra P + "extra.FROM_URI" = "a".
        return new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value);
    }

    @Test
    public void downloadFetchesIntoTheCacheDirThenAnswersAlreadyInCache() throws Exception {
        String uri = url("/track.mp3");
        // The download is only queued here. The transfer runs in the started service that
        // idleUntil delivers.
        assertTrue(cache.download(uri, false, false));
        idleUntil(() -> cache.getStatus(uri) == CacheState.DOWNLOADED);

        // The three states are broadcast in order, each once.
        assertEquals(asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
        File file = new File(cache.getCachePath(uri));
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        assertTrue(cache.isCached(uri));
        assertEquals(cache.getCacheDirPath(), file.getParent());
        assertTrue(cache.getCacheDirPath().startsWith(Environment.getExternalStorageDirectory().getPath()));
        // cancelDownload acts only while DOWNLOADING
        cache.cancelDownload(uri);
        assertNull(shadowOf(app).peekNextStartedService());

        // The same download again gives ALREADY_IN_CACHE with the file's path, and nothing new is
        // started.
        cache.onStartCommand(command("DOWNLOAD", "FROM_URI", uri), 0, 1);
        List<Intent> already = sent("ALREADY_IN_CACHE");
        assertEquals(1, already.size());
        assertEquals(file.getPath(), already.get(0).getStringExtra(P + "extra.TO_PATH"));
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void refusedMimeTypeOr404EndsInError() throws Exception {
        // The first path is served as text/html. The second has no handler, so the server answers
        // 404.
        for (String path : new String[] {"/page.mp3", "/missing.mp3"}) {
            String uri = url(path);
            cache.download(uri, false, false);
            idleUntil(() -> cache.getStatus(uri) == CacheState.ERROR);
            assertFalse(cache.isCached(uri));
            assertFalse(new File(cache.getCachePath(uri)).exists());
        }
        List<Intent> errors = sent("ERROR");
        assertEquals(2, errors.size());
        // The broadcasts come in request order; the test reads the reason from their FILE extra.
        assertTrue(errors.get(0).getStringExtra(P + "extra.FILE").contains("text/html"));
        assertTrue(errors.get(1).getStringExtra(P + "extra.FILE").contains("404"));
    }

    @Test
    public void cancelDownloadWhileDownloadingGivesCancelled() throws Exception {
        String uri = url("/slow.mp3");
        cache.download(uri, false, false);
        // The slow reply holds the download at DOWNLOADING, so the cancel is sent while the
        // transfer is under way.
        idleUntil(() -> cache.getStatus(uri) == CacheState.DOWNLOADING);

        cache.cancelDownload(uri);
        // The cancel intent is delivered before the rest of the body is released, so it lands
        // mid-transfer.
        runStarted();
        release.countDown();
        idleUntil(() -> cache.getStatus(uri) == CacheState.CANCELLED);
        assertFalse(cache.isCached(uri));
        // A cancelled download leaves no file behind.
        assertFalse(new File(cache.getCachePath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheFileAndSaysWhenItCannot() throws Exception {
        File dir = new File(cache.getCacheDirPath());
        // An empty file registered as complete under key "a" stands as a cached download.
        dir.mkdirs();
        File file = new File(dir, "a.mp3");
        new FileOutputStream(file).close();
        cache.setPath("a", file.getPath());
        cache.setComplete("a", true);
        cache.onStartCommand(command("DELETE", "FROM_URI", "a"), 0, 1);
        idleUntil(() -> sent("DELETED").size() == 1);
        assertFalse(file.exists());
        assertFalse(cache.isCached("a"));
        // After a delete, the entry stays known and is back at READY.
        assertEquals(CacheState.READY, cache.getStatus("a"));

        // A file already gone: READY at once, with neither DELETED nor ERROR.
        cache.setPath("gone", new File(dir, "gone.mp3").getPath());
        cache.setComplete("gone", true);
        // deleteCached returns true when it starts the delete, even though this one later fails.
        assertTrue(cache.deleteCached("gone"));
        assertEquals(CacheState.READY, cache.getStatus("gone"));
        assertFalse(cache.isCached("gone"));

        // Only a failed delete (here a non-empty directory) gives ERROR.
        File full = new File(dir, "full");
        full.mkdirs();
        new FileOutputStream(new File(full, "x")).close();
        cache.setPath("full", full.getPath());
        cache.setComplete("full", true);
        assertTrue(cache.deleteCached("full"));
        idleUntil(() -> sent("ERROR").size() == 1);
        Intent error = sent("ERROR").get(0);
        assertEquals("full", error.getStringExtra(P + "extra.FILE"));
        assertEquals(app.getString(R.string.unable_to_delete_file, full.getPath()),
                error.getStringExtra(P + "extra.ERROR_MESSAGE"));
        // The directory stays cached, and the DELETED count is still the one from "a".
        assertTrue(cache.isCached("full"));
        assertEquals(1, sent("DELETED").size());

        // The last client leaves before a delete ends: the service is gone, and the result with it.
        File late = new File(dir, "late.mp3");
        new FileOutputStream(late).close();
        cache.setPath("late", late.getPath());
        cache.setComplete("late", true);
        assertTrue(cache.deleteCached("late"));
        cache.onDestroy();
        idleUntil(() -> !late.exists());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, sent("DELETED").size());
    }

    @Test
    public void savedCacheComesBackInAFreshServiceAndQueueSaveSwitches() throws Exception {
        cache.queueSave("a.dat"); // no file yet: an empty cache named a.dat
        idleUntil(() -> sent("LOADED").size() == 1);
        // x is complete and DOWNLOADED. y has only a size and PAUSED, so it is known but not
        // cached.
        cache.setPath("x", "/x.mp3");
        cache.setComplete("x", true);
        cache.setStatus("x", CacheState.DOWNLOADED);
        cache.setSizeAndStatus("y", 42, CacheState.PAUSED);
        cache.onStartCommand(command("SAVE_CACHE", "FILENAME", "a.dat"), 0, 1);
        idleUntil(() -> sent("SAVED").size() == 1);

        // A second bound service starts empty, so it can only know x and y from the saved a.dat.
        AudioCacheService fresh = bind();
        fresh.queueSave("a.dat");
        idleUntil(() -> sent("LOADED").size() == 2);
        assertTrue(fresh.isCached("x"));
        assertEquals("/x.mp3", fresh.getCachePath("x"));
        assertEquals(CacheState.DOWNLOADED, fresh.getStatus("x"));
        assertEquals(42, fresh.getItem("y").size);
        assertEquals(CacheState.PAUSED, fresh.getStatus("y"));
        assertFalse(fresh.isCached("y"));

        // Switching saves the current cache, then loads the other.
        fresh.setStatus("x", CacheState.READY);
        // SAVED reaching 2 shows that a.dat was written again before b.dat was loaded. b.dat has
        // no file, so it loads empty and x is gone.
        fresh.queueSave("b.dat");
        idleUntil(() -> sent("LOADED").size() == 3);
        assertEquals(2, sent("SAVED").size());
        assertEquals("b.dat", sent("LOADED").get(2).getStringExtra(P + "extra.FILENAME"));
        assertFalse(fresh.contains("x"));
        // The saved file is read as text, and the READY set just before the switch must appear in
        // it.
        assertTrue(new String(Files.readAllBytes(app.getFileStreamPath("a.dat").toPath())).contains("READY"));

        // Back to b.dat while a.dat is still loading: b.dat is the cache in use at the end.
        fresh.queueSave("a.dat");
        runStarted();
        // a.dat's load is handed over, and the loop then idles until it asks to start another
        // service, without delivering that intent. That keeps the load unfinished while b.dat is
        // queued.
        for (int i = 0; i < 1000 && shadowOf(app).peekNextStartedService() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        fresh.queueSave("b.dat");
        idleUntil(() -> sent("LOADED").size() > 3
                && "b.dat".equals(sent("LOADED").get(sent("LOADED").size() - 1).getStringExtra(P + "extra.FILENAME")));
        assertFalse(fresh.contains("x"));

        // An unreadable index is an ERROR, and the cache in use stays.
        OutputStream out = app.openFileOutput("bad.dat", 0);
        out.write("not a cache".getBytes());
        out.close();
        cache.onStartCommand(command("LOAD_CACHE", "FILENAME", "bad.dat"), 0, 2);
        idleUntil(() -> sent("ERROR").size() == 1);
        // The failed load leaves the first service's entries as they were.
        assertTrue(cache.isCached("x"));
    }
}
