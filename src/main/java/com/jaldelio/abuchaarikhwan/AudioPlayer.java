/*
 * Wraps one MediaPlayer for one track, with the AudioService as its prepared, completion and error
 * listener. prepare only starts asynchronous preparation, so start must wait for the service's
 * onPrepared. Seeking is reported as supported only when the track is not a live stream.
 */
package com.jaldelio.abuchaarikhwan;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.PowerManager;

import java.io.IOException;

/**
 * The MediaPlayer of one track; the service is its listener. A live stream cannot seek.
 */
public class AudioPlayer {
    public enum Capability {SEEK_TO}

    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final boolean liveStream;

    AudioPlayer(AudioService service, boolean liveStream) {
        this.liveStream = liveStream;
        // A partial wake lock keeps the CPU running while audio plays with the screen off; the
        // platform requires the WAKE_LOCK permission for this.
        mediaPlayer.setWakeMode(service, PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setOnPreparedListener(service);
        mediaPlayer.setOnCompletionListener(service);
        mediaPlayer.setOnErrorListener(service);
    }

    void prepare(String path) throws IOException {
        mediaPlayer.setDataSource(path);
        mediaPlayer.prepareAsync();
    }

    void prepare(AssetFileDescriptor asset) throws IOException {
        mediaPlayer.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        // The player keeps its own reference to the descriptor once setDataSource returns, so
        // closing it here does not stop playback.
        asset.close();
        mediaPlayer.prepareAsync();
    }

    void start() {
        mediaPlayer.start();
    }

    void pause() {
        mediaPlayer.pause();
    }

    /**
     * A released player cannot be used again; the service builds a new AudioPlayer for each track.
     */
    void release() {
        mediaPlayer.release();
    }

    void seekTo(int ms) {
        mediaPlayer.seekTo(ms);
    }

    void setVolume(float volume) {
        mediaPlayer.setVolume(volume, volume);
    }

    int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    int getDuration() {
        return mediaPlayer.getDuration();
    }

    boolean supports(Capability capability) {
        // SEEK_TO is the only capability; for example a live track, built with liveStream true,
        // returns false, and the service then skips its seekTo calls.
        return capability == Capability.SEEK_TO && !liveStream;
    }
}
