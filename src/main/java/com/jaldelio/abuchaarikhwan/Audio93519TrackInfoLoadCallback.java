package com.jaldelio.abuchaarikhwan;

final class Audio93519TrackInfoLoadCallback
  implements TrackInfoCallback
{
  final Audio93519 this$0;
  final AudioItem val$item;
  
  Audio93519TrackInfoLoadCallback(Audio93519 paramAudio93519, AudioItem paramAudioItem)
  {
    this$0 = paramAudio93519;
    val$item = paramAudioItem;
  }
  
  /**
   * Shows the details dialog for the item; a null result clears artist, album and year instead of
   * keeping the previous track's values.
   */
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is closed before dialog 2 opens.
    this$0.removeDialog(3);
    this$0.resetTrackInfoState();
    this$0.trackInfoTitle = val$item.title;
    if (paramTrackInfo != null)
    {
      this$0.trackInfoArtist = paramTrackInfo.artist;
      this$0.trackInfoAlbum = paramTrackInfo.album;
      this$0.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    this$0.updateTrackInfoViews();
    this$0.showingTrackInfo = true;
    this$0.prepareTrackInfoDialog();
    this$0.showDialog(2);
  }
}
