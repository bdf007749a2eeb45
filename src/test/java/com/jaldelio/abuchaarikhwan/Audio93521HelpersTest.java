/*
 * Drives Audio93521's track info dialog through its context menu and checks the three failure
 * paths: a live stream's stats page that is not one, an asset that cannot be opened, and a loading
 * dialog with nothing to look up. Each test starts the screen from a cleared playlist and waits
 * until the list holds its four rows. It then picks the menu entry and runs the host until the
 * work settles before reading the latest dialog. Host and LoopbackProxy steer the background work
 * and the network; the assertions only use what their calls show.
 */
package com.jaldelio.abuchaarikhwan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The track info error paths of Audio93521, carried by its helpers: a bad stats page remembered
 * (ShowTrackInfoCallback), an asset that cannot be opened (ShowEmptyTrackInfoTask) and no item
 * to look up (TrackInfoFailureTask).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio93521HelpersTest {
    private Host host;
    private Audio93521 screen;

    @Before
    public void setUp() throws Exception {
        // The current playlist is cleared first so each test loads the playlist anew, instead of
        // seeing one left over from an earlier test.
        Audio93521_PlaylistManager.setCurrentPlaylist(null);
        host = new Host();
        screen = Robolectric.buildActivity(Audio93521.class).setup().get();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Menu actions need the adapter's rows, so the test waits for all four before going on.
        host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
    }

    /** The long-press menu's track info entry on a row. */
    private void trackInfo(int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        // Group 6 marks the track info entry; the item id is the row.
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        host.run();
    }

    private String shown(int id) {
        // The dialog may be the info dialog or a progress dialog, so only the newest one is read.
        // A view that is not VISIBLE reads as null, which lets a test assert that a field is
        // hidden.
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void aBadStatsPageIsRememberedAndNotFetchedAgain() throws Exception {
        AtomicInteger fetches = new AtomicInteger();
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The server counts every /7.html request and answers each with an ordinary page rather
        // than a stats page.
        proxy.createContext("/7.html", exchange -> {
            fetches.incrementAndGet();
            byte[] body = "<html><body>Welcome</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        proxy.start();
        LoopbackProxy loopback = new LoopbackProxy();
        // The loopback is pointed at the server's port so that the screen's stats request for the
        // stream reaches it.
        loopback.to(proxy.getAddress().getPort());
        try {
            trackInfo(3);
            host.waitFor(() -> screen.showingTrackInfo);
            assertEquals("http://localhost:8000/stream", screen.lastBadHtml);
            assertEquals("Live Radio", shown(R.id.title_text));
            // The stats line stays hidden because the page gave no stats.
            assertNull(shown(R.id.shoutcast_text));

            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            host.run();
            // Closing the dialog clears showingTrackInfo, so the second request can open it again.
            assertFalse(screen.showingTrackInfo);
            trackInfo(3);
            assertTrue(screen.showingTrackInfo);
            // The second lookup shows the dialog at once without starting a task; the fetch count
            // of 1 proves no second request went out.
            assertNull(screen.trackInfoTask);
            assertEquals(1, fetches.get());
        } finally {
            proxy.stop(0);
            loopback.restore();
        }
    }

    @Test
    public void anAssetThatCannotBeOpenedShowsThePlaylistFields() {
        ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(0).uri = "missing.wav";
        trackInfo(0);
        assertTrue(screen.showingTrackInfo);
        assertEquals("Morning Bells", shown(R.id.title_text));
        assertEquals("A short bell sound.", shown(R.id.description_text));
        // Title and description come from the playlist. The artist, which only a file's tags could
        // give, is hidden.
        assertNull(shown(R.id.artist_text));
    }

    @Test
    public void theLoadingDialogWithNoItemClosesWithAToast() {
        screen.showDialog(3);
        assertNotNull(shadowOf(screen).getDialogById(3));
        // The loading dialog is opened with no item pending, so running the host takes the no-item
        // path.
        host.run();
        // Robolectric's removeDialog forgets the dialog without dismissing it.
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
