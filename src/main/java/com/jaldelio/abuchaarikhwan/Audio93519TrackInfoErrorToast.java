package com.jaldelio.abuchaarikhwan;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user track info could not be fetched.
 */
final class Audio93519TrackInfoErrorToast
  implements Runnable
{
  final Audio93519 this$0;
  
  Audio93519TrackInfoErrorToast(Audio93519 paramAudio93519)
  {
    this$0 = paramAudio93519;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // 1 is Toast.LENGTH_LONG.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
