package com.eldevan.lagubugis;

/**
 * Download listener bound to one item; its results are handed to the owning activity.
 */
final class Audioplayer_1606722160_4051696c84$16 implements AudioDownloader.DownloadListener {
    final /* synthetic */ Audioplayer_1606722160_4051696c84 this$0;
    final /* synthetic */ AudioItem val$mp3;

    Audioplayer_1606722160_4051696c84$16(final Audioplayer_1606722160_4051696c84 this$0, final AudioItem val$mp3) {
        this.this$0 = this$0;
        this.val$mp3 = val$mp3;
    }

    @Override
    public final void onResult(final AudioResult audioResult) {
        this$0.handleAudioResult(val$mp3, audioResult);
    }

    @Override
    public final void onError(final String message, final int code) {
        // Only codes -3 and -1 are kept as the last error message; other codes are ignored.
        if (code == -3 || code == -1) {
            this$0.lastError = message;
        }
    }
}
