package com.jaldelio.abuchaarikhwan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The error paths of Audio93519's track info helpers, through the screen: a live stream whose
 * 7.html fails with -3 (HTTP error) or -1 (not a stats page) is remembered and not fetched again
 * (Audio93519TrackMetadataCallback); no pending item closes the progress dialog with a toast
 * (Audio93519TrackInfoErrorToast). The track arrays name
 * http://localhost:8000/...; a loopback server (port 0) answers those requests as the HTTP proxy.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio93519HelpersTest {
    private final LoopbackProxy loopback = new LoopbackProxy();
    /**
     * Counts 7.html requests across both rows. It is atomic because the server's threads increment
     * it.
     */
    private final AtomicInteger statsRequests = new AtomicInteger();
    /**
     * Volatile because the test thread sets it and the server's handler thread reads it.
     */
    private volatile int statsCode;
    private HttpServer proxy;
    private Host host;
    private Audio93519 screen;

    @Before
    public void setUp() throws Exception {
        // Clears a playlist an earlier test left as current, so the screen loads its own five
        // rows.
        Audio93519_PlaylistManager.setCurrentPlaylist(null);
        // Port 0 lets the system pick a free port, and the loopback proxy is pointed at it below.
        proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/stream.m3u", exchange -> {
            byte[] body = "http://localhost:8000/radio\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        proxy.createContext("/7.html", exchange -> {
            statsRequests.incrementAndGet();
            byte[] body = "<html><body>Welcome</body></html>".getBytes(StandardCharsets.UTF_8);
            // With any code but 200, no body is sent (length -1), which makes the stats fetch
            // fail.
            exchange.sendResponseHeaders(statsCode, statsCode == 200 ? body.length : -1);
            if (statsCode == 200) exchange.getResponseBody().write(body);
            exchange.close();
        });
        proxy.start();
        loopback.to(proxy.getAddress().getPort());

        host = new Host();
        screen = Robolectric.buildActivity(Audio93519.class).setup().get();
        // Waits until all five rows are loaded before any test starts.
        host.waitFor(() -> screen.recyclerView.getAdapter() != null && screen.recyclerView.getAdapter().getItemCount() == 5);
    }

    @After
    public void tearDown() {
        proxy.stop(0);
        loopback.restore();
    }

    @Test
    public void aLiveStreamWhoseStatsPageFailsWithMinus3OrMinus1IsRememberedAndNotFetchedAgain() throws Exception {
        // The 404 makes row 3's stats fetch fail. The second ask must not fetch again, so the
        // count stays at 1.
        statsCode = 404;
        assertInfoShownAfterFetches(3, "http://localhost:8000/stream", 1);
        assertInfoShownAfterFetches(3, "http://localhost:8000/stream", 1);

        // Row 4 gets a 200 page that is not a stats page. It is fetched once and then remembered,
        // so the total reaches 2 and stays there.
        statsCode = 200;
        assertInfoShownAfterFetches(4, "http://localhost:8000/radio", 2);
        assertInfoShownAfterFetches(4, "http://localhost:8000/radio", 2);
    }

    @Test
    public void noPendingItemClosesTheProgressDialogAndToasts() {
        // Shows the progress dialog with no item pending, and running the host lets the screen
        // react.
        screen.showDialog(3);
        assertNotNull(shadowOf(screen).getDialogById(3));
        host.run();

        // Robolectric's removeDialog drops the dialog from the screen's dialogs without dismissing it.
        assertNull(shadowOf(screen).getDialogById(3));
        assertTrue(ShadowToast.showedToast(screen.getString(R.string.unable_to_get_track_info)));
    }

    /** Asks for a row's track info as its context menu does; the info dialog opens after the given total of 7.html requests. */
    private void assertInfoShownAfterFetches(int row, String uri, int fetches) throws Exception {
        RoboMenuItem info = new RoboMenuItem(row);
        info.setGroupId(6);
        screen.onContextItemSelected(info);
        host.waitFor(() -> screen.showingTrackInfo);

        // The count is cumulative over the whole test, not per call.
        assertEquals(fetches, statsRequests.get());
        assertEquals(uri, screen.lastErrorHtml);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Closes the info dialog before the next ask opens another.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
