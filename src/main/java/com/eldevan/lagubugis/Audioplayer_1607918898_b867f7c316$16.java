package com.eldevan.lagubugis;

/**
 * Download listener that hands results back to the player activity for one item.
 */
final class Audioplayer_1607918898_b867f7c316$16
  implements AudioDownloader.DownloadListener
{
  final Audioplayer_1607918898_b867f7c316 this$0;
  final AudioItem val$item;
  
  Audioplayer_1607918898_b867f7c316$16(Audioplayer_1607918898_b867f7c316 paramAudioplayer_1607918898_b867f7c316, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudioplayer_1607918898_b867f7c316;
    this.val$item = paramAudioItem;
  }
  
  @Override
  public final void onResult(AudioResult paramAudioResult)
  {
    this.this$0.handleAudioResult(this.val$item, paramAudioResult);
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // only the codes -3 and -1 keep their message
    if ((paramInt == -3) || (paramInt == -1)) {
      this.this$0.downloadErrorMessage = paramString;
    }
  }
}
