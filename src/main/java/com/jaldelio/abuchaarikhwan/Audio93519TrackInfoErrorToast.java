package com.jaldelio.abuchaarikhwan;

import android.widget.Toast;

/**
 * Closes DIALOG_GETTING_TRACK_INFO and tells the user track info could not be fetched.
 */
final class Audio93519TrackInfoErrorToast
  implements Runnable
{
  final Audio93519 owner;
  
  Audio93519TrackInfoErrorToast(Audio93519 audio)
  {
    owner = audio;
  }
  
  @Override
  public final void run()
  {
    // removeDialog rather than dismiss, so the dialog is built anew the next time it is shown.
    owner.removeDialog(Audio93519.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
