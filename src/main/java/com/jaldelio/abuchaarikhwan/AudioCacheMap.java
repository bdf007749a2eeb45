/*
 * Keeps the cache index in memory as a HashMap from track uri to CacheItem and implements the
 * AudioCache calls over it. Every setter creates the uri's entry on first use through obtain,
 * while the getters never add one. Only setStatus reports to the listener, and only on a real
 * change. The map travels in intent extras as a Parcelable; the listener is not written.
 */
package com.jaldelio.abuchaarikhwan;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache index kept in memory, and passed whole to the saver and back from the loader.
 */
public class AudioCacheMap implements AudioCache, Parcelable {
    /**
     * A single shared instance, not a fresh map per use.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Package-private: AudioCacheLoader fills it and AudioCacheSaver reads it directly, without
     * going through obtain or the listener.
     */
    final HashMap<String, CacheItem> items = new HashMap<>();
    private StatusListener listener;

    public AudioCacheMap() {
    }

    /**
     * Reads back exactly what writeToParcel wrote, in the same order: the count, then per entry
     * the uri, path, size, complete as 0 or 1, and the state's name.
     */
    protected AudioCacheMap(Parcel in) {
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            CacheItem item = new CacheItem();
            String uri = in.readString();
            item.path = in.readString();
            item.size = in.readInt();
            item.complete = in.readInt() != 0;
            item.state = CacheItem.CacheState.valueOf(in.readString());
            items.put(uri, item);
        }
    }

    /**
     * Returns the uri's entry, storing a new CacheItem first when there is none, so every setter
     * works on a uri not seen before.
     */
    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // An unknown uri is not added to the map; the caller gets CacheItem.empty() instead.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirPath() {
        // Only builds the path under external storage; nothing here checks that the storage is
        // mounted or creates the directory.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.jaldelio.abuchaarikhwan/cache/audio").getPath();
    }

    @Override
    public void setListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public void setSize(String uri, int size) {
        obtain(uri).size = size;
    }

    @Override
    public void setSizeAndStatus(String uri, int size, CacheItem.CacheState status) {
        obtain(uri).size = size;
        // The size is stored before setStatus, so a listener that reads the map back already sees
        // the new size.
        setStatus(uri, status);
    }

    @Override
    public void setStatus(String uri, CacheItem.CacheState status) {
        CacheItem item = obtain(uri);
        // Setting the state a uri already has changes nothing and does not call the listener.
        if (item.state != status) {
            item.state = status;
            if (listener != null)
                listener.onStatusChanged(uri, status);
        }
    }

    @Override
    public void setPath(String uri, String path) {
        obtain(uri).path = path;
    }

    @Override
    public void setComplete(String uri, boolean complete) {
        obtain(uri).complete = complete;
    }

    @Override
    public boolean contains(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public boolean isCached(String uri) {
        return getItem(uri).complete;
    }

    @Override
    public CacheItem.CacheState getStatus(String uri) {
        return getItem(uri).state;
    }

    @Override
    public String getCachePath(String uri) {
        return getItem(uri).path;
    }

    /**
     * The MD5 of the uri in hex, plus the uri's file extension if it has one.
     */
    @Override
    public String getFileName(String uri) {
        StringBuilder name = new StringBuilder();
        try {
            // Example: the 16 MD5 bytes become 32 lowercase hex digits, two per byte through %02x,
            // so a byte 0x0a gives "0a" rather than "a".
            for (byte b : MessageDigest.getInstance("MD5").digest(uri.getBytes(StandardCharsets.UTF_8)))
                name.append(String.format("%02x", b));
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to provide MD5, so this is not expected to be thrown.
            throw new IllegalStateException(e);
        }
        // The extension comes from the end of the uri's path: a uri ending in /track.mp3 gives the
        // 32 hex digits followed by .mp3, and a uri with no extension gives the hex digits alone.
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        if (extension != null && extension.length() > 0)
            name.append('.').append(extension);
        return name.toString();
    }

    @Override
    public String allocatePath(String uri) {
        // Only derives the path from the uri; no file, directory or map entry is created here.
        return new File(getCacheDirPath(), getFileName(uri)).getPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The count goes first so the Parcel constructor knows how many entries to read.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.path);
            out.writeInt(item.size);
            out.writeInt(item.complete ? 1 : 0);
            // Written by name and read back with valueOf, so both sides must share the same
            // CacheState constants.
            out.writeString(item.state.name());
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        public AudioCacheMap createFromParcel(Parcel in) {
            return new AudioCacheMap(in);
        }

        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
