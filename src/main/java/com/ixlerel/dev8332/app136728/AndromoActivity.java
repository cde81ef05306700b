/*
 * Drives the shared screen lifecycle. onCreate sets the subclass's layout, installs the layout's
 * toolbar as the action bar with Up shown only when isParentReachable is true, and schedules
 * onDelayedAdLoad half a second later on the main thread. onPostCreate always reports no swatch,
 * and onDestroy drops the pending ad callback. Subclasses change this flow by overriding the small
 * hooks for toolbar, parent, detail and analytics. When Up is pressed, a detail screen simply
 * finishes, while a top-level screen brings home back to the top of the task.
 */
package com.ixlerel.dev8332.app136728;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * The base of every screen: it sets the screen's layout, makes the layout's Toolbar the action bar,
 * offers Up to the home screen that lists the top-level screens, and asks for the delayed ad.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    private static final long AD_LOAD_DELAY_MILLIS = 500;

    /**
     * Created on the thread that constructs the activity, which is the main thread, so the delayed
     * ad callback runs there too.
     */
    private final Handler handler = new Handler();

    /** Marks the screens with a toolbar. */
    public interface SwatchReadyListener {
    }

    public interface ToolbarLoadListener {
    }

    /** Decides whether this screen has a parent to go Up to. */
    public static class ReachabilityHelper {
        public boolean isReachable(Activity activity, String style) {
            // The activity must extend AndromoActivity, or this cast throws ClassCastException.
            AndromoActivity screen = (AndromoActivity) activity;
            // The name is taken relative to the package: for package a.b and class a.b.Music the
            // entry looked for is Music, and a class in a.b.sub gives sub.Music. The style
            // argument plays no part.
            return screen.isDetailActivity() || Arrays.asList(screen.getParentClassNamesArray())
                    .contains(activity.getClass().getName().substring(activity.getPackageName().length() + 1));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the toolbar lookup, or findViewById finds nothing and the
        // action bar is left as it is.
        setContentView();
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
        // The check on isFinishing means a screen closed within the 500 ms never asks for its ad,
        // and onDestroy also removes the callback.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        }, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // No palette is taken from a header image, so the toolbar reports no swatch.
        onToolbarSwatchReady(-1, -1);
    }

    @Override
    protected void onDestroy() {
        // Passing null clears every pending callback and message of this handler, including the
        // delayed ad load, so it cannot run on a destroyed screen.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /** Sets the screen's layout with setContentView(int). */
    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        // Every screen reads the same top-level list, whatever its own class.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        // String.valueOf turns a null title into the text null.
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected boolean isDetailActivity() {
        return false;
    }

    public void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
        ActionBar actionBar = getSupportActionBar();
        // With no support action bar, only the activity title changes.
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        }
    }

    /** Called with the toolbar's swatch and accent colours; -1 means none. */
    protected void onToolbarSwatchReady(int swatch, int accent) {
    }

    /** Called a moment after the screen is created, when its ad may load. */
    public void onDelayedAdLoad() {
    }

    /** The screens' menus end here, after they inflated their own items. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
        // The inflater and the detail flag are not used here; the menu goes to the platform's
        // default handling.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up is handled here only when the screen reports a reachable parent; any other item, and
        // Up without a parent, goes to the superclass.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // A detail screen returns to the screen that opened it, a top-level screen to home.
            if (!isDetailActivity()) {
                // CLEAR_TOP together with SINGLE_TOP brings an existing HomeActivity in the task
                // to the front and closes the screens above it, instead of stacking a new one.
                startActivity(new Intent(this, HomeActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            }
            // Both cases finish this screen; for a detail screen that alone returns to the screen
            // below it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
