/*
 * Launches the app through Host, lets pending work settle, prints every visible non-empty text
 * depth-first, then draws the decor view into a PNG. NATIVE graphics mode is what makes draw()
 * render real pixels into the bitmap.
 */
package com.ixlerel.dev8332.app136728;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app as Android does, from the manifest's launcher activity, prints the texts on the
 * screen and draws it to target/screen.png. With -Dtap=TITLE, the home screen's entry with that
 * title is tapped first. Run by the README's start command; not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        Activity activity = host.launch();
        String tap = System.getProperty("tap");
        // An empty tap property counts as absent, so -Dtap= keeps the launcher screen.
        if (tap != null && !tap.isEmpty()) {
            activity = host.open(activity, tap);
        }
        host.idle();
        View screen = activity.getWindow().getDecorView();
        printTexts(screen);
        // The bitmap takes the decor view's laid-out size. A zero width or height would make
        // createBitmap throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen drawn to target/screen.png");
    }

    private static void printTexts(View view) {
        // A view that is not visible is skipped together with all its children, even if those
        // children are marked visible.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
