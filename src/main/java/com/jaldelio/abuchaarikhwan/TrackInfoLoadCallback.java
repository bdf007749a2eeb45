package com.jaldelio.abuchaarikhwan;

/**
 * Fills the owner's track info fields from a lookup result and opens the info dialog.
 */
final class TrackInfoLoadCallback implements TrackInfoCallback {

  TrackInfoLoadCallback(Audio93520 audio, AudioItem item) {
    owner = audio;
    track = item;
  }

  private final Audio93520 owner;
  private final AudioItem track;

  @Override
  public final void onTrackInfo(TrackInfo result) {

    // Dialog 3 is the progress dialog shown while loading; it is removed before dialog 2 opens.
    owner.removeDialog(3);
    owner.resetTrackInfoState();

    // set the track title
    owner.trackInfoTitle = track.title;

    // set the other visible fields
    if (result != null) {
      owner.trackInfoArtist = result.artist;   // Artist
      owner.trackInfoAlbum = result.album;    // Album
      owner.trackInfoYear = result.year;     // Year
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }

    owner.trackInfoShoutcast = "";

    // set the description field from the playlist
    owner.trackInfoDescription = track.description;

    // copy fields into visible each text views
    owner.updateTrackInfoViews();

    owner.showingTrackInfo = true;

    // open track info dialog
    owner.prepareTrackInfoDialog();
    owner.showDialog(2);
  }


}
