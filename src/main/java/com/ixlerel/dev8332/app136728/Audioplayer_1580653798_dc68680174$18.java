package com.ixlerel.dev8332.app136728;

/**
 * Fills the same fields as a null TrackInfo does in the $17 callback, then shows dialog 2 with
 * only the title and location.
 */
final class Audioplayer_1580653798_dc68680174$18 implements Runnable {
	final Audioplayer_1580653798_dc68680174 outer;
	final AudioItem item;

	Audioplayer_1580653798_dc68680174$18(Audioplayer_1580653798_dc68680174 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audioplayer_1580653798_dc68680174.access$4500(outer);
		Audioplayer_1580653798_dc68680174.access$4700(outer);
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoLocation = item.location;
		Audioplayer_1580653798_dc68680174.access$4300(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
