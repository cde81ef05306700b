/*
 * Shows the track info dialog using only the item's title and description. It closes dialog 3,
 * clears the track info task, cancels the image task, blanks artist, album, year and shoutcast,
 * then opens dialog 2.
 */
package com.ixlerel.dev8332.app136728;

final class ShowTrackInfoFallback implements Runnable {
	final Audioplayer_1580581426_d1eadf635c audioplayer;
	final AudioItem item;

	ShowTrackInfoFallback(Audioplayer_1580581426_d1eadf635c activity,
			AudioItem audioItem) {
		audioplayer = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		audioplayer.removeDialog(3);

		audioplayer.clearTrackInfoTask();

		audioplayer.cancelGetImageTask();

		audioplayer.trackInfoTitle = item.title;
		audioplayer.trackInfoArtist = "";
		audioplayer.trackInfoAlbum = "";
		audioplayer.trackInfoYear = "";
		audioplayer.trackInfoShoutcast = "";
		audioplayer.trackInfoDescription = item.description;
		audioplayer.resetTrackInfoScroll();
		audioplayer.showingTrackInfo = true;
		audioplayer.showDialog(2);
	}
}
