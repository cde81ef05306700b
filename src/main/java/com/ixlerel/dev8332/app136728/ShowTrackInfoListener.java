/*
 * Fills the activity's track info fields and opens dialog 2 after closing dialog 3, clearing the
 * track info task and cancelling the image task. The title and description always come from the
 * AudioItem.
 */
package com.ixlerel.dev8332.app136728;

final class ShowTrackInfoListener implements TrackInfoCallback {
	final Audioplayer_1580581426_d1eadf635c audioplayer;
	final AudioItem item;

	ShowTrackInfoListener(
			Audioplayer_1580581426_d1eadf635c activity, AudioItem audioItem) {
		audioplayer = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audioplayer.removeDialog(3);

		audioplayer.clearTrackInfoTask();

		audioplayer.trackInfoTitle = item.title;
		// A null TrackInfo blanks artist, album and year instead of failing.
		if (trackInfo != null) {
			audioplayer.trackInfoArtist = trackInfo.artist;
			audioplayer.trackInfoAlbum = trackInfo.album;
			audioplayer.trackInfoYear = trackInfo.year;
		} else {
			audioplayer.trackInfoArtist = "";
			audioplayer.trackInfoAlbum = "";
			audioplayer.trackInfoYear = "";
		}
		audioplayer.trackInfoShoutcast = "";
		audioplayer.trackInfoDescription = item.description;
		audioplayer.resetTrackInfoScroll();
		audioplayer.showingTrackInfo = true;

		audioplayer.cancelGetImageTask();

		audioplayer.showDialog(2);
	}
}
