/*
 * Passes a finished download for one audio item to the player's handleAudioResult; on an error it
 * stores the message in lastErrorMessage only for ERROR_NO_NETWORK or ERROR_DOWNLOAD codes and
 * ignores other codes.
 */
package com.eldevan.lagubugis;

final class AudioItemDownloadListener implements AudioDownloader.DownloadListener {
    final Audioplayer_1607919050_7698676228 outer;
    final AudioItem item;

    AudioItemDownloadListener(final Audioplayer_1607919050_7698676228 outer, final AudioItem item) {
        this.outer = outer; this.item = item;
    }
    
    @Override
    public final void onResult(final AudioResult result) {
        outer.handleAudioResult(item, result);
    }

    @Override
    public final void onError(final String error, final int code) {
        if (code == AudioDownloader.ERROR_NO_NETWORK || code == AudioDownloader.ERROR_DOWNLOAD)
            outer.lastErrorMessage = error;
    }
}
