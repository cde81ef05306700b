package com.ixlerel.dev8332.app136728;

/**
 * Fills the track fields from the lookup result and then shows dialog 2.
 */
final class TrackInfoDialogCallback implements TrackInfoCallback {
	final AudioItem item;
	final Audioplayer_1580653016_4773c57e49 outer;

	TrackInfoDialogCallback(Audioplayer_1580653016_4773c57e49 activity, AudioItem audioItem) {
		super();
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown.
		outer.removeDialog(3);
		outer.onTrackInfoRequestFinished();
		outer.trackTitle = item.title;
		// With no info, artist, album and genre are blank rather than left from the previous
		// track.
		if (info != null) {
			outer.trackArtist = info.artist;
			outer.trackAlbum = info.album;
			outer.trackGenre = info.genre;
		} else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackGenre = "";
		}
		outer.trackComment = "";
		outer.trackDescription = item.description;
		// Fields are filled before showDialog so the dialog reads the current track.
		outer.updateTrackInfo();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}
}
