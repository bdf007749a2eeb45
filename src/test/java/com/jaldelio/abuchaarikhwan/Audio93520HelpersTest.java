package com.jaldelio.abuchaarikhwan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/**
 * The error paths of Audio93520's track info dialog, carried by its helpers: a stats page that is
 * not one is remembered (TrackMetadataCallback), an asset openFd cannot open falls back to the
 * playlist's text (TrackInfoFallback), and no pending item ends in the toast (TrackInfoErrorToast).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio93520HelpersTest {
    private Host host;
    private Audio93520 screen;

    @Before
    public void setUp() {
        host = new Host();
        screen = Robolectric.buildActivity(Audio93520.class).setup().get();
        // Lets the screen finish its start-up work before each test.
        host.run();
    }

    /** The context menu's "Track info" (group 6) on the row. */
    private void trackInfo(int position) throws InterruptedException {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        host.waitFor(() -> screen.showingTrackInfo);
    }

    /** The text of the shown info dialog's view; the progress dialog is gone by then. */
    private String shown(int viewId) {
        assertNull(shadowOf(screen).getDialogById(3));
        Dialog dialog = shadowOf(screen).getDialogById(2);
        assertTrue(dialog.isShowing());
        View view = dialog.findViewById(viewId);
        // Null marks a view the dialog hides, as for a field with no value.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void aStatsPageThatIsNotOneIsRememberedAndNotAskedForAgain() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/7.html", exchange -> {
            asked.incrementAndGet();
            byte[] body = "<html><body>Welcome</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        proxy.start();
        // Only this test needs the loopback server, so it is set up and torn down inside it.
        LoopbackProxy loopback = new LoopbackProxy();
        loopback.to(proxy.getAddress().getPort());
        try {
            trackInfo(3);
            // The stream's uri is remembered as bad, yet the dialog still shows the playlist
            // title.
            assertEquals("http://localhost:8000/stream", screen.lastBadHtml);
            assertEquals("Live Radio", shown(R.id.title_text));

            // Reset by hand so the second trackInfo can wait for the flag to turn true again.
            screen.showingTrackInfo = false;
            trackInfo(3);
            // Still one request, because the remembered page is not fetched a second time.
            assertEquals(1, asked.get());
            assertEquals("Live Radio", shown(R.id.title_text));
        } finally {
            proxy.stop(0);
            loopback.restore();
        }
    }

    @Test
    public void anAssetThatCannotBeOpenedShowsThePlaylistText() throws Exception {
        // an asset folder the apk does not have
        host.audio.getPlaylist().folder = "missing";
        trackInfo(0);
        assertEquals("Morning Bells", shown(R.id.title_text));
        assertEquals("A short bell sound.", shown(R.id.description_text));
        // The artist field stays hidden when only the playlist's text is available.
        assertNull(shown(R.id.artist_text));
    }

    @Test
    public void noPendingItemClosesTheProgressAndToasts() {
        screen.showDialog(3);
        assertNotNull(shadowOf(screen).getDialogById(3));
        host.run();
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // The toast path must leave showingTrackInfo false.
        assertFalse(screen.showingTrackInfo);
    }
}
