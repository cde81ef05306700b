/*
 * Takes fetched track info and copies it, with the audio item's title and description, into the
 * activity's track-info fields, then replaces dialog 3 with dialog 2.
 */
package com.ixlerel.dev8332.app136728;

final class TrackInfoDialogCallback implements TrackInfoCallback {
	final AudioItem item;
	final Audioplayer_1580652206_632793004c outer;

	TrackInfoDialogCallback(Audioplayer_1580652206_632793004c activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		outer.clearTrackInfoTask();
		outer.trackInfoTitle = item.title;
		// A null info sets artist, album and year to empty strings, so values left from an earlier
		// item are overwritten.
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.genre;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.resetTrackInfoScroll();
		outer.showingTrackInfo = true;
		outer.cancelGetImageTask();
		outer.showDialog(2);
	}
}
