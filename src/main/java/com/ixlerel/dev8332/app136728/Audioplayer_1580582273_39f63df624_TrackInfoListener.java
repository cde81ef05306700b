/*
 * TrackInfoCallback bound to one activity and one item. onTrackInfo removes dialog 3 and clears
 * the info task, then writes the activity's track info fields and opens dialog 2. The title and
 * description come from the captured item, and artist, album and year come from the result when
 * there is one.
 */
package com.ixlerel.dev8332.app136728;

/**
 * Fills the activity's track info fields from a lookup result and then opens the info dialog.
 */
final class Audioplayer_1580582273_39f63df624_TrackInfoListener implements TrackInfoCallback {
    final Audioplayer_1580582273_39f63df624 activity;
    final AudioItem item;

    Audioplayer_1580582273_39f63df624_TrackInfoListener(Audioplayer_1580582273_39f63df624 activity,
            AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Close the track info progress dialog.
        activity.removeDialog(3);
        // The progress dialog and the info task are cleared before the fields are filled, so only
        // the info dialog remains.
        activity.clearTrackInfoTask();
        activity.trackInfoTitle = item.title;
        // A null result, such as a lookup that found nothing, still opens the dialog, but the
        // three result fields become empty strings instead of null.
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Album art is cleared and any image fetch cancelled before the dialog opens.
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        // Here the image task is cancelled after the fields are set, while the fallback cancels it
        // first; in both, it happens before showDialog(2).
        activity.cancelGetImageTask();
        // Show the track info dialog.
        activity.showDialog(2);
    }
}
