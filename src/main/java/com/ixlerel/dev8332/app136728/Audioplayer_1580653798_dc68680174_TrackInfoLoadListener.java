/*
 * ItemLoadListener bound to outer and one item: onLoaded hands the stream status and that item to
 * showTrackInfo, and onError may record the url on outer.
 */
package com.ixlerel.dev8332.app136728;

final class Audioplayer_1580653798_dc68680174_TrackInfoLoadListener implements StreamTrackInfoTask.ItemLoadListener {
	final Audioplayer_1580652206_632793004c outer;
	final AudioItem item;

	Audioplayer_1580653798_dc68680174_TrackInfoLoadListener(Audioplayer_1580652206_632793004c outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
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
