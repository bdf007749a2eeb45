package com.jaldelio.abuchaarikhwan;

/**
 * Metadata callback for one item; forwards the loaded media to the activity.
 */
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
    // Only codes -3 and -1 keep the error text; other codes are ignored without feedback.
    switch (error)
    {
    case -3: 
    case -1: 
      owner.lastErrorHtml = info;
      break;
    default: 
      break;
    }
  }
}
