/*
 * Opens the info dialog for an item without using any lookup result. It removes dialog 3, clears
 * the info task, cancels the image task, fills the activity's fields from the item alone and then
 * shows dialog 2.
 */
package com.ixlerel.dev8332.app136728;

/**
 * Fallback that opens the info dialog with only the item's title and description; all other fields
 * are blank.
 */
final class Audioplayer_1580582273_39f63df624_TrackInfoFallback implements Runnable {
    final Audioplayer_1580582273_39f63df624 activity;
    final AudioItem item;

    Audioplayer_1580582273_39f63df624_TrackInfoFallback(Audioplayer_1580582273_39f63df624 activity,
            AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Close the track info progress dialog.
        activity.removeDialog(3);
        activity.clearTrackInfoTask();
        // Both tasks are cancelled before the fields are set, so neither can change them
        // afterwards.
        activity.cancelGetImageTask();
        // Only the title and description come from the item, and the rest become empty strings, so
        // no field from an earlier item can still show.
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        // Show the track info dialog.
        activity.showDialog(2);
    }
}
