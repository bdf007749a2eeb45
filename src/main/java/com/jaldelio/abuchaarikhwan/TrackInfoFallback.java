package com.jaldelio.abuchaarikhwan;

/**
 * Used when no track info can be fetched; shows the dialog with only the playlist title and
 * description.
 */
final class TrackInfoFallback implements Runnable {

  TrackInfoFallback(Audio93520 audio, AudioItem item) {
    owner = audio;
    track = item;
  }

  private final Audio93520 owner;
  private final AudioItem track;

  @Override
  public final void run() {

    // dismiss progress dialog if it is still showing
    owner.removeDialog(3);
    owner.resetTrackInfoState();
    // Unlike the load callback, this prepares the dialog before filling the fields.
    owner.prepareTrackInfoDialog();

    // set the track title to the playlist title
    owner.trackInfoTitle = track.title;

    // the other visible fields are blank
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";

    owner.trackInfoShoutcast = "";

    // set the description field from the playlist
    owner.trackInfoDescription = track.description;

    owner.updateTrackInfoViews();

    owner.showingTrackInfo = true;

    owner.showDialog(2);
  }
}
