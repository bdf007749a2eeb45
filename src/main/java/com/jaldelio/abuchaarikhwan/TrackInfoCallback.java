package com.jaldelio.abuchaarikhwan;

/**
 * Receives the tags read by AssetInfoTask or FileInfoTask, on the main thread.
 */
public interface TrackInfoCallback {

    /**
     * Runs on the main thread, so it may update views directly.
     */
    void onTrackInfo(TrackInfo info);
}
