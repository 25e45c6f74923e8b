package com.eldevan.lagubugis;

import android.widget.Toast;

/**
 * Shown when track info fails: closes dialog 3 and shows a long toast.
 */
final class Audioplayer_1607918898_b867f7c316$19
  implements Runnable
{
  final Audioplayer_1607918898_b867f7c316 this$0;
  
  Audioplayer_1607918898_b867f7c316$19(Audioplayer_1607918898_b867f7c316 paramAudioplayer_1607918898_b867f7c316)
  {
    this.this$0 = paramAudioplayer_1607918898_b867f7c316;
  }
  
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // The third argument 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
