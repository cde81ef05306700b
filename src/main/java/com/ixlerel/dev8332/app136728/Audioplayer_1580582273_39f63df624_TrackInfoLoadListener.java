/*
 * ItemLoadListener bound to one activity and one item. A loaded stream status is handed to the
 * activity's showTrackInfo together with that item, and some error codes store the failing url on
 * the activity.
 */
package com.ixlerel.dev8332.app136728;

/**
 * Callback for an item info request. It forwards a successful result to the activity for display.
 */
final class Audioplayer_1580582273_39f63df624_TrackInfoLoadListener implements StreamTrackInfoTask.ItemLoadListener {
    final Audioplayer_1580582273_39f63df624 activity;
    final AudioItem item;

    Audioplayer_1580582273_39f63df624_TrackInfoLoadListener(Audioplayer_1580582273_39f63df624 activity,
            AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamStatus result) {
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 record the url in lastBad7Html; other codes are ignored.
        if (code == -3 || code == -1) {
            // A later matching error overwrites the stored url, and nothing here clears it.
            activity.lastBad7Html = url;
        }
    }
}
