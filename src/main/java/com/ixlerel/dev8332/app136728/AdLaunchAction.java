/*
 * Wraps one screen launch as a Runnable, so the ad code can start the given intent from the given
 * activity whenever it decides to run it.
 */
package com.ixlerel.dev8332.app136728;

import android.app.Activity;
import android.content.Intent;

/** Starts a screen once the interstitial ad before it is done. */
public class AdLaunchAction implements Runnable {

    private final Activity activity;
    private final Intent intent;

    public AdLaunchAction(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
