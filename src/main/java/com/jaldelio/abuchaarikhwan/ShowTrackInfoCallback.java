/*
 * Passes the result of a metadata fetch to the caller. On success, the track given at construction
 * is handed to showTrackInfo together with the loaded group. On error, nothing is shown; only the
 * returned HTML may be kept on the caller.
 */
package com.jaldelio.abuchaarikhwan;

final class ShowTrackInfoCallback implements MetadataFetchTask.AudioLoadCallback {
    final Audio93521 caller;
    final AudioItem      track;

    ShowTrackInfoCallback(Audio93521 caller, AudioItem track) {
        this.caller = caller;
        this.track  = track;
    }

    @Override
    public final void onMetadataLoaded(MediaItem group) {
        caller.showTrackInfo(track, group);
    }

    @Override
    public final void onMetadataError(String html, int errorCode) {
        // Only ERROR_HTTP and ERROR_NOT_STATS keep the returned HTML on the caller. Every other
        // code is ignored.
        switch (errorCode) {
            case MetadataFetchTask.ERROR_HTTP:
                caller.lastBadHtml = html;
                break;

            case MetadataFetchTask.ERROR_NOT_STATS:
                caller.lastBadHtml = html;
                break;

            default:
        }
    }
}
