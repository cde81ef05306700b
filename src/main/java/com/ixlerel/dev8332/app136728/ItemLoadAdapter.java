package com.ixlerel.dev8332.app136728;

/**
 * Forwards load callbacks for one item to the activity.
 */
final class ItemLoadAdapter implements StreamTrackInfoTask.ItemLoadListener {
	final Audioplayer_1580652206_632793004c outer;
	final AudioItem item;

	ItemLoadAdapter(Audioplayer_1580652206_632793004c activity, AudioItem audioItem) {
		super();
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onLoaded(DownloadResult result) {
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String error, int errorTypes) {
		// Only error types -3 and -1 are stored. Other error types are dropped.
		if (errorTypes == -3 || errorTypes == -1) {
			outer.lastStatusHtml = error;
		}
	}
}
