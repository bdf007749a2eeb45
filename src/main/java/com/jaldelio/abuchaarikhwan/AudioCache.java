package com.jaldelio.abuchaarikhwan;

/**
 * The audio cache index: one CacheItem per track uri, holding where its file is, whether it is
 * complete, a stored int (the playback position) and its state.
 */
public interface AudioCache {

    interface StatusListener {
        /**
         * Called with the new state after setStatus changes it. Setting the same state again calls
         * nothing.
         */
        void onStatusChanged(String uri, CacheItem.CacheState state);
    }

    CacheItem getItem(String uri);

    String getCacheDirPath();

    void setListener(StatusListener listener);

    void setSize(String uri, int size);

    void setSizeAndStatus(String uri, int size, CacheItem.CacheState status);

    void setStatus(String uri, CacheItem.CacheState status);

    void setPath(String uri, String path);

    void setComplete(String uri, boolean complete);

    boolean contains(String uri);

    boolean isCached(String uri);

    CacheItem.CacheState getStatus(String uri);

    String getCachePath(String uri);

    String getFileName(String uri);

    /**
     * Computes the path for the uri's file in the cache directory. It does not store that path in
     * the item.
     */
    String allocatePath(String uri);
}
