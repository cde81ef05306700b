/*
 * Runnable that removes dialog 3 from outer and clears its info and image tasks. It sets the track
 * info fields from the item alone, blanks the rest, then resets the scroll and opens dialog 2.
 */
package com.ixlerel.dev8332.app136728;

/**
 * Fills the same fields as a null TrackInfo does in Audioplayer_1580653798_dc68680174_TrackInfoListener, then shows dialog 2 with
 * only the title and location.
 */
final class Audioplayer_1580653798_dc68680174_TrackInfoFallback implements Runnable {
	final Audioplayer_1580652206_632793004c outer;
	final AudioItem item;

	Audioplayer_1580653798_dc68680174_TrackInfoFallback(Audioplayer_1580652206_632793004c outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.clearTrackInfoTask();
		outer.cancelGetImageTask();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.resetTrackInfoScroll();
		// The flag is set on every run, so outer treats the info dialog as showing even with no
		// lookup data.
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
