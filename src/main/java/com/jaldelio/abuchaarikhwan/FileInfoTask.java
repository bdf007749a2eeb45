package com.jaldelio.abuchaarikhwan;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track that is not an asset, a local path or an http(s) URL, and hands
 * them to the callback on the main thread.
 */
public class FileInfoTask extends TrackInfoTask<String, TrackInfo> {

    private final TrackInfoCallback callback;

    public FileInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                // http(s) sources use the overload that takes request headers; the map is empty,
                // so no extra headers are sent.
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // unreachable or not a media file the retriever can read: no tags
            return new TrackInfo();
        } finally {
            try {
                // Runs on every path, including failures, so the retriever's native resources are
                // always freed.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // Runs on the main thread.
        callback.onTrackInfo(info);
    }
}
