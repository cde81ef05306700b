/*
 * Extends the playlist adapter with the audio_list_row layout and overrides only the status line.
 * That line joins the episode's formatted release date with the label of its cache status.
 * setCacheSource redraws every row when the source changes.
 */
package com.ixlerel.dev8332.app136728;

import android.content.Context;
import android.text.format.DateUtils;

import java.util.Date;

/**
 * The podcast's episode list: the playlist adapter that also shows each episode's date and where
 * it stands in the download cache.
 */
public class EpisodeListAdapter extends PlaylistAdapter {

    private CacheStatusSource cacheSource;

    public EpisodeListAdapter(Context context, ItemClickListener itemClickListener,
                            ContextMenuListener contextMenuListener, Playlist playlist, CacheStatusSource cacheSource) {
        super(context, itemClickListener, contextMenuListener, playlist, R.layout.audio_list_row);
        this.cacheSource = cacheSource;
    }

    /** Where the rows read the cache status from; null for none. */
    public void setCacheSource(CacheStatusSource cacheSource) {
        this.cacheSource = cacheSource;
        notifyDataSetChanged();
    }

    @Override
    protected String getStatusText(AudioItem item) {
        // An empty or unparseable date leaves the date part empty rather than failing.
        Date date = item.releaseDate.isEmpty() ? null : DateParser.parse(item.releaseDate);
        String text = date == null ? "" : DateUtils.formatDateTime(context, date.getTime(), DateUtils.FORMAT_SHOW_DATE);
        String status = cacheSource == null ? "" : cacheSource.getStatus(item.uri).getLabel(context);
        // The middle dot appears only when both parts are present; otherwise the one non-empty
        // part is shown, or nothing.
        return text.isEmpty() || status.isEmpty() ? text + status : text + " · " + status;
    }
}
