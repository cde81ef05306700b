/*
 * Fills the owner's track-info fields using only the item's title and description, blanks the
 * artist, album, year and shoutcast fields, then sets showingTrackInfo and shows dialog 2.
 */
package com.ixlerel.dev8332.app136728;

final class ShowTrackInfoRunnable implements Runnable {
    final Audioplayer_1580652206_632793004c owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Audioplayer_1580652206_632793004c owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // The pending track-info task and image task are stopped before the fields are replaced.
        owner.removeDialog(3);

        owner.clearTrackInfoTask();

        owner.cancelGetImageTask();

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.resetTrackInfoScroll();

        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
