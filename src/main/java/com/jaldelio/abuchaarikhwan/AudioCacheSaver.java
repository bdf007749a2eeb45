/*
 * Turns an AudioCacheMap received as a parcel extra into one JSON object keyed by uri, writes it
 * to the private file named by FILENAME, and broadcasts the outcome within the app's package. The
 * path, size, complete and state fields per entry are the ones AudioCacheLoader reads back.
 */
package com.jaldelio.abuchaarikhwan;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Writes the AUDIO_CACHE map as JSON to the app's private file FILENAME, and replies SAVED or
 * ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.jaldelio.abuchaarikhwan.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.jaldelio.abuchaarikhwan.extra.AUDIO_CACHE");
        String reply = "com.jaldelio.abuchaarikhwan.AudioCacheSaver.broadcast.ERROR";
        // A missing or empty file name, or a missing map, skips writing and goes straight to the
        // ERROR reply.
        if (fileName != null && fileName.length() > 0 && cache != null) {
            try {
                JSONObject json = new JSONObject();
                for (Map.Entry<String, CacheItem> entry : cache.items.entrySet()) {
                    CacheItem item = entry.getValue();
                    json.put(entry.getKey(), new JSONObject().put("path", item.path).put("size", item.size)
                            .put("complete", item.complete).put("state", item.state.name()));
                }
                // MODE_PRIVATE replaces the file's earlier content rather than appending to it.
                OutputStream out = openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                } finally {
                    out.close();
                }
                // SAVED is set only after both the write and the close returned without an
                // exception.
                reply = "com.jaldelio.abuchaarikhwan.AudioCacheSaver.broadcast.SAVED";
            } catch (JSONException | IOException e) {
                e.printStackTrace();
            }
        }
        Intent intentReply = new Intent(reply);
        intentReply.addCategory(Intent.CATEGORY_DEFAULT);
        intentReply.setPackage(getPackageName());
        // The file name is echoed even when it was null or empty, so the receiver can match every
        // reply to its request.
        intentReply.putExtra("com.jaldelio.abuchaarikhwan.extra.FILENAME", fileName);
        sendBroadcast(intentReply);
    }
}
