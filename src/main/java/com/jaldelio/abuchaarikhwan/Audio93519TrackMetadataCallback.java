package com.jaldelio.abuchaarikhwan;

/**
 * Metadata callback for one item; forwards the loaded media to the activity.
 */
final class Audio93519TrackMetadataCallback
  implements MetadataFetchTask.AudioLoadCallback
{
  final Audio93519 this$0;
  final AudioItem val$item;
  
  Audio93519TrackMetadataCallback(Audio93519 paramAudio93519, AudioItem paramAudioItem)
  {
    this$0 = paramAudio93519;
    val$item = paramAudioItem;
  }
  
  @Override
  public final void onMetadataLoaded(MediaItem paramMediaItem)
  {
    this$0.showStreamInfo(val$item, paramMediaItem);
  }
  
  @Override
  public final void onMetadataError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 keep the error text; other codes are ignored without feedback.
    switch (paramInt)
    {
    case -3: 
    case -1: 
      this$0.lastErrorHtml = paramString;
      break;
    default: 
      break;
    }
  }
}
