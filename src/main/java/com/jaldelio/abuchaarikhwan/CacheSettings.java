package com.jaldelio.abuchaarikhwan;

import android.os.Environment;

/**
 * The cache settings. The app has no settings screen, so they are fixed.
 */
public class CacheSettings {

    public static boolean isStorageAvailable() {
        // Counts as available only when fully mounted; a read-only mount returns false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A complete entry stays complete only while this is on and its file exists.
     */
    public static boolean isKeepCached() {
        // Fixed on, so only a missing file ends a complete entry.
        return true;
    }

    /**
     * When on, QUEUED entries start downloading.
     */
    public static boolean isAutoDownloadEnabled() {
        // Fixed off, so QUEUED entries do not start downloading by themselves.
        return false;
    }
}
