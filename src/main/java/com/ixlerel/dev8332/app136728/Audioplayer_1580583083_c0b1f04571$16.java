package com.ixlerel.dev8332.app136728;

final class Audioplayer_1580583083_c0b1f04571$16 implements StreamTrackInfoTask.ItemLoadListener{

	final Audioplayer_1580583083_c0b1f04571 this$0;
	final AudioItem val$item;
	
	Audioplayer_1580583083_c0b1f04571$16(Audioplayer_1580583083_c0b1f04571 audioplayer_1580583083_c0b1f04571, AudioItem audioitem)
	{
		this$0 = audioplayer_1580583083_c0b1f04571;
		val$item = audioitem;
	}

	@Override
	public final void onLoaded(DownloadResult info) {
		// Track info is shown for the item captured when this listener was created.
		this$0.showTrackInfo(val$item, info);
	}
	
	@Override
	public final void onError(String message, int errorCode) {
		// Only error codes -3 and -1 store the message; other warnings are ignored.
		if(errorCode == -3 || errorCode == -1)
			this$0.lastBadHtml = message;
	}

}
