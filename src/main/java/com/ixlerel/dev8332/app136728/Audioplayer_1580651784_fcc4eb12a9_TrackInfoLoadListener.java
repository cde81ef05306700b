/*
 * ItemLoadListener that stays bound to the activity and item it was built with. onLoaded forwards
 * each stream status to showTrackInfo, and onError may write the url to lastBad7Html.
 */
package com.ixlerel.dev8332.app136728;

/**
 * Stream status listener tied to one activity and one audio item. Received info is passed to the
 * activity along with that item.
 */
final class Audioplayer_1580651784_fcc4eb12a9_TrackInfoLoadListener implements StreamTrackInfoTask.ItemLoadListener {
    final Audioplayer_1580652206_632793004c activity;
    final AudioItem item;

    Audioplayer_1580651784_fcc4eb12a9_TrackInfoLoadListener(Audioplayer_1580652206_632793004c activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(StreamStatus result) {
        // The item passed is the one captured at construction, not one taken from the result.
        this.activity.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 record the url in lastBad7Html; other codes are ignored.
        if (code == -3 || code == -1) {
            this.activity.lastBad7Html = url;
        }
    }
}
