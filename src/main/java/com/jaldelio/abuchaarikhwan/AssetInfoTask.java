package com.jaldelio.abuchaarikhwan;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track and hands them to the callback on the main thread. The
 * asset must be stored uncompressed, as openFd requires. The descriptor is closed when done.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length select the asset's bytes within the file that the descriptor
            // refers to.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // not a media file the retriever can read: no tags
            return new TrackInfo();
        } finally {
            // The retriever is released and the descriptor closed on every path, including the
            // empty-info return.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
