package com.ixlerel.dev8332.app136728;

/**
 * Fills the activity's info fields for one item from the received track info, then shows dialog 2.
 */
final class Audioplayer_1580651784_fcc4eb12a9$17 implements TrackInfoCallback {
    final Audioplayer_1580651784_fcc4eb12a9 activity;
    final AudioItem item;

    Audioplayer_1580651784_fcc4eb12a9$17(Audioplayer_1580651784_fcc4eb12a9 audioplayer_1580651784_fcc4eb12a9, AudioItem audioItem) {
        this.activity = audioplayer_1580651784_fcc4eb12a9;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoReceived(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audioplayer_1580651784_fcc4eb12a9.access$4500(this.activity);
        this.activity.infoTitle = this.item.title;
        // With no track info, artist, album and genre are blanked so no values from an earlier
        // item remain.
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoGenre = trackInfo.genre;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
        }
        // The comment field is always cleared. The description always comes from the item, never
        // from the track info.
        this.activity.infoComment = "";
        this.activity.infoDescription = this.item.description;
        Audioplayer_1580651784_fcc4eb12a9.access$4300(this.activity);
        this.activity.infoDialogShown = true;
        Audioplayer_1580651784_fcc4eb12a9.access$4700(this.activity);
        // Every info field is assigned before this call. Keep that order when adding fields.
        this.activity.showDialog(2);
    }
}
