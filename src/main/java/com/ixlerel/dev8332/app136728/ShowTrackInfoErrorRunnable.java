/*
 * Removes dialog 3 from the given activity, then shows a long toast with the
 * unable-to-get-track-info message, using the activity as its context.
 */
package com.ixlerel.dev8332.app136728;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable {
	final Audioplayer_1580652206_632793004c outer;

	ShowTrackInfoErrorRunnable(Audioplayer_1580652206_632793004c activity) {
		outer = activity;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
		    Toast.LENGTH_LONG).show();
	}
}
