/*
 * Maps a context's class to its place in the activity_000_classes array, and maps a place back to
 * the label of the declared activity. Both rely on the array's entries being class names relative
 * to the app's package.
 */
package com.ixlerel.dev8332.app136728;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Arrays;

/** Names the app's top-level screens by their place in activity_000_classes. */
public final class AppConfig {

    /** The place of the context's screen among the top-level screens, -1 when it is none. */
    public static int getScreenIndex(Context context) {
        // For package a.b and class a.b.Music the name is Music; indexOf gives -1 when the name is
        // absent.
        String name = context.getClass().getName().substring(context.getPackageName().length() + 1);
        return Arrays.asList(context.getResources().getStringArray(R.array.activity_000_classes)).indexOf(name);
    }

    /** The title of the top-level screen at the place, or the app's name. */
    public static String getAppName(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        // An out-of-range index, such as the -1 from getScreenIndex, goes straight to the app
        // name.
        if (index >= 0 && index < classes.length) {
            PackageManager packageManager = context.getPackageManager();
            try {
                // The label comes from the manifest entry of the activity the array names.
                return packageManager.getActivityInfo(new ComponentName(context,
                        context.getPackageName() + "." + classes[index]), 0).loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // Not a screen of this build: the app's name stands for it.
            }
        }
        return context.getString(R.string.app_name);
    }
}
