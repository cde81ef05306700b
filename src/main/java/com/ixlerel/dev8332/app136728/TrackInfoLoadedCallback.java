/*
 * Receives the track info looked up for one item, copies its artist, album and year into the
 * owner's fields, and takes the title and description from the item. It then stops the pending
 * tasks and shows dialog 2.
 */
package com.ixlerel.dev8332.app136728;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audioplayer_1580652206_632793004c owner;
    final AudioItem item;

    TrackInfoLoadedCallback(Audioplayer_1580652206_632793004c owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);

        owner.clearTrackInfoTask();

        owner.trackInfoTitle = item.title;

        // A null result still opens the dialog, with empty artist, album and year rather than an
        // error.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.resetTrackInfoScroll();

        owner.showingTrackInfo = true;
        // The image task is cancelled only after the fields are filled, just before the dialog is
        // shown.
        owner.cancelGetImageTask();
        owner.showDialog(2);
    }
}
