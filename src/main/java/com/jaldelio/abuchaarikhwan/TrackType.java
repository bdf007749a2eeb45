package com.jaldelio.abuchaarikhwan;

/**
 * What a track entry is, as the *_track_types arrays name it.
 */
public enum TrackType {
    ASSET("asset"), URL("url"), LIVE("live"), PLAYLIST("playlist");

    private final String name;

    TrackType(String name) {
        this.name = name;
    }

    /**
     * An unknown or missing word is taken for a remote file.
     */
    public static TrackType fromString(String name) {
        // Compares with equals on the stored word, so case matters and null falls through to URL.
        for (TrackType type : values()) {
            if (type.name.equals(name)) return type;
        }
        return URL;
    }

    public boolean isLiveStream() {
        return this == LIVE;
    }

    @Override
    public String toString() {
        // This is the lowercase word, so fromString(type.toString()) gives back the same type.
        return name;
    }
}
