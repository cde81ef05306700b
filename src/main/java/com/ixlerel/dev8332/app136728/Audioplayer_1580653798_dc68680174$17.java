package com.ixlerel.dev8332.app136728;

final class Audioplayer_1580653798_dc68680174$17 implements TrackInfoCallback {
	final Audioplayer_1580653798_dc68680174 outer;
	final AudioItem item;

	Audioplayer_1580653798_dc68680174$17(Audioplayer_1580653798_dc68680174 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown with the fields set below.
		outer.removeDialog(3);
		Audioplayer_1580653798_dc68680174.access$4500(outer);
		outer.infoTitle = item.title;
		// A null TrackInfo still shows the dialog, with empty artist, album and genre. The comment
		// is always cleared.
		if (trackInfo != null) {
			outer.infoArtist = trackInfo.artist;
			outer.infoAlbum = trackInfo.album;
			outer.infoGenre = trackInfo.genre;
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}
		outer.infoComment = "";
		outer.infoLocation = item.location;
		Audioplayer_1580653798_dc68680174.access$4300(outer);
		outer.showingTrackInfo = true;
		Audioplayer_1580653798_dc68680174.access$4700(outer);
		outer.showDialog(2);
	}
}
