/*
 * Runnable for a failed track info fetch on an Audioplayer_1580652206_632793004c activity: dialog
 * 3 is removed first, then a long toast with unable_to_get_track_info is shown.
 */
package com.ixlerel.dev8332.app136728;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class Audioplayer_1580652206_632793004c_TrackInfoErrorToast implements Runnable {
	final Audioplayer_1580652206_632793004c activity;
	
	Audioplayer_1580652206_632793004c_TrackInfoErrorToast(Audioplayer_1580652206_632793004c activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
