/*
 * Runnable that shows dialog 2 for an item without lookup data. It removes dialog 3 and clears the
 * info task, then fills the activity's fields with the item's title and description and blanks the
 * rest.
 */
package com.ixlerel.dev8332.app136728;

final class Audioplayer_1580583083_c0b1f04571_TrackInfoFallback implements Runnable{

	final Audioplayer_1580583083_c0b1f04571 activity;
	final AudioItem item;
	
	Audioplayer_1580583083_c0b1f04571_TrackInfoFallback(Audioplayer_1580583083_c0b1f04571 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.clearTrackInfoTask();
		// This is the same display path as a null track info.
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		// The shoutcast field is blanked too, so no text from an earlier item is left.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		// The flag is set before showDialog, matching the order in the track-info callback.
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
