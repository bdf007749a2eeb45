/*
 * Tests Playlist directly, without services or screens. Each test builds a playlist through
 * PlaylistExpander. moveToNext and moveToPrevious are checked under each repeat mode, and shuffle
 * must keep the current item. A "playlist"-type entry is expanded into the streams of a PLS file
 * served by a local HttpServer.
 */
package com.jaldelio.abuchaarikhwan;

import static org.junit.Assert.*;

import com.jaldelio.abuchaarikhwan.Playlist.AdvanceReason;
import com.jaldelio.abuchaarikhwan.Playlist.RepeatMode;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * The playlist rules the screens and the player rest on: moving next and previous, shuffling,
 * and expanding a PLS playlist file (the M3U path runs through PlaylistManagersTest).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist playlist(int size) {
        // Every track is an asset named track0.wav, track1.wav and so on, and the titles also
        // serve as descriptions.
        String[] files = new String[size], titles = new String[size], types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "track" + i + ".wav";
            titles[i] = "Track " + i;
            types[i] = "asset";
        }
        return new Playlist.PlaylistExpander("Test/playlist", "Test").expand(files, titles, titles, types).build();
    }

    @Test
    public void moveToNextFollowsRepeatModeAndReason() {
        Playlist p = playlist(3);
        p.setCurrentIndex(2);
        p.repeatMode = RepeatMode.OFF;
        // With repeat OFF at the last index, moveToNext returns false and the index stays at 2.
        assertFalse(p.moveToNext(AdvanceReason.TRACK_ENDED));
        assertEquals(2, p.getCurrentIndex());

        p.repeatMode = RepeatMode.ONE_TRACK;
        // Under ONE_TRACK a track that ended plays again at the same index. A manual next at the
        // last index returns false, and from index 0 it moves normally to 1.
        assertTrue(p.moveToNext(AdvanceReason.TRACK_ENDED));
        assertEquals(2, p.getCurrentIndex());
        assertFalse(p.moveToNext(AdvanceReason.MANUAL));
        p.setCurrentIndex(0);
        assertTrue(p.moveToNext(AdvanceReason.MANUAL));
        assertEquals(1, p.getCurrentIndex());

        p.repeatMode = RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        // ALL_TRACKS wraps from the last index, 2, to 0.
        assertTrue(p.moveToNext(AdvanceReason.TRACK_ENDED));
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void moveToPreviousWrapsOnlyUnderAllTracks() {
        Playlist p = playlist(3);
        // Under OFF and ONE_TRACK, previous at index 0 stays at 0; under ALL_TRACKS it wraps from
        // 0 to 2 and then moves to 1.
        for (RepeatMode mode : new RepeatMode[]{RepeatMode.OFF, RepeatMode.ONE_TRACK}) {
            p.repeatMode = mode;
            p.setCurrentIndex(0);
            p.moveToPrevious();
            assertEquals(0, p.getCurrentIndex());
        }
        p.repeatMode = RepeatMode.ALL_TRACKS;
        p.moveToPrevious();
        assertEquals(2, p.getCurrentIndex());
        p.moveToPrevious();
        assertEquals(1, p.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheCurrentItem() {
        Playlist p = playlist(20);
        // A second playlist with the same twenty tracks in their first order is the reference for
        // isSameOrder; twenty items make an unchanged order after shuffling very unlikely.
        Playlist before = playlist(20);
        p.setCurrentIndex(7);
        AudioItem current = p.getCurrentItem();
        p.shuffle();
        assertSame(current, p.getCurrentItem());
        assertEquals(20, p.size());
        assertFalse(p.isSameOrder(before));
    }

    @Test
    public void expandTurnsPlsEntriesIntoLiveTracks() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/radio.pls", exchange -> {
            // The second key is lower-case "file2" with a space before its value, and the test
            // expects it read as the second stream with the space gone. The Title, Length,
            // NumberOfEntries and Version lines are also present.
            byte[] body = "[playlist]\nNumberOfEntries=2\nFile1=http://h/one\nTitle1=One\nLength1=-1\nfile2= http://h/two\nVersion=2\n"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // The URL points straight at the server's port, so no proxy setting is involved here.
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/radio.pls";
            Playlist p = new Playlist.PlaylistExpander("Test/playlist", "Test").expand(
                    new String[]{"a.wav", url}, new String[]{"A", "Radio"}, new String[]{"First", "Streams"},
                    new String[]{"asset", "playlist"}).build();

            // Three items: the asset plus two streams, with no item left for the playlist entry
            // itself.
            assertEquals(3, p.size());
            assertTrue(p.getItem(0).isAsset());
            assertEquals("http://h/one", p.getUri(1));
            assertEquals("http://h/two", p.getUri(2));
            assertTrue(p.getItem(2).type.isLiveStream());
            // The second stream, which has no Title line in the file, takes the title of the
            // playlist entry.
            assertEquals("Radio", p.getItem(2).title);
        } finally {
            // In finally, so the server stops even when an assertion fails.
            server.stop(0);
        }
    }
}
