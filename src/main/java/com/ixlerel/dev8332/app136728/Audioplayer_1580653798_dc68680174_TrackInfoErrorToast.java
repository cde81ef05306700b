/*
 * Runnable that holds the Audioplayer_1580652206_632793004c activity as outer; run removes dialog
 * 3 there and shows the unable_to_get_track_info toast.
 */
package com.ixlerel.dev8332.app136728;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast instead of the info dialog.
 */
final class Audioplayer_1580653798_dc68680174_TrackInfoErrorToast implements Runnable {
	final Audioplayer_1580652206_632793004c outer;

	Audioplayer_1580653798_dc68680174_TrackInfoErrorToast(Audioplayer_1580652206_632793004c outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
