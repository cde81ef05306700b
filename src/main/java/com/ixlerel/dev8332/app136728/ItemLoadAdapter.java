package com.ixlerel.dev8332.app136728;

/**
 * Forwards load callbacks for one item to the activity.
 */
final class ItemLoadAdapter implements StreamTrackInfoTask.ItemLoadListener {
	final Audioplayer_1580652206_632793004c outer;
	final AudioItem item;

	ItemLoadAdapter(Audioplayer_1580652206_632793004c activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onLoaded(StreamStatus result) {
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 record the url in lastBad7Html; other codes are ignored.
		if (code == -3 || code == -1) {
			outer.lastBad7Html = url;
		}
	}
}
