/*
 * Passes loaded stream status for the item to showTrackInfo, and on load errors records the
 * failing url.
 */
package com.ixlerel.dev8332.app136728;

final class ShowTrackInfoLoadListener implements StreamTrackInfoTask.ItemLoadListener {
	final Audioplayer_1580581426_d1eadf635c audioplayer;
	final AudioItem item;

	ShowTrackInfoLoadListener(
			Audioplayer_1580581426_d1eadf635c activity, AudioItem audioItem) {
		audioplayer = activity;
		item = audioItem;
	}

	@Override
	public final void onLoaded(StreamStatus info) {
		audioplayer.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 record the url in lastBad7Html; other codes are ignored.
		switch (code) {
		case -3:
		case -1:
			audioplayer.lastBad7Html = url;
			break;
		}
	}
}
