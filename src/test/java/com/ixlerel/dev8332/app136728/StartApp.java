package com.ixlerel.dev8332.app136728;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android does, from the manifest's launcher activity, prints the texts on the
 * screen and draws it to target/screen.png. With -Dtap=TEXT, the home screen's entry with that
 * text is tapped first. Run by the README's start command; not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0).get(0);
        launch.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        Activity activity = Robolectric.buildActivity(
                Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
        String tap = System.getProperty("tap");
        if (tap != null && !tap.isEmpty()) {
            ListView list = activity.findViewById(R.id.list);
            for (int i = 0; i < list.getCount(); i++) {
                if (tap.equals(String.valueOf(list.getItemAtPosition(i)))) {
                    list.performItemClick(null, i, i);
                }
            }
            Intent next = shadowOf(activity).getNextStartedActivity();
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View screen = activity.getWindow().getDecorView();
        printTexts(screen);
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen drawn to target/screen.png");
    }

    private static void printTexts(View view) {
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
