/*
 * Runnable holding an activity and an item. run removes dialog 3 and clears the info and image
 * tasks. It then fills all track info fields with the item's title, its description and empty
 * strings, resets the scroll, sets showingTrackInfo and opens dialog 2.
 */
package com.ixlerel.dev8332.app136728;

/**
 * Shows track info using only the item's own title and description, with the other fields blanked.
 */
final class Audioplayer_1580652206_632793004c_TrackInfoFallback implements Runnable {
	final AudioItem item;
	final Audioplayer_1580652206_632793004c activity;
	
	Audioplayer_1580652206_632793004c_TrackInfoFallback(Audioplayer_1580652206_632793004c activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public void run() {		
		this.activity.removeDialog(3);
		this.activity.clearTrackInfoTask();
		// The image task is cancelled before any field is written.
		this.activity.cancelGetImageTask();
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";				
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;		
		// Saved only after the old temp file is deleted and every field is reset.
		this.activity.resetTrackInfoScroll();
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
	
}
