/*
 * A mutable cache entry with path, size, completion and CacheState; empty() returns one shared
 * instance rather than a new object each call.
 */
package com.jaldelio.abuchaarikhwan;

/**
 * One entry of the audio cache.
 */
public class CacheItem {
    private static final CacheItem EMPTY = new CacheItem();

    public enum CacheState {NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED}

    public String path = "";
    public int size;
    public boolean complete;
    public CacheState state = CacheState.NONE;

    public static CacheItem empty() {
        return EMPTY;
    }
}
