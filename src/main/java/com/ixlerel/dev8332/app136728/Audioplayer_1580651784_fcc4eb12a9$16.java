package com.ixlerel.dev8332.app136728;

/**
 * Download listener tied to one activity and one audio item. Received info is passed to the
 * activity along with that item.
 */
final class Audioplayer_1580651784_fcc4eb12a9$16 implements DownloadCallback.Listener {
    final Audioplayer_1580651784_fcc4eb12a9 activity;
    final AudioItem item;

    Audioplayer_1580651784_fcc4eb12a9$16(Audioplayer_1580651784_fcc4eb12a9 audioplayer_1580651784_fcc4eb12a9, AudioItem audioItem) {
        this.activity = audioplayer_1580651784_fcc4eb12a9;
        this.item = audioItem;
    }

    @Override
    public final void onInfoReceived(AudioItemInfo audioItemInfo) {
        Audioplayer_1580651784_fcc4eb12a9.access$2900(this.activity, this.item, audioItemInfo);
    }

    @Override
    public final void onStatus(String str, int i) {
        // Only codes -3 and -1 keep their message, as the activity's last error. All other codes
        // are ignored.
        if (i == -3 || i == -1) {
            this.activity.lastErrorMessage = str;
        }
    }
}
