package com.ixlerel.dev8332.app136728;

/**
 * Callback for an item info request. It forwards a successful result to the activity for display.
 */
final class Audioplayer_1580582273_39f63df624$16 implements StreamTrackInfoTask.ItemLoadListener {
    final Audioplayer_1580582273_39f63df624 activity;
    final AudioItem item;

    Audioplayer_1580582273_39f63df624$16(Audioplayer_1580582273_39f63df624 activity,
            AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(DownloadResult responseObject) {
        activity.showTrackInfo(item, responseObject);
    }

    /**
     * Only codes -3 and -1 keep the message. Every other failure is dropped without effect.
     */
    @Override
    public final void onError(String errorMessage, int responseCode) {
        // Set internal field.
        if (responseCode == -3 || responseCode == -1) {
            activity.lastBad7Html = errorMessage;
        }
    }
}
