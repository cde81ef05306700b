package com.ixlerel.dev8332.app136728;

import android.widget.Toast;

final class Audioplayer_1580583083_c0b1f04571$19 implements Runnable{

	final Audioplayer_1580583083_c0b1f04571 this$0;
	
	Audioplayer_1580583083_c0b1f04571$19(Audioplayer_1580583083_c0b1f04571 audioplayer_1580583083_c0b1f04571)
	{
		this$0 = audioplayer_1580583083_c0b1f04571;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
