/*
 * Exercises MetadataFetchTask against local HTTP servers and AssetInfoTask against a bundled
 * asset. Every task goes through run, and callback reports are collected in lists. The first test
 * starts stream_server.py as a child process on a free port and compares the reported stats before
 * and while a listener holds the stream open. The second serves an HTML page and a server that
 * answers 404 with the JDK HttpServer. The third registers tags with Robolectric's metadata
 * retriever shadow for the asset's exact descriptor range.
 */
package com.jaldelio.abuchaarikhwan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private static void run(AsyncTask<?, ?, ?> task) throws Exception {
        // get() waits for the background work, then idling the main looper runs whatever the task
        // posted to the main thread, such as onPostExecute, before the caller reads its reports.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What a MetadataFetchTask of the uri reports, in order: "error uri code" or the loaded item. */
    private static List<Object> fetch(String uri) throws Exception {
        // Reports in arrival order; the second test expects an error entry followed by an item.
        final List<Object> reports = new ArrayList<Object>();
        run(new MetadataFetchTask(new MetadataFetchTask.AudioLoadCallback() {
            @Override
            public void onMetadataLoaded(MediaItem item) {
                reports.add(item);
            }

            @Override
            public void onMetadataError(String uri, int code) {
                // Error reports are flattened to "error <uri> <code>" so whole lists can be
                // compared with equals.
                reports.add("error " + uri + " " + code);
            }
        }).execute(uri));
        return reports;
    }

    @Test
    public void metadataFetchTaskReadsTheStandInStatsWithAnOpenStreamCounted() throws Exception {
        int port;
        // Binds port 0 to learn a free port, then releases it so the script can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Process server = new ProcessBuilder("python3", "stubs/stream_server.py", "" + port, "127.0.0.1")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try {
            String base = "http://127.0.0.1:" + port;
            // Polls /7.html up to 101 times, 100 ms apart (about 10 s), until the server answers;
            // the last failure is rethrown.
            for (int i = 0; ; i++) {
                try {
                    new URL(base + "/7.html").openStream().close();
                    break;
                } catch (java.io.IOException e) {
                    if (i == 100) throw e;
                    Thread.sleep(100);
                }
            }
            String stream = base + "/stream";
            List<Object> reports = fetch(stream);
            // Exactly one report, a loaded item, with no error before it.
            assertEquals(1, reports.size());
            MediaItem idle = (MediaItem) reports.get(0);
            assertEquals(0, idle.currentListeners);
            assertEquals(1, idle.status);
            assertEquals(32, idle.maxListeners);
            assertEquals(64, idle.bitrate);
            assertEquals("Stand-in Radio - Sine Tone, 440 Hz", idle.getStreamTitle());

            // Reading bytes keeps a live connection open, so the server counts one listener while
            // the second fetch runs; closing it ends the count.
            HttpURLConnection listener = (HttpURLConnection) new URL(stream).openConnection();
            try (InputStream audio = listener.getInputStream()) {
                assertTrue(audio.read(new byte[100]) > 0);
                MediaItem playing = (MediaItem) fetch(stream).get(0);
                assertEquals(1, playing.currentListeners);
                assertEquals(1, playing.peakListeners);
                assertEquals(1, playing.uniqueListeners);
            }
        } finally {
            // Destroys the script and waits for it, so no process outlives the test.
            server.destroy();
            server.waitFor();
        }
    }

    @Test
    public void metadataFetchTaskReportsANonStatsPageAndAnHttpErrorThenTheEmptyItem() throws Exception {
        HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        page.createContext("/7.html", exchange -> {
            byte[] body = "<html><body>Welcome</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // With no contexts registered, this server answers 404 to every path.
        HttpServer missing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        page.start();
        missing.start();
        try {
            String notStats = "http://127.0.0.1:" + page.getAddress().getPort() + "/live";
            // Only /7.html is served, yet the test fetches /live and expects the HTML page to be
            // read: a page without stats gives code -1, followed by MediaItem.empty().
            assertEquals(Arrays.asList("error " + notStats + " -1", MediaItem.empty()), fetch(notStats));
            String notFound = "http://127.0.0.1:" + missing.getAddress().getPort() + "/live";
            // The 404 gives code -3, again followed by MediaItem.empty().
            assertEquals(Arrays.asList("error " + notFound + " -3", MediaItem.empty()), fetch(notFound));
        } finally {
            page.stop(0);
            missing.stop(0);
        }
    }

    @Test
    public void assetInfoTaskReadsTheTagsOfAnAsset() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("audio93518_1.wav");
        // The shadow keys metadata by data source, so it is built from the asset's descriptor,
        // start offset and length.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Sine");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tests");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

        final List<TrackInfo> infos = new ArrayList<TrackInfo>();
        run(new AssetInfoTask(new TrackInfoCallback() {
            @Override
            public void onTrackInfo(TrackInfo info) {
                infos.add(info);
            }
        }).execute(afd));

        // The first and only report carries the registered tags.
        TrackInfo info = infos.get(0);
        assertEquals("Sine", info.title);
        assertEquals("Tone Maker", info.artist);
        assertEquals("Tests", info.album);
        assertEquals("2024", info.year);
    }
}
