/*
 * Runnable for the failure path of a track info lookup: it removes dialog 3 from the activity it
 * holds and shows a long toast, and it never opens the info dialog.
 */
package com.ixlerel.dev8332.app136728;

import android.widget.Toast;

/**
 * Failure path: it closes the progress dialog and shows a toast. No info dialog is opened.
 */
final class Audioplayer_1580582273_39f63df624_TrackInfoErrorToast implements Runnable {
    final Audioplayer_1580582273_39f63df624 activity;

    Audioplayer_1580582273_39f63df624_TrackInfoErrorToast(Audioplayer_1580582273_39f63df624 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Close the track info progress dialog.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
