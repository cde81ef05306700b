package com.ixlerel.dev8332.app136728;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /** Starts the activity that the manifest names as the launcher. */
    static Activity startLauncher() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0);
        assertEquals(1, launchers.size());
        Class<? extends Activity> type = Class.forName(launchers.get(0).activityInfo.name).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, launch).setup().get();
    }

    @Test
    public void launcherListsTheTopLevelScreensByTitleAndOpensTheOneTapped() throws Exception {
        Activity home = startLauncher();
        assertEquals(home.getString(R.string.app_name), home.getTitle().toString());
        ListView list = home.findViewById(R.id.list);
        String[] classes = home.getResources().getStringArray(R.array.activity_000_classes);
        assertEquals(classes.length, list.getCount());
        for (int i = 0; i < classes.length; i++) {
            int title = home.getResources().getIdentifier(classes[i] + "_activity_title", "string", home.getPackageName());
            assertEquals(home.getString(title), list.getItemAtPosition(i));
            list.performItemClick(null, i, i);
            assertEquals(home.getPackageName() + "." + classes[i],
                    shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
