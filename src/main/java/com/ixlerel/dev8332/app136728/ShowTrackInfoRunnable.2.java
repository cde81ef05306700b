package com.ixlerel.dev8332.app136728;

/**
 * Shows dialog 2 with only the item's title and description.
 */
final class ShowTrackInfoRunnable implements Runnable {
	final AudioItem item;
	final Audioplayer_1580653016_4773c57e49 outer;

	ShowTrackInfoRunnable(Audioplayer_1580653016_4773c57e49 activity, AudioItem audioItem) {
		super();
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.onTrackInfoRequestFinished();
		// Unlike TrackInfoDialogCallback, this prepares the dialog before the fields are set.
		outer.prepareTrackInfoDialog();
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackGenre = "";
		outer.trackComment = "";
		outer.trackDescription = item.description;
		outer.updateTrackInfo();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
