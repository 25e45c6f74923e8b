package com.eldevan.lagubugis;

/**
 * Fallback that shows the info dialog with only title and path known.
 */
final class Audioplayer_1606722160_4051696c84$18 implements Runnable {
    final /* synthetic */ Audioplayer_1606722160_4051696c84 this$0;
    final /* synthetic */ AudioItem val$mp3;

    Audioplayer_1606722160_4051696c84$18(final Audioplayer_1606722160_4051696c84 this$0, final AudioItem val$mp3) {
        this.this$0 = this$0;
        this.val$mp3 = val$mp3;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.prepareTrackInfo();
        this$0.refreshTrackDisplay();
        this$0.infoTitle = val$mp3.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoPath = val$mp3.path;
        this$0.applyTrackInfo();
        // Set before showDialog so the dialog uses the blanked fields, not stale ones.
        this$0.infoReady = true;
        this$0.showDialog(2);
    }
}
