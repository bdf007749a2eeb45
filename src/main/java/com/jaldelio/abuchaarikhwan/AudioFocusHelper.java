package com.jaldelio.abuchaarikhwan;

import android.content.Context;
import android.media.AudioManager;

/**
 * Asks for and gives up the music stream's audio focus for one listener.
 */
public class AudioFocusHelper {
    private final AudioManager audioManager;
    private final AudioManager.OnAudioFocusChangeListener listener;

    AudioFocusHelper(Context context, AudioManager.OnAudioFocusChangeListener listener) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;
    }

    /**
     * @param hint an AudioManager.AUDIOFOCUS_GAIN* value
     */
    boolean requestFocus(int hint) {
        // Any result other than GRANTED, including a failed request, returns false.
        return audioManager.requestAudioFocus(listener, AudioManager.STREAM_MUSIC, hint)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    void abandonFocus() {
        // The same listener as the request, so the system can match this release to it.
        audioManager.abandonAudioFocus(listener);
    }
}
