/*
 * Receives loaded track info and shows it in the caller's track info dialog. Title and description
 * always come from the track; artist, album and year come from the info, or are blank when it is
 * null. The shoutcast field is always blank.
 */
package com.jaldelio.abuchaarikhwan;

final class Audio93521TrackInfoLoadCallback implements TrackInfoCallback {
    final Audio93521 caller;
    final AudioItem      track;

    Audio93521TrackInfoLoadCallback(Audio93521 caller, AudioItem track) {
        this.caller = caller;
        this.track  = track;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // The loading dialog is removed before the track info dialog is shown, so the two are not
        // on screen together.
        caller.removeDialog(Audio93521.LOADING_DIALOG_ID);
        // Clearing first means no value from a previously shown track remains.
        caller.resetTrackInfoState();

        caller.trackInfoTitle       = track.title;
        if (info != null) {
            caller.trackInfoArtist  = info.artist;
            caller.trackInfoAlbum   = info.album;
            caller.trackInfoYear    = info.year;
        }
        else {
            caller.trackInfoArtist  = "";
            caller.trackInfoAlbum   = "";
            caller.trackInfoYear    = "";
        }
        caller.trackInfoShoutcast   = "";
        caller.trackInfoDescription = track.description;

        // The views are filled before the flag is set and the dialog is shown, so the dialog opens
        // with this track's values.
        caller.updateTrackInfoViews();
        caller.showingTrackInfo = true;
        caller.prepareTrackInfoDialog();
        caller.showDialog(Audio93521.TRACK_INFO_DIALOG_ID);
    }
}
