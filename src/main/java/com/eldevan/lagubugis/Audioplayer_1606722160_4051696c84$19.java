package com.eldevan.lagubugis;

import android.widget.Toast;

/**
 * Drops the progress dialog and tells the user the track info could not be fetched.
 */
final class Audioplayer_1606722160_4051696c84$19 implements Runnable {
    final /* synthetic */ Audioplayer_1606722160_4051696c84 this$0;

    Audioplayer_1606722160_4051696c84$19(final Audioplayer_1606722160_4051696c84 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
