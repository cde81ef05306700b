/*
 * TrackInfoCallback tied to one activity and one item. onTrackInfo removes dialog 3 and clears the
 * info task. It then sets the title, artist, album, year, shoutcast and description fields, resets
 * the scroll, marks the info as showing and opens dialog 2.
 */
package com.ixlerel.dev8332.app136728;

final class Audioplayer_1580583083_c0b1f04571_TrackInfoListener implements TrackInfoCallback{

	final Audioplayer_1580583083_c0b1f04571 activity;
	final AudioItem item;
	
	Audioplayer_1580583083_c0b1f04571_TrackInfoListener(Audioplayer_1580583083_c0b1f04571 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		activity.removeDialog(3);
		activity.clearTrackInfoTask();
		// Title and description always come from the captured item.
		activity.trackInfoTitle = item.title;
		if(trackInfo != null)
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else
		{
			// With no track info, artist, album and year become empty strings rather than keeping
			// earlier values.
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The shoutcast field is blank on both paths; only artist, album and year depend on the
		// result.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// All fields are set before the views update, so the dialog shows the new values.
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
