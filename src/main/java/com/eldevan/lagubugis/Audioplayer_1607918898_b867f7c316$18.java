package com.eldevan.lagubugis;

/**
 * Fallback that shows dialog 2 with just the item's title and path when no track info is used.
 */
final class Audioplayer_1607918898_b867f7c316$18
  implements Runnable
{
  final Audioplayer_1607918898_b867f7c316 this$0;
  final AudioItem val$item;
  
  Audioplayer_1607918898_b867f7c316$18(Audioplayer_1607918898_b867f7c316 paramAudioplayer_1607918898_b867f7c316, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudioplayer_1607918898_b867f7c316;
    this.val$item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    this.this$0.prepareTrackInfo();
    this.this$0.refreshTrackDisplay();
    this.this$0.trackTitle = this.val$item.title;
    // The tag fields are emptied so values from an earlier track do not show up.
    this.this$0.trackArtist = "";
    this.this$0.trackAlbum = "";
    this.this$0.trackYear = "";
    this.this$0.trackComment = "";
    this.this$0.trackPath = this.val$item.path;
    this.this$0.applyTrackInfo();
    this.this$0.showTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
