package com.jaldelio.abuchaarikhwan;

/**
 * Passes fetched metadata on to the owner activity and keeps the failure text for error codes -3
 * and -1.
 */
final class TrackMetadataCallback implements MetadataFetchTask.AudioLoadCallback {

  TrackMetadataCallback(Audio93520 audio, AudioItem item) {
    owner = audio;
    track = item;
  }

  private final Audio93520 owner;
  private final AudioItem track;

  @Override
  public final void onMetadataLoaded(MediaItem item) {
    owner.showTrackInfo(track, item);
  }

  @Override
  public final void onMetadataError(String info, int error) {
    switch (error) {
      // Both codes fall through to the same assignment; any other code is ignored.
      case -3:
      case -1:
        owner.lastBadHtml = info;
    }
  }
}
