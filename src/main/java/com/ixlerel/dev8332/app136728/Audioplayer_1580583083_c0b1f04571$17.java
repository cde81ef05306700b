package com.ixlerel.dev8332.app136728;

final class Audioplayer_1580583083_c0b1f04571$17 implements TrackInfoCallback{

	final Audioplayer_1580583083_c0b1f04571 this$0;
	final AudioItem val$item;
	
	Audioplayer_1580583083_c0b1f04571$17(Audioplayer_1580583083_c0b1f04571 audioplayer_1580583083_c0b1f04571, AudioItem audioitem)
	{
		this$0 = audioplayer_1580583083_c0b1f04571;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		this$0.removeDialog(3);
		this$0.dismissRefreshProgress();
		// Title and description always come from the captured item.
		this$0.trackInfoTitle = val$item.title;
		if(trackinfo != null)
		{
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else
		{
			// With no track info, artist, album and year become empty strings rather than keeping
			// earlier values.
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		// All fields are set before the views update, so the dialog shows the new values.
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
