package com.eldevan.lagubugis;

final class Audioplayer_1607918898_b867f7c316$17
  implements TrackInfoCallback
{
  final Audioplayer_1607918898_b867f7c316 this$0;
  final AudioItem val$item;
  
  Audioplayer_1607918898_b867f7c316$17(Audioplayer_1607918898_b867f7c316 paramAudioplayer_1607918898_b867f7c316, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudioplayer_1607918898_b867f7c316;
    this.val$item = paramAudioItem;
  }
  
  /**
   * Called when track info arrives: closes dialog 3 and shows dialog 2 with the item's title and
   * path.
   */
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.this$0.removeDialog(3);
    this.this$0.prepareTrackInfo();
    this.this$0.trackTitle = this.val$item.title;
    // With no info, artist, album and year become empty strings rather than null, so the dialog
    // gets no nulls.
    if (paramTrackInfo != null)
    {
      this.this$0.trackArtist = paramTrackInfo.artist;
      this.this$0.trackAlbum = paramTrackInfo.album;
      this.this$0.trackYear = paramTrackInfo.year;
    }
    else
    {
      this.this$0.trackArtist = "";
      this.this$0.trackAlbum = "";
      this.this$0.trackYear = "";
    }
    // The comment is always cleared, even when track info exists.
    this.this$0.trackComment = "";
    this.this$0.trackPath = this.val$item.path;
    this.this$0.applyTrackInfo();
    this.this$0.showTrackInfo = true;
    this.this$0.refreshTrackDisplay();
    this.this$0.showDialog(2);
  }
}
