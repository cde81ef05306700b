/*
 * Closes dialog 3, then shows the unable_to_get_track_info string in a long toast.
 */
package com.ixlerel.dev8332.app136728;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
	final Audioplayer_1580581426_d1eadf635c audioplayer;

	TrackInfoErrorToast(Audioplayer_1580581426_d1eadf635c activity) {
		audioplayer = activity;
	}

	@Override
	public final void run() {
		audioplayer.removeDialog(3);
		Toast.makeText(audioplayer,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
