/*
 * TrackInfoCallback bound to outer and one item. onTrackInfo clears dialog 3 and the info task,
 * then writes the title and description from the item and three fields from the result. It then
 * resets the scroll, sets showingTrackInfo, cancels the image task and opens dialog 2.
 */
package com.ixlerel.dev8332.app136728;

final class Audioplayer_1580653798_dc68680174_TrackInfoListener implements TrackInfoCallback {
	final Audioplayer_1580652206_632793004c outer;
	final AudioItem item;

	Audioplayer_1580653798_dc68680174_TrackInfoListener(Audioplayer_1580652206_632793004c outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown with the fields set below.
		outer.removeDialog(3);
		outer.clearTrackInfoTask();
		outer.trackInfoTitle = item.title;
		// A null TrackInfo still shows the dialog, with empty artist, album and genre. The comment
		// is always cleared.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.genre;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.resetTrackInfoScroll();
		outer.showingTrackInfo = true;
		// The image task is cancelled only after all fields and the flag are set.
		outer.cancelGetImageTask();
		outer.showDialog(2);
	}
}
