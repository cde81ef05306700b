/*
 * ItemLoadListener bound to one activity and one item. A loaded stream status goes to
 * showTrackInfo with that item, and onError only ever records a url on the activity.
 */
package com.ixlerel.dev8332.app136728;

/**
 * Routes a track's stream status to the activity.
 */
final class Audioplayer_1580652206_632793004c_TrackInfoLoadListener implements StreamTrackInfoTask.ItemLoadListener {
	final AudioItem item;
	final Audioplayer_1580652206_632793004c activity;
	
	Audioplayer_1580652206_632793004c_TrackInfoLoadListener(Audioplayer_1580652206_632793004c activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(StreamStatus result) {
		this.activity.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 record the url in lastBad7Html; other codes are ignored.
		if ((code == -3) ||
			(code == -1)) {
			this.activity.lastBad7Html = url;
		}
	}
	
}
