/*
 * TrackInfoCallback bound to one Audioplayer_1580652206_632793004c activity and one item.
 * onTrackInfo removes dialog 3 and clears the info task. It writes the title and description from
 * the item and artist, album and trackInfoYear from the result. Finally it cancels the image task
 * and opens dialog 2.
 */
package com.ixlerel.dev8332.app136728;

/**
 * Fills the activity's info fields for one item from the received track info, then shows dialog 2.
 */
final class Audioplayer_1580651784_fcc4eb12a9_TrackInfoListener implements TrackInfoCallback {
    final Audioplayer_1580652206_632793004c activity;
    final AudioItem item;

    Audioplayer_1580651784_fcc4eb12a9_TrackInfoListener(Audioplayer_1580652206_632793004c activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfoTask();
        this.activity.trackInfoTitle = this.item.title;
        // With no track info, artist, album and genre are blanked so no values from an earlier
        // item remain.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.genre;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The comment field is always cleared. The description always comes from the item, never
        // from the track info.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.resetTrackInfoScroll();
        // showingTrackInfo is true from here on whatever the result, because a null result also
        // reaches this line.
        this.activity.showingTrackInfo = true;
        this.activity.cancelGetImageTask();
        // Every info field is assigned before this call. Keep that order when adding fields.
        this.activity.showDialog(2);
    }
}
