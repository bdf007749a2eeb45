/*
 * Runs SetRingtoneService under Robolectric against an in-test media provider. The tests check
 * three things: that an asset track and a track fetched over HTTP are copied into the public
 * Ringtones or Alarms folder, inserted as a media row with the matching flag and made the default
 * sound; and that a missing asset gives an error broadcast with no row and no default. Each test
 * goes through setSound, which builds the intent, runs the service and returns the last
 * broadcast's action. assertSet then checks the copied file, the settings value and the provider
 * row together. setUp registers a fresh provider before every test, so rows never carry over.
 */
package com.jaldelio.abuchaarikhwan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * The host's media store for the app's target SDK (28). Robolectric's own FakeMediaProvider
     * follows scoped storage and refuses the DATA column ("Mutation of _data is not allowed").
     * This one keeps the inserted rows and answers getType, which setActualDefaultRingtoneUri
     * asks before it writes the setting.
     */
    public static class MediaProvider extends ContentProvider {
        /**
         * Rows in insertion order; the id handed back for a row is its 1-based position, so the
         * row with id n is rows.get(n - 1).
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // Example: the first insert into .../audio/media returns .../audio/media/1, the second
            // .../audio/media/2.
            return ContentUris.withAppendedId(uri, rows.size());
        }
        @Override public String getType(Uri uri) {
            // Maps the id back to its row, as insert numbered it, and answers with the MIME type
            // stored in that row.
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }
        /**
         * Delete, query and update record nothing and report no rows or null.
         */
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * The same application is used to build the intent, read broadcasts and read the settings.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private MediaProvider media;

    @Before
    public void setUp() {
        // Registers the provider under the "media" authority, which is MediaStore's, so inserts
        // into MediaStore.Audio.Media.EXTERNAL_CONTENT_URI and getType calls reach this instance.
        media = Robolectric.setupContentProvider(MediaProvider.class, "media");
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Copies chunk by chunk until read returns -1 at end of stream.
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }

    /** Builds the intent as the screens' long-press menu does and runs the service on it. */
    private String setSound(AudioItem item, String folder, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.jaldelio.abuchaarikhwan.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.jaldelio.abuchaarikhwan.SetRingtoneService.AUDIO_FOLDER", folder);
        intent.putExtra("com.jaldelio.abuchaarikhwan.SetRingtoneService.RINGTONE_TYPE", type);
        // onHandleIntent is called directly on the created service, so its work and any broadcast
        // it sends are done before the next line reads the broadcasts.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Takes the most recent broadcast; if none was sent, get(-1) throws and the test fails.
        Intent result = sent.get(sent.size() - 1);
        // The result must carry the default category and be addressed to this app's package.
        assertTrue(result.hasCategory(Intent.CATEGORY_DEFAULT));
        assertEquals(app.getPackageName(), result.getPackage());
        return result.getAction();
    }

    /** The copy in the public folder holds the track, and the default sound is its media row. */
    private void assertSet(File file, byte[] track, int type, String flag) throws Exception {
        // The copy must hold exactly the source bytes.
        assertArrayEquals(track, Files.readAllBytes(file.toPath()));
        Uri row = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        // Stripping the id must leave the external audio uri, e.g. .../audio/media/1 becomes
        // .../audio/media, so the default points at a row of this provider.
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ContentUris.removeId(row));
        // Turns the row id back into its list index, as insert numbered it.
        ContentValues values = media.rows.get((int) ContentUris.parseId(row) - 1);
        assertEquals(file.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
        // The flag column, such as IS_RINGTONE, must be present and true; if absent, unboxing null
        // fails the test.
        assertTrue(values.getAsBoolean(flag));
    }

    @Test
    public void assetTrackBecomesTheRingtone() throws Exception {
        AudioItem item = new AudioItem("audio93518_1.wav", "Tone", "", TrackType.ASSET);

        assertEquals("com.jaldelio.abuchaarikhwan.SetRingtoneService.RINGTONE_SET",
                setSound(item, "", RingtoneManager.TYPE_RINGTONE));

        // Expected copy: the asset's file name inside the public Ringtones folder.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES),
                "audio93518_1.wav");
        assertSet(file, read(app.getAssets().open("audio93518_1.wav")), RingtoneManager.TYPE_RINGTONE,
                MediaStore.Audio.Media.IS_RINGTONE);
    }

    @Test
    public void urlTrackBecomesTheAlarm() throws Exception {
        final byte[] track = read(app.getAssets().open("audio93518_1.wav"));
        // Port 0 lets the system pick a free port, read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone.wav", exchange -> {
            // Declares the exact body length before writing the whole track.
            exchange.sendResponseHeaders(200, track.length);
            exchange.getResponseBody().write(track);
            exchange.close();
        });
        server.start();
        try {
            AudioItem item = new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/tone.wav",
                    "Tone", "", TrackType.URL);
            assertEquals("com.jaldelio.abuchaarikhwan.SetRingtoneService.RINGTONE_SET",
                    setSound(item, "", RingtoneManager.TYPE_ALARM));
        } finally {
            // Stopped in finally so a failed assertion does not leave the server running; the
            // later file check needs only the copy on disk.
            server.stop(0);
        }

        // Expected name is the last path segment of the URL, inside the public Alarms folder.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS),
                "tone.wav");
        assertSet(file, track, RingtoneManager.TYPE_ALARM, MediaStore.Audio.Media.IS_ALARM);
    }

    @Test
    public void missingTrackSendsErrorAndKeepsTheDefault() {
        AudioItem item = new AudioItem("missing.wav", "Missing", "", TrackType.ASSET);

        assertEquals("com.jaldelio.abuchaarikhwan.SetRingtoneService.ERROR",
                setSound(item, "", RingtoneManager.TYPE_RINGTONE));

        // No default was written for the ringtone type.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        // And nothing was inserted into the media store.
        assertTrue(media.rows.isEmpty());
    }
}
