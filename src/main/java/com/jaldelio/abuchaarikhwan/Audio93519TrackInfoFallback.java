package com.jaldelio.abuchaarikhwan;

/**
 * Fallback that opens the details dialog with only the item's own title and description.
 */
final class Audio93519TrackInfoFallback
  implements Runnable
{
  final Audio93519 this$0;
  final AudioItem val$item;
  
  Audio93519TrackInfoFallback(Audio93519 paramAudio93519, AudioItem paramAudioItem)
  {
    this$0 = paramAudio93519;
    val$item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    this$0.resetTrackInfoState();
    this$0.prepareTrackInfoDialog();
    this$0.trackInfoTitle = val$item.title;
    // Cleared so values from an earlier track do not show.
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    this$0.updateTrackInfoViews();
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
