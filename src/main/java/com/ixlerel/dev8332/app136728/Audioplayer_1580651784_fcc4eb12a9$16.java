package com.ixlerel.dev8332.app136728;

/**
 * Download listener tied to one activity and one audio item. Received info is passed to the
 * activity along with that item.
 */
final class Audioplayer_1580651784_fcc4eb12a9$16 implements StreamTrackInfoTask.ItemLoadListener {
    final Audioplayer_1580652206_632793004c activity;
    final AudioItem item;

    Audioplayer_1580651784_fcc4eb12a9$16(Audioplayer_1580652206_632793004c audioplayer_1580651784_fcc4eb12a9, AudioItem audioItem) {
        this.activity = audioplayer_1580651784_fcc4eb12a9;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(DownloadResult audioItemInfo) {
        this.activity.showTrackInfo(this.item, audioItemInfo);
    }

    @Override
    public final void onError(String str, int i) {
        // Only codes -3 and -1 keep their message, as the activity's last error. All other codes
        // are ignored.
        if (i == -3 || i == -1) {
            this.activity.lastStatusHtml = str;
        }
    }
}
