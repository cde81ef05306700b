/*
 * TrackInfoCallback tied to one activity and one item. onTrackInfo removes dialog 3 and clears the
 * info task, then writes every track info field, taking artist, album and year from the result
 * when it is not null. It resets the scroll, sets showingTrackInfo, cancels the image task and
 * finally opens dialog 2.
 */
package com.ixlerel.dev8332.app136728;

/**
 * Fills the activity's track info fields from the lookup result, then shows the dialog.
 */
final class Audioplayer_1580652206_632793004c_TrackInfoListener implements TrackInfoCallback {
	final AudioItem item;
	final Audioplayer_1580652206_632793004c activity;
	
	Audioplayer_1580652206_632793004c_TrackInfoListener(Audioplayer_1580652206_632793004c activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.activity.removeDialog(3);
		this.activity.clearTrackInfoTask();
		this.activity.trackInfoTitle = this.item.title;
		// A null result leaves empty strings rather than nulls, so the saved file and dialog still
		// get values.
		if (trackInfo != null) {
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}				
		// The shoutcast field is always blank, whatever the result holds.
		this.activity.trackInfoShoutcast = "";
		// Title and description always come from the item, whether or not the lookup found
		// anything.
		this.activity.trackInfoDescription = this.item.description;		
		// Saved after the old temp file is deleted and every field is set.
		this.activity.resetTrackInfoScroll();
		this.activity.showingTrackInfo = true;
		this.activity.cancelGetImageTask();
		this.activity.showDialog(2);
	}
	
}
