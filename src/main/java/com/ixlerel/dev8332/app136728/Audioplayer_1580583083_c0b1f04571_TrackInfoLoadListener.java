/*
 * ItemLoadListener holding one activity and one item. onLoaded passes the stream status straight
 * to showTrackInfo, and onError records the url on the activity for two specific codes only.
 */
package com.ixlerel.dev8332.app136728;

final class Audioplayer_1580583083_c0b1f04571_TrackInfoLoadListener implements StreamTrackInfoTask.ItemLoadListener{

	final Audioplayer_1580583083_c0b1f04571 activity;
	final AudioItem item;
	
	Audioplayer_1580583083_c0b1f04571_TrackInfoLoadListener(Audioplayer_1580583083_c0b1f04571 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(StreamStatus info) {
		// Track info is shown for the item captured when this listener was created.
		activity.showTrackInfo(item, info);
	}
	
	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 record the url in lastBad7Html; other codes are ignored.
		if(code == -3 || code == -1)
			activity.lastBad7Html = url;
	}

}
