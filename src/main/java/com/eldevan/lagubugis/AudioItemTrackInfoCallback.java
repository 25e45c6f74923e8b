/*
 * Fills the player's track-info fields for one audio item, replacing dialog 3 with dialog 2; the
 * title and description always come from the item, while artist, album and album art come from the
 * lookup result.
 */
package com.eldevan.lagubugis;

final class AudioItemTrackInfoCallback implements TrackInfoCallback {
        final Audioplayer_1607919050_7698676228 outer;
        final AudioItem item;

        AudioItemTrackInfoCallback(final Audioplayer_1607919050_7698676228 outer, final AudioItem item) {
            this.outer = outer; this.item = item;
        }
        
        @Override
        public final void onTrackInfo(final TrackInfo info) {
            outer.removeDialog(3);
            outer.prepareTrackInfo();

            outer.trackTitle = item.title;
            if (info != null) {
                outer.artistName = info.artist;
                outer.albumName = info.album;
                outer.albumArtPath = info.albumArtPath;
            } else {
                outer.artistName = "";
                outer.albumName = "";
                outer.albumArtPath = "";
            }
            outer.annotationPath = "";
            outer.trackDescription = item.description;
            outer.applyTrackInfo();

            outer.showTrackInfo = true;
            outer.refreshTrackDisplay();
            outer.showDialog(2);
        }
    }
