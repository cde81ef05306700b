/*
 * Static ad hooks called by the screens: the loading and restart hooks do nothing, and
 * runAfterInterstitial runs the given launch action at once, on the calling thread, with no ad
 * shown before it.
 */
package com.ixlerel.dev8332.app136728;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network: no ad is requested or shown, and what was to follow an
 * interstitial runs at once.
 */
public final class AdManager {

    /** Would load a banner or content ad into the container; the stand-in leaves it empty. */
    public static void loadContentAd(Activity activity, LinearLayout container) {
    }

    /** Would refresh the ads after the screen comes back; the stand-in has none. */
    public static void onActivityRestart() {
    }

    public static void runAfterInterstitial(Activity activity, AdLaunchAction action) {
        action.run();
    }
}
