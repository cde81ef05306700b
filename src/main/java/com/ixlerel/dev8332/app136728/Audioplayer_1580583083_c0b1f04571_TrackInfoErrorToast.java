/*
 * Runnable for a failed track info lookup: it removes dialog 3 from the activity and shows a long
 * toast saying that track info could not be fetched.
 */
package com.ixlerel.dev8332.app136728;

import android.widget.Toast;

final class Audioplayer_1580583083_c0b1f04571_TrackInfoErrorToast implements Runnable{

	final Audioplayer_1580583083_c0b1f04571 activity;
	
	Audioplayer_1580583083_c0b1f04571_TrackInfoErrorToast(Audioplayer_1580583083_c0b1f04571 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
