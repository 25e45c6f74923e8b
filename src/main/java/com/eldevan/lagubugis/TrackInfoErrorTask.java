/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long Toast.
 */
package com.eldevan.lagubugis;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audioplayer_1607919050_7698676228 outer;
    TrackInfoErrorTask(final Audioplayer_1607919050_7698676228 outer) { this.outer = outer; }
    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
