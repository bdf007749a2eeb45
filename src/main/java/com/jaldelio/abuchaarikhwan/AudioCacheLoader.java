/*
 * Reads the JSON file named by the FILENAME extra on the IntentService worker thread, rebuilds an
 * AudioCacheMap from it, and broadcasts the result inside the app's own package. The reply starts
 * as ERROR and becomes LOADED only after every entry has parsed, so a file that fails partway
 * never reaches the receiver as a map. Each uri maps to an object with path, size, complete and
 * state, the same fields AudioCacheSaver writes.
 */
package com.jaldelio.abuchaarikhwan;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

/**
 * Reads the map that AudioCacheSaver wrote to the app's private file FILENAME, and replies
 * LOADED with it as AUDIO_CACHE, or ERROR, each with FILENAME. A file not written yet is an
 * empty cache.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.jaldelio.abuchaarikhwan.extra.FILENAME");
        Intent reply = new Intent("com.jaldelio.abuchaarikhwan.AudioCacheLoader.broadcast.ERROR");
        AudioCacheMap cache = new AudioCacheMap();
        try {
            StringBuilder text = new StringBuilder();
            try {
                InputStream in = openFileInput(fileName);
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                    // Lines are joined without their line breaks; JSON text does not depend on
                    // them, since a JSON string cannot hold a raw newline.
                    for (String line; (line = reader.readLine()) != null; ) text.append(line);
                } finally {
                    in.close();
                }
            } catch (FileNotFoundException e) {
                // A missing file reads as an empty object, so a first run replies LOADED with an
                // empty map rather than ERROR.
                text.append("{}");
            }
            JSONObject json = new JSONObject(text.toString());
            for (Iterator<String> uris = json.keys(); uris.hasNext(); ) {
                String uri = uris.next();
                JSONObject entry = json.getJSONObject(uri);
                CacheItem item = new CacheItem();
                item.path = entry.getString("path");
                item.size = entry.getInt("size");
                item.complete = entry.getBoolean("complete");
                // valueOf throws IllegalArgumentException for a name the enum lacks, and getString
                // or getInt throw JSONException for a missing key; either one turns the whole
                // reply into ERROR.
                item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
                cache.items.put(uri, item);
            }
            reply.setAction("com.jaldelio.abuchaarikhwan.AudioCacheLoader.broadcast.LOADED");
            reply.putExtra("com.jaldelio.abuchaarikhwan.extra.AUDIO_CACHE", cache);
        } catch (JSONException | IllegalArgumentException | IOException e) {
            e.printStackTrace();
        }
        // Limiting the broadcast to this package keeps it inside the app; FILENAME is echoed below
        // so the receiver can match the reply to its request.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.setPackage(getPackageName());
        reply.putExtra("com.jaldelio.abuchaarikhwan.extra.FILENAME", fileName);
        sendBroadcast(reply);
    }
}
