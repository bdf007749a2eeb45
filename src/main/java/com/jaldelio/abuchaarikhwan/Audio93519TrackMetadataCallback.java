/*
 * Passes one track's metadata fetch results to the owner. A loaded item goes to showStreamInfo
 * along with the track, while an error only updates lastErrorHtml, and only for the two listed
 * codes.
 */
package com.jaldelio.abuchaarikhwan;

final class Audio93519TrackMetadataCallback
  implements MetadataFetchTask.AudioLoadCallback
{
  final Audio93519 owner;
  final AudioItem track;
  
  Audio93519TrackMetadataCallback(Audio93519 audio, AudioItem item)
  {
    owner = audio;
    track = item;
  }
  
  @Override
  public final void onMetadataLoaded(MediaItem item)
  {
    owner.showStreamInfo(track, item);
  }
  
  @Override
  public final void onMetadataError(String info, int error)
  {
    // Only ERROR_HTTP and ERROR_NOT_STATS keep the error text; other codes are ignored without feedback.
    switch (error)
    {
    case MetadataFetchTask.ERROR_HTTP: 
    case MetadataFetchTask.ERROR_NOT_STATS: 
      owner.lastErrorHtml = info;
      break;
    default: 
      break;
    }
  }
}
