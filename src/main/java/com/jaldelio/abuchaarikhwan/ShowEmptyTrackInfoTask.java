/*
 * Shows the track info dialog for a track that has no loaded info: only the title and description
 * are filled, and the other fields are blank.
 */
package com.jaldelio.abuchaarikhwan;

final class ShowEmptyTrackInfoTask implements Runnable {
    final Audio93521 caller;
    final AudioItem      track;

    ShowEmptyTrackInfoTask(Audio93521 caller, AudioItem track) {
        this.caller = caller;
        this.track  = track;
    }

    @Override
    public final void run() {
        caller.removeDialog(Audio93521.LOADING_DIALOG_ID);
        caller.resetTrackInfoState();
        // The dialog is prepared before the fields are set; updateTrackInfoViews below then pushes
        // the new values into the views.
        caller.prepareTrackInfoDialog();

        caller.trackInfoTitle       = track.title;
        caller.trackInfoArtist      = "";
        caller.trackInfoAlbum       = "";
        caller.trackInfoYear        = "";
        caller.trackInfoShoutcast   = "";
        caller.trackInfoDescription = track.description;

        caller.updateTrackInfoViews();
        caller.showingTrackInfo = true;

        caller.showDialog(Audio93521.TRACK_INFO_DIALOG_ID);
    }
}
