/*
 * Runnable that removes the owner's dialog with id 3 and shows a long toast saying track info is
 * unavailable.
 */
package com.jaldelio.abuchaarikhwan;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {

  TrackInfoErrorToast(Audio93520 audio) {
    owner = audio;
  }

  private final Audio93520 owner;

  @Override
  public final void run() {
    owner.removeDialog(3);

    Toast.makeText(owner, R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
  }
}
