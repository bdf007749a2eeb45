/*
 * Shows the track-info dialog using only the stored track: it closes the progress dialog, takes
 * title and description from the track, blanks the other fields, refreshes the views and opens
 * DIALOG_TRACK_INFO.
 */
package com.jaldelio.abuchaarikhwan;

final class Audio93519TrackInfoFallback
  implements Runnable
{
  final Audio93519 owner;
  final AudioItem track;
  
  Audio93519TrackInfoFallback(Audio93519 audio, AudioItem item)
  {
    owner = audio;
    track = item;
  }
  
  @Override
  public final void run()
  {
    owner.removeDialog(Audio93519.DIALOG_GETTING_TRACK_INFO);
    owner.resetTrackInfoState();
    owner.prepareTrackInfoDialog();
    owner.trackInfoTitle = track.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = track.description;
    owner.updateTrackInfoViews();
    owner.showingTrackInfo = true;
    owner.showDialog(Audio93519.DIALOG_TRACK_INFO);
  }
}
