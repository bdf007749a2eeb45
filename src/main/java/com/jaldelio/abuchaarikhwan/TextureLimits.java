package com.jaldelio.abuchaarikhwan;

/**
 * The largest bitmap a hardware-accelerated canvas takes, as MaxTextureSizeLinearLayout reads it
 * on its first draw; 0 until then.
 */
public class TextureLimits {
    /**
     * Static, so every screen in the process shares one value.
     */
    public static int maxWidth;
    public static int maxHeight;
}
