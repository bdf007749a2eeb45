/*
 * Runs one request per intent on the IntentService worker thread. It reads the track, target
 * folder and sound type from the extras. It copies the track into a public folder, registers the
 * copy with the media store, and sets the resulting content uri as the system default for that
 * type. The steps must run in that order: the media store needs the file on disk, and the default
 * needs the media store uri. Any failure at any step, including missing extras, stops the chain
 * and sends ERROR instead of RINGTONE_SET.
 */
package com.jaldelio.abuchaarikhwan;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Saves a track into the public Ringtones, Notifications or Alarms folder, adds it to the media
 * store and makes it the default sound of the RingtoneManager type the screen asked for. The
 * screens hear the outcome through the RINGTONE_SET and ERROR broadcasts.
 */
public class SetRingtoneService extends IntentService {

    /**
     * The name labels the worker thread that runs onHandleIntent.
     */
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        AudioItem item = intent.getParcelableExtra("com.jaldelio.abuchaarikhwan.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.jaldelio.abuchaarikhwan.SetRingtoneService.AUDIO_FOLDER");
        // A missing type falls back to the phone ringtone.
        int ringtoneType = intent.getIntExtra("com.jaldelio.abuchaarikhwan.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);

        // Every exception ends here, so the screen always gets exactly one of the two broadcasts
        // per request.
        try {
            File file = saveTrack(item, folder, ringtoneType);
            Uri uri = addToMediaStore(file, item.title, ringtoneType);
            RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, uri);
            sendResultBroadcast("com.jaldelio.abuchaarikhwan.SetRingtoneService.RINGTONE_SET");
        } catch (Exception e) {
            sendResultBroadcast("com.jaldelio.abuchaarikhwan.SetRingtoneService.ERROR");
        }
    }

    /**
     * Copies the track into the public folder of its sound type. An asset is read from the
     * playlist's folder (the assets' root when the folder is empty), an http(s) uri is downloaded
     * and any other uri is a local file.
     */
    private File saveTrack(AudioItem item, String folder, int ringtoneType) throws IOException {

        String directory;
        // Any type other than notification or alarm, including the default ringtone, goes to the
        // Ringtones folder.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The folder is created when missing. If creation fails, it surfaces as an IOException
        // when the file is opened.
        dir.mkdirs();
        // The copy takes the uri's last path segment as its name, e.g. "sounds/bell.mp3" gives
        // "bell.mp3". FileOutputStream then overwrites any file with that name.
        File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());

        InputStream in;
        if (item.isAsset()) {
            // For example, folder "bells" and uri "a.mp3" open asset "bells/a.mp3"; a null or
            // empty folder opens "a.mp3".
            String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
            in = getAssets().open(path);
        } else if (item.uri.startsWith("http://") || item.uri.startsWith("https://")) {
            in = new URL(item.uri).openStream();
        } else {
            in = new FileInputStream(item.uri);
        }

        // The nested finally blocks close the output before the input, and close both even when
        // the copy throws.
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return file;
    }

    private Uri addToMediaStore(File file, String title, int ringtoneType) throws IOException {

        String path = file.getAbsolutePath();
        // For example, ".../bell.MP3" gives "mp3"; it is lowercased because MimeTypeMap looks up
        // lowercase extensions. A path with no dot yields the whole path.
        String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase();

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        // Each of the three known types sets exactly one of these flags, and IS_MUSIC is false in
        // every case.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // A refused insert becomes an IOException, so the caller reports ERROR.
        if (uri == null)
            throw new IOException("Unable to add " + path + " to the media store");
        return uri;
    }

    private void sendResultBroadcast(String action) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The package restricts delivery to this app's own receivers.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
