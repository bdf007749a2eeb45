package com.jaldelio.abuchaarikhwan;

import android.content.Context;

/**
 * The player settings; the player always streams.
 */
public class PodcastPreferences {

    /**
     * Returns STREAM whatever the context.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
