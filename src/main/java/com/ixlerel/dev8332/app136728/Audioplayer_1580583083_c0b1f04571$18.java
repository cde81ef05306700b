package com.ixlerel.dev8332.app136728;

final class Audioplayer_1580583083_c0b1f04571$18 implements Runnable{

	final Audioplayer_1580583083_c0b1f04571 this$0;
	final AudioItem val$item;
	
	Audioplayer_1580583083_c0b1f04571$18(Audioplayer_1580583083_c0b1f04571 audioplayer_1580583083_c0b1f04571, AudioItem audioitem)
	{
		this$0 = audioplayer_1580583083_c0b1f04571;
		val$item = audioitem;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.dismissRefreshProgress();
		// This is the same display path as a null track info.
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.updateTrackInfoViews();
		// The flag is set before showDialog, matching the order in the track-info callback.
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
