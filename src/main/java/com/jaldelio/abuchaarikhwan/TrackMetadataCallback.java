package com.jaldelio.abuchaarikhwan;

/**
 * Passes fetched metadata on to the owner activity and keeps the failure text for error codes
 * {@link MetadataFetchTask#ERROR_HTTP} and {@link MetadataFetchTask#ERROR_NOT_STATS}.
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
      case MetadataFetchTask.ERROR_HTTP:
      case MetadataFetchTask.ERROR_NOT_STATS:
        owner.lastBadHtml = info;
    }
  }
}
