package com.jaldelio.abuchaarikhwan;

public class AudioService {
    public enum PlaybackState {Stopped, Preparing, Playing, Paused}
}
