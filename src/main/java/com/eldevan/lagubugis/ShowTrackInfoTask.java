/*
 * Runnable that replaces dialog 3 with dialog 2, showing the item's title and description with
 * artist, album, album art and annotation cleared; refreshTrackDisplay runs before these fields
 * are set.
 */
package com.eldevan.lagubugis;

final class ShowTrackInfoTask implements Runnable {
    final Audioplayer_1607919050_7698676228 outer;
    final AudioItem item;
    
    ShowTrackInfoTask(final Audioplayer_1607919050_7698676228 outer, final AudioItem item) {
        this.outer = outer; this.item = item;
    }
    
    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.prepareTrackInfo();
        outer.refreshTrackDisplay();

        outer.trackTitle = item.title;
        outer.artistName = "";
        outer.albumName = "";
        outer.albumArtPath = "";
        outer.annotationPath = "";
        outer.trackDescription = item.description;
        outer.applyTrackInfo();
        outer.showTrackInfo = true;
        outer.showDialog(2);
    }
}
