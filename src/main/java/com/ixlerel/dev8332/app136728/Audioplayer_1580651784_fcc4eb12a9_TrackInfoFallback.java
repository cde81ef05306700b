/*
 * Runnable that shows an item's info on an Audioplayer_1580652206_632793004c activity without
 * lookup data. It removes dialog 3, clears the info task and cancels the image task. It then
 * assigns every info field before showing dialog 2.
 */
package com.ixlerel.dev8332.app136728;

/**
 * Fallback that shows dialog 2 with only the item's title and description. Every other info field
 * is blank.
 */
final class Audioplayer_1580651784_fcc4eb12a9_TrackInfoFallback implements Runnable {
    final Audioplayer_1580652206_632793004c activity;
    final AudioItem item;

    Audioplayer_1580651784_fcc4eb12a9_TrackInfoFallback(Audioplayer_1580652206_632793004c activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfoTask();
        this.activity.cancelGetImageTask();
        // Fields are set before showDialog(2), as in the track-info callback.
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.resetTrackInfoScroll();
        // showingTrackInfo becomes true on every run, even though no lookup data was used.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
