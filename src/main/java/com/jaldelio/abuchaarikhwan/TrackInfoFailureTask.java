package com.jaldelio.abuchaarikhwan;

import android.widget.Toast;

/**
 * The Class TrackInfoFailureTask. A Runnable that shows a track info
 * failure message.
 */
final class TrackInfoFailureTask implements Runnable {
    final Audio93521 caller;

    TrackInfoFailureTask(Audio93521 caller) {
        this.caller = caller;
    }

    @Override
    public final void run() {
        // Closes the loading dialog before telling the user, so it does not stay open after a
        // failed lookup.
        caller.removeDialog(Audio93521.LOADING_DIALOG_ID);
        Toast.makeText(caller, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
