package com.ixlerel.dev8332.app136728;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be fetched.
 */
final class Audioplayer_1580651784_fcc4eb12a9$19 implements Runnable {
    final Audioplayer_1580652206_632793004c activity;

    Audioplayer_1580651784_fcc4eb12a9$19(Audioplayer_1580652206_632793004c audioplayer_1580651784_fcc4eb12a9) {
        this.activity = audioplayer_1580651784_fcc4eb12a9;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
