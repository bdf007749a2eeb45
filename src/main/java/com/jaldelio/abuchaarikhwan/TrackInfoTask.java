package com.jaldelio.abuchaarikhwan;

import android.os.AsyncTask;

/**
 * The common type of the track info lookups, so that a screen can hold and cancel whichever one
 * is running.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
