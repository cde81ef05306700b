package com.ixlerel.dev8332.app136728;

/**
 * Routes a track's download result to the activity.
 */
final class Audioplayer_1580652206_632793004c$16 implements StreamTrackInfoTask.ItemLoadListener {
	final AudioItem item;
	final Audioplayer_1580652206_632793004c activity;
	
	Audioplayer_1580652206_632793004c$16(Audioplayer_1580652206_632793004c activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(DownloadResult result) {
		this.activity.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String pText, int pResultCode) {
		// Only these two result codes store the text; all others are ignored.
		if ((pResultCode == -3) ||
			(pResultCode == -1)) {
			this.activity.lastStatusHtml = pText;
		}
	}
	
}
