/*
 * Removes the owner's dialog 3 and shows a long toast with the unable_to_get_track_info message,
 * using the owner as the context.
 */
package com.ixlerel.dev8332.app136728;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1580652206_632793004c owner;

    TrackInfoErrorRunnable(Audioplayer_1580652206_632793004c owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);

        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
