package com.jaldelio.abuchaarikhwan;

/**
 * The stats of a SHOUTcast-style stream, as its 7.html page gives them. empty() stands for "no
 * stats" and is compared by identity.
 */
public class MediaItem {

    /**
     * Shared and compared by identity, so its fields must stay at their defaults: every caller
     * receives this object.
     */
    private static final MediaItem EMPTY = new MediaItem();

    /** 0 = offline. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    /**
     * Package-private, so only code in this package, such as the stats parser, sets it.
     */
    String streamTitle = "";

    public static MediaItem empty() {
        return EMPTY;
    }

    /**
     * The title of the song now playing; "" when there is none.
     */
    public String getStreamTitle() {
        return streamTitle;
    }
}
