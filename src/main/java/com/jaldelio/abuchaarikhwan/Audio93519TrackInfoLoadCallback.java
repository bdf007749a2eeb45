/*
 * Shows fetched track details: it closes the progress dialog, resets the owner's fields, fills in
 * the track's title and description plus artist, album and year from the result, refreshes the
 * views and opens DIALOG_TRACK_INFO.
 */
package com.jaldelio.abuchaarikhwan;

final class Audio93519TrackInfoLoadCallback
  implements TrackInfoCallback
{
  final Audio93519 owner;
  final AudioItem track;
  
  Audio93519TrackInfoLoadCallback(Audio93519 audio, AudioItem item)
  {
    owner = audio;
    track = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo result)
  {
    // DIALOG_GETTING_TRACK_INFO is closed before DIALOG_TRACK_INFO opens.
    owner.removeDialog(Audio93519.DIALOG_GETTING_TRACK_INFO);
    owner.resetTrackInfoState();
    owner.trackInfoTitle = track.title;
    // A null result still opens the dialog, with artist, album and year left empty.
    if (result != null)
    {
      owner.trackInfoArtist = result.artist;
      owner.trackInfoAlbum = result.album;
      owner.trackInfoYear = result.year;
    }
    else
    {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = track.description;
    owner.updateTrackInfoViews();
    owner.showingTrackInfo = true;
    owner.prepareTrackInfoDialog();
    owner.showDialog(Audio93519.DIALOG_TRACK_INFO);
  }
}
