package com.jaldelio.abuchaarikhwan;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a track. No field is null: a tag that is absent or unreadable is "".
 */
public class TrackInfo {

    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";

    /**
     * The tags of the retriever's data source.
     */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        // Every field is set, even when the source has no tags at all.
        TrackInfo info = new TrackInfo();
        info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        // extractMetadata gives null for a tag the source lacks. That becomes "", so callers need
        // no null check.
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
