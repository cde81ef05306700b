/*
 * Forwards the stream status for one fixed item to the owner's showTrackInfo. For error codes -3
 * and -1 it records the failing url on the owner and ignores all other codes.
 */
package com.ixlerel.dev8332.app136728;

final class ItemLoadCallback implements StreamTrackInfoTask.ItemLoadListener {
    final Audioplayer_1580652206_632793004c owner;
    final AudioItem item;

    ItemLoadCallback(Audioplayer_1580652206_632793004c owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamStatus result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 record the url in lastBad7Html; other codes are ignored.
        if (code == -3 || code == -1) {
            owner.lastBad7Html = url;
        }
    }
}
