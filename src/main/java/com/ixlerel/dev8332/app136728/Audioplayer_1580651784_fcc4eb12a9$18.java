package com.ixlerel.dev8332.app136728;

/**
 * Fallback that shows dialog 2 with only the item's title and description. Every other info field
 * is blank.
 */
final class Audioplayer_1580651784_fcc4eb12a9$18 implements Runnable {
    final Audioplayer_1580651784_fcc4eb12a9 activity;
    final AudioItem item;

    Audioplayer_1580651784_fcc4eb12a9$18(Audioplayer_1580651784_fcc4eb12a9 audioplayer_1580651784_fcc4eb12a9, AudioItem audioItem) {
        this.activity = audioplayer_1580651784_fcc4eb12a9;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audioplayer_1580651784_fcc4eb12a9.access$4500(this.activity);
        Audioplayer_1580651784_fcc4eb12a9.access$4700(this.activity);
        // Fields are set before showDialog(2), as in the track-info callback.
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";
        this.activity.infoDescription = this.item.description;
        Audioplayer_1580651784_fcc4eb12a9.access$4300(this.activity);
        this.activity.infoDialogShown = true;
        this.activity.showDialog(2);
    }
}
