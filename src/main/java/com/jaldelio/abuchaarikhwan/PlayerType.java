package com.jaldelio.abuchaarikhwan;

/**
 * How the player gets its audio.
 */
public enum PlayerType {
    /**
     * The only value, so every PlayerType is STREAM.
     */
    STREAM
}
